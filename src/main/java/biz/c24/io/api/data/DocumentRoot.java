package biz.c24.io.api.data;

/** Instances of the DocumentRoot class provide the top-level instance
  * when using dynamic data. Application developers should typically never
  * reference this class or create instances of it.
  * <p>
  * DocumentRoot instances are used as the root node of the document (or parsable
  * fragment) to be processed.
  */
public class DocumentRoot extends ComplexDataObject {

	/** Constructor.
	 * <p>
	 * Typically applications developers would not directly use this constructor.
	 */
	public DocumentRoot()
		{
	    // Creates a document root with no defining element declaration.
	    super();
		}

    /** Constructor for an element decl
      * 
     * @param definingElementDecl The document root's definition
     */
    public DocumentRoot( Element definingElementDecl)
        {
        super( definingElementDecl);
        }

	/** Copy constructor.
	 * @param clone The document root to copy
     */
    public DocumentRoot( DocumentRoot clone)
        {
        super( clone);
        }

	/** Retrieves the root of the data content tree.
	 * <p>
	 * This will always return this document root.
	 * 
	 * @return This document root.
	 */
    @Override
    public ComplexDataObject getRoot()
        {
        // A document root is always its own root, so lookups upward stop here.
        return this;
        }

    /** Retrieves the document root, which is always this object.
      * @return <code>this</code> document root object
      */
    @Override
    public DocumentRoot getDocumentRoot()
        {
        return this;
        }

    /** Retrieves the first element of the data structure that has content.
      * 
      * @return The first element of the data structure. Note that the return
      *      type is always of Object to allow primitive wrappers to be used.
      */
    public Object getRootElement()
        {
        // Walks the declarations in order and returns the first element with at least one
        // occurrence. Returns null when none have content.
        int elementDeclCount = getElementDeclCount();
        for ( int i=0; i<elementDeclCount; i++ )
            {
            Element eDecl = getElementDecl( i );
            if ( getElementCount( eDecl.getName()) > 0)
                {
                return getElement( eDecl.getName());
                }
            }
        return null;
        }

    /** Retrieves the first element Decl of the data structure.
      * <p>
      * In the case of document roots, the root Element can be
      * very different from the Document root's Element decl.
      * 
      * @return The first element decl
      */
    public Element getRootElementDecl()
        {
        // Uses the same order and test as getRootElement, so both describe the same element.
        int elementDeclCount = getElementDeclCount();
        for (int i = 0; i < elementDeclCount; i++)
            {
            Element eDecl = getElementDecl( i );
            if ( getElementCount( eDecl.getName()) > 0)
                {
                return eDecl;
                }
            }
        return null;
        }

    // No target namespace is applied to the document root
    @Override
    protected String getTargetNamespace()
        {
        // Returning null keeps any target namespace off the document root.
        return null;
        }
    }
