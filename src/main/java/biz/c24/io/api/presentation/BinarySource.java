/*
 * Parses binary input into a tree of ComplexDataObjects by walking an Element's type definition
 * recursively. readObject resets the error list and the parent stack and then calls process.
 * process matches any initiator, dispatches on the kind of type, applies byte-alignment padding
 * and any terminator, and rolls the bit reader back to a mark when nothing matched. Sequences,
 * choices and complex binary fields call process again for each child, and simple types read the
 * actual values. A BinaryContentModelDataType element leaves a bitmap, field info and an alignment
 * in shared fields, which the enclosing sequence uses and then clears. Errors are collected in a
 * list and thrown together as one ParserException at the end.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.BinaryContentModelDataType;
import biz.c24.io.api.data.BinaryDataType;
import biz.c24.io.api.data.BitMap;
import biz.c24.io.api.data.BitMapIndex;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteAlignmentEnum;
import biz.c24.io.api.data.ByteDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.FloatDataType;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.IOXPathFactory;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.IntegerDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.ShortDataType;
import biz.c24.io.api.data.Signed1ByteWordDataType;
import biz.c24.io.api.data.Signed2ByteWordDataType;
import biz.c24.io.api.data.Signed4ByteWordDataType;
import biz.c24.io.api.data.Signed8ByteWordDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.UnboundByteDataType;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;
import biz.c24.io.api.data.Unsigned2ByteWordDataType;
import biz.c24.io.api.data.Unsigned4ByteWordDataType;
import biz.c24.io.api.data.Unsigned8ByteWordDataType;
import biz.c24.io.api.data.UnsignedByteDataType;
import biz.c24.io.api.data.UnsignedIntDataType;
import biz.c24.io.api.data.UnsignedLongDataType;
import biz.c24.io.api.data.UnsignedShortDataType;
import biz.c24.io.api.data.XPathStatement;
import biz.c24.io.api.data.binary.BinaryTLVValueDataType;
import biz.c24.io.api.data.binary.BinaryTLVValueOptionDataType;
import biz.c24.io.api.data.binary.ComplexBinaryFieldDataType;
import biz.c24.io.api.data.binary.ComplexBinaryFieldInfo;
import biz.c24.io.api.presentation.stream.BitDataReader;
import biz.c24.io.api.presentation.stream.ByteAlignedBitDataReader;
import biz.c24.io.api.presentation.stream.DataReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A Source for binary data. Reading is done only through readObject(Element), and setInputStream
 * must have been called first, since every read goes through the bit reader it creates.
 */
public class BinarySource extends Source
{
    /**
     * When true, readObject records an error if bytes remain after the root element has been
     * parsed.
     */
    private boolean endOfDataRequired = true;
    /**
     * ParserErrors recorded by createError during one readObject call. The list is replaced on
     * each call, so createError is only usable while a parse is running.
     */
    private java.util.List errors;
    /**
     * Holds the root element during a parse; getCurrentParent takes its last entry to pick the
     * logger.
     */
    private LinkedList parentsTree;
    /**
     * Supplies, for a complex node, the list of child element declarations that the sequence,
     * choice and complex-field readers iterate in order.
     */
    private Accelerator accelerator = new Accelerator();
    /**
     * Buffer sizes handed to the BitDataReader in setInputStream. A change made later only applies
     * once a new stream is set.
     */
    private int lookAhead = 8192;
    private int lookBehind = 8192;
    /**
     * Created in setInputStream. Its read and skip calls take lengths in bits, which is why byte
     * counts are shifted left by 3 or multiplied by 8 throughout.
     */
    private ByteAlignedBitDataReader reader;
    /**
     * Bitmap images read by a BinaryContentModelDataType element. The enclosing sequence uses them
     * to skip children whose BitMapIndex is not set, and clears them when it finishes.
     */
    private List map;
    /**
     * Field info taken from a BinaryContentModelDataType. It marks which children are bit-only and
     * which carry a length, and it lives until a sequence finishes.
     */
    private ComplexBinaryFieldInfo info;
    /**
     * Alignment taken from a BinaryContentModelDataType. The enclosing sequence pads to it,
     * measured from its own start, and then resets it to null.
     */
    private ByteAlignmentEnum byteAlignment;

    public BinarySource()
    {
    }
    
    /**
     * Copies only the settings. The copy has no reader, so it needs setInputStream before it can
     * parse.
     */
    public BinarySource(BinarySource clone){
        endOfDataRequired = clone.endOfDataRequired;
        lookAhead = clone.lookAhead;
        lookBehind = clone.lookBehind;
    }

    @Override
    public boolean ready(){
        // True while the reader still has bytes available; it throws if no stream has been set.
        return 0 < reader.available();
    }
    
    public boolean isEndOfDataRequired()
    {
        return endOfDataRequired;
    }
    
    public int getLookAhead()
    {
        return lookAhead;
    }

    /**
     * Sets the max number of bytes that can be required to load from the input stream to process the input.
     * This value is highly depends from the data definition used to process the input.
     * Larger values lead to higher memory consumption in order to store the data buffer, which can be required to
     * process the data with the defined Format. Smaller values leads to low memory consumption, but risk to fail
     * processing the format files, where the required data reach very high positions of the input.
     * 
     * <pre>
     * The default value is 8192
     * </pre>
     * 
     * @param lookAhead
     */
    public void setLookAhead(int lookAhead)
    {
        // The reader was already built with the old size, so the new value waits for the next
        // setInputStream.
        if(null != reader) {
                warn("The new lookahead value will have effect after input stream resetting. Current value is " +
                     this.lookAhead);
        }
        this.lookAhead = lookAhead;
    }

    public int getLookBehind()
    {
        return lookBehind;
    }
    
    public void setLookBehind(int lookBehind)
    {
        // Same rule as for look-ahead: the existing reader keeps its current look-behind.
        if(null != reader) {
            warn(
                "The new lookbehind value will have effect after input stream resetting. Current value is " + this.lookBehind);
        }
        this.lookBehind = lookBehind;
    }
    
    public void setEndOfDataRequired(boolean required)
    {
        this.endOfDataRequired = required;
    }

    @Override
    public ComplexDataObject readObject(Element element) throws IOException
    {
        checkInit();

        // Fresh per call, so errors from an earlier parse never leak into this result.
        errors = new ArrayList();
        parentsTree = new LinkedList();
        // The root is pushed first so that every log call during the parse uses the root element's
        // logger.
        parentsTree.addFirst(element);

        if (isEnabledLogFor(Level.DEBUG))
            printProperties();

        // The result can be null with no error recorded, for example when the input is already at
        // end of file, because process returns null for "not present" as well as for failure.
        ComplexDataObject result = (ComplexDataObject)process(element, null, null);

        // Trailing bytes are only an error when end of data is required; otherwise they are left
        // unread in the stream.
        if(isEndOfDataRequired() && ready()) {
            createError(ValidationResultEnum.FAILED_UNRECOGNISED_DATA_AT_END_OF_INPUT, element,
                new EventMessage("found unexpected data at end of input stream"));
        }
        
        if(isEnabledLogFor(Level.INFO))
                this.info("RESULT : " + (errors.isEmpty () ? "success" : "failed"));

        // All recorded errors are reported together, so one bad field does not hide later ones.
        if (!errors.isEmpty())
            throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, parserErrors(errors));

        // Removing the root makes getCurrentParent fall back to the class logger between parses.
        parentsTree.remove(element);

        return(result);
    }

    @Override
    public void readObject(ComplexDataObject context) throws IOException
    {
        // Always throws; filling an existing object is not supported for binary input.
        throw new UnsupportedOperationException("unsupported method, use readObject(Element) instead");
    }

    /**
     * Reads one instance of element and returns its value, or null when it is absent. On the main
     * path a null result rolls the reader back to where the element began, so the caller can try
     * something else at the same position. cdo is the object being built, which the child is later
     * added to, and parent is the one above it.
     */
    private Object process(Element element, ComplexDataObject cdo, ComplexDataObject parent) throws IOException
    {
        // End of input gives null without an error, so optional trailing elements simply end the
        // caller's loops.
        if(reader.eof()) return null;
        
        DataType type = element.getType();
        // Alignment pads what the object takes from here, initiator included, as BinarySink writes it.
        DataReader.Locator start = reader.mark();

        if (null != type.getInitiator()) {
            // startsFrom returns the index of the matching initiator alternative, or a negative
            // number when none matches. The match is consumed as chars times 8 bits: for example
            // "AB" skips 2 << 3 = 16 bits.
            int si = reader.startsFrom(type.getInitiator());
            if (0 > si) {
                return null;
            }
            reader.skip(type.getInitiator()[si].length() << 3);
        }
        
        // A copy, so that the rollback target can be moved after a bitmap while start still marks
        // the beginning used for alignment.
        DataReader.Locator pos = (DataReader.Locator)start.clone();
        if (isEnabledLogFor(Level.DEBUG))
            this.debug("Processing data from offset: " + pos.getOffset());

        Object result = null;

        if (type instanceof BinaryTLVValueDataType)
        {
            // The TLV wrapper returns straight away: no alignment, no terminator check and no
            // rollback here.
            result = processEnumBinaryWrapper(element, cdo, parent);
            return result;
        }
        else if(type instanceof ComplexBinaryFieldDataType) 
        {
            // The field is padded relative to start, initiator included, and returns without
            // terminator handling or rollback.
            result = processComplexBinaryField(element, cdo, parent);
            checkforByteAlignment(((ComplexBinaryFieldDataType)type).getByteAlignment(), start);
            return result;
        }
        else if (type instanceof ComplexDataType)
        {
            ComplexDataType complexType = (ComplexDataType) type;
            if(complexType.getContentModel() == ContentModelEnum.SEQUENCE)
            {
                // The bitmap bits are consumed before any child. The returned images decide which
                // children processSequenceContentModel reads.
                List map = readBitMap(complexType.getBitMap(), complexType.getName());
                // With an initiator a failure rolls back to the start, so the initiator and bitmap are read again.
                if(map != null && null == type.getInitiator()) {
                    pos = reader.mark();
                }
                result = processSequenceContentModel(element, cdo, map);
            }
            else if(complexType.getContentModel() == ContentModelEnum.CHOICE) 
            {
                result = processChoiceContentModel(element, cdo);
            }
            else 
            {
                if(isEnabledLogFor(Level.WARN))
                        this.warn("Error - content model of complex node is invalid");                    
                createError(ValidationResultEnum.FAILED_RUNTIME_EXCEPTION, element,
                    new EventMessage("Error - content model of complex node is invalid"));
            }
        }
        else if(type instanceof SimpleDataType)
        {
            DataReader.Locator mark = reader.mark();
            // A bit-only field reads its value and then restores the position, so the next field
            // reads from the same bits.
            boolean isBitOnly = this.info != null && this.info.isBitOnly(element.getName());
            result =  processSimpleType(element, cdo);
            if(isBitOnly) reader.rollback(mark);
        }
        else
        {
            if(isEnabledLogFor(Level.WARN))
                    this.warn("Unparseable type " + type.getName());
            createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element, 
                new EventMessage("Unparseable type ").with(type.getName()));
        }

        // The padding comes before the terminator.
        if(result != null){
            // Padding is applied only to complex types that produced a result.
            if(type instanceof ComplexDataType) {
                checkforByteAlignment(((ComplexDataType)type).getByteAlignment(), start);
            }
        }

        // A declared terminator is mandatory: when it is missing, the whole element is rolled back
        // and reported as absent, even though its content parsed.
        if(null == result) reader.rollback(pos);
        else if (null != type.getTerminator()) {
            int si = reader.startsFrom(type.getTerminator());
            if (0 <= si)
                reader.skip(type.getTerminator()[si].length() << 3);
            else {
                reader.rollback(pos);
                result = null;
            }
        }
		
        return (result);
    }
    
    /**
     * Measures how far the reader has moved since pos, asks Utils.computeByteAlignment for a pad
     * count, and skips that many bytes (times 8 bits). A null alignment does nothing.
     */
    private void checkforByteAlignment(ByteAlignmentEnum type, DataReader.Locator pos) throws IOException{
        if(type != null) {

            int currentPos = reader.getLocator().getOffset();
            int startPos   = (int)pos.getOffset();
            int toSkip = Utils.computeByteAlignment(currentPos - startPos, type);
            reader.skip(toSkip * 8);
        }
    }

    /**
     * Reads a field made of masked sub-fields. The first pass pairs child declaration i with mask
     * i and reads one value each. A length mask limits the reader for the rest of the field. The
     * second pass then reads every child declaration again up to its cardinality. Returns null
     * when nothing was read and there is no initiator.
     */
    private ComplexDataObject processComplexBinaryField(Element element, ComplexDataObject cdo, ComplexDataObject parent) 
        throws IOException
    {
        if(isEnabledLogFor(Level.DEBUG))
                this.debug("ComplexBinaryField found: " + element.getName());

        ComplexDataObject complexNode = (ComplexDataObject)element.createObject();
        ComplexBinaryFieldDataType type = (ComplexBinaryFieldDataType)element.getType();
        
        int lengthUnit = type.getLengthUnit();
        boolean isLengthInclusive = type.isLengthInclusive();
        boolean containsLengthMask = false;
        DataReader.Locator mark = reader.mark();
        List<ComplexBinaryFieldDataType.BitMask> masks = type.getMasks();
        for(int i=0; i < masks.size(); i++){
        	ComplexBinaryFieldDataType.BitMask bitMask = masks.get(i);
        	try {
        		Element elementDecl = complexNode.getElementDecl(i);
        		Object o = process(elementDecl, complexNode, cdo);
        		if(o != null) {
        			complexNode.addElement(elementDecl.getName(), o);

                    if(bitMask.isLength()) {
                        containsLengthMask = true;
                        // The limit is the length value times lengthUnit, less the field's own bit
                        // size when the length counts itself. For example, length 10 with unit 8
                        // gives 80, and 72 when inclusive with bit size 8.
                        int limit = ((Number) complexNode.getElement(elementDecl.getName())).intValue()
                                * lengthUnit;
                        if (isLengthInclusive) {
                            limit -= type.getBit_size();
                        }
                        writeDebug("Setting buffer limit to: " + limit);
                        ((BitDataReader) reader).setLimit(limit);
                    }
        		}
        		// With a bit size of 1, every mask except the last starts from mark again, so all
        		// masks read the same bits and only the last one leaves the reader past them.
        		if(i != masks.size() -1 && type.getBit_size() == 1) {
        		   reader.rollback((DataReader.Locator)mark.clone());
        		}
        	}catch (IOException e) {
        		// Rethrows with the field context in the message; the failure still ends the whole
        		// parse.
        		throw new IOException("Exception occurred while parsing a ComplexBinaryField: " + e.getMessage());
        	}
        }

		// Second pass: currentCardinality starts from the count the mask pass already added, so a
		// child filled there counts toward its maximum.
		for (Iterator iter = accelerator.getList(complexNode).iterator(); iter.hasNext();)
		{
			Element elementDecl = (Element) iter.next();
			long maxCardinality = elementDecl.getMaxCardinality();
            if(isEnabledLogFor(Level.DEBUG))
		        debug("Maximum cardinality of " + elementDecl.getName() + " is "
				+ (maxCardinality == -1 ? "unbounded" : String.valueOf(maxCardinality)));

			long currentCardinality = complexNode.getElementCount(elementDecl.getName());

            try
            {
                XPathStatement cardinalityConstraint = null;
                if (elementDecl.getCardinalityConstraint() != null)
                {
                    cardinalityConstraint = elementDecl.getCardinalityConstraint();
                }

                // The constraint is evaluated against complexNode, so it can refer to siblings
                // that have already been read.
                maxCardinality = (cardinalityConstraint == null ? maxCardinality : IOXPathFactory
                    .getInstance(elementDecl.getCardinalityConstraint()).getNumber(complexNode).intValue());

                // Reading of this child stops at its maximum, when no bytes remain, or at the
                // first instance that fails to match.
                while((-1 == maxCardinality || currentCardinality < maxCardinality) && (reader.available() > 0))
                {
                    Object o = process(elementDecl, complexNode, cdo);
                    if (null != o)
                    {
                        currentCardinality++;
                        complexNode.addElement(elementDecl.getName(), o);
                    }
                    else
                        break;
                }
            }
            catch (IOXPathException e)
            {
                // keep the instances found so far
            }

            if(isEnabledLogFor(Level.INFO))
                this.info("Found a total of " + currentCardinality + " instance"
                              + (currentCardinality == 1 ? "" : "s") + " of " + elementDecl.getName());

            // After the first cardinality failure the remaining children are not read at all.
            if (currentCardinality < elementDecl.getMinCardinality())
            {
                if(isEnabledLogFor(Level.INFO))
                        this.info("The correct cardinality of " + elementDecl.getName() + " has not been found");
                createError(ValidationResultEnum.FAILED_CARDINALITY_TEST, elementDecl,
                    new EventMessage("found ").with(currentCardinality).with(" instances, expected ")
                        .with(elementDecl.getMinCardinality()));
                break;
            }
        }

        // An empty node with no initiator is reported as absent. With an initiator, the matched
        // initiator alone justifies keeping an empty node.
        if (0 == complexNode.getTotalElementCount() && null == type.getInitiator())
        {
            complexNode = null;
        }
        
        // The limit is removed only if the mask pass set one.
        if(containsLengthMask){
        	((BitDataReader) reader).unsetLimit();
        }

        return (complexNode);
    }

    /**
     * Reads the value part of a type-length-value group. cdo must already hold the type and length
     * fields. The type value picks the option declaration, and the length minus 2 is the value
     * size: a length of 6 gives 4. An unknown type drops the length field and discards the
     * remaining available input.
     */
    private ComplexDataObject processEnumBinaryWrapper(Element element, ComplexDataObject cdo, ComplexDataObject parent) 
            throws IOException
    {
        if(isEnabledLogFor(Level.DEBUG))
                this.debug("EnumWrapperElement found: " + element.getName());

        BinaryTLVValueDataType binaryTLVValueDataType = (BinaryTLVValueDataType)element.getType();
        
        String trigger = cdo.getElement(binaryTLVValueDataType.getTypeFieldReference()).toString();
        // The length is limited to the value part: 2 is taken off the stored length before it is
        // used as the reader limit below.
        int length = ((Number)cdo.getElement(binaryTLVValueDataType.getLengthFieldReference())).intValue() - 2;
        
        ComplexDataObject complexNode = (ComplexDataObject)element.createObject();
        BinaryTLVValueDataType complexType = (BinaryTLVValueDataType)element.getType();

        Element elementDecl = complexType.getEnumType(trigger);
        
        
        // For an unknown option, all bytes the reader reports as available are skipped and the
        // length field is removed from cdo. If the skip fails, the empty node is returned instead
        // of null.
        if(elementDecl == null) {
        	try{
        	    int packetLength = reader.available();
        	    cdo.removeElement(binaryTLVValueDataType.getLengthFieldReference(), 0);
        	    reader.skip(packetLength * 8);
        	    return null;//no data
        	}catch(IOException e){
        	    return complexNode;
        	}
        }
        
        BinaryTLVValueOptionDataType elementType = (BinaryTLVValueOptionDataType)elementDecl.getType();
        //store the value length on the option type
        elementType.setLength(length);
        ((BitDataReader)reader).setLimit(length);
        
        if(isEnabledLogFor(Level.DEBUG))
                this.debug("Processing Enum with value: " + trigger);
        long maxCardinality = elementDecl.getMaxCardinality();

        long currentCardinality = 0;
        
        try
        {
            // Both branches break after the first attempt, so at most one instance is taken
            // whatever the cardinality.
            while((-1 == maxCardinality || currentCardinality < maxCardinality))
            {
                Object o = process(elementDecl, complexNode, parent);
                if (null != o)
                {
                    currentCardinality++;
                    complexNode.addElement(elementDecl.getName(), o);
                    break;//a single instance is taken
                }
                else
                    break;
            }
        }
        catch (IOException e)
        {
            // A read failure becomes a format error rather than an exception, and the limit below
            // is still removed.
            createError(ValidationResultEnum.FAILED_FORMAT_ERROR, elementDecl,
                new EventMessage("expecting value data"));
        }

        if(isEnabledLogFor(Level.INFO))
                this.info("Found a total of " + currentCardinality + " instance"
                              + (currentCardinality == 1 ? "" : "s") + " of " + elementDecl.getName());

        ((BitDataReader)reader).unsetLimit();
        return (complexNode);
    }
    
    /**
     * Reads a choice by trying the children in declaration order, at most one instance each. The
     * choice stops when a child reaches its maximum cardinality, when the optional overall length
     * is used up, or when the children run out. A child that fails is rolled back so the next one
     * starts at the same place.
     */
    private ComplexDataObject processChoiceContentModel(Element element, ComplexDataObject cdo)
            throws IOException
    {
        if(isEnabledLogFor(Level.DEBUG))
                this.debug("Choice node found: " + element.getName());

        ComplexDataObject complexNode = (ComplexDataObject)element.createObject();
        ComplexDataType complexType = (ComplexDataType)element.getType();
        Iterator elements = accelerator.getList(complexNode).iterator();
        DataReader.Locator locator = reader.mark();

        // The overall length comes from the element's length constraint, evaluated on the parent
        // cdo. Any failure in evaluating it leaves -1, which means no limit.
        int globaltotalLength = -1;
        try
        {
            XPathStatement lengthConstraint = null;
            if (element.getLengthConstraint() != null)
            {
                lengthConstraint = element.getLengthConstraint();
            }
            globaltotalLength = lengthConstraint == null ?
                -1 :
                IOXPathFactory.getInstance(lengthConstraint).getNumber(cdo).intValue();
        }
        catch (Exception e)
        {
            // the whole choice is read without a length limit
        }

        // Offsets are compared relative to locator, so globaltotalLength counts from the start of
        // the choice.
        while ((globaltotalLength == -1 || reader.getLocator().getOffset() - locator.getOffset() < globaltotalLength)
                && elements.hasNext())
        {
            Element elementDecl = (Element) elements.next();
            long maxCardinality = elementDecl.getMaxCardinality();
            if (isEnabledLogFor(Level.DEBUG))
                this.debug("Maximum cardinality of " + elementDecl.getName() + " is "
                        + (maxCardinality == -1 ? "unbounded" : String.valueOf(maxCardinality)));
            
            long currentCardinality = 0;

            // In a choice, any child that has a BitMapIndex is always skipped, whether or not its
            // bit is set.
            if(null != elementDecl.getBitMapIndex()) {
                if(isEnabledLogFor(Level.INFO))
                    this.info("Element " + elementDecl.getName() + " is skipped due readed Bit Map");
            } else {

    			try
                {
                    int lengthConstraint = 
                        elementDecl.getLengthConstraint() == null ? 
                            -1 : 
                            IOXPathFactory.getInstance(elementDecl.getLengthConstraint()).getNumber(complexNode).intValue();

                    DataReader.Locator position = reader.mark();
                    if ((-1 == maxCardinality || currentCardinality < maxCardinality) && 
                            (lengthConstraint  == -1 || lengthConstraint >= reader.getLocator().getOffset() - position.getOffset()))
                    {
                        Object o = process(elementDecl, complexNode, cdo);
                        if (null != o)
                        {
                            currentCardinality++;
				    		complexNode.addElement(elementDecl.getName(), o);
                        }
                        else {
                            // Restores the position so the next alternative is tried from the same
                            // place.
                            reader.rollback(position);
                        }
                    }
                }
                catch (IOXPathException e)
                {
                    // A constraint that cannot be evaluated ends the choice without an error.
                    break;
                }
			}

            if (isEnabledLogFor(Level.INFO))
                this.info("Found a total of " + currentCardinality + " instance"
                        + (currentCardinality == 1 ? "" : "s") + " of " + elementDecl.getName());

            // Minimum cardinality is checked only for the last declaration, so an unmatched
            // earlier alternative is not an error.
            if(!elements.hasNext() && currentCardinality < elementDecl.getMinCardinality())
            {
                if(isEnabledLogFor(Level.INFO))
                        this.info("The correct cardinality of " + elementDecl.getName() + " has not been found");
                createError(ValidationResultEnum.FAILED_CARDINALITY_TEST, elementDecl,
                    new EventMessage("found ").with(currentCardinality).with(" instances, expected ")
                        .with(elementDecl.getMinCardinality()));
                break;
            }
            // A child that reaches its maximum ends the choice: for example, max 1 with one
            // instance found. An unbounded child (-1) never stops it here.
            if(maxCardinality == currentCardinality)
            {
                break;
            }
        }

        if (0 == complexNode.getTotalElementCount() && null == complexType.getInitiator())
        {
            complexNode = null;
        }

        return (complexNode);
    }

    /**
     * Reads a sequence by taking each child declaration in order. Each one is repeated up to its
     * maximum cardinality and its optional length, and it is skipped when a bitmap says it is
     * absent. map is this type's own bitmap, while this.map comes from a preceding
     * BinaryContentModelDataType sibling. Alignment padding stored by such a sibling is applied at
     * the end.
     */
    private ComplexDataObject processSequenceContentModel(Element element, ComplexDataObject cdo, List map)
            throws IOException
    {
        if(isEnabledLogFor(Level.DEBUG))
                this.debug("Sequence node found");
        ComplexDataObject complexNode = (ComplexDataObject)element.createObject();
        ComplexDataType complexType = (ComplexDataType)element.getType();
        // Start of the content, after any initiator and bitmap, used for the alignment padding at
        // the end.
        DataReader.Locator start = reader.mark();
        for (Iterator elements = accelerator.getList(complexNode).iterator(); elements.hasNext();)
        {
            Element elementDecl = (Element) elements.next();
            long maxCardinality = elementDecl.getMaxCardinality();
            if (isEnabledLogFor(Level.DEBUG))
                this.debug("Maximum cardinality of " + elementDecl.getName() + " is "
                        + (maxCardinality == -1 ? "unbounded" : String.valueOf(maxCardinality)));
            
            long currentCardinality = 0;

            // The type's own bitmap takes precedence. The shared this.map is consulted only when
            // the type has none. For example, with no local map, a set this.map and an unset
            // index, the child is skipped with count 0, and the minimum cardinality check below
            // still applies.
            if((null != map && null != elementDecl.getBitMapIndex()
                    && !elementDecl.getBitMapIndex().isSetIn(map)) || 
                    (map == null && this.map != null && elementDecl.getBitMapIndex() != null &&
                    !elementDecl.getBitMapIndex().isSetIn(this.map))) {
                if(isEnabledLogFor(Level.INFO))
                    this.info("Element " + elementDecl.getName() + " is skipped due to Bit Map mapping");
            } else {
    			try
                {
                    XPathStatement lengthConstraint = null;
                    if (elementDecl.getLengthConstraint() != null)
                    {
                        lengthConstraint = elementDecl.getLengthConstraint();
                    }

                    // A constraint beginning with ".." is evaluated on the parent cdo with that
                    // prefix removed; any other constraint is evaluated on this node. For example,
                    // "../len" is evaluated as "len" on cdo.
                    int totalLength = 
                        lengthConstraint == null ? 
                            -1 : 
                            IOXPathFactory.getInstance(adjustLengthConstraint(lengthConstraint))
                                          .getNumber(selectCdoFromLengthConstraint(lengthConstraint, cdo, complexNode)).intValue();

                    XPathStatement cardinalityConstraint = null;
                    if (elementDecl.getCardinalityConstraint() != null)
                    {
                        cardinalityConstraint = elementDecl.getCardinalityConstraint();
                    }

                    maxCardinality = (cardinalityConstraint == null ? maxCardinality : IOXPathFactory
                        .getInstance(elementDecl.getCardinalityConstraint()).getNumber(complexNode).intValue());

                    DataReader.Locator position = reader.mark();
                    // totalLength caps how far the reader may move from position while instances
                    // of this child are read.
                    while ((-1 == maxCardinality || currentCardinality < maxCardinality) && 
                            (totalLength  == -1 || totalLength > reader.getLocator().getOffset() - position.getOffset())
                            && reader.available() > 0)
                    {
                        Object o = process(elementDecl, complexNode, cdo);
                        if (null != o)
                        {
                            currentCardinality++;
                            // Ignored elements are consumed and counted toward cardinality but not
                            // stored in the node.
                            if(!elementDecl.isIgnoredElement()) {
				    		    complexNode.addElement(elementDecl.getName(), o);
                            }
                        }
                        else
                            break;
                    }
                }
                catch (IOXPathException e)
                {
                    // A constraint that cannot be evaluated ends the sequence without recording an
                    // error.
                    break;
                }
			}

            if (isEnabledLogFor(Level.INFO))
                this.info("Found a total of " + currentCardinality + " instance"
                        + (currentCardinality == 1 ? "" : "s") + " of " + elementDecl.getName());

            // A missing required child records an error and stops reading the rest of the
            // sequence.
            if(currentCardinality < elementDecl.getMinCardinality())
            {
                if(isEnabledLogFor(Level.INFO))
                        this.info("The correct cardinality of " + elementDecl.getName() + " has not been found");
                createError(ValidationResultEnum.FAILED_CARDINALITY_TEST, elementDecl,
                    new EventMessage("found ").with(currentCardinality).with(" instances, expected ")
                        .with(elementDecl.getMinCardinality()));
                break;
            }
        }

        if (0 == complexNode.getTotalElementCount() && null == complexType.getInitiator())
        {
            complexNode = null;
        }
        
        // Whichever sequence finishes first clears the shared bitmap and info, so they never reach
        // elements after it.
        if(this.map != null || this.info != null){
            this.map = null;
            this.info = null;
        }
        
        // The stored alignment is applied once, measured from this sequence's start, and then
        // cleared.
        if (byteAlignment != null){
            checkforByteAlignment(byteAlignment, start);
            byteAlignment = null;                            
        }
        
        return (complexNode);
    }
    
    /**
     * Picks the object that a length constraint is evaluated on: first (the parent) for paths
     * starting with "..", otherwise second.
     */
    private ComplexDataObject selectCdoFromLengthConstraint(XPathStatement lengthConstaint, ComplexDataObject first,
                                                            ComplexDataObject second)
    {
        if (lengthConstaint.getXPath().startsWith(".."))
            return first;
        else
            return second;
    }
    
    /**
     * Strips the first three characters of a ".." path, meaning "../": for example "../size"
     * becomes "size". Other paths are returned unchanged.
     */
    private String adjustLengthConstraint(XPathStatement lengthConstraint)
    {
        if (lengthConstraint.getXPath().startsWith(".."))
        {
            return lengthConstraint.getXPath().substring(3);
        }
        else
        {
            return lengthConstraint.getXPath();
        }
    }
    
    /**
     * A null map means there is no bitmap, so every index is treated as present.
     */
    private boolean shouldParse(List map, BitMapIndex idx) {
        return (null == map || idx.isSetIn(map));
    }
    
    /**
     * Reads one simple value from the reader according to the kind of simple type. Read failures
     * record an error and leave the result null, so process rolls the element back. An unknown
     * kind throws an IOException instead.
     */
    private Object processSimpleType(Element element, ComplexDataObject cdo) throws IOException
    {
        if (isEnabledLogFor(Level.DEBUG))
            this.debug("Simple node found called: " + element.getName());

        Object result = null;
        SimpleDataType simpleType = (SimpleDataType) element.getType();

        if (simpleType instanceof BooleanDataType)
        {
            if(isEnabledLogFor(Level.DEBUG))
                    this.debug("Boolean node found");
            BooleanDataType booleanType = (BooleanDataType) simpleType;

            try
            {
                // Reads getBitLength bits; any nonzero value is true.
                if (0 != reader.readUnsignedByte(booleanType.getBitLength()))
                {
                    result = Boolean.TRUE;
                }
                else
                {
                    result = Boolean.FALSE;
                }
                if(isEnabledLogFor(Level.DEBUG))
                                    this.debug("Setting '" + element.getName() + "' to " + result);
            }
            catch (IOException e)
            {
                if(isEnabledLogFor(Level.DEBUG))
                        this.info("Boolean value not found in data");
                createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element, new EventMessage("expecting '")
                    .with(Utils.escape(booleanType.getTrueValue())).with("' or '").with(Utils.escape(booleanType.getFalseValue()))
                    .with("'"));
            }
        }
        else if (simpleType instanceof NumberDataType)
        {
            if(isEnabledLogFor(Level.DEBUG))
                    this.debug("Number node found");
            NumberDataType numberType = (NumberDataType) simpleType;
            try
            {
                // When info marks this element as a length, its value bounds the reader: value
                // times unit, less one unit if inclusive. For example, 5 with unit 8 gives 40, or
                // 32 when inclusive.
                result = parseNumericData(numberType);
                if(info != null && info.isLength(element.getName())) {
                    int limit = ((Number)result).intValue() * info.getLengthUnit();
                    if(info.isLengthInclusive()) limit -= info.getLengthUnit();
                    writeDebug("Setting buffer limit to: " + limit);
                    ((BitDataReader)reader).setLimit(limit);
                }
            }
            catch (IOException e)
            {
                if(isEnabledLogFor(Level.DEBUG))
                        this.info("Number value not found in data");
                createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element, new EventMessage("expecting number"));
            }
        }

        else if (simpleType instanceof UnboundByteDataType)
        {
            // The constraint is evaluated on cdo and read as that many bytes. If anything goes
            // wrong, maxLength bytes are read instead.
            if(element.getLengthConstraint() != null){
                try {
                    result = 
                        reader.read(IOXPathFactory.getInstance(element.getLengthConstraint()).getNumber(cdo).intValue() * 8);
                } catch (Exception e) {
                    result = 
                        reader.read(((UnboundByteDataType)simpleType).getMaxLength() * 8);
                }
            }else{
                UnboundByteDataType binaryType = (UnboundByteDataType) simpleType;
                // The size is tried in order: from the length prefix or a fixed min=max, then from
                // the TLV option's stored length, then, when field info is present, all available
                // bytes.
                int size = calculateSize(binaryType.getLengthSize(),
                                         binaryType.getMinLength(), 
                                         binaryType.getMaxLength(), false);
                if (size < 0 && cdo.getType() instanceof BinaryTLVValueOptionDataType)
                    size = ((BinaryTLVValueOptionDataType)cdo.getType()).getLength();//length is set on this by the enum selector
                if(size < 0 && info != null) {
                    size = reader.available();
                    ((BitDataReader)reader).unsetLimit();
                }
                // A size of 0 yields an empty array without touching the reader.
                if (size < 0)
                    createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element,
                            new EventMessage("expecting binary data with a fixed or variable size"));
                else if (0 == size)
                    result = new byte[0];
                else
                    result = reader.read(size * 8);
            }
        }
        
        
        else if (simpleType instanceof BinaryDataType)
        {
            if(isEnabledLogFor(Level.DEBUG))
                                this.debug("Binary data node found");
            BinaryDataType binaryType = (BinaryDataType) simpleType;

            try
            {
                // A length constraint, evaluated on cdo, takes precedence over the type's length
                // prefix or fixed size.
                int size = element.getLengthConstraint() != null ?
                                IOXPathFactory.getInstance(element.getLengthConstraint()).getNumber(cdo).intValue() :
                                 calculateSize(
                                         binaryType.getLengthSize(), 
                                         binaryType.getMinLength(), 
                                         binaryType.getMaxLength());

                if(isEnabledLogFor(Level.DEBUG))
                                    this.debug("Binary size detected as " + size);

                // A size of zero or less is a format error rather than an empty value.
                if (0 < size)
                {
                    if(isEnabledLogFor(Level.DEBUG))
                                        this.debug("Binary data node found");
                    byte[] streamData = reader.read(size << 3);
                    try
                    {
                        // getDeclaredMethod finds only a method declared on the type's own class,
                        // not an inherited one. When it is present, the bytes are decoded with the
                        // source encoding, or the platform default, and parsed by the element.
                        Method m = element.getType().getClass().getDeclaredMethod("parseObjectExternal",
                                                                                  new Class[] {String.class,
                                                                                               ParsePosition.class});
                        if(m != null)
                            result =
                                    getEncoding() == null ? element.parseObject(new String(streamData))
                                                         : element.parseObject(new String(streamData, getEncoding()));
                    }
                    catch (NoSuchMethodException e)
                    {
                        // It's ok - ignore...
                    }
                    // Raw bytes are kept when no parser exists or when parsing gave null.
                    if(result == null)
                    {
                        result = streamData;
                    }
                }
                else
                    createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element,
                        new EventMessage("expecting binary data with a fixed or variable size"));

            }
            catch (IOException e)
            {
                if(isEnabledLogFor(Level.DEBUG))
                        this.info("Binary data value not found in data, but expected");
                createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element,
                    new EventMessage("expecting string data"));
            }
            catch (IOXPathException e)
            {
                if(isEnabledLogFor(Level.DEBUG))
                                    this.info("Binary data value not found in data, but expected");
                createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element,
                    new EventMessage("expecting string data"));
            }

        }
        else if (simpleType instanceof StringDataType)
        {
            if(isEnabledLogFor(Level.DEBUG))
                    this.debug("String data node found");
            StringDataType stringType = (StringDataType) simpleType;

            try
            {
                // Same size rules as binary data. Bytes are decoded with the source encoding, or
                // the platform default when none is set.
                int size = calculateSize(
                    stringType.getLengthSize(),
                    stringType.getMinLength(),
                    stringType.getMaxLength());

                if (0 < size)
                {
                    if(isEnabledLogFor(Level.DEBUG))
                                        this.debug("String data node found");
                    byte[] raw = reader.read(size << 3);
                    if (null != getEncoding())
                        result = new String(raw, getEncoding());
                    else
                        result = new String(raw);
                }
                else
                    createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element,
                        new EventMessage("expecting string data with a fixed or variable size"));
            }
            catch (IOException e)
            {
                if(isEnabledLogFor(Level.DEBUG))
                        this.info("String data value not found in data, but expected");
                createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element,
                    new EventMessage("expecting string data"));
            }
        }else if (simpleType instanceof BinaryContentModelDataType)
        {
            BinaryContentModelDataType binaryContentType = (BinaryContentModelDataType) simpleType;       
            // This assigns the shared this.map, which the enclosing sequence then uses to skip
            // children.
            map = readBitMap(((BinaryContentModelDataType)simpleType).getBitMap(), simpleType.getName());
            if(map != null) {
                Object[] temp = new Object[map.size()];
                // The bitmap images are packed into one int as the element's value, first image
                // highest: first bytes 0x01 and 0x02 give 0x0102 = 258.
                result = convertByteArrayToInt(map.toArray(temp));
            }

            if(binaryContentType.getInfo() != null){
                info = binaryContentType.getInfo();
                // With info, the value is forced to 0 so that the element counts as read.
                result = 0;//non-null so the element is kept
            }
            
            if(binaryContentType.getByteAlignment() != null){
                // Stored for the enclosing sequence, which pads to it once it finishes.
                this.byteAlignment = binaryContentType.getByteAlignment();
            }
        }
        else
            throw(new IOException("Element " + element + " is not supported in binary format!"));
        
        // For an 8-byte unsigned word with an enum mask, a value that Utils.compareEnumMask
        // rejects turns into null, so process rolls the element back as absent.
        if(simpleType instanceof Unsigned8ByteWordDataType){
            Unsigned8ByteWordDataType unsigned = (Unsigned8ByteWordDataType) simpleType;
            if(result != null && unsigned.getEnumMask() != null){
                if(Utils.compareEnumMask(unsigned.getEnumMask(), result.toString())){
                    //event triggered - proceed
                }else{
                    //event filtered out - return null
                    return null;
                }
            }
        }

        if(isEnabledLogFor(Level.DEBUG))
                this.debug(getSettingDebugMessage(element, result));
        return (result);
    }
    
    /**
     * Builds the debug line for a parsed value, showing bytes, Integers, Bytes and Shorts as
     * decimal plus hex. Bytes are sign-extended on the way to Integer, so byte -1 prints as -1 and
     * ffffffff.
     */
    private String getSettingDebugMessage(Element element, Object result)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Setting '" + element.getName() + "' to ");
        if(result instanceof byte[]) {
            byte[] byteArray = (byte[])result;
            sb.append("[");
            for(int i = 0; i < byteArray.length; i++) {
                sb.append(printByteAndHexValue(Integer.valueOf(byteArray[i])));
                if(i != byteArray.length - 1) {
                    sb.append(" , ");
                }
            }
            sb.append("]");

        } else if(result instanceof Integer) {

            sb.append(printByteAndHexValue((Integer)result));

        } else if(result instanceof Byte) {

            sb.append(printByteAndHexValue(((Byte)result).intValue()));

        } else if(result instanceof Short) {

            sb.append(printByteAndHexValue(((Short)result).intValue()));

        } else
            sb.append(result);

        sb.append(" (No Masking applied)");
        return sb.toString();
    }

    private String printByteAndHexValue(Integer integer)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("'").append(integer).append("' Hex -> " + Integer.toHexString(integer));
        return sb.toString();
    }

    /**
     * Uses only the first byte of each array, big-endian. For example [{0x01},{0x02}] gives 258.
     * Java keeps only the low five bits of an int shift count, so with more than four entries the
     * first shift of 32 acts as 0.
     */
    private int convertByteArrayToInt(Object[] array)
    {
        int value = 0;
        int shift;
        
        for (int i = 0; i < array.length; i++)
        {
            Object b = array[i];
            shift = (array.length - 1 - i) * 8;
            value += (((byte[])b)[0] & 0x000000FF) <<  shift;
        }
        return value;
    }
    
    /**
     * Maps each numeric type to a reader call of the type's bit length. Signed types become the
     * Java type of their width. Float and double reinterpret the raw bits; big integer and decimal
     * use the raw bytes. Returns null for any other type.
     */
    private Object parseNumericData(NumberDataType t) throws IOException
    {
        // integers and decimals
        if ((t instanceof ByteDataType) || t instanceof Signed1ByteWordDataType)
        {
            return new Byte(reader.readByte(t.getBitLength()));
        }
        if (t instanceof ShortDataType || t instanceof Signed2ByteWordDataType)
        {
            return new Short(reader.readShort(t.getBitLength()));
        }
        if (t instanceof IntDataType || t instanceof Signed4ByteWordDataType)
        {
            return new Integer(reader.readInteger(t.getBitLength()));
        }
        if (t instanceof LongDataType || t instanceof Signed8ByteWordDataType)
        {
            return new Long(reader.readLong(t.getBitLength()));
        }
        // xs unsigned types hold the next wider class, the word types their own width
        if (t instanceof UnsignedByteDataType)
        {
            // Masking turns the signed read into 0..255: a raw -1 becomes 255.
            return new Short((short) (reader.readUnsignedByte(t.getBitLength()) & 0xFF));
        }
        if (t instanceof Unsigned1ByteWordDataType)
        {
            return new Byte(reader.readUnsignedByte(t.getBitLength()));
        }
        if (t instanceof UnsignedShortDataType)
        {
            // Masking gives 0..65535: a raw -1 becomes 65535.
            return new Integer(reader.readUnsignedShort(t.getBitLength()) & 0xFFFF);
        }
        if (t instanceof Unsigned2ByteWordDataType)
        {
            return new Short(reader.readUnsignedShort(t.getBitLength()));
        }
        if (t instanceof UnsignedIntDataType)
        {
            // Masking gives 0..4294967295: a raw -1 becomes 4294967295.
            return new Long(reader.readUnsignedInteger(t.getBitLength()) & 0xFFFFFFFFL);
        }
        if (t instanceof Unsigned4ByteWordDataType)
        {
            return new Integer(reader.readUnsignedInteger(t.getBitLength()));
        }
        if (t instanceof UnsignedLongDataType || t instanceof Unsigned8ByteWordDataType)
        {
            return new Long(reader.readUnsignedLong(t.getBitLength()));
        }
        
        // float and double
        if (t instanceof FloatDataType) { return new Float( Float.intBitsToFloat( reader.readInteger( t.getBitLength() ) ) ); }
        // Reinterprets the raw bits as an IEEE 754 double, as the float case above does for 32
        // bits.
        if (t instanceof DoubleDataType) { return new Double( Double.longBitsToDouble( reader.readLong( t.getBitLength() ) ) ); }
        
        // big integer / big decimal
        if (t instanceof IntegerDataType) { return new BigInteger( reader.read( t.getBitLength()) ); }
        // The bytes are decoded as text with the platform charset and parsed as a decimal number;
        // text that is not numeric throws NumberFormatException.
        if (t instanceof DecimalDataType)
        { return new BigDecimal( new String( reader.read( t.getBitLength() ) ) ); }
        
        // shouldn't happen here
        return null;
    }
    
    /**
     * Reads the parts of a bitmap in order, each part's length in bits. A part with no parent
     * index is always read. A dependent part is read only when the part its index refers to has
     * already been read and its bit is set there. Returns null when the type has no bitmap.
     */
    private List readBitMap(BitMap map, String typeName) throws IOException
    {
        if(null != map) {
            if (isEnabledLogFor(Level.INFO))
                this.info("Found Bit Map on " + typeName);
            List images = new ArrayList();
            for(Iterator i = map.getParts().iterator(); i.hasNext();){
                BitMap.Part part = (BitMap.Part) i.next();
                BitMapIndex idx = part.getParent();
                if(null != idx) {
                    // The size check makes sure the referenced part has already been read before
                    // isSetIn looks at it.
                    if(idx.getPartNo()-1 < images.size() && idx.isSetIn(images))
                        images.add(reader.read(part.getLength()));
                } else {
                    images.add(reader.read(part.getLength()));
                }
            }
            return images;
        } else {
            return null;
        }
    }
    
    /**
     * Outside readObject the stack is empty, so this returns null.
     */
    private Element getCurrentParent()
    {
        if (null != parentsTree && !parentsTree.isEmpty())
            return (Element) parentsTree.getLast();
        else
            return null;
    }

    boolean isEnabledLogFor(Level level)
    {
        return getLog().isEnabledFor(level);
    }

    /**
     * Uses the current parent's logger, or the class logger when no parse is running.
     */
    private Logger getLog()
    {
        Element parent = getCurrentParent();
        return null != parent ? parent.getLog() : Logger.getLogger(BinarySource.class);
    }

    void warn(String text)
    {
        getLog().warn(text);
    }

    void info(String text)
    {
        getLog().info(text);
    }

    void debug(String text)
    {
        getLog().debug(text);
    }
    
    /**
     * Checks the level first so that callers can pass built strings without a separate guard.
     */
    void writeDebug(String text) {
        if(getLog().isEnabledFor(Level.DEBUG)) 
            debug(text);
    }

    /**
     * Records the reader's offset at the moment of the error. It needs the errors list, so it only
     * works inside readObject.
     */
    private void createError(ValidationResultEnum reason, Element component, EventMessage message)
    {
        errors.add(new ParserError(reason, null, component, message.getMessage(), component.getName(), reader
            .getLocator().getOffset(), -1, -1));
    }

    private ParserError[] parserErrors(List errors)
    {
        return (ParserError[]) errors.toArray(new ParserError[errors.size()]);
    }
    
    /**
     * Each stream gets a new BitDataReader with the current look-ahead and look-behind; this is
     * where setter changes take effect.
     */
    @Override
    public void setInputStream(InputStream stream, URI systemId){
        super.setInputStream(stream, systemId);
        reader = new BitDataReader(stream);
        reader.setLookAhead(lookAhead);
        reader.setLookBehind(lookBehind);
    }
    @Override
    public void setReader(Reader reader){
        // Always throws: character readers cannot carry raw bits.
        throw new UnsupportedOperationException("Binary data can't be read from reader");
    }
    
    /**
     * Returns a copy of the settings only; the copy needs its own input stream.
     */
    @Override
    public Object clone(){
        return new BinarySource(this);
    }
    
    private int calculateSize(int tlv, int min, int max)throws IOException
    {
        return calculateSize(tlv, min, max, false);
    }
    /**
     * tlv is the bit length of a length prefix. When positive, the prefix is read: 8 bits holding
     * 0x05 give 5. Otherwise a fixed size (min equal to max) is returned without reading, and
     * anything else gives 0.
     */
    private int calculateSize(int tlv, int min, int max, boolean signed)throws IOException
    {
        if (0 < tlv)
            return signed ? (int)reader.readLong(tlv) : (int)reader.readUnsignedLong(tlv);
        else if  (max == min)
            return min;
        else
            return 0;
    }

    /**
     * Logs the settings at the start of a parse; readObject calls it only when DEBUG is enabled.
     */
    private void printProperties()
    {
        this.getLog().debug("Starting parse with affected properties:");
        this.getLog().debug("End of data is required: " + (endOfDataRequired ? "yes" : "no"));
        this.getLog().debug("Look ahead: " + lookAhead);
        this.getLog().debug("Look behind: " + lookBehind);
        this.getLog().debug("Income data charset: " + (this.getEncoding() != null ? this.getEncoding() : "UTF-8"));
        if (null != getCurrentParent())
        {
            this.getLog().debug("Expected element: " + getCurrentParent().getClass().getName());
        }
        else
        {
            this.getLog().debug("Expected element was not specified");
        }
    }    
}
