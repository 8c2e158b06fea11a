package biz.c24.io.api;

import static org.junit.Assert.*;

import biz.c24.io.api.data.*;
import biz.c24.io.api.presentation.*;
import java.io.*;
import java.math.BigDecimal;
import org.junit.Test;

public class H10ScratchTest {
    static final DataModel M = new DataModel();
    static final ComplexDataType LINE = type("Line");
    static final ComplexDataType ORDER_TYPE = type("order");
    static final Element ORDER;
    static {
        LINE.addElementDecl(new Element("qty", 1, 1, IntDataType.getInstance(), M));
        ORDER_TYPE.addAttrDecl(new Attribute("id", 0, 1, GenericStringDataType.getInstance(), M));
        ORDER_TYPE.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), M));
        DecimalDataType amount = new DecimalDataType();
        amount.setMinInclusive(new BigDecimal("0"));
        amount.setMaxInclusive(new BigDecimal("100"));
        ORDER_TYPE.addElementDecl(new Element("amount", 0, 1, amount, M));
        ORDER_TYPE.addElementDecl(new Element("line", 0, DataComponent.CARDINALITY_UNBOUNDED, LINE, M));
        ORDER = new Element("order", 1, 1, ORDER_TYPE, M);
        ORDER_TYPE.setDelimiter(new String[]{"|"}); ORDER_TYPE.setDelimiterLocation(DelimiterLocationEnum.INFIX); ORDER_TYPE.setTerminator(new String[]{"\n"});
        LINE.setDelimiter(new String[]{","}); LINE.setDelimiterLocation(DelimiterLocationEnum.INFIX);
        ORDER_TYPE.setValidObjectClass(Order.class);
    }
    static ComplexDataType type(String n) { ComplexDataType t = new ComplexDataType(); t.setName(n); t.setModel(M); return t; }

    public static class Order extends ComplexDataObject {
        public Order() { super(ORDER); }
        public Order(Element e, ComplexDataType t) { super(e, t); }
        public Object getRawElement(String n, int i) { return getElement(n, i); }
    }

    @Test public void xml() throws Exception {
        String xml = "<order id=\"A1\"><name>Bob</name><amount>12.5</amount><line><qty>2</qty></line><line><qty>3</qty></line></order>";
        Order o = C24.parse(Order.class).as(C24.Format.XML).from(xml);
        System.out.println(o.getClass()+" "+o.getName()+" "+o.getAttr("id")+" "+o.getElement("amount"));
        StringWriter w = new StringWriter();
        C24.write(o).as(C24.Format.XML).to(w);
        System.out.println("XML: "+w);
        w = new StringWriter(); C24.write(o).as(C24.Format.TAG_VALUE).to(w); System.out.println("TV: "+w);
        o.removeAttr("id"); w = new StringWriter(); C24.write(o).as(C24.Format.TEXT).to(w); System.out.println("TEXT: "+w);
        Order t = C24.parse(Order.class).as(C24.Format.TEXT).from(w.toString());
        System.out.println("TEXT back equal: "+t.equals(o)+" "+t.getClass()+"\n"+t+"\n"+o);
        ByteArrayOutputStream b = new ByteArrayOutputStream(); C24.write(o).as(C24.Format.BINARY).to(b); System.out.println("BIN: "+b.size()+" "+java.util.Arrays.toString(b.toByteArray()));
        Order bb = C24.parse(Order.class).as(C24.Format.BINARY).from(new ByteArrayInputStream(b.toByteArray()));
        System.out.println("BIN back equal: "+bb.equals(o));
        o.setElement("amount", 0, new BigDecimal("200"));
        o.removeElement("name", 0);
        ValidationEvent[] ev = C24.validateFully(o);
        for (ValidationEvent e : ev) System.out.println("EV: "+e);
        try { C24.validate(o); } catch (ValidationException e) { System.out.println("VE: "+e.getMessage()); }
    }
}
