package biz.c24.io.api.mule;

import static org.junit.Assert.*;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DelimiterLocationEnum;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.presentation.TextualSink;
import biz.c24.io.api.presentation.TextualSource;
import biz.c24.io.api.presentation.XMLSink;
import biz.c24.io.api.transform.Transform;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.mule.impl.MuleDescriptor;
import org.mule.impl.MuleEvent;
import org.mule.impl.MuleMessage;
import org.mule.impl.MuleSession;
import org.mule.impl.RequestContext;
import org.mule.impl.endpoint.MuleEndpoint;
import org.mule.impl.endpoint.MuleEndpointURI;
import org.mule.impl.model.ComponentFactory;
import org.mule.model.DynamicEntryPointResolver;
import org.mule.transformers.AbstractTransformer;
import org.mule.umo.UMOComponent;
import org.mule.umo.lifecycle.InitialisationException;

/**
 * The Mule 1.3.3 transformers and the streaming parser component, run the way Mule runs them: bean
 * properties set, initialise(), then transform(src); the component made by Mule's ComponentFactory and
 * called through its entry point resolver. The model is a file (a batch) of lines name,qty (qty at most
 * 99) ended by '\n', with generated-style element classes (public no-argument constructor, getInstance).
 */
public class MuleTest {

    /**
     * One model for every type and element below; each type joins it through setModel before it is
     * used.
     */
    static final DataModel M = new DataModel();
    static final ComplexDataType LINE = type("Line");
    static final ComplexDataType FILE = type("File");
    static final ComplexDataType SUMMARY = type("Summary");
    static final IntDataType QTY = new IntDataType();
    static {
        QTY.setName("Qty");
        QTY.setModel(M);
        // A qty of 99 still validates and 100 fails; streamedRecordsMustParseAndValidate depends
        // on this bound.
        QTY.setMaxInclusive(Integer.valueOf(99));
        LINE.setDelimiter(new String[] {","});
        // INFIX puts the comma between name and qty, and "\n" ends each line, so "pen,3\n" is one
        // complete line.
        LINE.setDelimiterLocation(DelimiterLocationEnum.INFIX);
        LINE.setTerminator(new String[] {"\n"});
        LINE.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), M));
        LINE.addElementDecl(new Element("qty", 1, 1, QTY, M));
        // A file holds zero or more lines with no upper bound.
        FILE.addElementDecl(new Element("line", 0, DataComponent.CARDINALITY_UNBOUNDED, LINE, M));
        SUMMARY.addElementDecl(new Element("lines", 1, 1, IntDataType.getInstance(), M));
        SUMMARY.addElementDecl(new Element("total", 1, 1, IntDataType.getInstance(), M));
    }

    private static ComplexDataType type(String name) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(M);
        return t;
    }

    /**
     * Transformers and the component load this class by its name, so it needs a public no-argument
     * constructor.
     */
    public static class FileElement extends Element {
        public FileElement() {
            super("file", 1, 1, FILE, M);
        }

        public static Element getInstance() {
            return new FileElement();
        }
    }

    /**
     * The same File type under the root name doc, without getInstance; used only to write the root
     * as doc.
     */
    public static class DocElement extends Element {
        public DocElement() {
            super("doc", 1, 1, FILE, M);
        }
    }

    /** A caller's transform: the number of lines of a file and the sum of their quantities. */
    public static class Summarise extends Transform {
        public Summarise() {
            super(new DataType[] {FILE}, new DataType[] {SUMMARY});
        }

        @Override
        public Object[][] transform(Object[][] in) throws ValidationException {
            // init builds the output array; out[0][0] is taken as the empty Summary that receives
            // the two counts.
            Object[][] out = init(in);
            ComplexDataObject file = (ComplexDataObject) in[0][0];
            ComplexDataObject summary = (ComplexDataObject) out[0][0];
            int total = 0;
            for (int i = 0; i < file.getElementCount("line"); i++) {
                // Each qty is an Integer because QTY is an IntDataType; for DATA the total is 3 +
                // 12 = 15.
                total += ((Integer) ((ComplexDataObject) file.getElement("line", i)).getElement("qty")).intValue();
            }
            summary.addElement("lines", Integer.valueOf(file.getElementCount("line")));
            summary.addElement("total", Integer.valueOf(total));
            return out;
        }
    }

    /**
     * Two lines, pen with qty 3 and ink with 12, so the tests expect 2 lines and a total of 15.
     */
    private static final String DATA = "pen,3\nink,12\n";

    private static StringToIOComplexDataObject parser() throws Exception {
        StringToIOComplexDataObject t = new StringToIOComplexDataObject();
        t.setSourceClassname(TextualSource.class.getName());
        t.setElementClassname(FileElement.class.getName());
        // Mule calls initialise after setting the properties and before any transform; a missing
        // property fails here, not in transform.
        t.initialise();
        return t;
    }

    @Test
    public void stringAndBytesAreParsed() throws Exception {
        StringToIOComplexDataObject t = parser();
        ComplexDataObject file = (ComplexDataObject) t.transform(DATA);
        assertEquals(2, file.getElementCount("line"));
        assertEquals(Integer.valueOf(12), ((ComplexDataObject) file.getElement("line", 1)).getElement("qty"));
        // Mule hands out clones of a configured transformer; a clone initialises itself.
        file = (ComplexDataObject) ((StringToIOComplexDataObject) t.clone()).transform("cap,7\n".getBytes());
        assertEquals("cap", ((ComplexDataObject) file.getElement("line", 0)).getElement("name"));
    }

    @Test
    public void objectIsWrittenToText() throws Exception {
        IOComplexDataObjectToString t = new IOComplexDataObjectToString();
        t.setSinkClassname(TextualSink.class.getName());
        t.initialise();
        ComplexDataObject file = (ComplexDataObject) parser().transform(DATA);
        // The terminator is written after every line, so the output matches DATA up to and
        // including the last "\n".
        assertEquals(DATA, t.transform(file));
        // The element named by elementClassname defines the object only while it is written.
        t = new IOComplexDataObjectToString();
        t.setSinkClassname(XMLSink.class.getName());
        t.setElementClassname(DocElement.class.getName());
        t.initialise();
        String xml = (String) t.transform(file);
        assertTrue(xml, xml.contains("<doc>") && xml.contains("<qty>12</qty>"));
        // Writing under DocElement leaves the object's own defining element, file, unchanged.
        assertEquals("file", file.getDefiningElementDecl().getName());
    }

    @Test
    public void objectIsTransformed() throws Exception {
        IOTransformer t = new IOTransformer();
        t.setTransformClassname(Summarise.class.getName());
        t.initialise();
        ComplexDataObject summary = (ComplexDataObject) t.transform(parser().transform(DATA));
        assertEquals(Integer.valueOf(2), summary.getElement("lines"));
        assertEquals(Integer.valueOf(15), summary.getElement("total"));
    }

    /**
     * Mule makes the component as it does from a configuration (container, then bean properties from
     * the descriptor) and calls it through its entry point resolver with the stream payload. Returns
     * "name/qty" of each record handed on, or the failure.
     */
    private static List<String> stream(String data) throws Exception {
        final List<String> got = new ArrayList<String>();
        MuleDescriptor d = new MuleDescriptor("parser");
        d.setImplementation(StreamingParserUMO.class.getName());
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("rootClass", FileElement.class.getName());
        props.put("streamClass", FileElement.class.getName());
        // Called once for each record handed on, in input order; each call records one "name/qty"
        // entry.
        props.put("component", new DownstreamComponent() {
            public void process(ComplexDataObject object) {
                got.add(object.getElement("name") + "/" + object.getElement("qty"));
            }
        });
        d.setProperties(props);
        Object umo = ComponentFactory.createComponent(d);
        MuleEndpoint endpoint = new MuleEndpoint();
        endpoint.setEndpointURI(new MuleEndpointURI("test://parser"));
        // The payload is an InputStream, so the component reads the data from the stream. The
        // event goes on RequestContext because the entry point is invoked with the event context.
        RequestContext.setEvent(new MuleEvent(new MuleMessage(new ByteArrayInputStream(data.getBytes())),
                endpoint, new MuleSession((UMOComponent) null), true));
        try {
            // A failure inside the component arrives wrapped in InvocationTargetException; its
            // cause's message becomes the last entry in the list.
            new DynamicEntryPointResolver().resolveEntryPoint(d).invoke(umo, RequestContext.getEventContext());
        } catch (InvocationTargetException e) {
            got.add(e.getCause().getMessage());
        } finally {
            // Clears this thread's event so a later test does not see it.
            RequestContext.clear();
        }
        return got;
    }

    @Test
    public void batchedRecordsAreStreamedToTheComponent() throws Exception {
        assertEquals("[pen/3, ink/12]", stream(DATA).toString());
    }

    /** A record that does not parse is dropped; one that parses but fails validation stops the parse. */
    @Test
    public void streamedRecordsMustParseAndValidate() throws Exception {
        // "ink,x" is not an int and that line is dropped; parsing goes on and cap is still handed
        // on.
        assertEquals("[pen/3, cap/4]", stream("pen,3\nink,x\ncap,4\n").toString());
        // 100 breaks the bound of 99, so pen is handed on, then the validation message; cap is
        // never reached, which gives a size of 2.
        List<String> got = stream("pen,3\nink,100\ncap,4\n");
        assertEquals(2, got.size());
        assertTrue(got.get(1), got.get(1).endsWith("/line/qty : The value must be less than or equal to 99"));
    }

    @Test
    public void missingPropertiesFailWithMulesMessage() throws Exception {
        StringToIOComplexDataObject noElement = new StringToIOComplexDataObject();
        noElement.setSourceClassname(TextualSource.class.getName());
        // The order matches props: the first has nothing set and fails on sourceClassname;
        // noElement has a source, so it fails on elementClassname.
        AbstractTransformer[] ts = {new StringToIOComplexDataObject(), noElement, new IOComplexDataObjectToString(),
                new IOTransformer()};
        String[] props = {"sourceClassname", "elementClassname", "sinkClassname", "transformClassname"};
        for (int i = 0; i < ts.length; i++) {
            try {
                ts[i].initialise();
                fail(props[i]);
            } catch (InitialisationException e) {
                // This is Mule's exact message text, and the property name sits inside the quotes.
                assertEquals("The required object/property \"" + props[i] + "\" is null", e.getMessage());
            }
        }
    }
}
