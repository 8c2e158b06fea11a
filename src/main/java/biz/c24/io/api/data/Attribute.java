package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

/**
 * Class to hold details about an attribute in a DataModel.
 */
public class Attribute extends DataComponent
{
  /**
   * Constructor.
   */
  public Attribute()
  {
  }

  public Attribute(String name, int minCardinality, int maxCardinality, Class typeClass, DataModel model)
  {
    super(name, minCardinality, maxCardinality, typeClass, model);
  }
  
  /**
   * Constructor.
   */
  public Attribute( String name,
                    int minCardinality,
                    int maxCardinality,
                    DataType type,
                    DataModel model )
  {
    super( name, minCardinality, maxCardinality, type, model);
  }

  /**
   * Constructor.
   */
  public Attribute( String name,
                    int minCardinality,
                    int maxCardinality,
                    Attribute ref,
                    DataModel model )
  {
    super( name, minCardinality, maxCardinality, ref, model);
  }

  /**
   * Copy constructor.
   */
  Attribute( Attribute clone )
  {
    super( clone );
  }

  /**
   * Get the attribute to which this attribute is a reference.
   * 
   * @return the attribute to which this attribute is a reference.
   */
  public Attribute getAttributeRef()
  {
    return (Attribute) getRef();
  }

  /**
   * Gets simple type of the data component this attribute represents.
   * 
   * @return simple type of the data component this attribute represents.
   * @exception IllegalArgumentException
   *              if the type is not simple.
   */
  public SimpleDataType getSimpleType()
  {
    // Complex types throw IllegalArgumentException; parseObject and formatObject go through here,
    // so they throw too.
    if ( getType() instanceof SimpleDataType )
      return (SimpleDataType) getType();
    else
      throw new IllegalArgumentException( "type is not simple" );
  }
  
  
  // From DataComponent

  public FormEnum getForm( boolean resolve )
  {
    // With resolve set, an unspecified form falls back to the model's attributeFormDefault.
    if ( super.getForm( resolve ) == FormEnum.UNSPECIFIED && resolve )
      return getModel().getAttributeFormDefault();
    else
      return super.getForm( resolve );
  }

  public void setMinCardinality( int minCardinality )
  {
    // An attribute occurs at most once, so any minimum above 1 is rejected.
    if ( minCardinality > 1 )
      throw new IllegalArgumentException( "minCardinality > 1" );
    super.setMinCardinality( minCardinality );
  }

  public void setMaxCardinality( int maxCardinality )
  {
    // Same limit applies to the maximum.
    if ( maxCardinality > 1 )
      throw new IllegalArgumentException( "maxCardinality > 1" );
    super.setMaxCardinality( maxCardinality );
  }

  public Object parseObject( String str )
      throws ParserException
  {
    return getSimpleType().parseObject( str );
  }
  
  public String formatObject( Object obj )
  {
    return getSimpleType().formatObject( obj );
  }
  
  // From DataComponent
  boolean validateProperties( ComplexDataObject object,
                                 ValidationManager manager )
      throws ValidationException
  {
    boolean valid = super.validateProperties( object, manager );
    String name = getName();
    // The declaration is looked up on the object by name, and its type validates the value only
    // when the attribute is present; an absent attribute keeps the inherited result.
    Attribute a = object.getAttrDecl( name );
    DataType type = a.getType();
    if ( object.isAttrPresent( name ) )
    {
      // &= keeps an earlier failure; a later success cannot reset it.
      valid &= type.validateProperties( object.getAttr( name ), a,
                                        object, manager );
    }
    return valid;
  }

  public boolean equals( Object o )
  {
    if ( o == this )
      return true;
    // Only another Attribute can be equal; the rest is left to the inherited comparison, which
    // hashCode mirrors.
    if ( !( o instanceof Attribute ) )
      return false;

    return super.equals( o );
  }

  public int hashCode()
  {
    return super.hashCode();
  }
}
