package biz.c24.io.api.data.swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DefaultEnumeration;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.MappedEnumeration;

import org.junit.Test;

public class AllowedQualifiersTest {

    @Test
    public void qualifierEnumerationIsNarrowedToTheFieldsQualifiers() {
        DataModel m = new DataModel();
        GenericStringDataType qualifier = new GenericStringDataType();
        DefaultEnumeration all = new DefaultEnumeration();
        all.addEntry("SELL", "Seller", null);
        all.addEntry("DEAG", "Delivering agent", null);
        all.addEntry("BUYR", "Buyer", null);
        qualifier.addValidator(all);
        ComplexDataObject buyer = field(m, "F95a", qualifier);

        // The sequence's qualifier validator lists BUYR and SELL for F95a, so the enumeration
        // narrows to those two in the validator's order. Entry names still come from the full
        // enumeration.
        Enumeration allowed = SwiftFieldDataType.getAllowedQualifiers(buyer, qualifier);
        assertTrue(allowed instanceof MappedEnumeration);
        assertEquals("BUYR, SELL", allowed.toString());
        assertEquals(1, allowed.getIndex("SELL"));
        // DEAG is in the full enumeration but not in the narrowed one.
        assertEquals(-1, allowed.getIndex("DEAG"));
        assertEquals("Buyer", allowed.getName(0));

        // a field that no qualifier validator names keeps the whole enumeration
        assertSame(all, SwiftFieldDataType.getAllowedQualifiers(field(m, "F97a", qualifier), qualifier));
    }

    /** A SWIFT field named name inside a sequence whose qualifier validator lists BUYR and SELL for F95a. */
    private static ComplexDataObject field(DataModel m, String name, GenericStringDataType qualifier) {
        // The field is attached to a parent because the qualifier validator sits on the parent's
        // type.
        SwiftFieldDataType fieldType = new SwiftFieldDataType();
        fieldType.setName(name);
        fieldType.setModel(m);
        fieldType.addElementDecl(new Element("Qualifier", 1, 1, qualifier, m));
        ComplexDataType sequence = new ComplexDataType();
        sequence.setName("Sequence");
        sequence.setModel(m);
        sequence.addElementDecl(new Element(name, 0, 1, fieldType, m));
        sequence.addValidator(new SwiftQualifierValidator("F95a", new String[] {"BUYR", "SELL"}, new char[][] {{'P'}, {'P'}},
                new boolean[] {false, false}, new QualifierUsageEnum[] {QualifierUsageEnum.MANDATORY, QualifierUsageEnum.OPTIONAL}));
        ComplexDataObject parent = (ComplexDataObject) new Element("sequence", 1, 1, sequence, m).createObject();
        ComplexDataObject field = (ComplexDataObject) sequence.getElementDecl(name).createObject();
        parent.addElement(name, field);
        return field;
    }
}
