/*
 * Binds spreadsheet cells into a tree of complex data objects shaped by an Element model.
 * readObject opens a SpreadSheetReader on the stream at the start location, then process
 * dispatches each element by type. Complex types walk their child elements as a sequence or a
 * choice and recurse through process, while simple types read one cell and convert it to the
 * declared Java type. Failures are gathered into error lists rather than thrown, and readObject
 * turns a non-empty top-level list into one ParserException. The broker field and the parentsTree
 * list exist only for one readObject call, so every private parsing method depends on readObject
 * having set them up first.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteDataType;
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
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.IntegerDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.SQLBlobDataType;
import biz.c24.io.api.data.SQLClob;
import biz.c24.io.api.data.SQLClobDataType;
import biz.c24.io.api.data.ShortDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.UnsignedByteDataType;
import biz.c24.io.api.data.UnsignedIntDataType;
import biz.c24.io.api.data.UnsignedShortDataType;
import biz.c24.io.api.presentation.stream.SpreadSheet;
import biz.c24.io.api.presentation.stream.SpreadSheetReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Aspect View over Spreadsheet data to a given DataComponent model
 *
 * <h2>Preparation</h2>
 * To start parsing spreadsheet data, create new instance of <code>SSSource</code> and associate
 * it with an input stream. The default <code>start</code> location is 'R0C0'; it can be changed
 * with {@link #setStartLocation(String)} to pick the start cell of the source data to be processed.
 */
public class SSSource extends biz.c24.io.api.presentation.Source
{
    /**
     * Elements passed to process, newest first; getLog reads its last entry, which is the first
     * element added in the current readObject call.
     */
    private LinkedList  parentsTree;
    /**
     * Supplies, through getList, the ordered child elements that the sequence and choice walkers
     * iterate for a complex object.
     */
    private Accelerator accelerator;
    /**
     * Cell reader for the call in progress; it is assigned in readObject and set back to null in
     * its finally block, so it is null outside a parse.
     */
    private SpreadSheetReader broker;
    /**
     * Handed to each new reader before parsing starts, and copied by the cloning constructor.
     */
    private String start = "R0C0";

    /**
     * Empty contruction
     */
    public SSSource() {
        accelerator = new Accelerator();
    }

    /**
     * Cloning contruction
     */
    public SSSource( biz.c24.io.api.presentation.Source source) {
        this();
        // The cast requires an SSSource, so passing any other Source subclass throws
        // ClassCastException; only the start location is carried over, and no stream is.
        start = ((SSSource) source).start;
    }

    /**
     * InputStream contruction
     * @param stream
     */
    public SSSource( java.io.InputStream stream)
    {
        super( stream);
        accelerator = new Accelerator();
    }

    /**
     * Gets current SheetId and StartCell of the source data to be processed.
     *
     * @return the start
     */
    public String getStartLocation() {
        return start;
    }

    /**
     * Sets current SheetId and StartCell of the source data to be processed.
     *
     * @param start the start to set
     */
    public void setStartLocation(final String start) {
        this.start = start;
    }

    @Override
    public void setReader( Reader reader) {
        // Input must come as an InputStream, because readObject builds the SpreadSheetReader from
        // stream().
        throw new UnsupportedOperationException("Spreadsheet data can't read from reader");
    }

    @Override
    public void readObject( biz.c24.io.api.data.ComplexDataObject template)
                    throws java.io.IOException
    {
        // Callers must use the Element overload, which creates and returns the object itself.
        throw new UnsupportedOperationException("unsupported method, use readObject(Element) instead");
    }

    /**
     * Reads through stream aligning as much of the data into the supplied model
     * to the extent that the source model will have validated.
     *
     * @param e - The top level element
     * @return biz.c24.io.api.data.ComplexDataObject objectInstance
     * @throws java.io.IOException
     *
     */
    @Override
    public biz.c24.io.api.data.ComplexDataObject readObject(final biz.c24.io.api.data.Element e)
    throws java.io.IOException
    {
        checkInit();
        // A fresh list per call, so the logger choice never depends on elements from an earlier
        // parse.
        parentsTree  = new LinkedList();
        try{
            // A new reader per call, positioned at the start location before any element is
            // processed.
            broker = new SpreadSheetReader(stream());
            broker.setStartLocation(start);
            final List pErrors = new ArrayList();
            // The cast assumes the top-level element is complex; a simple top element gives a
            // non-complex value, and the resulting ClassCastException reaches the generic handler
            // below.
            final biz.c24.io.api.data.ComplexDataObject ret = (biz.c24.io.api.data.ComplexDataObject)process(e, pErrors);
            // Errors collected anywhere in the tree surface here as one exception carrying every
            // recorded failure.
            if( !pErrors.isEmpty())
                throw new ParserException( ValidationResultEnum.FAILED_RUNTIME_EXCEPTION,
                                          parserErrors(pErrors));
            parentsTree.remove( e);
            return ret;
        } catch (final ParserException pe) {
            throw pe;
        } catch( final IOException ioe) {
            throw ioe;
        } catch (final Exception e1) {
            throw new java.io.IOException( e1.getMessage());
        } finally {
            broker = null;
        }
    }

    /**
     * Clones this view copying the start location, but does not clone associated InputStream
     *
     * @return clone
     */
    @Override
    public Object clone() {
        return new SSSource( this);
    }

    /**
     * Returns the bound value, or null on failure; the repetition loops in the content-model
     * walkers stop at the first null.
     */
    private Object process( final biz.c24.io.api.data.Element e, final List pErrors)
        throws java.io.IOException
    {
        parentsTree.addFirst( e);
        if( isEnabledLogFor( Level.DEBUG))
            debug( "Starting parse " + e.getName());
        Object ret = null;
        final DataType ct = e.getType();
        if( ct instanceof biz.c24.io.api.data.ComplexDataType){
            ret = bindComplexType( e, pErrors);
        }else if(ct instanceof biz.c24.io.api.data.SimpleDataType){
            ret = bindSimpleType( e, pErrors);
        }else{
            if( isEnabledLogFor( Level.WARN))
                warn("Unknown class type " + ct.getName() + ", so can't bind");
            // A type that is neither complex nor simple is recorded as an error, and null is
            // returned.
            pErrors.add(new SSParserFailure( ValidationResultEnum.FAILED_RUNTIME_EXCEPTION,
                                                   e,
                                                       "Unknown class type " + ct.getName() + ", so can't bind",
                                                       broker.getLocation().toExcelForm()));
        }
        if( isEnabledLogFor( Level.DEBUG))
            debug( "The " + e.getName() + (null != ret? " parsed successfully" : " failed to parse"));
        return ret;
    }
    
    private Object bindComplexType( final biz.c24.io.api.data.Element e, final List pErrors)
        throws java.io.IOException
    {
    	final ComplexDataType cdt = (ComplexDataType)e.getType();
        // The scope taken here must be withdrawn before returning so the next sibling starts
        // reading from where this block ended; the row is then advanced past the block only when
        // the block parsed, so a failed attempt leaves the next one on the same row.
        final SpreadSheet.Locator scope = broker.occupy();
        // A new object is created for every attempt, so a failed attempt never leaves partial
        // children in an object that is reused.
        biz.c24.io.api.data.ComplexDataObject ret = (biz.c24.io.api.data.ComplexDataObject) e.createObject();
        if( biz.c24.io.api.data.ContentModelEnum.SEQUENCE == cdt.getContentModel()){
            if( isEnabledLogFor( Level.DEBUG))
                debug( "Sequence content model found");
            processSequenceContentModel( ret, pErrors);
        } else if(biz.c24.io.api.data.ContentModelEnum.CHOICE == cdt.getContentModel() ){
            if( isEnabledLogFor( Level.DEBUG))
                debug( "Choice content model found");
            processChoiceContentModel( ret, pErrors);
        } else {
            if( isEnabledLogFor( Level.WARN))
                warn( "Error - content model of complex node is invalid");
            // Neither a sequence nor a choice content model: an error is recorded and no children
            // are read.
            pErrors.add(new SSParserFailure( ValidationResultEnum.FAILED_RUNTIME_EXCEPTION,
                                            e,
                                            "Error - content model of complex node is invalid",
                                            broker.getLocation().toExcelForm()));
        }   
        broker.withdraw( scope);
        // pErrors is the list handed down by the caller; in the sequence walker this is the
        // per-element list, so any failure recorded during this attempt keeps the row from
        // advancing and makes the result null.
        if( pErrors.isEmpty())
            broker.getLocation().increaseRow();
        return pErrors.isEmpty()? ret : null;
    }
    
    private Object bindSimpleType( final Element e, final List pErrors)
        throws java.io.IOException
    {
        // The instanceof tests run in order and the first match wins; a simple type matching none
        // of them leaves result null with no error, which ends the caller's repetition without a
        // failure message.
        Object result = null;
        final SimpleDataType sdt = (SimpleDataType)e.getType();
        try{
            // Numeric branches narrow the reader's double with Java casts, so 300.7 read into a
            // byte becomes 44 (300.7 to int 300, then 300 to byte 44); unsigned types go into the
            // next wider signed wrapper, and integers are truncated through BigDecimal, so 12.9
            // becomes 12.
            if( sdt instanceof SQLBlobDataType)
                throw new UnsupportedOperationException("Binary data is not supported in Spreadsheet Source");
            else if( sdt instanceof SQLClobDataType)
                result = new SQLClob( broker.getStringValue());
            else if( sdt instanceof StringDataType)
                result = broker.getStringValue();
            else if( sdt instanceof DateDataType)
                result = ((DateDataType) sdt).createObject( broker.getDateValue());
            else if( sdt instanceof ByteDataType)
                result = new Byte((byte)broker.getNumericValue());
            else if( sdt instanceof ShortDataType)
                result = new Short((short)broker.getNumericValue());
            else if( sdt instanceof IntDataType)
                result = new Integer((int)broker.getNumericValue());
            else if( sdt instanceof LongDataType)
                result = new Long((long)broker.getNumericValue());
            else if( sdt instanceof UnsignedByteDataType)
                result = new Short((short)broker.getNumericValue());
            else if( sdt instanceof UnsignedShortDataType)
                result = new Integer((int)broker.getNumericValue());
            else if( sdt instanceof UnsignedIntDataType)
            	result = new Long((long)broker.getNumericValue());
            else if( sdt instanceof IntegerDataType)
                result = BigDecimal.valueOf( broker.getNumericValue()).toBigInteger();
            else if( sdt instanceof DecimalDataType)
                result = BigDecimal.valueOf( broker.getNumericValue());
            else if( sdt instanceof FloatDataType)
                result = new Float((float)broker.getNumericValue());
            else if( sdt instanceof DoubleDataType)
                result = new Double(broker.getNumericValue());
            else if( sdt instanceof BooleanDataType)
                result = broker.getBooleanValue();
        }catch( NullPointerException npe){
        	// Any NullPointerException raised while reading or converting the cell is reported as
        	// an empty cell at the reader's current address.
        	pErrors.add( new SSParserFailure(ValidationResultEnum.FAILED_RUNTIME_EXCEPTION,
        	                                 e,
        	                                 "Attempt to parse empty cell",
        	                                 broker.getLocation().toExcelForm()));
            result = null;
        } catch( Exception ex){
            // Other failures, including the unsupported-binary exception above, are recorded with
            // their own message, and null is returned.
            pErrors.add( new SSParserFailure(ValidationResultEnum.FAILED_RUNTIME_EXCEPTION,
                                             e,
                                             ex.getMessage(),
                                             broker.getLocation().toExcelForm()));
            result = null;
        }
        return result;
    }

    /**
     * Handles each child element in turn, binding as many repeats as succeed up to the maximum.
     * For example, with min 1 and unbounded max, if rows 1 and 2 parse and row 3 fails, the count
     * is 2 and row 3's errors are dropped. A count below min copies those errors out, adds a
     * cardinality failure and stops the remaining children.
     */
    private void processSequenceContentModel( final ComplexDataObject e, final List pErrors)
        throws java.io.IOException
    {
        //For each Element in content model
        //Find number of elements in the spreadsheet
        //compare with cardinality and match or fail
        final Iterator eleIt = accelerator.getList(e).iterator();
        // Counts every child bound so far across all elements of this object, since bind always
        // returns true; the offset move below is skipped only before the first bound child.
        int children = 0;
        while( eleIt.hasNext()){
            long count = 0;
            // Failures of the attempt that ends a repetition are expected, so they are kept apart
            // and reported only when the minimum is not reached.
            final List potentialErrors = new ArrayList();
            final Element ele = (Element)eleIt.next();
            long max = ele.getMaxCardinality();
            // A maximum cardinality of -1 means unbounded and becomes Long.MAX_VALUE, so the loop
            // below ends only when an instance fails to parse.
            if( -1 == max)
                max = Long.MAX_VALUE;
            if( isEnabledLogFor( Level.DEBUG)){
                final StringBuffer buff = new StringBuffer("Maximum cardinality of ");
                buff.append(ele.getName()).append(" is ");
                if( -1 == ele.getMaxCardinality())
                    buff.append("unbounded");
                else
                    buff.append(String.valueOf(max));
                debug( buff.toString());
            }
            while( max > count){
                final String ssOffset = ele.getSSOffset();
                // An element with an offset moves the reader by that offset before each instance
                // after the object's first bound child.
                if( 0 < children && null != ssOffset)
                    broker.next( ssOffset);
                final Object o = process( ele, potentialErrors);
                if( null == o)
                    break;
                count++;
                if( bind( e, ele.getName(), o))
                    ++children;
            }
            if( isEnabledLogFor( Level.INFO))
                info( "Found a total of " + count + " instance" + (count ==1? "" : "s") + " of " + ele.getName());
            if( count < ele.getMinCardinality()){
                if( isEnabledLogFor( Level.INFO))
                    info( "The correct cardinality of " + ele.getName() + " has not been found");
                pErrors.addAll( potentialErrors);
                pErrors.add(new SSParserFailure( ValidationResultEnum.FAILED_CARDINALITY_TEST,
                                                ele,
                                                "found " + count + " instances, expected " + ele.getMinCardinality(),
                                                broker.getLocation().toExcelForm()));
                return;
            }
        }
    }

    /**
     * Tries each alternative from the same marked position and stops at the first one that binds
     * at least one child. For example, with alternatives A and B, each of min 1: if A binds
     * nothing, B is tried from the mark; if B also fails, its errors and a cardinality failure are
     * reported. The same object that was passed in is returned in every case.
     */
    private ComplexDataObject processChoiceContentModel( final ComplexDataObject e, final List pErrors)
        throws java.io.IOException
    {
        final Iterator eleIt = accelerator.getList(e).iterator();
        int children = 0;
        // each alternative is tried from the same position
        final SpreadSheet.Locator ditch = broker.mark();
        // An alternative with min 0 that binds nothing still leaves children at 0, so the next
        // alternative is tried as well.
        while( 0 == children && eleIt.hasNext()){
            final List potentialErrors = new ArrayList();
            // Rolling back at the top of each pass undoes any reading done by the previous
            // alternative.
            broker.rollback( ditch);
            final Element ele = (Element)eleIt.next();
            long max = ele.getMaxCardinality();
            if( -1 == max)
                max = Long.MAX_VALUE;
            long count = 0;
            while( max > count){
                final String ssOffset = ele.getSSOffset();
                if( 0 < children && null != ssOffset)
                    broker.next( ssOffset);
                final Object o = process( ele, potentialErrors);
                if( null == o)
                    break;
                count++;
                if( bind( e, ele.getName(), o))
                    ++children;
            }
            if( isEnabledLogFor( Level.INFO)){
                final StringBuilder buff = new StringBuilder();
                buff.append("Found a total of ").append(count).append(" instance");
                if( 1 != count)
                    buff.append("s");
                buff.append(" of ").append(ele.getName());
                info( buff.toString());
            }
            if( count < ele.getMinCardinality()){
                if( isEnabledLogFor( Level.INFO))
                    info( "The correct cardinality of " + ele.getName() + " has not been found");
                // the next alternative, if any, is tried instead; only the last one reports
                if( eleIt.hasNext()){
                    // Children bound by the rejected alternative are removed, so only the chosen
                    // alternative's children remain on the object.
                    e.removeElements( ele.getName());
                    children = 0;
                    continue;
                }
                pErrors.addAll( potentialErrors);
                pErrors.add(new SSParserFailure( ValidationResultEnum.FAILED_CARDINALITY_TEST,
                                                ele,
                                                "found " + count + " instances, expected " + ele.getMinCardinality(),
                                                broker.getLocation().toExcelForm()));
                return e;
            }
        }
        return e;
    }
    
    /**
     * Always reports success, and skips adding when there is no parent; the walkers count bound
     * children with its result.
     */
    private boolean bind( final ComplexDataObject parent, final String name, final Object o)
    {
        if( null != parent)
            parent.addElement( name, o);
        return true;
    }
    
    private Logger getLog()
    {
        // With no element under parse, the library's default log is used; otherwise the first
        // element added, the top-level one, supplies the logger.
        return parentsTree.isEmpty()?
                    Utils.DEFAULT_LOG:
                    ((Element)parentsTree.getLast()).getLog();
    }

    private boolean isEnabledLogFor( final Level level)
    {
        return getLog().isEnabledFor( level);
    }

    void warn( final String s)
    {
        getLog().warn( s);
    }

    void info( final String s)
    {
        getLog().info( s);
    }

    void debug( final String s)
    {
        getLog().debug( s);
    }

    private ParserError[] parserErrors( final List errors)
    {
        // Every element of the list must be a ParserError, or toArray throws ArrayStoreException;
        // this class only ever adds SSParserFailure instances.
        return (ParserError[])((ParserError[])errors.toArray(new ParserError[ errors.size()]));
    }

    /**
     * A parser error that also records the cell address, as given by the reader's Excel-form
     * location, where the failure happened.
     */
    static class SSParserFailure extends ParserError
    {
        private final String address;

        public SSParserFailure( final ValidationResultEnum result,
                              final DataComponent component,
                              final String message,
                              final String address)
        {
            // The component's name is passed to the parent as a name field, and the three numeric
            // position arguments are all -1; the cell address is held only in this class.
            super( result, null, component, message, component.getName(), -1, -1, -1);
            this.address = address;
        }

        /**
         * Provide a single line string representation for this error
         *
         * @return A readable error string
         */
        @Override
        public String toString()
        {
            // Builds the result, then the message in parentheses and the quoted address when each
            // is non-null, then the name of the component being bound.
            final StringBuffer result = new StringBuffer( getResult().toString());
            if( null != getMessage())
                result.append(" (").append( getMessage()).append(')');
            if( null != address)
                result.append(" at '").append( address).append('\'');
            result.append(" whilst attempting to bind ").append( getComponent().getName());
            return result.toString();
        }
    }
    
    @Override
    public boolean ready() {
        try {
            // True only when the stream reports bytes available without blocking; an IOException
            // from the stream is reported as not ready.
            return this.getInputStream().available() > 0;
        } catch (IOException e) {
            return false;
        }
    }
}
