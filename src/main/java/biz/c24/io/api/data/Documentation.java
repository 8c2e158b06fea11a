package biz.c24.io.api.data;

/**
 * Documentation represents a single item of documentation in a annotation.
 * 
 */
public class Documentation extends AnnotationItem
    {
    /**
     * May be null when the language is unknown.
     */
    private final String language;
    
    /** Constructs an documentation item.
     * 
     * @param text The documentation text.
     * @param uri The URI of the documentation style.
     * @param language The language code for the documentation item. (eg. "en-US"), or null if unknown.
     */
    public Documentation(String text, String uri, String language) 
        {
        super(text, uri);        
        this.language = language;
        }
    
    Documentation( Documentation clone)
        {
        super( clone);
        // The copy shares the language string, which is immutable.
        this.language = clone.language;
        }
    
    /** Returns the language code for the documentation item.
     * 
     * @return the language code for the documentation item.
     * 
     */
    public String getLanguage()
        {
        return language;
        }
	}
