/*
 * Turns a ComplexDataObject tree into the compact binary SDO form and wraps the bytes in a
 * SimpleDataObject. writeToSdo and writeToSdoWithContext write a version byte, then persist walks
 * the object in a fixed order: a choice number, a presence bitmap for sequences, attribute values,
 * element data, body content and mixed content. writeElementData calls persist again for each
 * complex child and buffers the child's bytes so their length can be written first. serialiseData
 * encodes each simple value by its data type through the shared typeHandler. When a context is
 * requested, each write also adds an SdoContext entry with the field, its value and its byte
 * count, building a tree that mirrors the output.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.AnyAttribute;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.Base64BinaryDataType;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteDataType;
import biz.c24.io.api.data.CharDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DateDataType;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FloatDataType;
import biz.c24.io.api.data.HexBinaryDataType;
import biz.c24.io.api.data.ISO8601DataType;
import biz.c24.io.api.data.ISO8601Date;
import biz.c24.io.api.data.ISO8601DateTime;
import biz.c24.io.api.data.ISO8601Duration;
import biz.c24.io.api.data.ISO8601GDay;
import biz.c24.io.api.data.ISO8601GMonth;
import biz.c24.io.api.data.ISO8601GMonthDay;
import biz.c24.io.api.data.ISO8601GYear;
import biz.c24.io.api.data.ISO8601GYearMonth;
import biz.c24.io.api.data.ISO8601Time;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.IntegerDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.SQLBlobDataType;
import biz.c24.io.api.data.SQLDateDataType;
import biz.c24.io.api.data.SQLTimeDataType;
import biz.c24.io.api.data.SQLTimestampDataType;
import biz.c24.io.api.data.SdoTypeHandler;
import biz.c24.io.api.data.ShortDataType;
import biz.c24.io.api.data.Signed1ByteWordDataType;
import biz.c24.io.api.data.Signed2ByteWordDataType;
import biz.c24.io.api.data.Signed4ByteWordDataType;
import biz.c24.io.api.data.Signed8ByteWordDataType;
import biz.c24.io.api.data.SimpleDataObject;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.UnboundByteDataType;
import biz.c24.io.api.data.UnionDataType;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;
import biz.c24.io.api.data.Unsigned2ByteWordDataType;
import biz.c24.io.api.data.Unsigned4ByteWordDataType;
import biz.c24.io.api.data.Unsigned8ByteWordDataType;
import biz.c24.io.api.data.UnsignedByteDataType;
import biz.c24.io.api.data.VirtualElement;
import biz.c24.io.api.presentation.sdo.SdoTypeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;

/**
 * Serialises only through writeToSdo or writeToSdoWithContext; the stream-based writeObject
 * inherited from Sink is refused.
 */
public class SdoSink extends Sink {

    /**
     * Initial capacity of every buffer made here, for the root and for each complex child;
     * ByteArrayOutputStream grows past it as needed.
     */
    private static final int BYTE_ARRAY_OUTPUT_STREAM_ALLOC_SIZE = 128;

    /**
     * Written as the first byte of every SDO, and used to pick the type utilities and handler
     * below.
     */
    public final static int SDO_SPEC_VERSION = 1;

    /**
     * Both helpers are looked up once, when the class loads, and are shared by every instance and
     * every call.
     */
    private static final SdoTypeUtils typeUtils = SdoSpecRegistry.getTypeUtils(SdoSink.SDO_SPEC_VERSION);
    private static final SdoTypeHandler typeHandler = SdoSpecRegistry.getTypeHandler(SdoSink.SDO_SPEC_VERSION);

    /**
     * One node of a description of what was written: a label, the value, and how many bytes it
     * took. Children appear in the same order as their bytes in the output, and a nested complex
     * element adds its own SdoContext as a child.
     */
    public static class SdoContext {

        /**
         * Set only on the root context, by writeToSdoWithContext, once all bytes are written.
         */
        private SimpleDataObject sdo = null;

        /**
         * Byte count returned by the typeHandler write for this entry, or 0 for a context that
         * stands for a whole object.
         */
        private int size = 0;

        private String name = null;

        /**
         * The written value: a boxed number, a String, a bitmap array, or the ComplexDataObject
         * for an object node.
         */
        private Object value = null;

        /**
         * Stays null until the first add, so callers must handle getChildren returning null for a
         * leaf.
         */
        private List<SdoContext> children = null;

        public SdoContext(String name, Object value, int size) {
            this.name = name;
            this.value = value;
            this.size = size;
        }

        public SdoContext(String name, Object value) {
            this(name, value, 0);
        }

        public SimpleDataObject getSdo() {
            return this.sdo;
        }

        public void setSdo(SimpleDataObject sdo) {
            this.sdo = sdo;
        }

        public int getSize() {
            return this.size;
        }

        public String getName() {
            return this.name;
        }

        public Object getValue() {
            return this.value;
        }

        public List<SdoContext> getChildren() {
            return this.children;
        }

        /**
         * Creates the list on first use and appends a leaf; children keep insertion order, which
         * matches the write order.
         */
        public void add(String name, Object value, int size) {
            if (this.children == null) {
                this.children = new LinkedList<SdoContext>();
            }

            this.children.add(new SdoContext(name, value, size));
        }

        /**
         * Appends an already built subtree, such as the context a child persist returned.
         */
        public void add(SdoContext context) {
            if (this.children == null) {
                this.children = new LinkedList<SdoContext>();
            }

            this.children.add(context);
        }
    }

    /**
     * Returns a fresh instance; SdoSink declares no instance fields of its own to copy.
     */
    @Override
    /* (non-Javadoc)
     * @see biz.c24.io.api.presentation.Sink#clone()
     */
    public Object clone() {
        return new SdoSink();
    }

    /* (non-Javadoc)
     * @see biz.c24.io.api.presentation.Sink#writeObject(biz.c24.io.api.data.ComplexDataObject)
     */
    @Override
    public void writeObject(ComplexDataObject cdo) throws IOException {
        // This path is blocked because the SDO result is a returned object, not bytes pushed to
        // the sink's stream.
        throw new UnsupportedOperationException(
                "unsupported method, use writeToSdo(ComplexDataObject) instead");
    }

    /**
     * Builds the byte image in memory, then asks the object to wrap it as its SDO. The first byte
     * written is the spec version, then persist runs without a context.
     */
    public SimpleDataObject writeToSdo(ComplexDataObject complexDataObject) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(SdoSink.BYTE_ARRAY_OUTPUT_STREAM_ALLOC_SIZE);

        // The version byte comes first so the rest of the image is read under spec version 1.
        SdoSink.typeHandler.write(outputStream, (byte)SdoSink.SDO_SPEC_VERSION);

        this.persist(complexDataObject, outputStream, false);

        // Closing a ByteArrayOutputStream has no effect; toByteArray still works afterwards.
        outputStream.close();

        // The whole image, version byte included, is wrapped without copying by ByteBuffer.wrap
        // and handed to the object's own factory.
        SimpleDataObject out = complexDataObject.createSDO(ByteBuffer.wrap(outputStream.toByteArray()));
        return out;
    }

    /**
     * Same output as writeToSdo, but persist records a context tree, and the finished SDO is
     * attached to its root.
     */
    public SdoContext writeToSdoWithContext(ComplexDataObject complexDataObject) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(SdoSink.BYTE_ARRAY_OUTPUT_STREAM_ALLOC_SIZE);

        SdoSink.typeHandler.write(outputStream, (byte)SdoSink.SDO_SPEC_VERSION);

        // With generateContext true, persist always returns a non-null context, so the setSdo call
        // below is reached safely.
        SdoContext context = this.persist(complexDataObject, outputStream, true);

        outputStream.close();

        SimpleDataObject sdo = complexDataObject.createSDO(ByteBuffer.wrap(outputStream.toByteArray()));

        context.setSdo(sdo);

        return context;
    }

    /**
     * Writes one object's fields to outputStream in this order: choice number, bitmap (inserted at
     * the first optional member or before content), attributes, elements, content, mixed content.
     * It returns the context when generateContext is true and null otherwise. Each nested complex
     * element recurses here with its own buffer.
     */
    private SdoContext persist(ComplexDataObject cdo, ByteArrayOutputStream outputStream,
                               boolean generateContext) throws IOException {
        int size = 0;

        // The node is labelled with the object's name and holds the object itself; its children
        // are added in write order.
        SdoContext context = generateContext ? new SdoContext(cdo.getName(), cdo) : null;

        // Makes sure the bitmap is written at most once per object, whichever member triggers it
        // first.
        boolean wroteBitMap = false;

        // For a choice, the index of the chosen branch is written before anything else.
        // writeBitmap returns at once for non-sequences, so a choice never gets a bitmap.
        if (cdo.getType().getContentModel().equals(ContentModelEnum.CHOICE)) {
            int choice = SdoSink.typeUtils.getChoiceNum(cdo);
            size = SdoSink.typeHandler.write(outputStream, choice);
            if (context != null) {
                context.add("Choice", choice, size);
            }
        }

        for (int i = 0; i < cdo.getAttrDeclCount(); i++) {
            Attribute attribute = cdo.getAttrDecl(i);

            // The bitmap is written just before the first optional attribute. If there are none,
            // the first optional element, content or mixed content triggers it instead.
            if (attribute.isOptional() && !wroteBitMap) {
                this.writeBitmap(cdo, outputStream, context);
                wroteBitMap = true;
            }

            // A wildcard attribute needs its declaration identified, so its position in the
            // document root's attribute declarations is written before the value.
            if (attribute instanceof AnyAttribute) {
                // That index is written even when the value below turns out null or default and is
                // dropped.
                int globalAttributeIndex = cdo.getRoot().getDocumentRoot().getAttrDeclIndex(attribute);
                if (cdo.getLog().isEnabledFor(Level.DEBUG)) {
                    this.debug(cdo, "Writing Any index of '" + globalAttributeIndex + "' for attribute '" + attribute.getName() + "'");
                }
                size = SdoSink.typeHandler.write(outputStream, globalAttributeIndex);
                if (context != null) {
                    context.add(attribute.getName() + " Index", globalAttributeIndex, size);
                }
            }

            // Attributes are looked up by name; a null here means absent, and nothing is written
            // for it.
            Object value = cdo.getAttr(attribute.getName());

            // An optional value equal to its default or fixed value as text is dropped, and
            // writeBitmap applies the same test to leave its bit clear. The two checks must stay
            // identical or the bitmap and the data will disagree.
            if (value != null && attribute.isOptional() && attribute.getDefaultValue() != null &&
                    attribute.getDefaultValue().equals(value.toString())) {
                value = null;
            } else
            if (value != null && attribute.isOptional() && attribute.getFixedValue() != null &&
                    attribute.getFixedValue().equals(value.toString())) {
                value = null;
            }

            // Only a present, non-default value reaches the stream; its presence bit was set by
            // writeBitmap.
            if (value != null) {
                if (cdo.getLog().isEnabledFor(Level.DEBUG)) {
                    this.debug(cdo, "Writing attribute '" + attribute.getName() + "' with value '" + String.valueOf(value));
                }
                // The attribute is passed as the component, so string types can use its common
                // values.
                size = this.serialiseData(outputStream, value, attribute.getType(), attribute);
                if (context != null) {
                    context.add(attribute.getName(), value, size);
                }
            }
        }

        // Persist Element Data
        for (int i = 0; i < cdo.getElementDeclCount(); i++) {

            Element element = cdo.getElementDecl(i);

            // Virtual elements get no data of their own here.
            if (element instanceof VirtualElement) {
                continue;
            }

            // If no optional attribute came first, the bitmap goes before the first optional
            // element.
            if (element.isOptional() && !wroteBitMap) {
                this.writeBitmap(cdo, outputStream, context);
                wroteBitMap = true;
            }

            // With zero instances nothing is written, not even a cardinality; for an optional
            // element the clear bitmap bit is the only trace.
            int elementInstanceCount = cdo.getElementCount(element.getName());

            // The default test runs only when there is exactly one instance. Two instances are
            // always written, even if one equals the default.
            if (elementInstanceCount > 0) {
                // A single optional instance matching the default or fixed text is skipped. The
                // matching test in writeBitmap has to agree with this one, or a set bit would have
                // no data behind it.
                if (elementInstanceCount == 1 && element.isOptional() &&
                    ((element.getDefaultValue() != null &&
                      element.getDefaultValue().equals(cdo.getElement(element.getName()).toString())) ||
                     (element.getFixedValue() != null &&
                      element.getFixedValue().equals(cdo.getElement(element.getName()).toString())))) {

                    // don't serialise - it matches the default or fixed value
                } else {
                    // Writes the cardinality for repeating elements, then each instance's data.
                    this.writeElementData(cdo, element, outputStream, context);
                }
            }
        }

        // Body content follows all elements, and it forces the bitmap out first if no optional
        // member did.
        if (cdo.isContentAllowed() && cdo.getContent() != null) {
            if (!wroteBitMap) {
                this.writeBitmap(cdo, outputStream, context);
                wroteBitMap = true;
            }

            this.writeContent(cdo, outputStream, context);
        }

        // Mixed text is the last part of the object.
        if (cdo.isMixedContentAllowed() && cdo.getMixedContentCount() > 0) {
            if (!wroteBitMap) {
                this.writeBitmap(cdo, outputStream, context);
            }

            this.writeMixedContent(cdo, outputStream, context);
        }

        return context;
    }

    /**
     * Writes the object's body content using the content type declared on its complex type. The
     * defining element is passed as the component, so its common values apply to string content.
     */
    private void writeContent(ComplexDataObject cdo, ByteArrayOutputStream outputStream,
                              SdoContext context) throws IOException {
        Object value = cdo.getContent();
        DataType type = cdo.getType().getContentType();

        if (cdo.getLog().isEnabledFor(Level.DEBUG)) {
            this.debug(cdo, "Writing element content for '" + cdo.getDefiningElementDecl().getName() + "' with value '" + String.valueOf(value));
        }

        // The returned byte count becomes the size of the "<name> Content" context entry.
        int size = this.serialiseData(outputStream, value, type, cdo.getDefiningElementDecl());

        if (context != null) {
            context.add(cdo.getName() + " Content", value, size);
        }
    }

    /**
     * Writes a count of the mixed text segments, then each segment as a plain string.
     */
    private void writeMixedContent(ComplexDataObject cdo, ByteArrayOutputStream outputStream,
                                   SdoContext context) throws IOException {
        if (cdo.getLog().isEnabledFor(Level.DEBUG)) {
            this.debug(cdo, "Writing mixed content size of '" + cdo.getMixedContentCount() + "' for element '" + cdo.getDefiningElementDecl().getName());
        }

        // The count goes first so the number of segments that follow is known before reading them.
        int size = SdoSink.typeHandler.write(outputStream, cdo.getMixedContentCount());

        if (context != null) {
            context.add(cdo.getDefiningElementDecl().getName() + " Mixed Content Size", cdo.getMixedContentCount(), size);
        }

        for (int i = 0; i < cdo.getMixedContentCount(); i++) {
            String value = cdo.getMixedContent(i);

            // A null segment is written as an empty string, so the count above always matches the
            // segments written.
            if (value == null) {
                value = "";
            }

            if (cdo.getLog().isEnabledFor(Level.DEBUG)) {
                this.debug(cdo, "Writing element mixed content for '" + cdo.getDefiningElementDecl().getName() + "' with value '" + String.valueOf(value) + "' at index '" + i + "'");
            }

            // A null component means no common values are used for mixed text.
            size = this.serialiseData(outputStream, value, StringDataType.getInstance(), null);

            if (context != null) {
                context.add(cdo.getName() + " Mixed Content[" + i + "]", value, size);
            }
        }
    }

    /**
     * Writes every instance of one element. A repeating element gets its cardinality first. Each
     * complex instance gets an optional type indicator, an optional wildcard index, and its
     * length-prefixed body. Each simple instance gets an optional wildcard index and then its
     * value.
     */
    private void writeElementData(ComplexDataObject cdo, Element element, ByteArrayOutputStream outputStream,
                                     SdoContext context) throws IOException {
        int cardinality = cdo.getElementCount(element.getName());
        int size = 0;

        // The cardinality is written only for repeating elements; a non-repeating element's single
        // instance needs no count.
        if (element.isRepeating()) {
            if (cdo.getLog().isEnabledFor(Level.DEBUG)) {
                this.debug(cdo, "Writing cardinality as '" + cardinality + "' for element '" + element.getName());
            }

            size = SdoSink.typeHandler.write(outputStream, cardinality);
            if (context != null) {
                context.add(element.getName() + " Cardinality", cardinality, size);
            }
        }

        // Complex instances are handled one at a time, each with its own indicator and nested
        // buffer.
        if (element.getType().isComplex()) {
            for (int j = 0; j < cardinality; j++) {
                // complex
                ComplexDataObject value = (ComplexDataObject) cdo.getElement(element.getName(), j);
                // Records whether a substitution or derivation indicator was written, so that the
                // plain indicator 0 below is not written as well.
                boolean derived = false;

                    // If we're an explicit element reference, check the runtime type against
                    // the substitutes listed in the schema
                    if (value.getDefiningElementDecl().getSubstitutionGroup() != null &&
                        value.getDefiningElementDecl().getSubstitutionGroup() == element.getRef()) {

                        for (int k = 0; k < element.getSubstitutionCount(); k++) {
                            Element el = element.getSubstitution(k);

                            // Declarations are compared by identity. For the k-th listed
                            // substitute, one raw byte 1 is written and then k through the
                            // typeHandler, and the search stops at the first match.
                            if (value.getDefiningElementDecl() == el) {
                                derived = true;
                                if (cdo.getLog().isEnabledFor(Level.DEBUG)) {
                                    this.debug(cdo, "Writing substitution 1-byte id index of '" + k + "' for element '" + element.getName());
                                }

                                // Substitution
                                outputStream.write(new byte[]{1});

                                if (context != null) {
                                    context.add(element.getName() + " Type Indicator (Substitution)", (byte) 1, 1);
                                }

                                if (cdo.getLog().isEnabledFor(Level.DEBUG)) {
                                    this.debug(cdo, "Writing substitution index of '" + k + "' for element '" + element.getName() + "'");
                                }

                                size = SdoSink.typeHandler.write(outputStream, k);
                                if (context != null) {
                                    context.add(element.getName() + " Substitution Index", k, size);
                                }

                                break;
                            }
                        }
                    } else
                    // If we've a declared type, check the runtime type agains this type
                    if (value.getType().getBaseType() != null &&
                        value.getType().getBaseType().equals(element.getType())) {

                        // Derived type keys are numbered in the set's iteration order. With keys
                        // A, B, C and the runtime type under B, the output is byte 2 followed by
                        // index 1.
                        Set<String> derivedTypesSet = element.getType().derivedTypeKeySet();
                        int k = 0;
                        ComplexDataType cdt = value.getType();
                        for (Iterator<String> i = derivedTypesSet.iterator(); i.hasNext(); k++) {
                            String key = i.next();
                            // If no key matches, derived stays false and the plain-indicator check
                            // below decides.
                            if (element.getType().getDerivedType(key).equals(cdt)) {
                                derived = true;
                                if (cdo.getLog().isEnabledFor(Level.DEBUG)) {
                                    this.debug(cdo, "Writing derivation 1-byte id index of '" + k + "' for element '" + element.getName());
                                }

                                // Derivation
                                outputStream.write(new byte[]{2});

                                // As with the substitution case, the indicator byte is written
                                // directly, so its context entry records a size of 1.
                                if (context != null) {
                                    context.add(element.getName() + " Type Indicator (Derivation)", (byte) 2, 1);
                                }

                                if (cdo.getLog().isEnabledFor(Level.DEBUG)) {
                                    this.debug(cdo, "Writing derivation index of '" + k + "' for element '" + element.getName());
                                }

                                size = SdoSink.typeHandler.write(outputStream, k);
                                if (context != null) {
                                    context.add(element.getName() + " Derivation Index", k, size);
                                }

                                break;
                            }
                        }
                    }

                // A runtime type that has derived types but matched no substitute or derivation
                // gets indicator 0. When the type has no derived types and nothing matched, no
                // indicator byte is written at all.
                if (value.getType().hasDerivedTypes() && !derived) {
                    if (cdo.getLog().isEnabledFor(Level.DEBUG)) {
                        this.debug(cdo, "Writing non derived 1-byte id index for element '" + element.getName());
                    }

                    outputStream.write(new byte[]{0});
                    if (context != null) {
                        context.add(element.getName() + " Type Indicator (Non-derived)", (byte) 0, 1);
                    }
                }

                // For a wildcard element, its position among the document root's element
                // declarations follows the indicator.
                if (element instanceof AnyElement) {
                    int globalElementIndex = cdo.getRoot().getDocumentRoot().getElementDeclIndex(element);
                    if (cdo.getLog().isEnabledFor(Level.DEBUG)) {
                        this.debug(cdo, "Writing Any index of '" + globalElementIndex + "' for element '" + element.getName() + "'");
                    }
                    size = SdoSink.typeHandler.write(outputStream, globalElementIndex);
                    if (context != null) {
                        context.add(element.getName() + " Index", globalElementIndex, size);
                    }
                }

                // Each child gets its own buffer because its byte length must be written before
                // its bytes.
                ByteArrayOutputStream childOutputStream = new ByteArrayOutputStream(SdoSink.BYTE_ARRAY_OUTPUT_STREAM_ALLOC_SIZE);

                if (cdo.getLog().isEnabledFor(Level.DEBUG)) {
                    this.debug(cdo, "Writing size of Complex element '" + element.getName());
                }

                // The child context is collected only when the parent is collecting, keeping the
                // tree consistent.
                SdoContext childContext = this.persist(value, childOutputStream, context != null);

                childOutputStream.close();

                byte[] theComplexData = childOutputStream.toByteArray();

                // The length entry is added to the context before the child's subtree, matching
                // the order of the bytes.
                size = SdoSink.typeHandler.write(outputStream, theComplexData.length);
                if (context != null) {
                    context.add(element.getName() + "[" + j + "] Length", theComplexData.length, size);
                    context.add(childContext);
                }

                // The child's bytes are copied in directly after their length.
                outputStream.write(theComplexData);
            }
        } else {
            // Simple instances have no type indicator and no length prefix; serialiseData alone
            // decides their encoding.
            for (int j = 0; j < cardinality; j++) {
                // simple
                Object value = cdo.getElement(element.getName(), j);

                // The wildcard index and the value are both recorded under the label name[j].
                if (element instanceof AnyElement) {
                    int globalElementIndex = cdo.getRoot().getDocumentRoot().getElementDeclIndex(element);
                    if (cdo.getLog().isEnabledFor(Level.DEBUG)) {
                        this.debug(cdo, "Writing Any index of '" + globalElementIndex + "' for element '" + element.getName() + "'");
                    }
                    size = SdoSink.typeHandler.write(outputStream, globalElementIndex);
                    if (context != null) {
                        context.add(element.getName() + "[" + j + "]", globalElementIndex, size);
                    }
                }

                if (cdo.getLog().isEnabledFor(Level.DEBUG)) {
                    this.debug(cdo, "Writing element '" + element.getName() + "' with value '" + String.valueOf(value));
                }

                // The element is passed as the component, so a string type can use its common
                // values.
                size = this.serialiseData(outputStream, value, element.getType(), element);
                if (context != null) {
                    context.add(element.getName() + "[" + j + "]", value, size);
                }
            }
        }
    }

    /**
     * Writes one presence bit for each optional attribute, each optional element, allowed content
     * and allowed mixed content, in that order. It writes nothing unless the object is a sequence
     * with a non-zero bitmap length.
     */
    private void writeBitmap(ComplexDataObject cdo, ByteArrayOutputStream outputStream,
                             SdoContext context) throws IOException {
        if (!cdo.getType().getContentModel().equals(ContentModelEnum.SEQUENCE)) {
            // we only use the bitmap for sequences
            return;
        }

        // The expected bit count comes from typeUtils. The bits set below must add up to exactly
        // that number, or the check at the end throws.
        int calculatedLength = SdoSink.typeUtils.getBitmapLength(cdo.getType());

        if (calculatedLength==0)
        {
            return;
        }

        // All bits start clear; only present, non-default members set theirs.
        byte[] bitmap = SdoSink.typeHandler.createBitmask(calculatedLength);
        int bitCounter = 0;

        for (int i = 0; i < cdo.getAttrDeclCount(); i++) {
            Attribute attr = cdo.getAttrDecl(i);
            // Every optional attribute uses one bit position whether or not it is set. With two
            // optional attributes, the first element's bit is position 2.
            if (attr.isOptional()) {
                if (cdo.getAttr(attr.getName()) != null &&
                    !((attr.getDefaultValue() != null &&
                       attr.getDefaultValue().equals(cdo.getAttr(attr.getName()).toString())) ||
                      (attr.getFixedValue() != null &&
                       attr.getFixedValue().equals(cdo.getAttr(attr.getName()).toString())))) {

                    // This condition must mirror the drop test in persist: a set bit promises a
                    // written value.
                    SdoSink.typeHandler.setBit(bitmap, bitCounter);
                }

                bitCounter++;
            }
        }

        for (int i = 0; i < cdo.getElementDeclCount(); i++) {
            Element element = cdo.getElementDecl(i);
            if (element.isOptional()) {
                int elementInstances = cdo.getElementCount(element.getName());
                // Several instances always count as present, matching persist, which writes them
                // without the default test.
                if (elementInstances > 1) {
                    SdoSink.typeHandler.setBit(bitmap, bitCounter);
                } else if (elementInstances == 1 &&
                           !((element.getDefaultValue() != null &&
                              element.getDefaultValue().equals(cdo.getElement(element.getName()).toString())) ||
                             (element.getFixedValue() != null &&
                              element.getFixedValue().equals(cdo.getElement(element.getName()).toString())))) {

                    SdoSink.typeHandler.setBit(bitmap, bitCounter);
                } else if (element.getSubstitutionCount() > 0) {
                    // check if we've a substitution instance present
                    for (int j = 0; j < element.getSubstitutionCount(); j++) {
                        Element ref = element.getSubstitution(j);
                        // The bit is also set when an instance of a substitute element exists
                        // under the substitute's own name.
                        if (cdo.getElementCount(ref.getName()) > 0) {
                            SdoSink.typeHandler.setBit(bitmap, bitCounter);
                            break;
                        }
                    }
                }

                bitCounter++;
            }
        }

        // Content and mixed content each use one bit whenever they are allowed, even when empty.
        // For example, two optional attributes, one optional element and allowed content give 4
        // bits.
        if (cdo.isContentAllowed()) {
            if (cdo.getContent() != null) {
                SdoSink.typeHandler.setBit(bitmap, bitCounter);
            }
            bitCounter++;
        }
        if (cdo.isMixedContentAllowed()) {
            if (cdo.getMixedContentCount() > 0) {
                SdoSink.typeHandler.setBit(bitmap, bitCounter);
            }
            bitCounter++;
        }

        // Guards against the bits set here disagreeing with the computed length, which would leave
        // the bitmap's layout out of step with the data.
        if (bitCounter != calculatedLength) {
            throw new IOException("Calculated CDO bitmap length did not match generated length - " + calculatedLength + " vs " + bitmap.length);
        }

        if (calculatedLength > 0) {
            // Writes the whole mask, giving its byte length for both length arguments.
            SdoSink.typeHandler.write(outputStream, bitmap, bitmap.length, bitmap.length);
            if (context != null) {
                context.add(cdo.getName() + " Bitmap", bitmap, bitmap.length);
            }
        }
    }

    /**
     * Encodes one simple value according to its data type and returns the number of bytes written.
     * An enumeration takes priority over every other type; after that, the first branch whose
     * instanceof test matches wins. That means a type that extends one tested earlier takes the
     * earlier branch. The value must be of the Java class each branch casts to, or a
     * ClassCastException follows.
     */
    private int serialiseData(OutputStream stream, Object o,
                              DataType type, DataComponent component) throws IOException {

        // When a type has an enumeration, that takes priority over the type's own kind, and a
        // value that is not a String is matched in its type's format.
        if (type.getEnumeration() != null) {
            String val = o instanceof String ? (String)o : ((SimpleDataType)type).formatObject(o);

            // An enumerated value is written as its index in the enumeration when it is found
            // there.
            int ordinal = type.getEnumeration().getIndex(val);
            if (ordinal == -1) {
                byte[] strBytes = val.getBytes();
                // Text that is not in the enumeration is written as a length offset by the
                // enumeration's count, followed by the raw bytes. With three allowed values and
                // "XY", the number written is 2 + 3 = 5, so it always lands at or above the count.
                int length = strBytes.length + type.getEnumeration().getCount();
                int size = SdoSink.typeHandler.write(stream, length);
                size += SdoSink.typeHandler.write(stream, strBytes, strBytes.length);
                return size;
            }

            return SdoSink.typeHandler.write(stream, ordinal);
        } else
        if (type instanceof BooleanDataType) {
            return SdoSink.typeHandler.write(stream, ((Boolean)o).booleanValue());
        } else
        if (type instanceof NumberDataType) {
            NumberDataType numberType = (NumberDataType)type;

            // These three byte-sized types all write Number.byteValue, so any Number subclass is
            // accepted for them.
            if (numberType instanceof ByteDataType ||
                numberType instanceof Signed1ByteWordDataType ||
                numberType instanceof UnsignedByteDataType) {
                return SdoSink.typeHandler.write(stream, ((Number)o).byteValue());
            } else
            if (numberType instanceof ShortDataType) {
                return SdoSink.typeHandler.write(stream, ((Short)o).shortValue());
            } else
            if (numberType instanceof Unsigned1ByteWordDataType) {
                // The word types hold their own width (Byte, Short, Integer, Long); the low bytes are written.
                return SdoSink.typeHandler.writeUnsigned(stream, ((Byte)o).shortValue());
            } else
            if (numberType instanceof Signed2ByteWordDataType) {
                // Casting an Object to short unboxes it through Short, so the value must be a
                // Short, just as (int) and (long) below need an Integer and a Long.
                return SdoSink.typeHandler.writeSigned2ByteWord(stream, (short)o);
            } else
            if (numberType instanceof CharDataType) {
                return SdoSink.typeHandler.write(stream, ((Character)o).charValue());
            } else
            if (numberType instanceof IntDataType) {
                return SdoSink.typeHandler.write(stream, ((Integer)o).intValue());
            } else
            if (numberType instanceof FloatDataType) {
                return SdoSink.typeHandler.write(stream, ((Float)o).floatValue());
            } else
            if (numberType instanceof Unsigned2ByteWordDataType) {
                return SdoSink.typeHandler.writeUnsigned(stream, ((Short)o).intValue());
            } else
            if (numberType instanceof Signed4ByteWordDataType) {
                return SdoSink.typeHandler.writeSigned4ByteWord(stream, (int)o);
            } else
            if (numberType instanceof Unsigned4ByteWordDataType) {
                return SdoSink.typeHandler.writeUnsigned(stream, ((Integer)o).longValue());
            } else
            if (numberType instanceof Signed8ByteWordDataType) {
                return SdoSink.typeHandler.writeSigned8ByteWord(stream, (long)o);
            } else
            if (numberType instanceof Unsigned8ByteWordDataType) {
                // the Long's 8 bytes, big endian, as readUnsigned8ByteWord reads them
                return SdoSink.typeHandler.writeSigned8ByteWord(stream, ((Long)o).longValue());
            } else
            if (numberType instanceof LongDataType) {
                return SdoSink.typeHandler.write(stream, ((Long)o).longValue());
            } else
            if (numberType instanceof IntegerDataType) {
                // A BigInteger is written as it is; any other Number is first turned into a
                // BigInteger through longValue, so 42 becomes BigInteger 42 and any fractional
                // part is dropped.
                return SdoSink.typeHandler.write(stream, o instanceof BigInteger ? (BigInteger)o : BigInteger.valueOf(((Number)o).longValue()));
            } else
            if (numberType instanceof DoubleDataType) {
                return SdoSink.typeHandler.write(stream, ((Double)o).doubleValue());
            } else
            if (numberType instanceof DecimalDataType) {
                return SdoSink.typeHandler.write(stream, (BigDecimal)o);
            } else {
                // Reached by a number type that none of the branches above covers.
                throw new UnsupportedOperationException("Unsupported Number Data Type found.");
            }
        } else
        if (type instanceof SQLBlobDataType) {
            return SdoSink.typeHandler.write(stream, (Blob)o);
        } else
        if (type instanceof StringDataType ||
            type instanceof UnionDataType ||
            type == SimpleDataType.getInstance()) {
            // Unions and the base simple type are written as strings too, so their values must be
            // Strings here.
            String val = (String)o;
            String[] commonValues = null;

            if(component != null) {
                // Common values come from the attribute or element declaration. Without a
                // component, as for mixed content, null is passed.
                commonValues = component.getCommonValues();
            }

            return SdoSink.typeHandler.write(stream, val, commonValues);
        }

        else if (type instanceof ISO8601DataType) {
            // The ISO 8601 value's runtime class picks the overload. A value of any other class
            // falls through to the IOException at the end.
            if (o instanceof ISO8601Date) return SdoSink.typeHandler.write(stream, (ISO8601Date) o);
            if (o instanceof ISO8601DateTime) return SdoSink.typeHandler.write(stream, (ISO8601DateTime) o);
            if (o instanceof ISO8601Time) return SdoSink.typeHandler.write(stream, (ISO8601Time) o);
            if (o instanceof ISO8601Duration) return SdoSink.typeHandler.write(stream, (ISO8601Duration) o);
            if (o instanceof ISO8601GDay) return SdoSink.typeHandler.write(stream, (ISO8601GDay) o);
            if (o instanceof ISO8601GMonth) return SdoSink.typeHandler.write(stream, (ISO8601GMonth) o);
            if (o instanceof ISO8601GMonthDay) return SdoSink.typeHandler.write(stream, (ISO8601GMonthDay) o);
            if (o instanceof ISO8601GYear) return SdoSink.typeHandler.write(stream, (ISO8601GYear) o);
            if (o instanceof ISO8601GYearMonth) return SdoSink.typeHandler.write(stream, (ISO8601GYearMonth) o);
        } else
        if (type instanceof SQLDateDataType) {
            return SdoSink.typeHandler.write(stream, (Date)o);
        } else
        if (type instanceof SQLTimeDataType) {
            return SdoSink.typeHandler.write(stream, (Time)o);
        } else
        if (type instanceof SQLTimestampDataType) {
            return SdoSink.typeHandler.write(stream, (Timestamp)o);
        } else
        if (type instanceof DateDataType) {
            // Plain java.util.Date values go through the four-argument overload with both flags
            // true.
            return SdoSink.typeHandler.write(stream, (java.util.Date)o, true, true);
        } else
        if (type instanceof Base64BinaryDataType ||
            type instanceof HexBinaryDataType ||
            type instanceof UnboundByteDataType) {
            // The three binary types all hold a byte array and share one encoding.
            return SdoSink.typeHandler.write(stream, (byte[])o);
        }

        // Any type not handled above ends up here, including ISO 8601 values of an unlisted class.
        throw new IOException("Type " + type + " is not supported in SDO format!");
    }

    /**
     * Writes the int as four bytes in ByteBuffer's default big-endian order, directly to the
     * buffer rather than through the typeHandler.
     */
    private void writeInt(ByteArrayOutputStream outputStream, int theInt) throws IOException {
        outputStream.write(ByteBuffer.allocate(4).putInt(theInt).array());
    }

    /**
     * Logs at warn level, with the message prefixed by the object's XPath from Utils.xpath, built
     * from its defining element's name.
     */
    void warn(Element directParent, ComplexDataObject c, String text) {
        String message = Utils.xpath(c, true, c.getDefiningElementDecl().getName()) + ": " + text;
        c.getLog().warn(message);
    }

    void info(Element directParent, ComplexDataObject c, String text) {
        String message = Utils.xpath(c, true, c.getDefiningElementDecl().getName()) + ": " + text;
        c.getLog().info(message);
    }

    /**
     * Callers check isEnabledFor(Level.DEBUG) first, so neither the XPath nor the message text is
     * built when debug logging is off.
     */
    void debug(ComplexDataObject c, String text) {
        String message = Utils.xpath(c, true, c.getDefiningElementDecl().getName()) + ": " + text;
        c.getLog().debug(message);
    }
}
