/*
 * Declares a producer that takes a SAX DocumentHandler and has a start method that may throw
 * SAXException.
 */
package biz.c24.io.api.data.exolab.castor.types;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

interface EventProducer
{
    public void setDocumentHandler(DocumentHandler dh);

    public void start()
            throws SAXException;

}
