package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.IOXPathFactory;
import biz.c24.io.api.data.XPathStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * IO Sink used to write out scriptlet instance data in plain text to a stream based destination.
 *
 */
public class InterchangeSink extends Sink {

    private String content;

    /**
     * Construct an unitialised sink
     */
    public InterchangeSink() {
    }

    /**
     * Clones a sink
     * @param clone <code>InterchangeSink</code> object to clone
     */
    public InterchangeSink(InterchangeSink clone) {
        // Only the template is copied; the stream or writer of the source sink is not.
        this.content = clone.content;
    }


  /**
   * Constructor InterchangeSink.
   *
   * @param stream OutputStream
   */
  public InterchangeSink( OutputStream stream ) {
    super(stream);
  }

  /**
   * Constructor InterchangeSink.
   *
   * @param writer Writer
   */
  public InterchangeSink( Writer writer ) {
    super(writer);
  }

  /**
   * Method getContent. Gets the interchange content to be written to the supplied stream
   * @return String the interchange content
   */
  public String getContent() {
    return content;
  }

  /**
   * Method setContent. Sets the interchange content to be written to the supplied stream
   * @param content the interchange content
   */
  public void setContent(String content) {
    this.content = content;
  }

  /**
   * Method readContent. Sets the interchange content to be written to the supplied stream
   * @throws IOException, if any
   * @param reader Reader to read content from
   */
  public void readContent(Reader reader) throws IOException {
    StringBuffer sb = new StringBuffer();
    BufferedReader bis = new BufferedReader(reader);
    char arr[] = new char[512];
    int x = 0;
    // The reader is read to the end but not closed here; closing it is left to the caller.
    while( (x = bis.read(arr)) != -1 ) {
      sb.append(new String(arr, 0, x));
    }
    content = sb.toString();
  }

  /**
   * Formats a simple value found by an XPath with its declaration's type, as the other sinks do;
   * other results are written with toString().
   */
  private static String format(Object value) {
    if( value instanceof IOContext ) {
      IOContext context = (IOContext) value;
      if( context.getComponent() != null && context.getInstance() != null
          && !(context.getInstance() instanceof ComplexDataObject) ) {
        return context.getComponent().formatObject(context.getInstance());
      }
    }
    return value.toString();
  }

  /**
   * Method writeObject.
   *
   * @param obj ComplexDataObject
   * @throws IOException
   */
  @Override
  public void writeObject( ComplexDataObject obj ) throws IOException {
    checkInit();
    if( obj == null ) {
      return;
    }
    String str = content;
    if( str == null ) {
      throw new IllegalArgumentException("content not set");
    }
    try {
      // Each pass replaces the first "@{ ... }@" placeholder with the values of its XPath and
      // searches again from the start. Text that a value inserts is therefore searched too.
      for( int startIndex = str.indexOf("@{"); startIndex != -1; startIndex = str.indexOf("@{") ) {
        // The end marker is searched from after the start marker, so a "}@" earlier in the text
        // is left as it is.
        int endIndex = str.indexOf("}@", startIndex + 2);
        if( endIndex == -1 ) {
          break;
        }
        String xpath = str.substring(startIndex + 2, endIndex);
        List l = IOXPathFactory.getInstance(new XPathStatement(xpath, true, false)).getList(obj);

        StringBuffer sb = new StringBuffer(str.length());
        sb.append(str.substring(0, startIndex));
        // A single result is written as is, and several are joined with single spaces. For
        // example, values a, b and c become "a b c", and an empty result removes the placeholder.
        if( l.size() == 1 ) {
          sb.append(format(l.get(0)));
        } else {
          for( int i = 0; i < l.size(); i++ ) {
            if (i > 0) {
                sb.append(" ");//add space delimiter
            }
            sb.append(format(l.get(i)));
          }
        }
        sb.append(str.substring(endIndex + 2));
        str = sb.toString();
      }
      writer().write(str);
    } catch( IOXPathException ioe ) {
      // XPath errors are rethrown as unchecked exceptions with only the message, so the cause is
      // lost.
      throw new IllegalArgumentException(ioe.getMessage());
    } finally {
      // The writer is flushed even when writing fails, so output written so far reaches the
      // stream.
      if (writer() != null) {
        writer().flush();
      }
    }
  }

    /**
     * Create a copy of this Sink
     * @return Object Clone object
     */
    @Override
    public Object clone() {
      return new InterchangeSink(this);
    }
}
