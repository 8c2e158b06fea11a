package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.presentation.stream.BorderedCharDataReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;

/**
 * Source for Swift formatted data.
 */
public class SwiftSource extends Source {
    /**
     * When true, parsing fails if data is left after the element.
     */
    private boolean endOfDataRequired = true;
    private int lookAhead = 16384;
    private int lookBehind = 16384;
    private BorderedCharDataReader buffer = new BorderedCharDataReader();

    /**
     * Chosen on the first read from the model's namespace and reused for later reads.
     * setReader and setInputStream clear it.
     */
    private Source delegateSource;
    
    /**
     * Create a SwiftSource.
     */
    public SwiftSource() {
    }

    /**
     * Copy constructor
     * 
     * @param clone underlying object to copy
     */
    public SwiftSource(SwiftSource clone) {
        this.endOfDataRequired = clone.endOfDataRequired;
        this.lookAhead = clone.lookAhead;
        this.lookBehind = clone.lookBehind;
    }
    
    /**
     * Create a SwiftSource from a reader.
     * 
     * @param reader
     *            object to parse.
     */
    public SwiftSource(Reader reader) {
        this();
        setReader(reader);
    }
    
    /**
     * Create a SwiftSource from an inputstream.
     * 
     * @param objectStream
     *            object to parse.
     */
    public SwiftSource(InputStream objectStream) {
        this();
        setInputStream(objectStream);
    }

    @Override
    public boolean ready() {
    	// Readiness comes from the look-ahead buffer alone, so this is false once every buffered
    	// character has been consumed.
    	return 0 < buffer.available();
    }
    
    
    public int getLookAhead() {
        return lookAhead;
    }

    /**
     * The amount of an input data stream that is read ahead (into memory) to assist the parser with
     * validating the correctness of the inputted data. Defaults to 16384 (16k). Increasing this
     * value increases the memory use of parser instances. Takes effect when the next reader or
     * input stream is set.
     * @param lookAhead New look ahead value
     */
    public void setLookAhead(int lookAhead) {
        this.lookAhead = lookAhead;
    }


    public int getLookBehind() {
        return lookBehind;
    }

    /**
     * The amount of already read input data that is kept in memory so the parser can move back.
     * Defaults to 16384 (16k). Increasing this value increases the memory use of parser instances.
     * Takes effect when the next reader or input stream is set.
     * @param lookBehind New look behind value
     */
    public void setLookBehind(int lookBehind) {
        this.lookBehind = lookBehind;
    }


    /**
     * Checks that the end of the parsed data matches the end of the element being parsed.
     * 
     * @return <CODE>true</CODE> if parsing should fail if there is extra data at the end of the
     *         object, or <CODE>false</CODE> if extra data is to be ignored.
     */
    public boolean isEndOfDataRequired() {
        return endOfDataRequired;
    }

    /**
     * Configure the parser to check that the end of the parsed data matches the end of the element
     * being parsed.
     * 
     * @param endOfDataRequired
     *            <CODE>true</CODE> to make parsing fail if there is extra data at the end of the
     *            object, or <CODE>false</CODE> to ignore.
     */
    public void setEndOfDataRequired(boolean endOfDataRequired) {
        this.endOfDataRequired = endOfDataRequired;
    }

 
    @Override
    public void setReader(Reader reader, URI systemId) {
        super.setReader(reader, systemId);
        // The sizes must be set before initialize. This is why changes to look-ahead and
        // look-behind apply only to the next reader or stream.
        buffer.setLookAhead(lookAhead);
        buffer.setLookBehind(lookBehind);
        try {
        	buffer.initialize(reader);
		} catch (IOException e) {
			// Rethrown unchecked because this method declares no checked exceptions.
			throw new IllegalArgumentException(Utils.getMessage(e));
		}
        // Dropping the delegate makes the next readObject choose one again for the new reader.
        delegateSource = null;
    }
    
    @Override
    public void setInputStream(InputStream stream, URI systemId) {
        super.setInputStream(stream, systemId);
        buffer.setLookAhead(lookAhead);
        buffer.setLookBehind(lookBehind);
        try {
        	// super.setInputStream must run first so that reader() reflects the new stream.
        	buffer.initialize(reader());
		} catch (IOException e) {
			throw new IllegalArgumentException(Utils.getMessage(e));
		}
        // Dropping the delegate makes the next readObject choose one again for the new stream.
        delegateSource = null;
    }

    /**
     * Read the supplied element from the SWIFT stream.
     * 
     * @param element
     *            Parameter describing the type of object to read from the stream.
     * @return The C24 data object read from the stream.
     * @exception IOException
     *                Thrown if there is an error reading from the source.
     */
    public ComplexDataObject readObject(Element element) throws IOException {
        if (element == null) {
            throw new ParserException("An element must be supplied for parsing", "");
        }
        // The element must create a ComplexDataObject. The cast fails for any other type.
        ComplexDataObject data = (ComplexDataObject) element.createObject();
        readObject(data);
        return data;
    }

    public void readObject(ComplexDataObject data) throws IOException {
    	if (delegateSource == null) {
    		// Models under this namespace go to NonSdkSwiftSource and all others to
    		// SdkSwiftSource. Both are given this source.
    		if (data.getModel().getTargetNamespace().startsWith("http://www.c24.biz/IO/"))
    			delegateSource = new NonSdkSwiftSource(this);
    		else
    			delegateSource = new SdkSwiftSource(this);
    	}
    	delegateSource.readObject(data);
    }

    
    @Override
    public Object clone() {
        // The clone has its own empty buffer and no input set.
        return new SwiftSource(this);
    }

	public InputStream getMarkableInputStream() {
		return buffer.getDataStream();
	}

	public BorderedCharDataReader getBuffer() {
		return buffer;
	}
}
