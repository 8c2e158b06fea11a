package biz.c24.io.api.data.binary;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;

import org.junit.Test;

public class BinaryTLVValueOptionDataTypeTest {

    @Test
    public void tagSelectsTheOptionByCodeOrRange() {
        DataModel m = new DataModel();
        BinaryTLVValueDataType tlv = new BinaryTLVValueDataType();
        tlv.setName("TLV");
        tlv.setModel(m);
        Element range = new Element("range", 0, 1, option("10-19", m), m);
        Element single = new Element("single", 0, 1, option("7", m), m);
        tlv.addElementDecl(range);
        tlv.addElementDecl(single);
        assertSame(range, tlv.getEnumType("12"));
        assertSame(single, tlv.getEnumType("7"));
        assertNull(tlv.getEnumType("20"));
    }

    /**
     * Each option type is named after its value, so the two types stay distinct.
     */
    private static BinaryTLVValueOptionDataType option(String value, DataModel m) {
        BinaryTLVValueOptionDataType t = new BinaryTLVValueOptionDataType();
        t.setName("Option" + value);
        t.setModel(m);
        t.setValue(value);
        return t;
    }
}
