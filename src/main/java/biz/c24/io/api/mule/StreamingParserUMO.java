package biz.c24.io.api.mule;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.presentation.ParseListener;
import biz.c24.io.api.presentation.Source;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

/** Provides support for generated code to support batching, without the client coming across the nasties of the {@link ParseListener} interface. The configuration can be done via the setters or the constructor.
 */
public class StreamingParserUMO {
    /**
     * These three fields must all be set, by the constructor or the setters, before parse is
     * called.
     */
    private Class rootClass;
    private Class streamClass;
    private DownstreamComponent component;
    /**
     * Default constructor for the context bean
     */
    public StreamingParserUMO () {
        super();
    }

    /**
     * Constructs a new instance of this UMO - useful for programmatic configuration
     * 
     * @param rootClass a {@link Class} object deriving from {@link Element} representing the root element of the batch
     * @param streamClass a {@link Class} object from the cohort {@link Element}, {@link DataType} or {@link ComplexDataObject} that the stream parser should stream over
     * @param component the {@link DownstreamComponent} to pass the streamed object to
     */
    public StreamingParserUMO (Class rootClass, Class streamClass, DownstreamComponent component) {
        super();
        // All three arguments are required; a missing one fails at once rather than later, during
        // parse.
        if (rootClass == null || streamClass == null || component == null) {
            throw new NullPointerException();
        }
        if (!Element.class.isAssignableFrom(rootClass)) {
            throw new IllegalArgumentException("Root class is not derived from " + Element.class.getName());
        }
        // Classes whose package starts with biz.c24.io.api.data are rejected; only generated
        // subclasses can be used.
        if (rootClass.getPackage() != null && rootClass.getPackage().getName().startsWith("biz.c24.io.api.data")) {
            throw new IllegalArgumentException("Root class is from the C24 Integration Objects API. Only generated subclasses can be used.");
        }
        // The stream class must derive from Element, DataType or ComplexDataObject, to match the
        // three checks in isAdditionalBatch.
        if (!(Element.class.isAssignableFrom(streamClass) || DataType.class.isAssignableFrom(streamClass) || ComplexDataObject.class.isAssignableFrom(streamClass))) {
            throw new IllegalArgumentException("Batched class is not derived from one of " + Element.class.getName() + ", " + DataType.class.getName() + ", " + ComplexDataObject.class.getName());
        }
        if (streamClass.getPackage() != null && streamClass.getPackage().getName().startsWith("biz.c24.io.api.data")) {
            throw new IllegalArgumentException("Batched class is from the C24 Integration Objects API. Only generated subclasses can be used.");
        }
        this.rootClass = rootClass;
        this.streamClass = streamClass;
        this.component = component;
    }

    /**
     * Takes an {@link InputStream} and parses using the streaming model rules.
     * 
     * @param is the inputstream.
     */
    public void parse (InputStream is) {
        // Values set through the setters are not validated, so only the null check is repeated
        // here.
        if (rootClass == null || streamClass == null || component == null) {
            throw new NullPointerException();
        }
        try {
            // The root element comes from a static no-argument getInstance method on the root
            // class, called by reflection.
            final Element rootElement = (Element) rootClass.getMethod("getInstance", (Class[])null).invoke(null, (Object[])null);
            final Source src = rootElement.getModel().source();
            src.setInputStream(is);
            // The listener streams each batch entry as it is parsed instead of building the whole
            // tree first.
            src.setParseListener(new ParseListener () {

                @Override
                public void onStartBatch (Element element) throws ParserException {  }

                @Override
                public void onEndBatch (Element element) throws ParserException {  }

                @Override
                public Object onBatchEntryParsed (Object object) throws ParserException {
                    // Each parsed entry is validated before it reaches the component; a validation
                    // failure becomes an IllegalArgumentException and stops the parse.
                    if (object instanceof ComplexDataObject) {
                        try {
                            new ValidationManager().validateByException((ComplexDataObject)object);
                            component.process((ComplexDataObject)object);
                        } catch (ValidationException e) {
                            throw new IllegalArgumentException(Utils.getMessage(e));
                        }
                    }
                    // The entry is returned unchanged, including entries that are not
                    // ComplexDataObjects and were never passed on.
                    return object;
                }

                @Override
                public void onBatchEntryFailed (Object object, ParserException failure) throws ParserException {  }

                @Override
                public String generateFailedName (String original) {
                    return null;
                }

                @Override
                public boolean isAdditionalBatch (Element element) {
                    // An element counts as a batch when its class, its type class or its type's
                    // valid object class is exactly streamClass; subclasses do not match.
                    return element.getClass() == streamClass
                    || element.getType().getClass() == streamClass
                    || element.getType().getValidObjectClass() == streamClass;
                }
            });
            // Reflection and IO failures are all rethrown as IllegalArgumentException, with the
            // message taken from Utils.getMessage.
            src.readObject(rootElement);
        } catch (IOException e) {
            throw new IllegalArgumentException(Utils.getMessage(e));
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(Utils.getMessage(e));
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(Utils.getMessage(e));
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(Utils.getMessage(e));
        }
    }

    /**
     * @return the rootClass
     */
    public Class getRootClass () {
        return rootClass;
    }

	/**
	 * @param rootClass the rootClass to set
	 */
    public void setRootClass (Class rootClass) {
        this.rootClass = rootClass;
    }

    /**
     * @return the streamClass
     */
    public Class getStreamClass () {
        return streamClass;
    }

    /**
     * @param streamClass the streamClass to set
     */
    public void setStreamClass (Class streamClass) {
        this.streamClass = streamClass;
    }

	/** Allows parsed objects to be passed on elsewhere in the flow.
     * @return the component
     */
    public DownstreamComponent getComponent () {
        return component;
    }

	/** Sets the downstream component to which parsed object should be offered.
     * @param component the component to set
     */
    public void setComponent (DownstreamComponent component) {
        this.component = component;
    }

}
