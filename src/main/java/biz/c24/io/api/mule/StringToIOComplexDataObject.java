package biz.c24.io.api.mule;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.presentation.Source;

import java.io.StringReader;

import org.mule.config.i18n.Message;
import org.mule.transformers.AbstractTransformer;
import org.mule.umo.lifecycle.InitialisationException;
import org.mule.umo.transformer.TransformerException;

/**
 * Transforms a String to an Integration Objects ComplexDataObject, using the
 * specified sourceClassname and elementClassname
 */
public class StringToIOComplexDataObject extends AbstractTransformer {

    // The class name of the source to use
    private String sourceClassname;

    // The class name of the element to use
    private String elementClassname;

    // The source instance to use.
    private Source source;

    // The element instance to use.
    private Element element;

    /**
     * Constructor sets up the source and return types for this transform.
     */
    public StringToIOComplexDataObject() {
        super();
        // Both byte[] and String input are accepted; byte[] input is decoded with the encoding
        // Mule hands in, or the platform default charset when there is none.
        registerSourceType(byte[].class);
        registerSourceType(String.class);
        setReturnClass(ComplexDataObject.class);
    }

    /**
     * Takes the class names given in the config file and instantiates the
     * appropriate objects.
     * 
     * @throws InitialisationException on an error in initialisation
     */
    public void initialise() throws InitialisationException {
        // Both the source and the element class names are required, since every parse needs a root
        // element.
        if (sourceClassname == null) {
            throw new InitialisationException(new Message(45, "sourceClassname"), this);
        }
        if (elementClassname == null) {
            throw new InitialisationException(new Message(45, "elementClassname"), this);
        }
        try {
            // The source and element are created once and shared by all calls, so calls on one
            // instance should not overlap.
            source = (Source)(Class.forName(sourceClassname).newInstance());
            element = (Element)(Class.forName(elementClassname).newInstance());
        } catch (Exception e) {
            throw new InitialisationException(e, this);
        }
    }

    /**
     * Take the input string and return a ComplexDataObject representation of
     * the content.
     */
    public Object doTransform(Object src) throws TransformerException {
        return doTransform(src, null);
    }

    /**
     * Take the input string and return a ComplexDataObject representation of
     * the content.
     */
    public Object doTransform(Object src, String encoding) throws TransformerException {
        try {
            String text = null;
            if (src instanceof byte[]) {
                // The bytes are decoded with the encoding Mule hands in; doTransform(src) has none
                // and uses the platform default charset.
                text = encoding == null ? new String((byte[])src) : new String((byte[])src, encoding);
            } else {
                text = (String)src;
            }

            // A new reader is attached on every call, replacing the input of the previous call on
            // the shared source.
            source.setReader(new StringReader(text));

            return source.readObject(element);
        } catch (Exception e) {
            throw new TransformerException(this, e);
        }
    }

    public String getSourceClassname () {
        return sourceClassname;
    }

    public void setSourceClassname (String sourceClassname) {
        this.sourceClassname = sourceClassname;
    }

    public String getElementClassname () {
        return elementClassname;
    }

    public void setElementClassname (String elementClassname) {
        this.elementClassname = elementClassname;
    }

    public Object clone() throws CloneNotSupportedException {
        StringToIOComplexDataObject x = (StringToIOComplexDataObject)super.clone();

        try {
            // A clone missing either instance is initialised again, which creates both the source
            // and the element.
            if ((x.source == null) || (x.element == null)) {
                x.initialise();
            }
            return x;
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.getMessage());
        }
    }

}
