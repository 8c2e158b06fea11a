/*
 * Holds a tag's local name, namespace URI and optional SAX attributes, and treats two tags as
 * equal when local name and URI match, whatever their attributes. A prefixed name such as "p:item"
 * is split into "item" and the URI the default context resolves for "p".
 */
package biz.c24.io.api.presentation;

import org.xml.sax.Attributes;

class TagName implements Cloneable {
    private String name;
    private String uri;
    private Attributes attributes;

    public TagName(String prefix, String name, String uri, Attributes attributes) {
        this.name = name;
        this.uri  = uri;
        this.attributes = attributes;
    }
    
    public TagName(String name, String uri) {
      if (null != name) {
        int    pos = name.indexOf(':');
        // Only a colon after the first character splits the name; for ":a" (pos 0) or "a" (pos -1)
        // the name and the given uri are kept as they are.
        if (0 < pos) {
          this.name = name.substring(pos + 1);
          this.uri  = DefaultContext.getContext().resolveUriBy(name.substring(0, pos));
          return;
        }
      }
        
      this.name = name;
      this.uri  = uri;
    }
    
    public TagName(String name, String uri, Attributes attributes) {
      this(name, uri);
      this.attributes = attributes;
    }
    
    public String getName() {
      return name;
    }

    public String getUri() {
      return uri;
    }
    
    public Attributes getAttributes() {
        return attributes;
    }
    
    /**
     * Both pass the new name through the prefix-splitting constructor, so a prefixed name replaces
     * the URI; clone drops the attributes, substitute keeps them.
     */
    public TagName clone(String name) {
      return new TagName(name, uri);
    }
    
    public TagName substitute(String name) {
      return new TagName(name, uri, attributes);
    }

    public String toString() {
      StringBuffer result = new StringBuffer();
      
      result.append('{').append(uri).append('}');
      result.append(name);
      
      return result.toString();
    }
    
    public boolean equals(Object obj) {
        if (obj instanceof TagName) {
            TagName other = (TagName) obj;
            
            return (null != other.getName() ? other.getName().equals(name) : null == name) && (null != other.getUri() ? other.getUri().equals(uri) : null == uri);
        }
        
        return false;
    }
}
