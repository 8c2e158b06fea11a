package biz.c24.io.example;

import biz.c24.io.api.C24;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DelimiterLocationEnum;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.ValidationEvent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;

/**
 * The library's example: a small data model defined in code, as generated models are.
 * <p>Usage: <code>OrderExample &lt;file&gt; &lt;xml|json|text&gt;</code>. The file is parsed in the given
 * format, validated, each failure printed, and the object written out as XML, JSON and tag-value text.
 */
public class OrderExample {

    /**
     * The model and both types are built once, in the static block below. Order's no-argument
     * constructor reads ORDER_TYPE, so every Order depends on that block having run.
     */
    static final DataModel MODEL = new DataModel();
    static final ComplexDataType ITEM_TYPE = new ComplexDataType();
    static final ComplexDataType ORDER_TYPE = new ComplexDataType();

    static {
        MODEL.setName("Orders");

        ITEM_TYPE.setName("Item");
        ITEM_TYPE.setModel(MODEL);
        // Item fields are split on "," placed between them, so sku and qty read as "A12,3" give
        // sku A12 and qty 3.
        ITEM_TYPE.setDelimiter(new String[] {","});
        ITEM_TYPE.setDelimiterLocation(DelimiterLocationEnum.INFIX);
        ITEM_TYPE.addElementDecl(new Element("sku", 1, 1, GenericStringDataType.getInstance(), MODEL));
        ITEM_TYPE.addElementDecl(new Element("qty", 1, 1, IntDataType.getInstance(), MODEL));

        DecimalDataType amount = new DecimalDataType();
        amount.setName("Amount");
        amount.setModel(MODEL);
        // The bounds are inclusive: 0 and 10000 pass, and a value outside them is reported by
        // validateFully.
        amount.setMinInclusive(new BigDecimal("0"));
        amount.setMaxInclusive(new BigDecimal("10000"));

        // The type's name is the root element's name when C24 parses an Order.
        ORDER_TYPE.setName("Order");
        ORDER_TYPE.setModel(MODEL);
        // This lets C24.parse(Order.class) return an Order rather than a plain ComplexDataObject.
        ORDER_TYPE.setValidObjectClass(Order.class);
        // Order fields are split on a newline placed between them; an item is one line in text.
        ORDER_TYPE.setDelimiter(new String[] {"\n"});
        ORDER_TYPE.setDelimiterLocation(DelimiterLocationEnum.INFIX);
        ORDER_TYPE.addAttrDecl(new Attribute("id", 0, 1, GenericStringDataType.getInstance(), MODEL));
        ORDER_TYPE.addElementDecl(new Element("customer", 1, 1, GenericStringDataType.getInstance(), MODEL));
        ORDER_TYPE.addElementDecl(new Element("amount", 0, 1, amount, MODEL));
        // Zero items is allowed, and there is no upper limit.
        ORDER_TYPE.addElementDecl(new Element("item", 0, DataComponent.CARDINALITY_UNBOUNDED, ITEM_TYPE, MODEL));
    }

    /**
     * The object class of the Order type, as a generated model would have it.
     */
    public static class Order extends ComplexDataObject {
        public Order() {
            // No root Element is declared for Order, so the type's null-defining declaration is
            // used.
            super(ORDER_TYPE.getNullDefiningElementDecl());
        }

        /**
         * The (declaration, type) form that generated object classes carry.
         */
        public Order(Element definingElementDecl, ComplexDataType type) {
            super(definingElementDecl, type);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: OrderExample <file> <xml|json|text>");
            System.exit(2);
        }
        // The argument is upper-cased so "xml" matches XML. A name that is no Format constant
        // throws IllegalArgumentException.
        C24.Format format = C24.Format.valueOf(args[1].toUpperCase());

        Order order;
        try {
            order = C24.parse(Order.class).as(format).from(new File(args[0]));
        } catch (ParserException e) {
            System.err.println("Parse failed: " + e.getMessage());
            System.exit(1);
            // Never reached, but it lets order count as definitely assigned below.
            return;
        }

        ValidationEvent[] failures = C24.validateFully(order);
        // Null, not an empty array, means no failure.
        if (failures == null) {
            System.out.println("Valid.");
        } else {
            for (int i = 0; i < failures.length; i++) {
                System.out.println("Invalid: " + failures[i].getMessage());
            }
        }

        // The writer is flushed after each format and never closed, so the last flush is what puts
        // the final newline out.
        Writer out = new OutputStreamWriter(System.out);
        C24.Format[] outputs = {C24.Format.XML, C24.Format.JSON, C24.Format.TAG_VALUE};
        for (int i = 0; i < outputs.length; i++) {
            out.write("\n-- " + outputs[i] + " --\n");
            C24.write(order).as(outputs[i]).to(out);
            out.flush();
        }
        out.write("\n");
        out.flush();
    }
}
