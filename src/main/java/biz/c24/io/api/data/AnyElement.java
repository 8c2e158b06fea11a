/*
 * Wildcard element named "any" that records a process-contents setting and a list of namespace
 * strings on top of Element. The namespace list is null until the first add and is reset to null
 * when the last entry is removed, so in that state the count reads 0 and getNamespace throws
 * ArrayIndexOutOfBoundsException. equals and hashCode both combine these two fields with Element's
 * own, which keeps them consistent.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Element of any type.
 */
public class AnyElement extends Element implements Any
{
  /**
   * One DataType shared by every instance built with the model constructor.
   */
  private static final DataType TYPE = new DataType( true );

  private ProcessContentsEnum processContents;
  private List/* <String> */namespaces;

  public AnyElement()
  {
  }

  public AnyElement(int minCardinality, int maxCardinality, DataModel model)
  {
    super( "any", minCardinality, maxCardinality, TYPE, model );
  }

  /**
   * Copies the process-contents reference and adds each namespace into a new list sized to the
   * source's count.
   */
  AnyElement( AnyElement clone )
  {
    super( clone );
    processContents = clone.processContents;
    int namespaceCount = clone.getNamespaceCount();
    if ( namespaceCount > 0 )
    {
      namespaces = new ArrayList( namespaceCount );
      for ( int i = 0; i < namespaceCount; i++ )
        addNamespace( clone.getNamespace( i ) );
    }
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

  /* (non-Javadoc)
   * @see biz.c24.io.api.data.Any#getNamespaceCount()
   */
  public int getNamespaceCount()
  {
    return namespaces == null ? 0 : namespaces.size();
  }

  /* (non-Javadoc)
   * @see biz.c24.io.api.data.Any#getNamespace(int)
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
   * @param namespace the namespace name (URI).
   */
  public void addNamespace( String namespace )
  {
    // Null namespaces are rejected, so the list holds only non-null strings.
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
      // Removes only the first equal entry; a duplicate stays, and an absent namespace changes
      // nothing.
      namespaces.remove( namespace );
      if ( namespaces.size() == 0 )
        namespaces = null;
    }
  }

  public boolean equals( Object o )
  {
    if ( o == this )
      return true;
    if ( !( o instanceof AnyElement ) )
      return false;
    AnyElement o1 = (AnyElement) o;
    // An element whose namespaces were all removed holds null here, the same as one that never had
    // any.
    return ( Utils.equals( o1.processContents, processContents ) && Utils.equals( o1.namespaces, namespaces) )
           && super.equals( o );
  }

  public int hashCode()
  {
    return Utils.objectHashCode( processContents )
           + Utils.objectHashCode( namespaces )
           + super.hashCode();
  }
}
