/*
 * Turns the output of a validation stylesheet into validation events. createSource loads the
 * stylesheet from the classpath resource given at construction. createResult returns a SAX result
 * whose handler gathers the text of each context and text element and, at the end of each error
 * element, adds a failure event to the shared errors list. The event is tied to the object found
 * by evaluating the context as an XPath expression against the input document, or else to the root
 * object.
 */
package biz.c24.io.api.data.swapswire;

import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.XsltValidator;
import biz.c24.io.api.data.saxon.DataNode;
import biz.c24.io.api.data.saxon.DocumentNode;

import java.io.InputStream;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A complex validator for SWDML. This is a wrapper around an XSLT that
 * performs much of the validation.
 */
public abstract class SwdmlValidator extends XsltValidator
{
  /**
   * The resource where the XSLT lives.
   */
  private String xsltResource;

  /**
   * Constructor.
   */
  public SwdmlValidator(String name, String xsltResource)
  {
    super(name);
    // Only the path is kept here; the stream is opened each time createSource runs.
    this.xsltResource = xsltResource;
  }

  /**
   * @see XsltValidator#createSource()
   */
  protected Source createSource()
  {
    InputStream xslt = getClass().getResourceAsStream(this.xsltResource);
    return new StreamSource(xslt);
  }

  /**
   * @see XsltValidator#createResult(Configuration, DocumentNode, ComplexDataObject, List)
   */
  protected Result createResult(Configuration config, DocumentNode rootNode, final ComplexDataObject rootObject, final List errors)
  {
    // One evaluator, built on the transform's configuration, is reused for every error element.
    final XPathEvaluator evaluator = new XPathEvaluator(config);

    DefaultHandler handler = new DefaultHandler() {

      /**
       * Context and error message text.
       */
      private StringBuffer contextBuffer, textBuffer;

      // These flags route character data to the right buffer; they are set by the start tag and
      // cleared by the end tag.
      private boolean inContext, inText;

      /**
       * @see DefaultHandler#startElement(String, String, String, Attributes)
       */
      public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
      {
        if (localName.equals("context"))
        {
          // A fresh buffer per element keeps text from an earlier error from leaking into this
          // one.
          contextBuffer = new StringBuffer();
          inContext = true;
        }
        if (localName.equals("text"))
        {
          textBuffer = new StringBuffer();
          inText = true;
        }
      }

      /**
       * @see DefaultHandler#endElement(String, String, String)
       */
      public void endElement(String uri, String localName, String qName) throws SAXException
      {
        if (localName.equals("context"))
        {
          inContext = false;
        }
        if (localName.equals("text"))
        {
          inText = false;
        }
        // Relies on the context and text elements having appeared inside this error before it
        // closes.
        if (localName.equals("error"))
        {
          String contextString = contextBuffer.toString().trim();
          if (contextString.startsWith("In "))
          {
            // For example, "In /trade/party" becomes "/trade/party", a plain XPath expression.
            contextString = contextString.substring(3);
          }

          String textString = textBuffer.toString().trim();
          if (textString.startsWith("*** "))
          {
            // For example, "*** Missing date" becomes "Missing date".
            textString = textString.substring(4);
          }

          // Evaluate the context expression against the input document to
          // find the object responsible for the error; otherwise the root
          // object is used.
          ComplexDataObject context = rootObject;
          try
          {
            XPathExpression expr = evaluator.createExpression(contextString);
            // Only the first matching node is used; a node that is not a data node, or that wraps
            // a simple value, leaves the root object in place.
            Object obj = expr.evaluateSingle(rootNode);
            if (obj instanceof DataNode)
            {
              DataNode dataNode = (DataNode) obj;
              if (dataNode.getUnderlyingObject() instanceof ComplexDataObject)
              {
                context = (ComplexDataObject) dataNode.getUnderlyingObject();
              }
            }
          }
          catch (XPathException xpe)
          {
            // Ignore, the root object is used instead
          }

          errors.add(new ValidationEvent(context, context.getDefiningDecl(), context != null ? context.getParent() : null, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage().with(textString)));

          // Clearing both buffers here means each error is built only from its own child elements.
          contextBuffer = null;
          textBuffer = null;
        }
      }

      /**
       * @see DefaultHandler#characters(char[], int, int)
       */
      public void characters(char[] ch, int start, int length) throws SAXException
      {
        // The parser may deliver one element's text in several chunks, so each chunk is appended
        // rather than assigned.
        if (inContext)
        {
          contextBuffer.append(ch, start, length);
        }
        if (inText)
        {
          textBuffer.append(ch, start, length);
        }
      }

    };

    // Events are added to the errors list as the transformer writes its output into this handler.
    return new SAXResult(handler);
  }

}
