/*
 * Holds the allowed values of an enumeration and checks data objects against them. A lone entry is
 * kept in firstEntry and moves into the entries list when a second is added, so each accessor
 * checks entries first, then firstEntry. count tracks the total across both. validate turns the
 * object into a string and looks for it among the entry values, first as written and then as the
 * component's type formats them. On a miss it fires a validation event to the manager and returns
 * false.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.swift.SwiftFieldDataType;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An Enumeration implementation holding a list of value entries, each with an optional name and annotation.
 * 
 */
public class DefaultEnumeration implements Enumeration
    {
    private String name;
    private Annotation annotation;
    /**
     * Chooses between exact and case-ignoring comparison in validate; the constructor sets it to
     * true.
     */
    private boolean caseSensitive;
    /**
     * Null until a second entry is added. After that it stays in use even if removals empty it, so
     * firstEntry is not used again.
     */
    private List<Entry> entries;
    private String errorCode;
    /**
     * Kept in step by addEntry and removeEntry so getCount needs no branch on which storage is in
     * use.
     */
    private int count = 0;
    private Entry firstEntry;

    public DefaultEnumeration()
	    {
	    caseSensitive = true;
	    }
    
    public void setName( String newName )
        {
        this.name = newName;
        }
    public String getName()
        {
        return name;
        }

    public void setAnnotation( Annotation annotation )
         { 
         this.annotation = annotation; 
        }
    public Annotation getAnnotation()
        { 
        return annotation; 
        }

    public void setErrorCode( String errorCode )
         { 
         this.errorCode = errorCode;      
        }
    public String getErrorCode()
        { 
        return errorCode; 
        }
    
    public boolean isCaseSensitive()
        {
        return caseSensitive;
        }
    
    public void setCaseSensitive( boolean cs )
        {         
        caseSensitive = cs;
        }
    
    public void addEntry( String value, String name, Annotation annotation )
        {
        addEntry( value, name, annotation, getCount());
        }

	/**
	 * index must lie between 0 and the current count. A null value is rejected by the Entry
	 * constructor before count changes.
	 */
	public void addEntry( String value, String name, Annotation annotation, int index )
		{
        if ( entries != null )
            {
            entries.add( index, new Entry( value, name, annotation ));
            }
        else if ( firstEntry != null )
            {
            // Promotes the single entry to position 0 of a new list so the requested index is
            // measured against both entries. For example, index 0 puts the new value before the
            // old one.
            entries = new ArrayList<Entry>();
            entries.add( 0, firstEntry );
            firstEntry = null;
            entries.add( index, new Entry( value, name, annotation ));  
            }
        else
            {
            firstEntry = new Entry( value, name, annotation ); 
            }
        count++;
		}
        
    public void addEntryWithDescription( String value, String name, String description )
        {
        addEntry( value, name, (description == null) ? null : new Annotation( description ));
        }
    
    /**
     * An empty range (fromInclusive greater than toInclusive) adds nothing. Each entry gets an
     * empty name and no annotation.
     */
    public void addNumericRange( int fromInclusive, int toInclusive, boolean padToMaxSize ) 
        {
        NumberFormat formatter = NumberFormat.getInstance();
        if ( padToMaxSize )
            {
            // Pads to the digit count of the upper bound. For example, 1 to 12 yields "01" through
            // "12".
            formatter.setMinimumIntegerDigits( Integer.toString( toInclusive ).length());
            }
        // Grouping is turned off so that 1000 becomes "1000" and not a locale-grouped form such as
        // "1,000".
        formatter.setGroupingUsed( false );
        while ( fromInclusive <= toInclusive )
            {
            addEntry( formatter.format( fromInclusive ), "", null );
            fromInclusive++;
            }
        }
    
    /**
     * With only firstEntry held, index 0 is the sole legal position; any other index throws before
     * count is decremented.
     */
    public void removeEntry( int index )
        {
        if ( entries != null )
            {
            entries.remove( index );
            }
        else if ( firstEntry != null && index == 0 )
            {
            firstEntry = null;
            }
        else
            {
            throw new IndexOutOfBoundsException();
            }
        count--;
        }    
    
    public Entry getEntry( int index )
        {
        if ( entries != null )
            {
            return (Entry) entries.get( index );
            }
        else if ( firstEntry != null && index == 0 )          
            {
            return (Entry) firstEntry;
            }   
        else
            {
            throw new IndexOutOfBoundsException();
            }
        }
    /**
     * Matches only Entry objects, using Entry.equals. A caller passing a bare String gets null.
     */
    public String getEntryValue( Object entry )
        {
        if ( entries != null )
            {
            Iterator<Entry> it = entries.iterator();
            Entry e;
            while ( it.hasNext())
                {
                e = (Entry) it.next();
                if ( e.equals( entry ))
                    {
                    return e.getValue();
                    }
                }
            }
        else if ( firstEntry != null && firstEntry.equals( entry ))
            {
            return firstEntry.getValue();
            }        
        return null;
        }
    
    /**
     * Uses exact, case-sensitive String equality and returns the first matching position, or -1.
     */
    public int getIndex( String value )
        {
        if ( entries != null )
            {
		    int index = 0;
            Iterator<Entry> it = entries.iterator();
            while ( it.hasNext() )
                {
                if ( ((Entry)it.next()).getValue().equals( value ) )
                    {
				    return index;
                    }
			    index++;
                }
            }
        else if ( firstEntry != null && firstEntry.getValue().equals( value ))
            {
            return 0;
            }       
		return -1;
        }

    public int getCount()
        {
        return count;
        }
    
    public String getValue( int index )
        {
        return getEntry( index ).getValue();
        }
    
    public String getName( int index )
        {
        return getEntry( index ).getName();
        }
    
    public Annotation getAnnotation( int i )
        {
        return getEntry( i ).getAnnotation();
        }
        
	public boolean validate( Object object, DataComponent dataType, ComplexDataObject context, ValidationManager manager ) throws ValidationException
		{ 
        // When the parent has a SwiftFieldDataType and its data source scheme element holds at
        // least one value, any component other than the qualifier and data source scheme fields
        // returns true here without consulting the entries.
        if ( context != null && context.getParent() != null && context.getParent().getType() instanceof SwiftFieldDataType )
            {
            String qualfierName =  ((SwiftFieldDataType) context.getParent().getType()).getQualifierFieldName();
            String dssName = ((SwiftFieldDataType) context.getParent().getType()).getDataSourceSchemeFieldName();
            
            if ( !Utils.equals( qualfierName, dataType.getName()) && 
                !Utils.equals( dssName, dataType.getName())
                    && context.containsElementDecl( dssName ) && context.getElementCount( dssName ) > 0 )
                {
                // If there is a data source scheme elemement and we have data,
                // Then we skip the qualifier field and the data source scheme field because they have 
                // a fixed value that has been processed.
                return true;
                }
            }
        
        String str = null;
        
        // If the field's padded, then use the properly formatted field to validate against.
		if ( dataType.getType() instanceof AtomicDataType && !Utils.isEmpty(((AtomicDataType)dataType.getType()).getPad()))
		    {
		    // Formatting applies the type's padding, so a padded value compares against entries in
		    // the same padded form.
		    str = Utils.formatObjectContent( dataType, object );
		    }
		else if ( object instanceof String )
		    {
		    str = (String) object;
		    }
		else
		    {
		    str = Utils.formatObjectContent( dataType, object );
		    }
		
		if ( str != null )            
            {
            boolean found = false;
            if ( entries != null )
                {
                if ( caseSensitive )
                    {
                    // Uses getIndex's exact comparison, so the first occurrence decides.
                    int index = getIndex( str );
                    found = index >=0;
                    }
                else
                    {
                    // This local count shadows the field but holds the same total via getCount.
                    int count = getCount();
                    for ( int i=0; i<count && !found; i++ ) 
                        {
                        String value = getValue( i );
                        if ( !caseSensitive && value.equalsIgnoreCase( str ))
                            {
                            found = true;
                            }
                        }         
                    } 
                }
            else if ( firstEntry != null )
                {
                String value = firstEntry.getValue();
                if (( caseSensitive && value.equals( str ))
                        || ( !caseSensitive && value.equalsIgnoreCase( str )))
                    {
                    found = true;
                    }
                }

			// Failing a match as written, the entries are compared as the type formats them, so
			// a decimal entry "1.0" takes the value 1.
			for ( int i=0; i<getCount() && !found; i++ )
				{
				// formatAsType runs on each entry value at every validation, even when the first
				// pass already failed for all of them.
				String value = dataType.formatAsType( getValue( i ));
				found = caseSensitive ? value.equals( str ) : value.equalsIgnoreCase( str );
				}

			if ( found )
				return true; 

			// The string does not match an element of the enumerated list.
			EventMessage eventMessage = new EventMessage();
			eventMessage
				.with( getName())
				.with( ": ")
                .with( "The value '")
				.with( Utils.escape( str ))
				.with( "' does not match an entry in the enumeration {")
				.with( toStringBuffer())
				.with( "}" );
			
            // The enumeration's own code wins. Otherwise a SwiftFieldDataType parent gives "K"
            // followed by its tag, and otherwise the event has no code.
            String errorCode = null;
            if ( this.getErrorCode() != null )
                {
                errorCode = this.getErrorCode();
                }
            else if (context != null && context.getParent() != null && context.getParent().getType() instanceof SwiftFieldDataType)
                {
                errorCode = "K"+((SwiftFieldDataType )context.getParent().getType()).getTag();
                }
            
			manager
				.fireValidationEvent( new ValidationEvent( 
                    object, 
                    dataType, 
                    context, 
                    ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, 
                    eventMessage,
                    errorCode )); 
			} 
		else 
            { 
			// A value that yields no string is not checked and counts as valid.
			return true; 
            }

		// Reached only after the mismatch event has been fired.
		return false; 
		}

	@Override
	public String toString()
		{ 
		return toStringBuffer().toString();
        }
	
	/**
	 * Joins the values in entry order with ", ". For example, entries A, B, C give "A, B, C". It
	 * is used in the mismatch message and in toString.
	 */
	private StringBuffer toStringBuffer()
		{ 
		StringBuffer sb = new StringBuffer();
        int count = getCount();
		for ( int i=0; i<count; i++ ) 
			{ 
			if ( i > 0 ) 
                { 
                sb.append( ", " );
                }
            sb.append( getValue( i ));
            }
		return sb;
		}

    /**
     * Pairs a required value with an optional name and annotation. Comparison and equality read
     * the value as an integer when Integer.decode accepts it.
     */
    private static class Entry implements Serializable, Comparable<Entry>
        {
        private final String value;
        private final String name;
        private final Annotation annotation;
        
        public Entry( String value, String name, Annotation annotation )
            {
            if ( value == null)
                {
                throw new NullPointerException();
                }
            this.value = value;
            this.name = name;
            this.annotation = annotation;
            }
        
        public String getValue()
            {
            return value;
            }
        
        public String getName()
            {
            return name;
            }
        
        public Annotation getAnnotation()
            {
            return annotation;
            }
        
        @Override
        public String toString()
            {
            return value+" - "+name;
            }
        
        /**
         * If both values decode as integers they compare numerically, so "9" sorts before "10". If
         * either fails to decode, plain String ordering applies.
         */
        public int compareTo( Entry o )
            {
            try
                {
                Integer thisValue = Integer.decode( value );
                Integer entryValue = Integer.decode( o.getValue());
                return thisValue.compareTo( entryValue );
                }
            catch( NumberFormatException nfe )
                {
                return value.compareTo( o.getValue());
                }
            }
        
        @Override
        public boolean equals( Object o )
            {
            if (this == o)
                {
                return true;
                }
            if (o == null || getClass() != o.getClass())
                {
                return false;
                }
            Entry entry = (Entry) o;            
            // Both values decode, so equality is numeric. For example, "0x10" equals "16", and
            // "010" (octal) equals "8".
            try
                {
                int thisValue = Integer.decode( value );
                int entryValue = Integer.decode( entry.value );
                if (thisValue != entryValue)
                    {
                    return false;
                    }
                else
                    {
                    return true;
                    }
                }
            catch( NumberFormatException nfe )
                {
                // Reached when either value is not an integer, so the comparison falls back to
                // exact String equality.
                if (!value.equals( entry.value ))
                    {
                    return false;
                    }
                return true;
                } 
            }
        
        @Override
        public int hashCode()
            {
            return value.hashCode();
            }
        }
    }
