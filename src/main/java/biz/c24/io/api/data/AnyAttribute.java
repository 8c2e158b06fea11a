package biz.c24.io.api.data;

import biz.c24.io.api.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Any attribute.
 */
public class AnyAttribute extends Attribute implements Any
{
  /**
   * One shared type instance, created with the singleton flag, serves every wildcard attribute.
   */
  private static final SimpleDataType TYPE = new SimpleDataType( true );

  private ProcessContentsEnum processContents;
  /**
   * Null while empty; removing the last entry resets it to null, so instances without namespaces
   * compare equal here.
   */
  private List/* <String> */namespaces;

  public AnyAttribute() {}

  public AnyAttribute(DataModel model)
  {
    // Named "any", optional, with maximum -1, which Any defines as unbounded.
    super( "any", 0, -1, TYPE, model);
  }

  AnyAttribute( AnyAttribute clone )
  {
    super( clone );
    processContents = clone.processContents;
    int namespaceCount = clone.getNamespaceCount();
    for ( int i = 0; i < namespaceCount; i++ )
      addNamespace( clone.getNamespace( i ) );
  }

  /**
   * Returns the process contents enumeration. May be null.
   * @return the process contents enumeration.
   */
  public ProcessContentsEnum getProcessContents()
  {
    return processContents;
  }

  public void setProcessContents( ProcessContentsEnum processContents )
  {
    this.processContents = processContents;
  }

  /**
   * Gets the number of namespaces for wildcard set.
   * 
   * @return number of namespaces for wildcard set.
   */
  public int getNamespaceCount()
  {
    return namespaces == null ? 0 : namespaces.size();
  }

  /**
   * Gets the namespace for wildcard options.
   * 
   * @param index
   *          the index of the namespace within the list
   * @return the namespace name (URI).
   */
  public String getNamespace( int index )
  {
    if ( namespaces == null )
      throw new ArrayIndexOutOfBoundsException(
          "index " + index + ", size 0" );
    return ( String )namespaces.get( index );
  }

  /**
   * Adds namespace to wildcard options.
   * 
   * @param namespace
   *          the namespace name (URI).
   */
  public void addNamespace( String namespace )
  {
    // Null entries are rejected, so every stored namespace is a String.
    if ( namespace == null )
      throw new NullPointerException();
    if ( namespaces == null )
      namespaces = new ArrayList( 1 );
    namespaces.add( namespace );
  }

  /**
   * Removes namespace entry.
   */
  public void removeNamespace( String namespace )
  {
    if ( namespaces != null )
    {
      // Removes only the first matching entry; duplicates added earlier remain.
      namespaces.remove( namespace );
      if ( namespaces.size() == 0 )
        namespaces = null;
    }
  }

  public boolean equals( Object o )
  {
    if ( o == this )
      return true;
    if ( !( o instanceof AnyAttribute ) )
      return false;
    AnyAttribute o1 = (AnyAttribute) o;
    return (Utils.equals( o1.processContents, processContents ) && Utils.equals( o1.namespaces,
        namespaces ))
        && super.equals( o );
  }

  public int hashCode()
  {
    // Sums the hashes of the same fields equals compares, so equal objects hash alike.
    return Utils.objectHashCode( processContents )
        + Utils.objectHashCode( namespaces )
        + super.hashCode();
  }

}
