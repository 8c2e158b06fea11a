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
import biz.c24.io.api.transform.Transform;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.mule.transformers.AbstractTransformer;
import org.mule.umo.lifecycle.InitialisationException;

/**
 * The Mule 1.3.3 transformers and the streaming parser component, run the way Mule runs them: bean
 * properties set, initialise(), then transform(src). The model is a file of lines name,qty ended by
 * '\n', with generated-style element classes (public no-argument constructor, static getInstance).
 */
public class MuleTest {

    static final DataModel M = new DataModel();
    static final ComplexDataType LINE = type("Line");
    static final ComplexDataType FILE = type("File");
    static final ComplexDataType SUMMARY = type("Summary");
    static {
        LINE.setDelimiter(new String[] {","});
        LINE.setDelimiterLocation(DelimiterLocationEnum.INFIX);
        LINE.setTerminator(new String[] {"\n"});
        LINE.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), M));
        LINE.addElementDecl(new Element("qty", 1, 1, IntDataType.getInstance(), M));
        FILE.addElementDecl(new LineElement());
        SUMMARY.addElementDecl(new Element("lines", 1, 1, IntDataType.getInstance(), M));
        SUMMARY.addElementDecl(new Element("total", 1, 1, IntDataType.getInstance(), M));
    }

    private static ComplexDataType type(String name) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(M);
        return t;
    }

    public static class LineElement extends Element {
        public LineElement() {
            super("line", 0, DataComponent.CARDINALITY_UNBOUNDED, LINE, M);
        }
    }

    public static class FileElement extends Element {
        public FileElement() {
            super("file", 1, 1, FILE, M);
        }

        public static Element getInstance() {
            return new FileElement();
        }
    }

    /** A caller's transform: the number of lines of a file and the sum of their quantities. */
    public static class Summarise extends Transform {
        public Summarise() {
            super(new DataType[] {FILE}, new DataType[] {SUMMARY});
        }

        @Override
        public Object[][] transform(Object[][] in) throws ValidationException {
            Object[][] out = init(in);
            ComplexDataObject file = (ComplexDataObject) in[0][0];
            ComplexDataObject summary = (ComplexDataObject) out[0][0];
            int total = 0;
            for (int i = 0; i < file.getElementCount("line"); i++) {
                total += ((Integer) ((ComplexDataObject) file.getElement("line", i)).getElement("qty")).intValue();
            }
            summary.addElement("lines", Integer.valueOf(file.getElementCount("line")));
            summary.addElement("total", Integer.valueOf(total));
            return out;
        }
    }

    private static final String DATA = "pen,3\nink,12\n";

    private static StringToIOComplexDataObject parser() throws Exception {
        StringToIOComplexDataObject t = new StringToIOComplexDataObject();
        t.setSourceClassname(TextualSource.class.getName());
        t.setElementClassname(FileElement.class.getName());
        t.initialise();
        return t;
    }

    @Test
    public void stringAndBytesAreParsed() throws Exception {
        StringToIOComplexDataObject t = parser();
        ComplexDataObject file = (ComplexDataObject) t.transform(DATA);
        assertEquals(2, file.getElementCount("line"));
        assertEquals(Integer.valueOf(12), ((ComplexDataObject) file.getElement("line", 1)).getElement("qty"));
        file = (ComplexDataObject) t.transform("cap,7\n".getBytes());
        assertEquals("cap", ((ComplexDataObject) file.getElement("line", 0)).getElement("name"));
    }

    @Test
    public void objectIsWrittenToText() throws Exception {
        IOComplexDataObjectToString t = new IOComplexDataObjectToString();
        t.setSinkClassname(TextualSink.class.getName());
        t.initialise();
        assertEquals(DATA, t.transform(parser().transform(DATA)));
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

    @Test
    public void batchedRecordsAreStreamedToTheComponent() throws Exception {
        final List<ComplexDataObject> got = new ArrayList<ComplexDataObject>();
        StreamingParserUMO umo = new StreamingParserUMO(FileElement.class, FileElement.class,
                new DownstreamComponent() {
                    public void process(ComplexDataObject object) {
                        got.add(object);
                    }
                });
        umo.parse(new ByteArrayInputStream(DATA.getBytes()));
        assertEquals(2, got.size());
        assertEquals("pen", got.get(0).getElement("name"));
        assertEquals(Integer.valueOf(12), got.get(1).getElement("qty"));
    }

    @Test
    public void missingPropertiesFailWithMulesMessage() throws Exception {
        AbstractTransformer[] ts = {new StringToIOComplexDataObject(), new IOComplexDataObjectToString(), new IOTransformer()};
        String[] props = {"sourceClassname", "sinkClassname", "transformClassname"};
        for (int i = 0; i < ts.length; i++) {
            try {
                ts[i].initialise();
                fail(props[i]);
            } catch (InitialisationException e) {
                assertEquals("The required object/property \"" + props[i] + "\" is null", e.getMessage());
            }
        }
    }
}
