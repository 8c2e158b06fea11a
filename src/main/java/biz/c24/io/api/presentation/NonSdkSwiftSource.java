/*
 * Parses SWIFT text into a ComplexDataObject tree by recursive descent over element declarations,
 * while the wrapped SwiftSource supplies the configuration and a BorderedCharDataReader that is
 * read, marked, rolled back and limited. readObject resets per-parse state, picks the root element
 * and calls parseNode. parseNode consumes delimiters and initiators, dispatches to the sequence,
 * choice or all content model or to simple value parsing, then consumes terminators and postfix
 * delimiters. Failures go into caller-supplied lists as SwiftParserError objects, and the shared
 * allErrors list and lastSuccessPoint track the furthest successful offset so readObject can
 * report one relevant error. parentsTree holds the chain of enclosing objects used for log paths,
 * validation shortcuts and look-ahead limits.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.SwiftParserError;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.AlignToBorder;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DefaultEnumeration;
import biz.c24.io.api.data.DelimiterLocationEnum;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.PatternTypeEnum;
import biz.c24.io.api.data.RegExpEvaluator;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.VirtualElement;
import biz.c24.io.api.data.swift.SwiftFieldDataType;
import biz.c24.io.api.presentation.stream.BorderedCharDataReader;
import biz.c24.io.api.presentation.stream.DataReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Instances keep parse state in fields (parentsTree, lastSuccessPoint, allErrors,
 * lastElementProcessed), so two parses sharing one instance also share that state; clone gives a
 * new instance over the same SwiftSource.
 */
class NonSdkSwiftSource extends Source
{
	/**
	 * Matches a two-digit SWIFT tag such as ":20:" or ":32A:": colon, two digits, an optional
	 * upper-case letter, colon. It is applied to the first five characters when an initiator is
	 * missing, and to the text up to the next colon to tell whether a value would swallow the next
	 * tag.
	 */
	private static final RegExpEvaluator PATTERN_SWIFT_TAG           = Utils.regex(":[0-9]{2}[A-Z]?:");
	/**
	 * Like the two-digit pattern but also accepts three digits, so ":123:" or ":123A:" is also
	 * recognised as the start of the next tag.
	 */
	private static final RegExpEvaluator PATTERN_SWIFT_TAG_35x           = Utils.regex(":[0-9]{2,3}[A-Z]?:");
	
	/**
	 * When the data left for a free-text SWIFT value matches one of these phrases inside a
	 * structure whose name starts with ":41", parseSimpleObject returns null so the phrase is not
	 * taken as that value.
	 */
	private static final RegExpEvaluator PATTERN_CREDIT_AVAILABILITY_OPTIONS = Utils.regex("(BY ACCEPTANCE)|(BY NEGOTIATION)|(BY DEF PAYMENT)|(BY MIXED PYMT)|(BY PAYMENT)");
	
	/**
	 * The pattern marker and the three type names below select parseZCharSet, which reads a value
	 * up to the next tag or the end of the message instead of stopping at the read limit.
	 */
	private static final String STRING_SWIFT_Z     = "z";
	private static final String STRING_SWIFT_NARRATIVE_8000     = "Narrative8000Characters";
	private static final String STRING_SWIFT_ENVELOPE_9000     = "EnvelopeContents9000z";
	private static final String STRING_SWIFT_ENVELOPE_9800     = "EnvelopeContents9800z";
	/**
	 * A line end followed by the colon that opens the next tag; narrative and 9000 envelope values
	 * end just before it.
	 */
	private static final String STRING_SWIFT_NEXT_TAG    = "\r\n:";
	/**
	 * Line break between fields; used as the read limit after a z-character value and as text that
	 * non-narrative field values may not contain.
	 */
	private static final String STRING_SWIFT_EOB         = "\r\n";
	/**
	 * Line break followed by the block closing; the 9800 envelope value runs up to it.
	 */
	private static final String STRING_SWIFT_EOM         = "\r\n-}";

	/** The last element we talked about */
	private Element             lastElementProcessed     = null;

	/**
	 * Highest offset at which validation of an identifier failed; it only grows because
	 * markLastFailurePosition uses Math.max.
	 */
	private int                 lastFailureOffset;

	/**
	 * Furthest position at which a parsed child was added; null at the start of each parse. Its
	 * offset keys the entries of allErrors, and readObject uses it to pick the error to report.
	 */
	private DataReader.Locator lastSuccessPoint;
	/**
	 * When false, createError still adds to the given list but skips allErrors; it is turned off
	 * around the trial parse in parsePrefixAndSetLimit so speculative errors do not replace
	 * recorded ones.
	 */
	private boolean addToAllErrors = true;

	/** Performance accelerator */
	private Accelerator         accelerator              = new Accelerator();

	/**
	 * Stack of enclosing objects, innermost first because parseNode uses addFirst: get(0) is the
	 * current context, get(1) its parent, and getLast() the root. Cleared at the start of
	 * readObject.
	 */
	private LinkedList          parentsTree              = new LinkedList();
	
	/** Underlying SWIFT source */
	private SwiftSource swiftSource;
	
	/** Validation manager */
	private ValidationManager validationManager = new ValidationManager();
	
	/** Validation manager */
	private ValidationManager validationManagerK36;
	
	/**
	 * Compared case-insensitively with the first five characters of the input to detect XML that
	 * was handed to this source.
	 */
	private static final String XML_PROLOG = "<?xml";

	/**
	 * Errors keyed by lastSuccessPoint offset, one entry per offset. It is cleared at the start of
	 * each parse.
	 */
	List<SwiftParserErrorObject> allErrors;
	
	/**
	 * The main manager has element, attribute and rule checks switched off and is passed to the
	 * accelerator and to validate; the K36 manager has element validation on and is used only by
	 * the choice trial in parsePrefixAndSetLimit.
	 */
	NonSdkSwiftSource(SwiftSource swiftSource)
	{
		validationManager.getConstraints().validateElements = false;
		validationManager.getConstraints().validateAttributes = false;
		validationManager.getConstraints().validateRules = false;
		
		validationManagerK36 = new ValidationManager();
		validationManagerK36.getConstraints().validateElements = true;
		validationManager.getConstraints().validateAttributes = false;
		validationManager.getConstraints().validateRules = false;
		
		// Created once per instance and cleared at the start of each parse by readObject.
		allErrors = new ArrayList<SwiftParserErrorObject>();
		
		this.swiftSource = swiftSource;
	}
	
	/**
	 * This accessor and the ones below delegate to the wrapped SwiftSource, so the settings are
	 * shared with it and with every clone made from this instance.
	 */
	public boolean ready()
	{
		return swiftSource.ready();
	}

	public int getLookAhead()
	{
		return swiftSource.getLookAhead();
	}

	public void setLookAhead(int lookAhead)
	{
		swiftSource.setLookAhead(lookAhead);
	}

	public int getLookBehind()
	{
		return swiftSource.getLookBehind();
	}

	public void setLookBehind(int lookBehind)
	{
		swiftSource.setLookBehind(lookBehind);
	}

	public boolean isEndOfDataRequired()
	{
		return swiftSource.isEndOfDataRequired();
	}

	public void setEndOfDataRequired(boolean endOfDataRequired)
	{
		swiftSource.setEndOfDataRequired(endOfDataRequired);
	}
	
	/**
	 * Prepare the Source with a reader to use for parsing.
	 */
	public void setReader(Reader reader, URI systemId)
	{
		swiftSource.setReader(reader, systemId);
	}
	
	/**
	 * Prepare the Source with a binary input stream to use for parsing.
	 */
	public void setInputStream(InputStream stream, URI systemId)
	{
		swiftSource.setInputStream(stream, systemId);
	}
		
	/** 
	 * Parse a DataObject for a particular Element. Can only be called after a
	 * call to setXXXXX.
	 */
	public ComplexDataObject readObject(Element element) throws IOException
	{
		if (element == null)
		{
			throw new ParserException("An element must be supplied for parsing", "");
		}
		
		ComplexDataObject object = (ComplexDataObject) element.createObject();
		
		readObject(object);
		return object;
	}
	
	/** 
	 * Parse a DataObject for a particular Element. Can only be called after a
	 * call to setXXXXX.
	 */
	public void readObject(ComplexDataObject context) throws IOException
	{

		// parseNode reads the listener to decide batch handling and to name bad data, so a default
		// listener is installed when none was set.
		if (null == getParseListener())
		{
			setParseListener(new DefaultParseListener());
		}
		// Collects this parse's errors; any entry left at the end makes the method throw.
		List errors = new ArrayList();
		// Clearing these fields stops a previous parse's stack, error candidates and success point
		// from affecting this one.
		parentsTree.clear();
		allErrors.clear();
		lastSuccessPoint = null;
		lastElementProcessed = null;
		if (isEnabledLogFor(context, Level.DEBUG))
		{
			printProperties(context);
		}
		
		// The XML check only peeks at the data; its warning is reported only when the parse below
		// also fails.
		List warnings = checkTheTextualBelonging(context);
		
		// A DocumentRoot has no fixed child, so the element is chosen by letting the type look
		// ahead in a marked stream, which is closed after the lookup.
		if (context instanceof DocumentRoot)
		{
			ComplexDataType drt = (ComplexDataType)context.getDefiningElementDecl().getType();
			
			InputStream stream = getMarkableInputStream();
			stream.mark(1);
			Element expected = drt.lookupExpectedElement(stream, context.getDefiningElementDecl(), drt);
			stream.close();
			
			
			// With no discriminator match, more than one declaration is an error and exactly one
			// is used directly; with none, nothing is parsed and only the end-of-data check can
			// report an error.
			if (null == expected)
			{
				int elementDeclCount = context.getType().getElementDeclCount();
				if (elementDeclCount>1)
				{
					throw new ParserException (ValidationResultEnum.FAILED_CARDINALITY_TEST,
							context.getName(), "DocumentRoot can't hold more than one element for this source without specifying a discriminator");
				}
				else if (elementDeclCount==1)
				{
					expected = context.getType().getElementDecl(0);
				}
			}
			
			if (expected != null)
			{
				// Passing null as node makes parseNode push the root onto parentsTree and add the
				// parsed child to it.
				parseNode(null, expected, context, errors);
			}
		}
		else
		{
			// Passing the context as both node and context makes parseNode fill the context in
			// place, without pushing it or adding the result as a child.
			parseNode(context, context.getDefiningElementDecl(), context, errors);
		}

		// Leftover input when end of data is required becomes an error quoting the next 20
		// characters.
		if (isEndOfDataRequired() && ready())
		{
			createError(ValidationResultEnum.SWIFT_UNRECOGNISED_DATA_AT_END_OF_INPUT, context, null, new EventMessage("found '").with(Utils.escape(getBuffer().get20Characters())).with("'"), errors);
		}
		
		if (isEnabledLogFor(context, Level.INFO))
		{
			info(null, context, "RESULT : " + (errors.isEmpty() ? "success" : "failed"));
		}
		if (!errors.isEmpty())
		{
			// With the XML warning present, the warnings come first and parserErrors is called
			// without a context, so the XML message is the one reported.
			if (!warnings.isEmpty())
			{
				warnings.addAll(errors);
				throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, parserErrors(warnings));
			}
			// If allErrors holds an error for the furthest success offset and its message differs
			// from the first collected error, it is put in front; parserErrors then filters the
			// list and throws with one error.
			if (lastSuccessPoint!=null)
			{
				ParserError pe = getRightError(lastSuccessPoint.getOffset());
				
				if (pe != null && !((ParserError)errors.get(0)).getMessage().equals(pe.getMessage()))
				{
					errors.add(0,pe);
				}
			}
			throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, parserErrors(errors, context));
		}
	}

	public InputStream getMarkableInputStream()
	{

		return swiftSource.getMarkableInputStream();
	}
	
	
	/**
	 * The copy gets fresh per-parse state but shares the wrapped SwiftSource and therefore its
	 * buffer and settings.
	 */
	public Object clone()
	{
		return new NonSdkSwiftSource(swiftSource);
	}
	
	/**
	 * Parses one element under context and returns its value, or null when data runs out, the
	 * prefix or initiator is missing, the type cannot be parsed, the suffix is missing or errors
	 * were recorded. When node differs from context, the context is pushed on parentsTree for the
	 * duration and a successful result is added to it as a child.
	 */
	private Object parseNode(ComplexDataObject node, Element element, ComplexDataObject context, List errors) throws IOException
	{
		if (getBuffer().eof())
		{
			return null;
		}
		
		if (node!=context)
		{
			parentsTree.addFirst(context);
		}
		
		if (isEnabledLogFor(context, Level.DEBUG))
		{
			debug(element, context, "Starting parse");
		}
		DataType type = element.getType();
		
		// A missing prefix is usually just an absent optional element. If the last SWIFT field
		// seen is already at its maximum count in this context and the upcoming data starts with
		// one of its initiators, the data repeats that field too often, and a T13 cardinality
		// error is raised.
		if (!parsePrefixAndSetLimit(context, element, errors))
		{
			if (lastElementProcessed != null && context.containsElementDecl(lastElementProcessed.getName())
					&& context.getElementCount(lastElementProcessed.getName()) == lastElementProcessed.getMaxCardinality())
			{	
				DataType dataType = lastElementProcessed.getType();
				boolean found = false;
				// Stops at the first initiator of the last field that the next 20 characters start
				// with.
				for (int i = 0; i < dataType.getInitiator().length; i++)
				{
					found = getBuffer().get20Characters().startsWith((dataType.getInitiator())[i]);
					if ( found ) break;
				}
				if (found)
				{				
					// For a complex field the error is reported against the existing child object
					// and its first declaration, so the path points inside that field.
					if(dataType instanceof ComplexDataType)
					{		
						ComplexDataType elementType = (ComplexDataType)dataType;
						createError(ValidationResultEnum.FAILED_CARDINALITY_EXCEEDED, 
								(ComplexDataObject)context.getElement(lastElementProcessed.getName()),  
								  elementType.getElementDecl(0), new EventMessage(), adjustData(getBuffer().get20Characters(), true), errors, "T13");
					}
					else
					{
						//If its not complex then lastElementProcessed is also the wrong decl
						createError(ValidationResultEnum.FAILED_CARDINALITY_EXCEEDED, 
								   context, lastElementProcessed, new EventMessage(), adjustData(getBuffer().get20Characters(), true), errors, "T13");
					}
				}	
			}
			parentsTree.remove(context);
			return null;
		}
		
		// Only SWIFT field types are remembered, for the repeat check above.
		if (element!= null && element.getType() instanceof SwiftFieldDataType)
		{
			lastElementProcessed = element;
		}
		
		Object result;
		
		ParseListener parseListener = getParseListener();
		
		if (type instanceof ComplexDataType)
		{
			ComplexDataType complexType = (ComplexDataType)type;
			
			// The element is a batch when its type is flagged for batch processing or the listener
			// asks for it.
			boolean isBatch = (parseListener != null && (complexType.isProcessAsBatch() || parseListener.isAdditionalBatch(element)));
                
			if (isBatch)
			{
				parseListener.onStartBatch(element);
				
				// A batch that is neither delimited nor made of terminated entries is only logged
				// as a warning; parsing goes on.
				if (!isValidBatch(complexType))
				{
					if (isEnabledLogFor(context, Level.WARN))
					{
						warn(element, context, "The type " + type.getName() + " is marked as a batch but it not delimited and does not contain terminated entries");
					}
				}
			}
			
			result = parseComplexObject(context, node, element, errors);
			
			if (isBatch)
			{
				parseListener.onEndBatch(element);
			}
		}
		else if (type instanceof SimpleDataType)
		{
			result =  parseSimpleObject(element, context, errors);
		}
		else
		{
			if (isEnabledLogFor(context, Level.WARN))
			{
				warn(element, context, "Unparseable type " + type.getName());
			}
			
			createError(ValidationResultEnum.FAILED_FORMAT_ERROR, context, element, new EventMessage(), errors); 
			parentsTree.remove(context);
			return null;
		}
		
		ComplexDataType parentType = context.getType();
		
		// isBatchEntry concerns the parent: the result is one entry of a batch context.
		boolean isBatchEntry = (parseListener != null && (parentType.isProcessAsBatch() || parseListener.isAdditionalBatch(context.getDefiningElementDecl())));
		
		// A failed batch entry takes the remaining available characters, so the listener receives
		// the raw text that could not be parsed.
		if (!errors.isEmpty() && isBatchEntry)
		{
			result = attemptToFillBatchEntry(result);
		}
		
		// A missing terminator or postfix delimiter discards the result even though the value
		// itself parsed.
		if (!parseSuffixAndUnsetLimit(context, element, errors))
		{
			parentsTree.remove(context);
			return null;
		}
		
	
		alignToBorder(context, element, errors);
		
		// Only a non-null child of a separate context is recorded: the success point moves forward
		// and the value is added or handed to the listener.
		if (node!=context && null!=result)
		{
            markLastSuccessPosition();
                
			if (isBatchEntry)
			{
				if (errors.isEmpty())
				{
					// The listener may return null to drop the entry instead of adding it to the
					// context.
					Object needToAdd = parseListener.onBatchEntryParsed(result);
					if (null!=needToAdd)
					{
						if (isEnabledLogFor(context, Level.DEBUG))
						{
							debug(element, context, "Adding batch entry");
						}
						context.addElement(element.getName(), result);
					}
					else
					{
						if (isEnabledLogFor(context, Level.DEBUG))
						{
							debug(element, context, "Batch entry flushed on client request");
						}
					}
				}
				else
				{
					// The entry's errors are wrapped into one exception for the listener and then
					// cleared from the caller's list, so the rest of the batch keeps parsing.
					ParserException e =  new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, context.getName(), parserErrors(errors));
					
					if (isEnabledLogFor(context, Level.DEBUG))
					{
						debug(element, context, "Batch entry failed to parse");
					}
					
					parseListener.onBatchEntryFailed(result, e);
					errors.clear();
				}
			
					
				
			}
			else
			{
				if (errors.isEmpty())
				{
					// If the context rejects the value, it is stored under a generated name as bad
					// data instead of failing the parse.
					try
					{
						if (isEnabledLogFor(context, Level.DEBUG))
						{
							debug(element, context, "Adding instance");
						}
						context.addElement(element.getName(), result);
						
					}
					catch(Exception e)
					{
						if (isEnabledLogFor(context, Level.DEBUG))
						{
							debug(element, context, "Trying to reconstruct element with value '" + Utils.escape(result.toString())+"'");
						}
						addWrongElement(context, element, result);
					}
				}
				else
				{
					// With errors recorded, the value is neither added nor returned, so the caller
					// treats the element as not found.
					result = null;
				}
			}
		}
		
		if (node != context)
		{
			parentsTree.remove(context);
		}
		
		return result;
	}
	
	
	/**
	 * Consumes what precedes the value: the parent's delimiter (always for prefix, only after the
	 * first child for infix), a delimiter wrapper, then the child's initiator; then it narrows the
	 * read limit to the wrapper, terminator or delimiter. It returns false with an error when a
	 * required prefix is missing, and text skipped before that point is not restored here.
	 */
	private boolean parsePrefixAndSetLimit(ComplexDataObject context, Element element, List errors) throws IOException
	{
		ComplexDataType parent = context.getType();
		DataType child = element.getType();
		
		String[] terminators = child.getTerminator();
		String[] initiators = child.getInitiator();
		
		String[] delimiters = parent.getDelimiter();
		String[] delimiterWrappers = parent.getDelimiterFieldWrapper();
		String delimiterWrapper = null;
		
		/*
		 * Find next delimiter occurrence and set it as the new read limit for
		 * an infix or terminated delimiter
		 */
		if (delimiters != null)
		{
			// find the delimiter
			if (isEnabledLogFor(context, Level.DEBUG))
			{
				debug(element, context, "Delimited field found");
			}
			
			// startsFrom returns the first match in array order, so when two delimiters both
			// match, the earlier array entry wins.
			String delimiter = startsFrom (delimiters);
			
			// When nothing is left inside the current limit but input remains, the limit is
			// extended with acquireLimit and the match is retried.
			if (delimiter==null && getBuffer().available() == 0 && !getBuffer().eof())
			{
				getBuffer().acquireLimit(delimiters);
				delimiter = startsFrom (delimiters);
			}
			
			if (DelimiterLocationEnum.PREFIX == parent.getDelimiterLocation())
			{
				// parse prefix delimiter
				if (null == delimiter)
				{
					infoNotFound(element, context, "prefix delimiter", delimiters);
					
					createError(ValidationResultEnum.FAILED_DELIMITER_NOT_FOUND, context, element, 
							new EventMessage("expecting ").with(Utils.arrayToStringBuffer(delimiters)), errors);	
					return false;
				}
				else
				{
				
					getBuffer().skip(delimiter.length());
				}
			}
			else if (DelimiterLocationEnum.INFIX == parent.getDelimiterLocation())
			{
				// parse infix delimiter
				if (0 < getTotalElementCount(context))
				{
					if (null == delimiter)
					{
                                                infoNotFound(element, context, "infix delimiter",delimiters);
						
						createError(ValidationResultEnum.FAILED_DELIMITER_NOT_FOUND, context, element, 
								new EventMessage("expecting ").with(Utils.arrayToStringBuffer(delimiters)), errors);	
						
						return false;
					}
					else
					{
						getBuffer().skip(delimiter.length());
					}
					
				}
				
			}
			else if (DelimiterLocationEnum.POSTFIX == parent.getDelimiterLocation())
			{
				//do it later
			}
			
			if (delimiterWrappers != null)
			{
				delimiterWrapper = startsFrom(delimiterWrappers);
				//Check to see if the field has a delimiter wrapper
				if (null != delimiterWrapper)
				{
					if (isEnabledLogFor(context, Level.INFO))
					{
						info(element, context, "Delimited field wrapper '" + Utils.escape(delimiterWrapper) + "' found and parsed");
					}
					getBuffer().skip(delimiterWrapper.length());
				}
			}
		}
		
		/*
		 * Parse element initiator.
		 */
		
		if (null != initiators)
		{
			
			if (isEnabledLogFor(context, Level.DEBUG))
			{
				debug(element, context, "Initiated field found");
			}
			
			// The limit is extended toward the initiators before matching so an initiator past the
			// current limit can still be seen.
			getBuffer().acquireLimit(initiators);
			
			String initiator = startsFrom (initiators); 
			
			
			
			if (null == initiator)
			{
				infoNotFound(element, context, "initiator",initiators);
				
				String next20Characters = getBuffer().get20Characters();
				String initString = Utils.arrayToStringBuffer(initiators).toString();
				
				// An expected initiator that opens one of the numbered blocks "{1:" to "{5:" is
				// reported as a missing block.
				if (initString.contains("{1:") ||
						initString.contains("{2:") ||
						initString.contains("{3:") ||
						initString.contains("{4:") ||
						initString.contains("{5:"))
				{
					createError(ValidationResultEnum.SWIFT_BLOCK_NOT_FOUND, context, element, 
							new EventMessage("expecting block ").with(initString), adjustData(next20Characters, true), initString, errors);	
				}
				else if(next20Characters.startsWith(":"))
				{
					// A remainder shorter than five characters is treated as a corrupt tag.
					if( next20Characters.length() < 5 || !PATTERN_SWIFT_TAG.matches(next20Characters.substring(0, 5)))
					{	
						// Mandatory and optional elements differ only in the wording of the
						// message.
						if ( !element.isOptional() ) 
						{
							createError(ValidationResultEnum.SWIFT_INVALID_TAG_FOUND, context, element, 
									new EventMessage("Missing mandatory SWIFT tag, found '").with(Utils.escape(next20Characters)).with("'"), adjustData(next20Characters, true), initString, errors);
						}
						else	
						{
							createError(ValidationResultEnum.SWIFT_INVALID_TAG_FOUND, context, element, 
									new EventMessage("Corrupt SWIFT tag found for data '").with(Utils.escape(next20Characters)).with("'"), adjustData(next20Characters, true), initString, errors);
						}
					}
					else
					{
						createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, context, element, 
								new EventMessage("Unable to parse data '").with(Utils.escape(next20Characters)).with("'"), initString, errors);
					}
				}
				else if( initString.startsWith("':"))
				{
					createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, context, element, 
						 new EventMessage("Unable to locate the next mandatory field."), 
								adjustData(next20Characters, true), initString, errors);
				}
				else
				{
					// Inside a SWIFT choice field, a trial parse checks whether the data would
					// form a valid option if the expected initiator were present.
					if( parent instanceof SwiftFieldDataType && parent.getContentModel() == ContentModelEnum.CHOICE )
					{
						try
						{
							//try to find correct one in this situation
							parent.getElementDecl(next20Characters.substring(0, 1));
							
							// If the first expected initiator sorts after the next two characters,
							// the method returns false without an error. For example initiator "C"
							// against data "AB" gives a positive compareTo.
							if (initiators[0].compareTo(next20Characters.substring(0,2))>0)
							{
								return false;
							}
							
							// The position and success point are saved, the initiator length is
							// skipped, and the option is parsed into a scratch list with allErrors
							// recording turned off.
							DataReader.Locator backpoint = getBuffer().mark();
							DataReader.Locator lastSuccess = lastSuccessPoint;
							getBuffer().skip(initiators[0].length());
							addToAllErrors = false;
								
							List<ParserError> errorsTemp = new ArrayList<ParserError>();
							ComplexDataObject o = (ComplexDataObject) parseComplexObject(context, null, element, errorsTemp);
							addToAllErrors = true;
						
							
							// A clean trial that also validates under the K36 manager gives a K36
							// error, and the success point moves to the trial end if that lies
							// further.
							if (o != null && errorsTemp.size()==0 && validationManagerK36.validateByEvents(o) )
							{
								
								lastSuccess = getBuffer().mark();
								createError(ValidationResultEnum.FAILED_INITIATOR_NOT_FOUND, context, element, 
										new EventMessage("expecting ").with(initString), null, initString, errors, "K36");
								if (lastSuccessPoint.getOffset()<lastSuccess.getOffset())
								{
									lastSuccessPoint = lastSuccess;
								}
							}
							else
							{
								// A failed trial restores the saved success point, since the trial
								// may have moved it.
								lastSuccessPoint = lastSuccess;
							}
							
							// The buffer goes back to before the skipped initiator and the limit
							// is extended to the next line break.
							getBuffer().rollback(backpoint);
							
							getBuffer().acquireLimit(new String[]{STRING_SWIFT_EOB});
							
						}	
						catch( Exception f )
						{
							
						}
						
						//If couldn't find a discriminator then this isn't a
				    	//recognised choice field and so the error is T13
						createError(ValidationResultEnum.FAILED_INITIATOR_NOT_FOUND, context, element, 
								new EventMessage("expecting ").with(initString), null, initString, errors, "T13");
					}	
					else
					{
						createError(ValidationResultEnum.FAILED_INITIATOR_NOT_FOUND, context, element, 
									new EventMessage("expecting ").with(initString), null, initString, errors, "T56");
						
					}
					
				}
				return false;
			}	
			getBuffer().skip(initiator.length());
			
			if (isEnabledLogFor(context, Level.INFO))
			{
				info(element, context, "Initiator '" + Utils.escape(initiator) + "' found and parsed");
			}
		}
		
		/*
		 * Find next terminator occurrence and set it as the new read limit for
		 * a terminated delimiter
		 */
		if (null != delimiterWrapper)
		{
			getBuffer().setLimit(delimiterWrappers, false);
		}
		else if (null != terminators)
		{
			getBuffer().setLimit(terminators, false);
		}
		else if(null != delimiters)
		{
			getBuffer().setLimit(delimiters, DelimiterLocationEnum.INFIX == parent.getDelimiterLocation());
		}

		return true;
	}
	
	
	
	/**
	 * Dispatches on the content model. result is either null, so the model creates a new object,
	 * or the context itself when parseNode fills it in place. Identifier elements are validated
	 * afterwards, and a failure records the failure offset.
	 */
	private ComplexDataObject parseComplexObject(ComplexDataObject context, ComplexDataObject result, Element element, List errors) throws IOException
	{
		if (isEnabledLogFor(context, Level.DEBUG))
		{
			debug(element, context, "Complex node found");
		}
		
		ComplexDataType complexType   = (ComplexDataType) element.getType();
		
		if( complexType.getContentModel() == ContentModelEnum.SEQUENCE )
		{
			result = parseSequenceContentModel(context, element, result, errors);
		}
		else if( complexType.getContentModel() == ContentModelEnum.CHOICE )
		{
			result = parseChoiceContentModel(context, element, result, errors);
		}
		else if( complexType.getContentModel() == ContentModelEnum.ALL )
		{
			result = parseAllContentModel(context, element, result, errors);
		}
		else
		{
			if (isEnabledLogFor(context, Level.WARN))
			{
				warn(element, context, "Error - content model of complex node is invalid");
			}
			// The error is raised against result, which may still be null at this point.
			createError(ValidationResultEnum.FAILED_RUNTIME_EXCEPTION, result, element, new EventMessage(),errors);
		}
		
		if (null != result && element.isIdentifier())
		{
			validate(context, element, result, errors);
			if (!errors.isEmpty())
				markLastFailurePosition();
		}
		
		return result;
	}
	
	/**
	 * Tries the cases in a fixed order: a non-identifier in a delimited parent takes all available
	 * data; then fixed value, fixed size, enumeration, boolean, date, number, z-character text,
	 * and finally remaining data or pattern. Paths that return early skip the identifier
	 * validation at the end.
	 */
	private Object parseSimpleObject(Element element, ComplexDataObject parent, List errors) throws IOException
	{
		if (isEnabledLogFor(parent, Level.DEBUG))
		{
			debug(element, parent, "Simple node found");
		}
		
		Object      result     = null;
		
		SimpleDataType simpleType = (SimpleDataType) element.getType();
		
		/*
		 * If the element is not an identifier and it is located in a delimited
		 * parent, karma suggests assigning all available characters (up to a
		 * possible limit set by an enclosing infix delimiter)
		 */
		if (!element.isIdentifier() && null != parent.getType().getDelimiter())
		{
			if (isEnabledLogFor(parent, Level.DEBUG))
			{
				debug(element, parent, "Non identifying element found within a delimited parent");
			}
			
			result = parseAvailableChars(parent, element, errors);
		}
		else if (!Utils.empty(element.getFixedValue()))
		{
			if (isEnabledLogFor(parent, Level.DEBUG))
			{
				debug(element, parent, "Fixed value node found");
			}
			
			String str = element.getFixedValue();
			
			// On a fixed value match, the fixed string is parsed and skipped; otherwise an error
			// is raised and nothing is consumed.
			if (getBuffer().startsFrom(str))
			{
				result = element.parseObject(str);
				getBuffer().skip(str.length());
			}
			else
			{
				if (isEnabledLogFor(parent, Level.INFO))
				{
					info(element, parent, "Fixed value '" + Utils.escape(str) + "' not found in data");
				}
				
				createError(ValidationResultEnum.FAILED_FIXED_VALUE_MISMATCH, parent, element, 
						new EventMessage("expecting '").with(Utils.escape(str)).with("'"), errors);
			}
		}
		else {
			int size;
			
			// fixed size node
			if (0 <= (size = accelerator.computeFixedSize(parent, element, this, element, parent, validationManager)))
			{				
				if (isEnabledLogFor(parent, Level.DEBUG))
				{
					debug(element, parent, "Fixed size simple node found with length " + size + " characters");
				}
				
				int acquiredSize = size;
				
				// Without a terminator, delimiter or initiator, the size is checked against where
				// the next initiator begins. For example size 3 with the next initiator 2
				// characters ahead gives acquiredSize 2, which fails as not enough data.
				if (0 < size && null==simpleType.getTerminator() && null==parent.getType().getDelimiter() && null==simpleType.getInitiator())
				{
					acquiredSize = acquireSizeAgainstNextInitiator(element,size);
				}
				
				// have we got the requested amount of characters?
				if (getBuffer().available() >= size && acquiredSize >= size)
				{
					result = parseLimitedChars(size, parent, element, errors);
				}
				else
				{
					if (isEnabledLogFor(parent, Level.INFO))
					{
						info(element, parent, "Fixed size " + size + " character value not found in " + Math.min(getBuffer().available(),acquiredSize) + " characters of available data");
					}

					// CountryCode gets its own message: T73 while data remains and T54 when none
					// does, quoting two characters taken from get20CharactersBeforeOffset.
					if (element.getName().equals("CountryCode"))
					{
						if (getBuffer().available()>0)
						{
							createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, 
									new EventMessage("is an invalid Country Code "), getBuffer().get20CharactersBeforeOffset((getBuffer().getOffset()+18)).substring(0, 2), errors, "T73");

						}
						else
						{
							createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, 
									new EventMessage("is an invalid Country Code "), getBuffer().get20CharactersBeforeOffset((getBuffer().getOffset()+19)).substring(0, 2), errors, "T54");	
						}
					}
					else
					{
						createError(ValidationResultEnum.FAILED_NOT_ENOUGH_DATA, parent, element, 
								new EventMessage("found ").with(Math.min(getBuffer().available(),acquiredSize)).with(" characters, required ").with(size), 
								adjustData(getBuffer().get20Characters(), true), errors);
					}
				}
			}
			// variable size or terminated node with non empty enumeration
			else if (simpleType.getEnumeration() != null && 
					  simpleType.getEnumeration().getCount() > 0)
			{
				if (isEnabledLogFor(parent, Level.DEBUG))
				{
					debug(element, parent, "Variable size, non-terminated simple node found with enumeration");
				}
				
				Enumeration     enumeration = simpleType.getEnumeration();
				int             count       = enumeration.getCount();
				int             i           = count;
				
				// Values are tried from last to first and the first match wins; with values "A"
				// and "AB", "AB" is tried first and so takes precedence.
				while (i-- > 0 && null == result)
				{
					String str = enumeration.getValue(i);
					
					if (isEnabledLogFor(parent, Level.DEBUG))
					{
						debug(element, parent, "Attempting to find " + (enumeration instanceof DefaultEnumeration ? "case-" + (((DefaultEnumeration) enumeration).isCaseSensitive() ? "" : "in") + "sensitive " : "") +
								"enumeration value '" + str + "'");
					}
					
					// Matching is case-insensitive only for a DefaultEnumeration that says so;
					// other enumerations match exactly.
					if (getBuffer().startsFrom(str, !(enumeration instanceof DefaultEnumeration) || ((DefaultEnumeration) enumeration).isCaseSensitive()))
					{
						result = parseLimitedChars(str.length(), parent, element, errors);
					}
				}
				
				if (null == result)
				{
					// The message lists every value in declaration order, prefixed by the
					// enumeration's error code when it has one.
					EventMessage eventMessage = new EventMessage();
					
					if (enumeration.getErrorCode() != null)
					{
						eventMessage.with(enumeration.getErrorCode()).with(": ");
					}
					
					eventMessage.with("expecting '");
					
					for (int i1 = 0; i1 < count; i1++)
					{
						if (i1 != 0) eventMessage.with("'"+", "+"'");
						
						eventMessage.with(Utils.escape(enumeration.getValue(i1)));
					}
					
					eventMessage.with("'");
					
					if (isEnabledLogFor(parent, Level.INFO))
					{
						info(element, parent, "Attempt to find " + (count > 1 ? "one of " : "") + count + 
					                         " enumeration value" + (count == 1 ? "" : "s") + " in data '" + 
						                     Utils.escape(getBuffer().lookUp( getBuffer().available())) + "' failed");
					}
					
					createError(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, parent, element, eventMessage, 
							getBuffer().getOffset(), getBuffer().getLineNumber(), adjustData(getBuffer().get20Characters(), true), errors);
				}
			}
			// variable size or terminated node without enumeration, either boolean, date or number
			else if (simpleType instanceof BooleanDataType)
			{
				if (isEnabledLogFor(parent, Level.DEBUG))
				{
					debug(element, parent, "Variable size, non-terminated boolean node found with no enumeration");
				}
				
				BooleanDataType booleanType = (BooleanDataType) simpleType;
				// Leading pad characters are skipped and deducted from the size before the boolean
				// is read; after a match the consumed length is skipped and trailing pad is
				// consumed within the rest of the size.
				size                        = getBuffer().available();

				size -= parsePad(booleanType.getPad(), size);

				String  value = getBuffer().lookUpmost(size);
				
				
				if (isEnabledLogFor(parent, Level.DEBUG))
				{
					debug(element, parent, "Attempting to parse boolean from '" + Utils.escape(getBuffer().lookUp(getBuffer().available())) + "'");
				}
				
				ParsePosition pp = new ParsePosition(0);
								
				result = booleanType.parseObject(value, pp);
								
				// The parse must have consumed at least one character for the value to count.
				if (null != result && 0 < pp.getIndex())
				{
					// no possible parse issues, boolean type has no size
					getBuffer().skip(pp.getIndex());
					parsePad(booleanType.getPad(), size - pp.getIndex());
				}
				else
				{
					if (isEnabledLogFor(parent, Level.INFO))
					{
						info(element, parent, "Boolean value not found in data");
					}
					
					createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, 
								new EventMessage("expecting '").with(Utils.escape(booleanType.getTrueValue())).with("' or '").with(Utils.escape(booleanType.getFalseValue())).with("'"), errors);
				}
			}
			else if (simpleType instanceof GenericDateDataType)
			{
				if (isEnabledLogFor(parent, Level.DEBUG))
				{
					debug(element, parent, "Variable size, non-terminated generic date node found with no enumeration");
				}
						
				GenericDateDataType dateType = (GenericDateDataType) simpleType;
				// Same pad handling as for booleans: the date is parsed from what is left after
				// the leading pad.
				size = getBuffer().available();

				size -= parsePad(dateType.getPad(), size);

				String  value = getBuffer().lookUpmost(size);
				
				if (isEnabledLogFor(parent, Level.DEBUG))
				{
					debug(element, parent, "Attempting to parse date from '" + Utils.escape(value) + "'");
				}
				
				ParsePosition pp;
				
				pp = new ParsePosition(0);
				result = dateType.parseObject(value, pp);
				
				if (pp.getIndex() != 0 && result!=null)
				{
					getBuffer().skip(pp.getIndex());
					if (isEnabledLogFor(parent, Level.INFO))
					{
						info(element, parent, "Assigning value '" + value.substring(0, pp.getIndex()) + "'");
					}
					
					parsePad(dateType.getPad(), size - pp.getIndex());
				}
				// Try to read only allowed number of characters
				// In case of failure, report
				else
				{
					// With a format pattern, a second attempt reads at most the type's maximum
					// size, for a date followed directly by other data that made the first attempt
					// fail.
					if (null!=dateType.getFormatPattern())
					{
					
						value = getBuffer().lookUpmost(dateType.getMaxSize());
						
						pp = new ParsePosition(0);
						result = dateType.parseObject(value, pp);
						if (pp.getIndex() != 0 && result !=null)
						{
							getBuffer().skip(pp.getIndex());
							if (isEnabledLogFor(parent, Level.INFO))
							{
								info(element, parent, "Assigning value '" + value.substring(0, pp.getIndex()) + "'");
							}
							parsePad(dateType.getPad(), size - pp.getIndex());
						}
						else
						{
							createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, 
								new EventMessage("expecting date in format '").with(Utils.escape(dateType.getFormatPattern())).with("'"), errors);
						}
					}
					else
					{
						if (isEnabledLogFor(parent, Level.INFO))
						{
							info(element, parent, "Date value not found in data");
						}
						
						createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, 
								new EventMessage(), errors);
					}
				}
			}
			else if (simpleType instanceof NumberDataType)
			{
				if (isEnabledLogFor(parent, Level.DEBUG))
				{
					debug(element, parent, "Variable size, non-terminated number node found with no enumeration");
				}
				
				NumberDataType  numberType = (NumberDataType) simpleType;
				
				// With padding, the size starts at the pad amount; leading pad is skipped only up
				// to size minus the minimum size, so for pad amount 10 and minimum 3 at most 7 pad
				// characters are consumed.
				if (!Utils.empty(numberType.getPad()))
				{
					size = numberType.getPadAmount();
					
					if (0 >= size)
					{
						// A non-positive pad amount is logged and replaced by the smaller of the
						// maximum size and the available data.
						warn(element, parent, "Padding set to " + size + " character. Probably error.");
						size = Math.min(numberType.getMaxSize(), getBuffer().available());
					}
					size -= parsePad(numberType.getPad(), size - numberType.getMinSize());
				}
				else
				{
					size = Math.min(numberType.getMaxSize(), getBuffer().available());
				}
				
				String value = getBuffer().lookUpmost(size);	
				
				if (isEnabledLogFor(parent, Level.DEBUG))
				{
					debug(element, parent, "Attempting to parse number from '" + Utils.escape(value) + "'");
				}
				
				ParsePosition pp = new ParsePosition(0);
				result = numberType.parseObject(value, true, pp);
					
				// On acceptance, the consumed characters are skipped and trailing pad within the
				// remaining size is consumed.
				if (pp.getIndex() != 0 && result !=null
						&& (pp.getIndex()==value.length() 
							|| (pp.getIndex()<value.length() && !value.substring(pp.getIndex(), pp.getIndex()+1).matches("[0-9]]"))))
				{
					getBuffer().skip(pp.getIndex());

					if (isEnabledLogFor(parent, Level.INFO))
					{
						info(element, parent, "Assigning value '" + value.substring(0, pp.getIndex()) + "'");
					}
					
					parsePad(numberType.getPad(), size - pp.getIndex());
				}
				else
				{
					if (isEnabledLogFor(parent, Level.INFO))
					{
						info(element, parent, "Number value not found in data");
					}
					
					//digit, digit return null because of digit.1,234 pattern (decimal separator can't be ',')
					String decimalSeparator = numberType.getDecimalSeparator()==Character.MIN_VALUE ? "."  : ""+numberType.getDecimalSeparator();
					// For data starting with a digit, T30 is used and the value dropped when the
					// consumption test above holds apart from the non-zero index, otherwise T43;
					// empty data or data not starting with a digit gives T40.
					if (!Utils.isEmpty(value) && value.substring(0, 1).matches("[0-9]"))
					{
						if (result!=null
								&& (pp.getIndex()==value.length() || (pp.getIndex()<value.length() && !value.substring(pp.getIndex(), pp.getIndex()+1).matches("[0-9]]"))))
						{
							result = null;
							createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, 
									new EventMessage("expecting number in format '").with(Utils.escape(numberType.getFormatPattern().replace(".", decimalSeparator))),
									errors, "T30");
						}	
						else
						{
							createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, 
								new EventMessage("expecting number in format '").with(Utils.escape(numberType.getFormatPattern().replace(".", decimalSeparator))),
								errors, "T43");
						}
					}
					else
					{
						createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, 
								new EventMessage("expecting number in format '").with(Utils.escape(numberType.getFormatPattern().replace(".", decimalSeparator))),
								errors, "T40");
					}
				}
			}
			else if(null != simpleType.getOriginalPatternMatch() &&
					-1 != simpleType.getOriginalPatternMatch().indexOf(STRING_SWIFT_Z) && (
							simpleType.getName().equals(STRING_SWIFT_NARRATIVE_8000) ||
							simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9000) ||
							simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9800)))
			{
				if (isEnabledLogFor(parent, Level.DEBUG))
				{
					debug(element, parent, "The Byzantine irrationality of SWIFT discovered. Try to parse ZChar");
				}
		
				if (simpleType.getName().equals(STRING_SWIFT_NARRATIVE_8000) ||
							simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9000) ||
							simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9800))
				{
					// The z-character result is returned at once, so it is never validated here.
					result = parseZCharSet(getBuffer().getOffset(), parent, element, errors);
					// return directly so the result is not validated below
					return result;
				}	
			}
			else
			{
				// By default the value may take all available data, reduced to the distance to the
				// next initiator when there is no terminator or delimiter.
				size = getBuffer().available();
							
				if (null==simpleType.getTerminator() && null==parent.getType().getDelimiter())
				{
					size = acquireSizeAgainstNextInitiator(element, getBuffer().available());
				}
				
				
				if (PatternTypeEnum.SWIFT == simpleType.getPatternType() && 
						3 < getBuffer().available())
				{
					// end is the length up to and including the next colon after the current
					// position. For data ":32A:..." the next colon is 4 ahead, so end is 5 and
					// lookUp(5) is ":32A:".
					int end = getBuffer().indexOf(":",getBuffer().getOffset()+1) - getBuffer().getOffset() + 1;
					
					// Inside :77E, a value may start with a colon, so the tag check is skipped.
					if (parentsTree.size() > 2 && parentsTree.get(2).toString().startsWith(":77") && parentsTree.get(1).toString().startsWith("E"))
					{
						if (isEnabledLogFor(parent, Level.DEBUG))
						{
							debug(element, parent, "Allowing : to be the first character because we are parsing :77E");
						}
					}
					else
					{
						 // If the text up to the next colon is a tag, the value is empty and null
						 // is returned, leaving the tag for the next field.
						 if (0 < end && 
								 (PATTERN_SWIFT_TAG.matches(getBuffer().lookUp(end)) || PATTERN_SWIFT_TAG_35x.matches(getBuffer().lookUp(end))))
						{
							return null;
						}
						else if (size > 0 && PATTERN_CREDIT_AVAILABILITY_OPTIONS.matches(getBuffer().lookUp(size)) &&
								parentsTree.size() > 2 && parentsTree.get(2).toString().startsWith(":41"))
						{
							return null;
						}	
					}				
				}
							
				if (null == simpleType.getPatternMatch())
				{
					if (isEnabledLogFor(parent, Level.DEBUG))
					{
						debug(element, parent, "Assigning remaining data");
					}
					// Without a pattern, the value takes the available size capped at the maximum
					// size; an error is added only when the capped parse returns null.
					if (size <= simpleType.getMaxSize())	
					{
						result = parseLimitedChars(size, parent, element, errors);
					}
					else
					{
						result = parseLimitedChars(simpleType.getMaxSize(), parent, element, errors);
						if (null == result)
						{
							createError(ValidationResultEnum.FAILED_NOT_ENOUGH_DATA, parent, element, 
									new EventMessage("found ").with(size).with(" characters, required ").with(simpleType.getMaxSize()), errors);   
						}
					}
					return result;
				}
				else
				{
					
					if (isEnabledLogFor(parent, Level.DEBUG))
					{
						debug(element, parent, "Variable size, pattern based node found");
					}
					
					String pattern = simpleType.getPatternMatch();
					String value   = null;
					
					// The size shrinks from the right until the whole looked-up text matches. For
					// "ABC12" and a letters-only pattern, sizes 5 and 4 fail and 3 gives "ABC".
					while (0 < size && !Utils.matches(value = getBuffer().lookUp(size), pattern))
					{
						--size;
					}
					
					// When nothing matched, the empty string is used only if the pattern accepts
					// it.
					if (0 >= size && Utils.matches("", pattern))
					{
						value = "";
					}
					
					// Too few characters for a particular matching case?
					// Don't even try to parse the data.
					if (!(size < accelerator.computeMinSize(parent, element, this, element, parent, validationManager)) && value!=null)
					{
						try
						{
							if (isEnabledLogFor(parent, Level.INFO))
							{
								info(element, parent, "Attempting to parse '" + Utils.escape(value) + "'");
							}
							
							result = element.parseObject(value);
							getBuffer().skip(value.length());
							return result;
						}
						catch (ParserException re)
						{
							// carry along
							createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, re, errors);    
						}
					}
				}						
			}
		}
		
		// Identifier values are validated, and a failure drops the value and records the failure
		// offset.
		if (null != result && element.isIdentifier())
		{
			validate(parent, element, result, errors);
			if (!errors.isEmpty())
			{
				markLastFailurePosition();
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Undoes the limit set by parsePrefixAndSetLimit, then consumes the terminator, the delimiter
	 * wrapper and a postfix delimiter in that order. It returns false with an error when the
	 * terminator or postfix delimiter is missing.
	 */
	private boolean parseSuffixAndUnsetLimit(ComplexDataObject context, Element element, List errors) throws IOException
	{
		ComplexDataType parent = context.getType();
		DataType        child  = element.getType();
		
		if (null != child.getTerminator() || null != parent.getDelimiter())
		{
			getBuffer().unsetLimit();
		}
		
		if (null != child.getTerminator())
		{
			String sign = startsFrom (child.getTerminator());
			
			if (null == sign)
			{
				infoNotFound(element, context, "terminator",child.getTerminator());
				
				// For a SWIFT field, the T30 error quotes the text since the last line break
				// before the position plus the text up to the next line break after it.
				if (element.getType() instanceof SwiftFieldDataType)
				{
					createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, context, element, 
							new EventMessage("Field data is corrupt"), 
							adjustData(getBuffer().get20CharactersBeforeOffset(getBuffer().getOffset()), false)+
							adjustData(getBuffer().get20Characters(), true), errors, "T30");
				}
				
				else if (Utils.arrayToStringBuffer(child.getTerminator()).toString().endsWith("}'") && !getBuffer().get20Characters().startsWith("{"))
				{	
					createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, context, element, 
							new EventMessage("The last successfully parsed data was on line '").
							with(((BorderedCharDataReader.CharDataLocator)lastSuccessPoint).getLine()-1).with("' with data: '...").
							with(Utils.escape(getBuffer().get20CharactersBeforeOffset(lastSuccessPoint.getOffset())))
							.with("'"), 
							adjustData(getBuffer().get20Characters(), true), errors);
				}
				else if (element.getName().equals("CountryCode"))
				{
					// CountryCode: T56 when the next token before the terminator is non-empty, T73
					// otherwise.
					if (!Utils.isEmpty(getBuffer().getNextToken(child.getTerminator()[0])))
					{
						createError(ValidationResultEnum.FAILED_FORMAT_ERROR, context, element, 
								new EventMessage("is an invalid Country Code "), getBuffer().get20CharactersBeforeOffset((getBuffer().getOffset()+18)).substring(0, 2), errors, "T56");
					}
					else
					{
						createError(ValidationResultEnum.FAILED_FORMAT_ERROR, context, element, 
							new EventMessage("is an invalid Country Code "), getBuffer().get20CharactersBeforeOffset((getBuffer().getOffset()+18)).substring(0, 2), errors, "T73");
					}	
				}
				else
				{	
					// error: no terminator was found in the data
					createError(ValidationResultEnum.FAILED_TERMINATOR_NOT_FOUND, context, element, 
							 new EventMessage("expecting ").with(Utils.arrayToStringBuffer(child.getTerminator())), errors);
				}
				
				return false;
			}
				
			// parse terminator
			getBuffer().skip(sign.length());
			
			if (isEnabledLogFor(context, Level.INFO))
			{
				info(element, context, "Terminator '" + Utils.escape(sign) + "' found and parsed");
			}
			
			if (isEnabledLogFor(context, Level.DEBUG))
			{
				debug(element, context, "Terminated field successfully parsed");
			}
		}
		
		if (parent.getDelimiter() != null)
		{
			
			if (parent.getDelimiterFieldWrapper() != null)
			{
				String sign = startsFrom(parent.getDelimiterFieldWrapper());
				
				if (null != sign)
				{
					if (isEnabledLogFor(context, Level.INFO))
					{
						info(element, context, "Delimiter wrapper '" + Utils.escape(sign) + "' found and parsed");
					}
					getBuffer().skip(sign.length());
				}
			}
			
			
			if (parent.getDelimiterLocation() == DelimiterLocationEnum.POSTFIX)
			{
				// find and parse suffix delimiter right where we are 
				getBuffer().acquireLimit(parent.getDelimiter());
				
				String sign = startsFrom (parent.getDelimiter());
				if (null == sign)
				{
	                infoNotFound(element, context, "postfix delimiter",parent.getDelimiter());
						
					// error: delimiter is missing
					createError(ValidationResultEnum.FAILED_DELIMITER_NOT_FOUND, context, element, 
							new EventMessage("expecting ").with(Utils.arrayToStringBuffer(parent.getDelimiter())), errors);
					
					return false;
				}
				
				getBuffer().skip(sign.length());
				
				if (isEnabledLogFor(context, Level.INFO))
				{
					info(element, context, "Delimiter '" + Utils.escape(sign) + "' found and parsed");
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Each child may appear at most once, in any order. Declarations with other cardinalities
	 * raise an error, but parsing continues. Each round retries the remaining declarations in
	 * Hashtable key order from the same position and removes the first one that parses. A round
	 * that finds nothing ends the loop, with an error if mandatory children are missing. Returns
	 * null when no child was found.
	 */
	private ComplexDataObject parseAllContentModel(ComplexDataObject context, Element element, ComplexDataObject complexNode, List errors) throws IOException
	{
		if (isEnabledLogFor(context, Level.DEBUG))
		{
			debug(element, context, "Content model 'all' found");
		}
		
		
		int mandatoryElementCount  = 0;
		int mandatoryElementsFound = 0;
		int optionalElementsFound  = 0;
		
	
		
		if (complexNode == null)
		{
			complexNode = (ComplexDataObject) element.createObject();
		}
		
		Hashtable comps = new Hashtable ();
		
		int elementDeclCount = complexNode.getElementDeclCount();
		for (int i = 0; i < elementDeclCount; i++)
		{
			DataComponent component = complexNode.getElementDecl(i);
			
			if ((component.getMinCardinality() > 1) ||
			    (component.getMaxCardinality() != 1))
			{
				if (isEnabledLogFor(context, Level.WARN))
				{
					warn(element, context, "Content model 'all' element cardinality other than 0..1 or 1 not allowed");
				}
				
				createError(ValidationResultEnum.FAILED_CARDINALITY_TEST, complexNode, element, new EventMessage(), errors);
			}
			else if (component.getMinCardinality() > 0)
			{
				mandatoryElementCount++;
			}
			
			// The minimum cardinality stored per declaration later tells whether a found child
			// counts as mandatory or optional.
			comps.put (component,  new Integer(component.getMinCardinality()));
		}
		
		while (!comps.isEmpty())
		{
			Element elementDecl = null;
			Object o = null;
			DataReader.Locator backPoint = getBuffer().mark();
			
			java.util.Enumeration keys = comps.keys();
			while (keys.hasMoreElements() &&
                   null == o)
			{
				elementDecl = (Element)keys.nextElement();
				
				if (elementDecl instanceof VirtualElement)
				{
					continue;
				}
				else
				{
					// Every attempt in a round starts from the round's position; the mark is taken
					// again so the next attempt rolls back to the same place.
					getBuffer().rollback(backPoint);
					
					List localErrors = new ArrayList();
					backPoint = getBuffer().mark();
					o = parseNode(null, elementDecl, complexNode, localErrors);
					if(null != o)
					{
						// Records the position at which this child was found, so the object can
						// keep the order seen in the data.
						complexNode.setOrder(complexNode.getElementDeclIndex(elementDecl), mandatoryElementsFound + optionalElementsFound);
						// Errors from failed attempts are dropped; only those of the successful
						// attempt are kept.
						errors.addAll (localErrors);
					}
				}
			}
			
			if (null != o)
			{
				Integer minimum = (Integer) comps.get(elementDecl);
				
				if (0 < minimum.intValue())
				{
					mandatoryElementsFound++;
				}
				else
				{
					optionalElementsFound++;
				}
				comps.remove(elementDecl);
			}
			else if (mandatoryElementsFound < mandatoryElementCount)
			{
				if (isEnabledLogFor(context, Level.INFO))
				{
					info(element, context, "All missing mandatory elements");
				}
				
				createError(ValidationResultEnum.SWIFT_MISSING_MANDATORY_ELEMENTS, complexNode, element, new EventMessage(), errors);
				break;
			}
			else
			{
				if( context.getType().getContentModel() == ContentModelEnum.ALL && !getBuffer().ready() )
				{
					getBuffer().rollback(backPoint);
				}
				else
				{
				getBuffer().rollback(backPoint);
				}

				break;
			}
		}
		
		if (0 == (mandatoryElementsFound + optionalElementsFound))
		{
			complexNode = null;
		}
		
		return complexNode;
	}
	
	/**
	 * Tries each declaration in order from the same position; the first one that parses with no
	 * errors wins. Failed attempts are rolled back and any partial child removed. With no winner,
	 * all attempt errors plus a T30 choice error are added and null is returned. A declaration
	 * without cardinality exactly 1 stops the search with an error.
	 */
	private ComplexDataObject parseChoiceContentModel(ComplexDataObject context, Element element, ComplexDataObject complexNode, List errors) throws IOException
	{
		if (isEnabledLogFor(context, Level.DEBUG))
		{
			debug(element, context, "Content model 'choice' found");
		}
		
		
		if (complexNode == null)
		{
			complexNode = (ComplexDataObject) element.createObject();
		}
		
		Object o = null;
		
		// A choice with no declarations throws instead of reporting a parse error.
		if (complexNode.getElementDeclCount() == 0)
		{
			throw new RuntimeException ("Content model 'choice' has no elements");
		}
	
		// Local list collecting the errors of each failed alternative; it hides the field of the
		// same name.
		List allErrors = new ArrayList();
		
		int elementDeclCount = complexNode.getElementDeclCount();
		for (int i = 0; i < elementDeclCount; i++)
		{
			DataReader.Locator backPoint = getBuffer().mark();
			
			if (complexNode.getElementDecl(i).getMinCardinality() != 1 ||
			    complexNode.getElementDecl(i).getMaxCardinality() != 1)
			{
				if (isEnabledLogFor(context, Level.WARN))
				{
					warn(element, context, "Content model 'choice' element with other than fixed cardinality of 1 not yet implemented");
				}
				
				createError(ValidationResultEnum.FAILED_CHOICE_SUBFIELD_COUNT, context, element, new EventMessage(), errors);
				break;
			}
			else
			{
				Element elementDecl = complexNode.getElementDecl(i);
				
				if (elementDecl instanceof VirtualElement)
				{
					continue;
				}
				
				List localErrors = new ArrayList();
				o = parseNode(null, elementDecl, complexNode, localErrors);

				if (null == o || !localErrors.isEmpty())
				{
					allErrors.addAll(localErrors);
					getBuffer().rollback(backPoint);
					
					if (null != o)
					{
						complexNode.removeElements(elementDecl.getName());
					}
				}
				else
				{
					break;
				}
			}
		}
		
		if (null == o)
		{
			if (isEnabledLogFor(context, Level.DEBUG))
			{
				debug(element, context, "Content model 'choice' element not found");
			}
			
			errors.addAll(allErrors);
			
			createError(ValidationResultEnum.FAILED_CHOICE_ELEMENT_NOT_FOUND, context, element, new EventMessage(), 
				adjustData(getBuffer().get20Characters(), true), errors, "T30");
			complexNode = null;
		}
		
		return complexNode;
	}
	
	/**
	 * For each declaration in the accelerator's order, repeats parseNode until it fails or the
	 * maximum count is reached (-1 means unbounded), rolling back a failed attempt. If fewer than
	 * the minimum were found, the kept candidate errors and a cardinality error are added and the
	 * remaining declarations are not parsed, but the node is still returned.
	 */
	private ComplexDataObject parseSequenceContentModel(ComplexDataObject context, Element element, ComplexDataObject complexNode, List errors) throws IOException
	{
		if (isEnabledLogFor(context, Level.DEBUG))
		{
			debug(element, context, "Sequence node found");
		}
		
		
		if (complexNode == null)
		{
			complexNode = (ComplexDataObject) element.createObject();
		}
		
		ComplexDataType complexType = (ComplexDataType) element.getType();				
		Element         elementDecl;
		long            currentCardinality;
		int             minCardinality;
		long            maxCardinality;
		int             totalElementsAdded     = 0;
		Object          o;
		List allErrors = new ArrayList();
		
		Iterator elements = accelerator.getList(complexNode).iterator();
		
		while (elements.hasNext())	
		{
			List localErrors = null;
			currentCardinality = 0;
			elementDecl = (Element)elements.next();
			// -1 from computeMaxCardinality means no upper bound.
			maxCardinality = accelerator.computeMaxCardinality(complexNode, elementDecl, this, element, context, validationManager);
			 
			if (isEnabledLogFor(context, Level.DEBUG))
			{
				debug(element, context,
				      "Maximum cardinality of " + elementDecl.getName() + " is " + (maxCardinality == -1 ? "unbounded" : String.valueOf(maxCardinality)));
			}
			
			minCardinality = elementDecl.getMinCardinality();
			
			while (-1 == maxCardinality ||
					currentCardinality < maxCardinality)
			{
				localErrors = new ArrayList();
				DataReader.Locator backPoint = getBuffer().mark();
				o = parseNode(null, elementDecl, complexNode, localErrors);
				
				if (null == o)
				{
					/*
					 * Break current element cardinality loop to process
					 * current parse status
					 */
					if (currentCardinality >= minCardinality)
					{
						// For a delimiter placeholder type with no instance found, the buffer is
						// not rolled back, so what the failed attempt consumed stays consumed.
						if (complexType.isDelimiterPlaceholder() && 1 > currentCardinality)
						{
							if (isEnabledLogFor(complexNode, Level.DEBUG))
							{
								debug(elementDecl, complexNode, "Parsing of " + elementDecl.getName() + " failed, optional field not present");
							}
						}
						else
						{
                            
                            // The errors of a failed required item replace the kept candidates
                            // when the node has parsed elements, so the explanation of the latest
                            // failure is the one reported.
                            if  (localErrors.size() > 0 && minCardinality > 0 && 
                                    currentCardinality <= minCardinality && hasParsedElements(complexNode))
                            {
                                allErrors.clear();
                                allErrors.addAll(localErrors);
                            }
							getBuffer().rollback(backPoint);
						}
					}
					else if (currentCardinality < minCardinality)
					{
						if (isEnabledLogFor(context, Level.DEBUG))
						{
							debug(element, context, "Parsing of " + elementDecl.getName() + " with min cardinality of " + minCardinality + " failed,   rolling back to previous offset.");
						}
						// Below the minimum, the attempt is rolled back and the cardinality error
						// after the loop reports it.
						getBuffer().rollback(backPoint);
					}
					else
					{
						if (isEnabledLogFor(context, Level.DEBUG))
						{
							debug(element, context, "Parsing of " + elementDecl.getName() + " failed,   rolling back to previous offset");
						}
						
						getBuffer().rollback(backPoint);
						if (localErrors.size() > 0 && ((SwiftParserError)localErrors.get(0)).getResult().equals(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH))
						{
							allErrors.clear();
						}
						allErrors.addAll(localErrors);
					}
					break;
				}
				// A successful instance counts toward both totals and its errors are passed up; an
				// instance that carried errors stops further repeats.
				currentCardinality++;
				totalElementsAdded++;
				errors.addAll(localErrors);
				if (!localErrors.isEmpty())
					break;
			}
			
			if (isEnabledLogFor(context, Level.INFO))
			{
				info(element, context, "Found a total of " + currentCardinality + " instance" + (currentCardinality == 1 ? "" : "s") + " of " + elementDecl.getName());
			}
			if (currentCardinality >= minCardinality)
				continue;
			

			if (isEnabledLogFor(context, Level.INFO))
			{
				info(element, context, "The correct cardinality of " + elementDecl.getName() + " has not been found");
			}
			
			// The kept candidate errors go before the cardinality error, which quotes the count
			// found, the minimum and the offset reached.
			errors.addAll(allErrors);
			createError(ValidationResultEnum.FAILED_CARDINALITY_TEST, complexNode, elementDecl, 
					new EventMessage("found ").with(currentCardinality).with(" instances, expected ").
					with (minCardinality).with(". Was still successful up to ").with(getBuffer().getOffset()),
					adjustData(getBuffer().get20Characters(), true), errors);
			break;
		}
		
		// Without an initiator, a sequence that added nothing is treated as absent; with one, the
		// node is kept because its initiator was consumed.
		if (0 == totalElementsAdded && null == complexType.getInitiator())
		{
			complexNode = null;
		}
		
		return complexNode;
	}
	
    /**
     * Returns true at the first non-null element or attribute declaration; it looks at
     * declarations, not at how many values were added.
     */
    private boolean hasParsedElements(ComplexDataObject cdo) {
    	int i;
        for (i = 0; i<cdo.getElementDeclCount(); i++) {
            if (cdo.getElementDecl(i)!=null) return true;
        }
        for (i = 0; i<cdo.getAttrDeclCount(); i++) {
            if (cdo.getAttrDecl(i)!=null) return true;
        }
        return false;
    }
    
    /**
     * Returns true if any error in the list is a SWIFT field format error.
     */
    @SuppressWarnings("unused")
	private boolean containsCorruptData(List localErrors)
    {
    	for (Object object : localErrors)
    	{
    		ParserError pe =  (ParserError)object;
    		if (pe.getResult() == ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR) return true;
    	}
    	return false;
    }
	
	/**
	 * Validate component value from its data type if there is no previous parsing
	 * errors and report possible breaches.
	 */
	private void validate(final ComplexDataObject parent, final Element comp, final Object value, List errors)
	{
		DataType        type    = comp.getType();
		boolean         valid   = true;
		if (errors.isEmpty())
		{
			try
			{
				if (isEnabledLogFor(parent, Level.DEBUG))
				{
					debug(comp, parent, "Validating...");
				}
				if (parent == value)
				{
					valid = type.validateProperties(value, comp, parent, validationManager, true);
				}
				else
				{	
					// skip validation of other components once the data source scheme field has been parsed
					if (2 <= parentsTree.size() && ((ComplexDataObject)parentsTree.get(1)).getType() instanceof SwiftFieldDataType)  
					{
						SwiftFieldDataType t = (SwiftFieldDataType) ((ComplexDataObject)parentsTree.get(1)).getType();
						String qualfierName = t.getQualifierFieldName();
						String dssName = t.getDataSourceSchemeFieldName();
						
						if (!Utils.equals(qualfierName, comp.getName()) && !Utils.equals(dssName, comp.getName()) && 
								parent.containsElementDecl(dssName) && parent.getElementCount(dssName) > 0)
						{		
							return;
						}
					}
					
					valid = type.validateProperties(value, comp, parent, validationManager, true);				
				}
				if (valid)
				{
					if (isEnabledLogFor(parent, Level.DEBUG))
					{
						debug(comp, parent, "... passed validation");
					}
				}
				else
				{
					if (isEnabledLogFor(parent, Level.INFO))
					{
						info(comp, parent, "... failed validation");
					}
					// A false result and a ValidationException both become a FAILED error; the
					// exception variant keeps the exception's details.
					createError(ValidationResultEnum.FAILED, parent, comp, new EventMessage(),  errors);
				}
			}
			catch (ValidationException ve)
			{
				if (isEnabledLogFor(parent, Level.INFO))
				{
					info(comp, parent, "... failed validation - " + ve.getReason());
				}
				createError(ValidationResultEnum.FAILED, parent, comp, ve,  errors);
			}
		}
	}
	
	/**
	 * Aligns the current stream according to the settings of the type of the
	 * element being parsed.
	 */
	private void alignToBorder(ComplexDataObject ctx, Element element, List errors) throws IOException
	{
		DataType type = element.getType();
		
		if (type instanceof ComplexDataType)
		{
			
			AlignToBorder atb = ((ComplexDataType) type).getAlignToBorder();
			
			if (null != atb)
			{
				// Number of characters to the next multiple of the border. Example: border 8 at
				// offset 13 gives 8 - 5 = 3. At an exact multiple it gives 0.
				int amount = (atb.getBorder() - getBuffer().getOffset() % atb.getBorder()) % atb.getBorder();
				
				// With debug logging, alignment characters are skipped with skipIf and any
				// shortfall is skipped anyway and logged; without it, the whole amount is skipped
				// directly, so both advance by the same count.
				if(isEnabledLogFor(ctx, Level.DEBUG))
				{
					int actual = getBuffer().skipIf(atb.getCharacter(), amount);
					if (actual < amount)
					{
						getBuffer().skip(amount - actual);
						debug(element, ctx, "Character for align is not respect specified");
					}
				}
				else
				{
					getBuffer().skip(amount);
				}
			}
		}
	}
	
	/**
	 * Takes everything up to the current read limit.
	 */
	private Object parseAvailableChars(ComplexDataObject parent, Element element, List errors) throws IOException
	{
		return parseLimitedChars(getBuffer().available(), parent, element, errors);
	}
	

	/**
	 * Rejects n below the element's minimum size with a not-enough-data error. Otherwise it parses
	 * up to n characters and advances by n only after parseObject succeeds; a ParserException is
	 * recorded and null returned with the buffer not advanced.
	 */
	private Object parseLimitedChars(int n, ComplexDataObject parent, Element element, List errors) throws IOException
	{
		int minSize = accelerator.computeMinSize(parent, element, this, element, parent, validationManager);
		
		if (n < minSize)
		{
			if (isEnabledLogFor(parent, Level.DEBUG))
			{
				debug(element, parent, "Attempt to assign " + n + " characters rejected - less than minimum size");
			}
			
			createError(ValidationResultEnum.FAILED_NOT_ENOUGH_DATA, parent, element, 
						new EventMessage("found ").with(n).with(" characters, required ").with(minSize), errors);
			
			return null;
		}
		
		Object      o     = null;		
		try
		{
			// Spaces are trimmed with respect to the parent's delimiter wrapper before the value
			// is read.
			getBuffer().trimSpaces(parent.getType().getDelimiterFieldWrapper());
			String value = getBuffer().lookUpmost(n);
						
			if (isEnabledLogFor(parent, Level.INFO))
			{
				info(element, parent, "Attempting to parse " + n + " characters of data: '" + Utils.escape(value) + "'");
			}
			
			// A line break inside a non-narrative value is recorded as an error, but parsing
			// continues and the value is still returned.
			if (!element.getType().getName().equals(STRING_SWIFT_NARRATIVE_8000) &&
					!element.getType().getName().equals(STRING_SWIFT_ENVELOPE_9000) &&
					!element.getType().getName().equals(STRING_SWIFT_ENVELOPE_9800) &&
					value.contains(STRING_SWIFT_EOB))
			{
				createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, parent, element, 
						new EventMessage(Utils.escape("Can't assign a new line (\r\n) as part of field data '")).with(Utils.escape(value)).with("'"), errors);
			}
			
			o = element.parseObject(value);
			getBuffer().skip(n);
			
			if (isEnabledLogFor(parent, Level.INFO))
			{
				info(element, parent, "Assigning '" + Utils.escape(o==null? null : o.toString()) + "'");
			}
		}
		catch (ParserException re)
		{
			createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, re, errors);
		}
		
		return o;
	}
	
	/**
	 * The bad value is stored under a name from the listener, or "error" when it gives none.
	 */
	private void addWrongElement(ComplexDataObject context, Element element, Object value)
	{
		TagName      name          = generateNewName(context, element.getName());
		LoaderUtils.addFakeElement(context, element, name, value, element.getType() instanceof SimpleDataType);
		
		if (isEnabledLogFor(context, Level.DEBUG))
		{
			debug(element, context, "Adding value '" + Utils.escape(value==null? null : value.toString()) + "' as bad data");
		}
	}
	
	/**
	 * The declaration is created only the first time; later calls reuse the one already in the
	 * context, so repeated text goes under the same name.
	 */
	private Element addTextElement(ComplexDataObject context)
	{
		TagName    name = generateNewName(context, "redundant");
		Element result = null;
	    if (!context.containsElementDecl(name.getName()))
	    {
	    	result = LoaderUtils.createFakeSimpleElement(name);
			context.addElementDecl(result);
	    }
	    else
	    {
	    	result = context.getElementDecl(name.getName());
	    }
	    
		return result;
	}

	
	/**
	 * The listener may rename failed data from the given original name; null falls back to
	 * "error".
	 */
	private TagName generateNewName(ComplexDataObject parent, String original)
	{
		String result = null;
		
		ParseListener parseListener = getParseListener(); 
		
		if (null!=parseListener)
		{
			result = parseListener.generateFailedName(original);
		}
		
		if (null==result)
		{
			result = "error";
		}
		
		return new TagName(result, "");
	}
	
	private void markLastFailurePosition()
	{
		lastFailureOffset = Math.max(lastFailureOffset, getBuffer().getOffset());
	}
	
	/**
	 * The success point only moves forward: if it is at 120 and the buffer was rolled back to 100,
	 * it stays at 120.
	 */
	private void markLastSuccessPosition()
	{	
		if (lastSuccessPoint == null || lastSuccessPoint.getOffset()<getBuffer().getOffset())
			lastSuccessPoint = getBuffer().mark();
	}
	
	
	
	/**
	 * Reads all remaining available data. A complex result gets it as an extra text child;
	 * anything else is concatenated, so "AB" plus "CD" gives "ABCD" and a null result gives "CD".
	 */
	private Object attemptToFillBatchEntry(Object result) throws IOException
	{
		String value = getBuffer().read(getBuffer().available());
		
		if (null != value)
		{
			if (result instanceof ComplexDataObject)
			{
				Element        ne      = addTextElement((ComplexDataObject) result);
				((ComplexDataObject) result).addElement(ne.getName(), value);
			}
			else
			{
				result = (null != result ? result.toString() + value : value);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the first sign in array order that the buffer starts with, or null if none matches;
	 * nothing is consumed.
	 */
	private String startsFrom (String[] sign) throws IOException
	{
		int i=0;
		while (i<sign.length && !getBuffer().startsFrom(sign[i]))
		{
			i++;
		}
		
		if (sign.length > i)
		{
			return sign[i];
		}
		
		return null;
		
	}
	
	/**
	 * Skips up to size repetitions of the pad text and returns how many characters were skipped;
	 * an empty pad skips nothing.
	 */
	private int parsePad (String t, int size) throws IOException
	{
		if (!Utils.empty(t))
		{
			return getBuffer().skipIf(t, size);
		}
		return 0;
	}
	
	/**
	 * Walks parentsTree from the innermost level outward and asks the accelerator for the
	 * initiators that can follow the current element. An initiator found before offset plus result
	 * shortens result to its distance, so with offset 50, max 10 and an initiator at 55 the result
	 * is 5. Climbing stops at a terminated element or a mandatory parent.
	 */
	private int acquireSizeAgainstNextInitiator(Element e, int max) throws IOException
	{
		Iterator parents = parentsTree.iterator();
		Element element = e;
		int result = max;
		
		while (parents.hasNext()) 
		{
			ComplexDataObject parent = (ComplexDataObject)parents.next();
		
			String[] signs = accelerator.findNextInitiator (parent, element, validationManager);
			DataType type = element.getType();
			
			if (null != signs)
			{
				if (null == type.getTerminator())
				{
					for (int i=0; i<signs.length; i++)
					{
						// indexOf gives an absolute position, which is why it is compared with
						// offset plus result and the offset is subtracted.
						int last = getBuffer().indexOf(signs[i]);
						
						if (0 <= last && last < getBuffer().getOffset() + result)
						{	
							result = last - getBuffer().getOffset();
							if (0 == result)
							{
								// A distance of 0 means the next initiator starts right here, so
								// there is no room at all.
								return 0;
							}
						}
					}
				}
			}
			if (type.getTerminator() != null)
			{
				break;
			}
			else 
			{
				// Moves up one level: the next iteration looks at what follows the parent's
				// element, but only while that element is optional.
				element = parent.getDefiningElementDecl();
				
				if (!element.isOptional())
				{
					break;
				}
				
			}
		}
		return result;
	}
	
	/**
	 * Drops the current limit so the value may span lines. The 9800 envelope runs to the
	 * end-of-message marker; the other types run to the next tag, else to the next line break. The
	 * length is the end index minus startPosition, so start 100 and a tag at 130 give 30
	 * characters. If no end is found, null is returned without an error, and the limit is reset to
	 * the next line break in every case.
	 */
	private Object parseZCharSet (int startPosition, ComplexDataObject context, Element element, List errors)throws IOException
	{
		getBuffer().unsetLimit();
		Object result = null;
			
		if (element.getType().getName().equals(STRING_SWIFT_ENVELOPE_9800))
		{
			int endOfMessage = getBuffer().indexOf(STRING_SWIFT_EOM);
			if (endOfMessage != -1) 
			{
				result = parseLimitedChars(endOfMessage - startPosition, context, element, errors);
			}
			else
			{
				if (isEnabledLogFor(context, Level.INFO))
				{
					info(element, context, "Attempting to parse field 77S and CrLf-} not found before end of message");
				}
			}
		}
		else
		{
			int nextSwiftTag = getBuffer().indexOf(STRING_SWIFT_NEXT_TAG, startPosition);
			int endOfBlock =   getBuffer().indexOf(STRING_SWIFT_EOB, startPosition);
			
			
			if (nextSwiftTag != -1)
			{
				result = parseLimitedChars(nextSwiftTag - startPosition, context, element, errors);
			}
			else if (endOfBlock != -1)
			{
				result = parseLimitedChars(endOfBlock - startPosition, context, element, errors);	
			}
		}
		
		getBuffer().setLimit(new String[] {STRING_SWIFT_EOB}, false);
		return result;
	}
	
	
	/**
	 * While a parse is in progress, the root object's logger is used, so all messages of one parse
	 * go to the same logger.
	 */
	private Logger getLog(ComplexDataObject backup)
	{
		ComplexDataObject root = parentsTree.isEmpty() ? null : (ComplexDataObject)parentsTree.getLast();
		
		if (root != null)
		{
			backup = root;
		}
		
		return backup.getLog();
	}
	
	/**
	 * Adds an "s" to the label when more than one sign was expected, and quotes the next 20
	 * characters.
	 */
	private void infoNotFound(Element directParent, ComplexDataObject cdo, String text, String limits[])
	{
		if(isEnabledLogFor (cdo, Level.INFO))
		{
			info (directParent, cdo, "The " +  text + (limits.length==1? "" : "s") + " " + Utils.escape(Utils.arrayToStringBuffer (limits).toString()) + " has not been found in '" + Utils.escape(getBuffer().get20Characters()) + "'");
		}
	}
	
	/**
	 * Each message is prefixed with the current path from computeCurrentPath.
	 */
	void warn(Element directParent, ComplexDataObject cdo, String text)
	{
		String message = computeCurrentPath(directParent, cdo) + ": " + text;
		getLog(cdo).warn(message);
	}

	void info(Element directParent, ComplexDataObject cdo, String text)
	{
		String message = computeCurrentPath(directParent, cdo) + ": " + text;
		getLog(cdo).info(message);
	}

	void debug(Element directParent, ComplexDataObject cdo, String text)
	{
		String message = computeCurrentPath(directParent, cdo) + ": " + text;
		getLog(cdo).debug(message);
	}
	
	private List checkTheTextualBelonging(ComplexDataObject context) throws IOException
	{
		List warnings = new ArrayList();
		
		String starts = getBuffer().lookUp(XML_PROLOG.length());
		//if it starts with '<?xml' then it is likely XML
		if (XML_PROLOG.equalsIgnoreCase(starts))
		{
			warnings.add(new SwiftParserError(ValidationResultEnum.FAILED, context,
					context.getDefiningElementDecl(), 
					"Could not parse data using Swift source, found <?xml. Try using XML source", 
					"/", /* fieldName*/
					0, /* offsetOfFailure */
					1, /* line number */
					1 /* column */
					));
		}
		
		return warnings;
	}

	/**
	 * Builds a slash path from the root to the innermost object, then adds the context if it is
	 * not the innermost object and the element if it is not the innermost object's own
	 * declaration. For parentsTree [B, A], context C and element e the path is "A/B/C/e".
	 */
	private StringBuffer computeCurrentPath(Element directParent, ComplexDataObject context)
	{
		StringBuffer result = new StringBuffer();
	
		ListIterator parents = parentsTree.listIterator(parentsTree.size());
		
		ComplexDataObject parent;
		while (parents.hasPrevious()) 
		{
			parent = (ComplexDataObject)parents.previous();
			
			result.append(parent.getName());
			
			if(parents.hasPrevious()) result.append('/');
		}
		
		if (context != null && (parentsTree.isEmpty() || context != (ComplexDataObject)parentsTree.get(0)))
		{
			if (result.length() != 0)
			{
				result.append('/');
			}
			result.append(context.getName());
		}
		
		if (directParent != null && (parentsTree.isEmpty() || directParent != ((ComplexDataObject)parentsTree.get(0)).getDefiningElementDecl()))
		{
			if (result.length() != 0)
			{
				result.append('/');
			}
			result.append(directParent.getName());
		}
		
		if (result.length() == 0 && directParent != null)
		{
			result.append(directParent.getName());
		}
		return result;
	}
	
	/**
	 * All createError overloads add the error to the given list and register it with
	 * addAllPossibleErrors; unspecified values default to an empty rule code and the current
	 * offset, line and column.
	 */
	private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component, 
			EventMessage eventMessage, List errors)
	{
		createError(reason, context,  component, 
				eventMessage, errors, "");
	}
	
	private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component, 
			EventMessage eventMessage, List errors, String tRuleCode)
	{
		// The default parsed text is the next 20 characters cut at the first line break.
		createError (reason, context,  component, 
				eventMessage, getBuffer().getOffset(), 
				getLocator().getLine(), 
				adjustData(getBuffer().get20Characters(), true), errors, tRuleCode);
	}
	
	private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component, 
			EventMessage eventMessage, int offset, int errorAtLine, String parsed, List errors)
	{
		createError(reason, context,  component, 
			eventMessage, offset, errorAtLine, parsed, errors, "");	
	}
	
	/**
	 * Takes the offset and line explicitly, for callers that capture them before building the
	 * message.
	 */
	private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component, 
			EventMessage eventMessage, int offset, int errorAtLine, String parsed, List errors, String tRuleCode)
	{
		SwiftParserError error = new SwiftParserError(reason, context, component, eventMessage,
				computeCurrentPath(component,context), 
				offset, 
				errorAtLine, 
				getLocator().getColumn(), parsed);
		
		error.setTRuleCode(tRuleCode);		
		errors.add(error);
		addAllPossibleErrors(error);
	}
	
	/**
	 * Variants with parsed text use the current offset and may also carry the expected initiator
	 * text.
	 */
	private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component, 
			EventMessage eventMessage, String parsed, List errors)
	{
		createError(reason, context,  component, 
			eventMessage, parsed, null, errors);
	}
	
	private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component, 
			EventMessage eventMessage, String parsed, List errors, String tRuleCode)
	{
		createError(reason, context,  component, 
			eventMessage, parsed, null, errors, tRuleCode);
	}
	
	private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component, 
			EventMessage eventMessage, String parsed, String expected, List errors)
	{
		createError(reason, context,  component, 
				eventMessage, parsed, expected, errors, "");
	}
	
	private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component, 
			EventMessage eventMessage, String parsed, String expected, List errors, String tRuleCode)
	{
		SwiftParserError error = new SwiftParserError(reason, 
				context, 
				component, 
				eventMessage,
				computeCurrentPath(component,context), 
				getBuffer().getOffset(), 
				getLocator().getLine(), 
				getLocator().getColumn(), 
				parsed,
				expected);
		error.setTRuleCode(tRuleCode);
		
		errors.add(error);	
		addAllPossibleErrors(error);
	}
	
	/**
	 * Variant wrapping an exception, such as a ParserException from value parsing or a
	 * ValidationException.
	 */
	private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component, 
			Exception exception, List errors)
	{
		SwiftParserError error = new SwiftParserError(reason, context, component, exception,
				computeCurrentPath(component,context), 
				getBuffer().getOffset(), 
				getLocator().getLine(), 
				getLocator().getColumn());
		errors.add(error);
		addAllPossibleErrors(error);
	}
	
	/**
	 * Equality and hash code use only the success offset, so the contains check in
	 * addAllPossibleErrors keeps at most one candidate per offset.
	 */
	private class SwiftParserErrorObject{
		public SwiftParserError parserError;
		public int lastSuccessPoint;
		public int depth;
		
		SwiftParserErrorObject(SwiftParserError error, int lastSuccessPoint, int depth)
		{
			parserError = error;
			this.lastSuccessPoint = lastSuccessPoint;
			this.depth = depth;
		}
		
		public boolean equals(Object o)
		{
			if ( o instanceof SwiftParserErrorObject)
			return ((SwiftParserErrorObject)o).lastSuccessPoint == lastSuccessPoint;
			return false;
		}
		
		public int hashCode()
		{
			return lastSuccessPoint * 17;
		}
	}	
	
	/**
	 * depth is the number of path segments, so "A/B/C" gives 3. A new offset adds a candidate. For
	 * a known offset, the stored error is replaced when the new one is deeper or has rule code
	 * T13, unless the buffer is behind the success point.
	 */
	private void addAllPossibleErrors(SwiftParserError error)
	{
		if (addToAllErrors && lastSuccessPoint!=null)
		{				
			int depth = error.getFieldName().split("/").length;
			SwiftParserErrorObject errorObject = new SwiftParserErrorObject(error, lastSuccessPoint.getOffset(), depth);
			
			if (allErrors.contains(errorObject))
			{
				SwiftParserErrorObject speo = allErrors.get(allErrors.lastIndexOf(errorObject));
				if (getBuffer().getOffset()<lastSuccessPoint.getOffset()){return;}
				//Prefer the errors that go deepest into the message
				//or where we have explicitly overridden the message
				if (speo.depth<depth || error.getTRuleCode().equals("T13"))
				{
					speo.parserError = error;
					speo.depth = depth;
				}

			}
			else
			{
				allErrors.add(errorObject);
			}
		}
	}
	
	/**
	 * Returns the candidate stored for the given offset, or null when none is stored.
	 */
	private SwiftParserError getRightError(int lastSuccess)
	{
		SwiftParserError result = null;
		
		for (SwiftParserErrorObject speo : allErrors)
		{
			if( speo.lastSuccessPoint==lastSuccess)
			{
				result = speo.parserError;			
			}
		}
		
		return result;
	}
	
	/**
	 * The buffer belongs to the wrapped SwiftSource, so marks, limits and offsets are shared with
	 * it.
	 */
	private BorderedCharDataReader getBuffer()
	{
		return swiftSource.getBuffer();
	}
	
	private BorderedCharDataReader.CharDataLocator getLocator()
	{
		return (BorderedCharDataReader.CharDataLocator)getBuffer().getLocator();
	}	
	
	/**
	 * Forward keeps the text before the first line break, so "AB\r\nCD" gives "AB". Backward
	 * strips up to each break in turn, so the same text gives "\nCD" and then "CD".
	 */
	private String adjustData(String data, boolean forward)
	{
		int newLineIndex;
		
		if (forward)
		{
			String result;
			
			if ((newLineIndex = findNewLineIndex(data)) != -1)
				result = data.substring(0, newLineIndex);
			else
				result = data;
			
			return result;
		}
		else
		{
			while ((newLineIndex = findNewLineIndex(data)) != -1)
			{
				data = data.substring(newLineIndex + 1);
			}
			return data;
		}
	}	
	
	/**
	 * Returns the index of the first backslash, else of the first carriage return, else of the
	 * first line feed, or -1; the checks run in that order, so a backslash anywhere takes
	 * precedence over an earlier line break.
	 */
	public int findNewLineIndex(String data)
	{
		int index = 0;
		
		if ((index = data.indexOf("\\")) ==-1)
			if ((index = data.indexOf("\r")) == -1)
				index = data.indexOf("\n");
		return index;
	}
	
	/**
	 * Returns one error. The first pass drops an error when the previous error's path starts with
	 * its path, so "A/B/C" followed by "A/B" drops "A/B". With a context, a second pass drops
	 * errors whose component is optional or already has children, except those with result code
	 * 25, and an IllegalArgumentException counts as satisfied. If that empties the list, the copy
	 * taken after the first pass is used, and the first entry is returned.
	 */
	private ParserError[] parserErrors(List errors, ComplexDataObject context)
	{
		Iterator it = errors.iterator();
		
		if (it.hasNext())
		{
			ParserError last = (ParserError) it.next();
			
			while (it.hasNext())
			{
				ParserError current = (ParserError) it.next();
				if (last.getFieldName().startsWith(current.getFieldName()))
				{
					it.remove();
				}
				last = current;
			}
		}
		
		List errorsTemp = new ArrayList(errors);
		
		if (context != null)
		{
			//remove errors for components that are optional or already present in their context
			it = errors.iterator();
			while(it.hasNext())
			{
				ParserError pe = (ParserError)it.next();
				if (pe.getComponent()==null) continue;
				boolean satisfied = pe.getComponent().isOptional();
				if ( !satisfied) try{
					satisfied = pe.getComponent().isOptional() || pe.getContext().getChildCount(pe.getComponent())>0;
				} catch (IllegalArgumentException ex) {
					satisfied = true;
				}
				if (satisfied && pe.getResult().getCode() != 25)
				{
					it.remove();
				}
			}
		}
		
		if (errors.isEmpty())
		{
			errors = errorsTemp;
		}
		
		return new ParserError[]{(SwiftParserError) errors.get(0)};
	}
	
	private ParserError[] parserErrors(List errors)
	{
		return parserErrors(errors, null);
	}
	
	/**
	 * A batch counts as valid when its type is delimited or every entry type has a terminator.
	 */
	private boolean isValidBatch(ComplexDataType batch)
	{
		if (null != batch.getDelimiter())
		{
			return true;
		}
		
		int elementDeclCount = batch.getElementDeclCount();
		for (int i = 0; i<elementDeclCount; i++)
		{
			DataType entry = batch.getElementDecl(i).getType();
			
			if (null == entry.getTerminator())
			{
				return false;
			}
		}
        
		return true;
	}
	/**
	 * Sums the values held under every element declaration; parsePrefixAndSetLimit uses it to know
	 * whether an infix delimiter is due.
	 */
	private int getTotalElementCount(ComplexDataObject obj)
	{
		int count = 0;
		int eDeclCount = obj.getElementDeclCount();
		for (int i = 0; i<eDeclCount; i++)
		{
			Element e = obj.getElementDecl(i);
			count += obj.getElementCount(e.getName());
		}
		return count;
	}
	
	private void printProperties(ComplexDataObject context)
	{
		
		
		getLog(context).debug("Starting parse with affected properties:");
		getLog(context).debug("End of data is required: " + (swiftSource.isEndOfDataRequired()? "yes" : "no"));
		getLog(context).debug("Look ahead: " + swiftSource.getLookAhead());
		getLog(context).debug("Look behind: " + swiftSource.getLookBehind());
		// When no encoding is set, UTF-8 is the name shown in the log.
		getLog(context).debug("Income data charset: " + (getEncoding()!=null? getEncoding() : "UTF-8"));
		
		if (null!=context.getDefiningElementDecl())
		{
			getLog(context).debug("Expected element: " + context.getDefiningElementDecl().getClass().getName());
		}
		else
		{
			getLog(context).debug("Expected element was not specified");
		}	
	}


	/**
	 * Asks the logger chosen by getLog, so during a parse it is the root object's level that
	 * decides.
	 */
	final boolean isEnabledLogFor(ComplexDataObject cdo, Level level)
	{
		return getLog(cdo).isEnabledFor(level);
	}

}
