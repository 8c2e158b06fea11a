/*
 * Parses character data into a tree of complex data objects by walking the element declarations of
 * the target type recursively. readObject resets the shared state and starts parseNode, which
 * handles each element in three steps: it consumes the parent's delimiter, any field wrapper and
 * the element's initiator and sets a read limit; it parses the content as a simple value or
 * through the sequence, choice or all content model; then it consumes the wrapper, terminator or
 * postfix delimiter and releases the limit. The BorderedCharDataReader in buffer holds the cursor,
 * the limits and the marks that trial parses roll back to. parentsTree is a stack of the objects
 * being parsed, innermost first, and is used for log paths, SWIFT special cases and initiator
 * look-ahead. Errors go into lists passed down the calls, and trial parses use their own lists so
 * that failed alternatives can be discarded.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.AlignToBorder;
import biz.c24.io.api.data.Base64BinaryDataType;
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
import biz.c24.io.api.data.HexBinaryDataType;
import biz.c24.io.api.data.IOXPathFactory;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.PatternTypeEnum;
import biz.c24.io.api.data.RegExpEvaluator;
import biz.c24.io.api.data.Signed1ByteWordDataType;
import biz.c24.io.api.data.Signed2ByteWordDataType;
import biz.c24.io.api.data.Signed4ByteWordDataType;
import biz.c24.io.api.data.Signed8ByteWordDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.UnboundByteDataType;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;
import biz.c24.io.api.data.Unsigned2ByteWordDataType;
import biz.c24.io.api.data.Unsigned4ByteWordDataType;
import biz.c24.io.api.data.Unsigned8ByteWordDataType;
import biz.c24.io.api.data.UnsignedByteDataType;
import biz.c24.io.api.data.UnsignedIntDataType;
import biz.c24.io.api.data.UnsignedShortDataType;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.VirtualElement;
import biz.c24.io.api.data.XPathStatement;
import biz.c24.io.api.data.swift.SwiftFieldDataType;
import biz.c24.io.api.presentation.stream.BorderedCharDataReader;
import biz.c24.io.api.presentation.stream.DataReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Parse textual data into C24 Data Model.
 */
public class TextualSource extends Source {

	/**
	 * SWIFT tag of a colon, two digits, an optional capital letter and a colon, such as ":20:" or
	 * ":32A:"; a SWIFT-pattern field whose text up to the next colon looks like this is treated as
	 * absent.
	 */
	private static final RegExpEvaluator PATTERN_SWIFT_TAG = Utils.regex(":[0-9]{2}[A-Z]?:");
	/**
	 * Credit availability phrases; a SWIFT-pattern field whose text matches one of them inside a
	 * ":41" structure is treated as absent, so the phrase is left for another element.
	 */
	private static final RegExpEvaluator PATTERN_CREDIT_AVAILABILITY_OPTIONS =
		Utils.regex("(BY ACCEPTANCE)|(BY NEGOTIATION)|(BY DEF PAYMENT)|(BY MIXED PYMT)|(BY PAYMENT)");
	/**
	 * Together with one of the three type names below, a "z" in the original pattern sends a
	 * simple type to parseZCharSet.
	 */
	private static final String STRING_SWIFT_Z = "z";
	private static final String STRING_SWIFT_NARRATIVE_8000 = "Narrative8000Characters";
	private static final String STRING_SWIFT_ENVELOPE_9000 = "EnvelopeContents9000z";
	private static final String STRING_SWIFT_ENVELOPE_9800 = "EnvelopeContents9800z";
	/**
	 * Signs that parseZCharSet searches for: CRLF followed by a colon starts the next tag, CRLF
	 * ends a block, and CRLF followed by "-}" ends the message.
	 */
	private static final String STRING_SWIFT_NEXT_TAG = "\r\n:";
	private static final String STRING_SWIFT_EOB = "\r\n";
	private static final String STRING_SWIFT_EOM = "\r\n-}";

	/**
	 * When true, readObject records an error if characters remain after the root element has been
	 * parsed.
	 */
	private boolean endOfDataRequired = true;
	/**
	 * Pushed to buffer only in setReader and setInputStream, so a change made after the input is
	 * set has no effect until the input is set again.
	 */
	private int lookAhead = 16384;
	private int lookBehind = 16384;
	/**
	 * Shared cursor over the input; every parse method reads, marks, rolls back and sets limits
	 * through this one reader.
	 */
	private BorderedCharDataReader buffer = new BorderedCharDataReader(true);
	/**
	 * Stack of the complex objects currently being parsed, innermost at the front and the
	 * outermost at the end; it is empty while the top-level element's own prefix and suffix are
	 * handled.
	 */
	private LinkedList parentsTree = new LinkedList();
	/**
	 * Furthest offset at which an identifier failed validation; markLastFailurePosition only ever
	 * raises it.
	 */
	private int lastFailureOffset;
	/**
	 * Computes fixed and minimum sizes, maximum cardinalities, the ordered element list of a type
	 * and the initiators that may follow an element.
	 */
	private Accelerator accelerator = new Accelerator();
	/**
	 * Used for identifier validation and handed to the accelerator; the constructors switch off
	 * its element, attribute and rule checks.
	 */
	private ValidationManager validationManager = new ValidationManager();

	/**
	 * Compared case-insensitively with the first characters of the input to detect XML that was
	 * sent to this textual parser.
	 */
	private static final String XML_PROLOG = "<?xml";

	/**
	 * Default constructor. The source will not be associated with input.
	 */
	public TextualSource() {
		super();
		// Element, attribute and rule validation are switched off so that checks run through this
		// manager during parsing do not include them.
		validationManager.getConstraints().validateElements = false;
		validationManager.getConstraints().validateAttributes = false;
		validationManager.getConstraints().validateRules = false;
	}

	/**
	 * Constructor which allows copy of another TextualSource object
	 * @param clone the source to copy
	 */
	public TextualSource(TextualSource clone) {
		// The copy gets its own buffer, parentsTree, accelerator and validation manager; none of
		// these are shared with the original.
		super();
		validationManager.getConstraints().validateElements = false;
		validationManager.getConstraints().validateAttributes = false;
		validationManager.getConstraints().validateRules = false;

		// The end-of-data flag, look-ahead and look-behind are copied; a reader or stream must be
		// supplied again.
		endOfDataRequired = clone.endOfDataRequired;
		lookAhead = clone.lookAhead;
		lookBehind = clone.lookBehind;
	}

	/**
	 * Constructor which accepts a Reader.
	 * @param reader the Reader source of data
	 */
	public TextualSource(Reader reader) {
		// this() runs first, so setReader pushes the default look-ahead and look-behind of 16384
		// to the buffer.
		this();
		setReader(reader);
	}

	/**
	 * Constructor which accepts an InputStream.
	 * @param stream the InputStream source of data
	 */
	public TextualSource(InputStream stream) {
		this();
		setInputStream(stream);
	}

	/**
	 * readObject uses this after parsing to decide whether data is left over at the end of the
	 * input.
	 */
	public boolean ready() {
		return 0 < buffer.available();
	}

	/**
	 * Gets the lookahead for this source. To know more about this concept
	 * take a look in the documentation of DataReader class.
	 * @see biz.c24.io.api.presentation.stream.DataReader#setLookAhead(int)
	 * @return the lookahead
	 */
	public int getLookAhead() {
		return lookAhead;
	}

	/**
	 * Sets the lookahead for this source. To know more about this concept
	 * take a look in the documentation of DataReader class.
	 * @see biz.c24.io.api.presentation.stream.DataReader#setLookAhead(int)
	 * @param lookAhead the lookAhead to set
	 */
	public void setLookAhead(int lookAhead) {
		this.lookAhead = lookAhead;
	}
	/**
	 * Gets the lookBehind for this source. To know more about this concept
	 * take a look in the documentation of DataReader class.
	 * @see biz.c24.io.api.presentation.stream.DataReader#setLookBehind(int)
	 * @return the lookBehind
	 */
	public int getLookBehind() {
		return lookBehind;
	}

	/**
	 * Sets the lookBehind for this source. To know more about this concept
	 * take a look in the documentation of DataReader class.
	 * @see biz.c24.io.api.presentation.stream.DataReader#setLookBehind(int)
	 * @param lookBehind the lookBehind to set
	 */
	public void setLookBehind(int lookBehind) {
		this.lookBehind = lookBehind;
	}

	/**
	 * Checks if is required that all the data
	 * from the input is parsed, and there is no unrecognised data
	 * left after the parse.
	 * @return the endOfDataRequired true, if data must be parsed completely.
	 */
	public boolean isEndOfDataRequired() {
		return endOfDataRequired;
	}

	/**
	 * Sets whether it is required that all the data
	 * from the input is parsed, and there is no unrecognised data
	 * left after the parse.
	 * @param endOfDataRequired the endOfDataRequired to set
	 */
	public void setEndOfDataRequired(boolean endOfDataRequired) {
		this.endOfDataRequired = endOfDataRequired;
	}

	/**
	 * Look-ahead and look-behind are set on the buffer before initialize is called; an IOException
	 * from initialize is rethrown unchecked as an IllegalArgumentException that carries its
	 * message.
	 */
	public void setReader(Reader reader, URI systemId) {
		super.setReader(reader, systemId);
		buffer.setLookAhead(lookAhead);
		buffer.setLookBehind(lookBehind);
		try {
			buffer.initialize(reader);
		} catch(IOException e) {
			throw new IllegalArgumentException(Utils.getMessage(e));
		}
	}

	/**
	 * The buffer is initialized from reader() of the base class, which super.setInputStream has
	 * just set from the stream.
	 */
	public void setInputStream(InputStream stream, URI systemId) {
		super.setInputStream(stream, systemId);
		buffer.setLookAhead(lookAhead);
		buffer.setLookBehind(lookBehind);
		try {
			buffer.initialize(reader());
		} catch(IOException e) {
			throw new IllegalArgumentException(Utils.getMessage(e));
		}
	}

	/**
	 * A null element is rejected with a ParserException; otherwise a new empty instance of the
	 * element's type is filled in place and returned.
	 */
	public ComplexDataObject readObject(Element element) throws IOException {
		if(null == element) {
			throw new ParserException("An element must be supplied for parsing", "");
		}

		//create an empty instance of the Element's type
		ComplexDataObject result = (ComplexDataObject)element.createObject();
		readObject(result);
		return result;
	}

	public void readObject(ComplexDataObject context) throws IOException {
		// parseNode asks the listener about batches, so a DefaultParseListener is installed when
		// none has been set.
		if(null == getParseListener()) {
			setParseListener(new DefaultParseListener());
		}
		List errors = new ArrayList();
		// Cleared so that entries left by an exception in an earlier parse cannot skew paths,
		// logging or the SWIFT checks.
		parentsTree.clear();
		if(isEnabledLogFor(context, Level.DEBUG)) {
			printProperties(context);
		}

		// These warnings are only reported when the parse also produces errors; a parse without
		// errors drops them.
		List warnings = checkTheTextualBelonging(context);

		//check to see if we need to figure out the document type
		if(context instanceof DocumentRoot) {

			// For a DocumentRoot the element to parse is not known in advance, so the root type is
			// asked to pick it from the data stream of the buffer.
			ComplexDataType drt = (ComplexDataType)context.getDefiningElementDecl().getType();
			InputStream stream = getMarkableInputStream();
			stream.mark(1);
			Element expected = drt.lookupExpectedElement(stream, context.getDefiningElementDecl(), drt);
			stream.close();
			if(null == expected) {
				// When the type cannot pick an element, a root with more than one declaration is
				// an error, a root with exactly one uses it, and a root with none parses nothing.
				int elementDeclCount = context.getType().getElementDeclCount();
				if(elementDeclCount > 1) {
					throw new ParserException(ValidationResultEnum.FAILED_CARDINALITY_TEST,
						context.getName(),
						"DocumentRoot can't hold more than one element for this source without specifying a discriminator");
				}

				//at the moment doesn't support identification of element, so just call the first
				if(elementDeclCount == 1) {
					expected = context.getType().getElementDecl(0);
				}
			}
			if(null != expected) {
				// node is null here, so parseNode parses the chosen element as a child and adds
				// the result to the DocumentRoot.
				parseNode(null, expected, context, errors);
			}
		} else {
			// Passing context as both node and context makes parseNode fill context itself instead
			// of adding a new child to it, and keeps context off parentsTree.
			parseNode(context, context.getDefiningElementDecl(), context, errors);
		}

		// The error quotes the text that follows the parsed data so the unrecognised part can be
		// located.
		if(isEndOfDataRequired() && ready()) {
			createError(
				ValidationResultEnum.FAILED_UNRECOGNISED_DATA_AT_END_OF_INPUT,
				context,
				null,
				new EventMessage("found '").with(Utils.escape(buffer.get20Characters())).with("'"),
				errors);
		}
		if(isEnabledLogFor(context, Level.INFO)) {
			info(null, context, "RESULT : " + (errors.isEmpty() ? "success" : "failed"));
		}
		if(false == errors.isEmpty()) {
			// When there are warnings the errors are appended to them, so the XML prolog hint is
			// reported first.
			if(false == warnings.isEmpty()) {
				warnings.addAll(errors);
				throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, parserErrors(warnings));
			} else {
				throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, parserErrors(errors));
			}
		}
	}

	public InputStream getMarkableInputStream() {
		return buffer.getDataStream();
	}

	/**
	 * Only the settings kept by the copy constructor carry over; input must be set on the clone
	 * again.
	 */
	public Object clone() {
		return new TextualSource(this);
	}

	/**
	 * Parses one element at the cursor and, unless node is the same object as context, adds the
	 * result to context. It returns null when nothing was parsed, when the element is ignored, or
	 * when errors caused the value to be dropped. parentsTree gains context at the front for the
	 * duration of the call and is restored on every return path.
	 */
	private Object parseNode(ComplexDataObject node, Element element, ComplexDataObject context, List errors) throws IOException {
		// At end of input nothing is pushed or recorded, and callers treat the null as an absent
		// element.
		if(buffer.eof()) {
			return null;
		}
		// Only a child parse pushes its context; when node is context the object is being filled
		// in place.
		if(node != context) {
			parentsTree.addFirst(context);
		}
		if(isEnabledLogFor(context, Level.DEBUG)) {
			debug(element, context, "Starting parse");
		}
		DataType type = element.getType();
		// Volatile element types skip the prefix step. When the prefix fails, the error has
		// already been recorded and the context pushed above is popped before returning.
		if(!type.isVolatileElement() && !parsePrefixAndSetLimit(context, element, errors)) {
			// LinkedList.remove drops the first occurrence, which is the entry addFirst put at the
			// front.
			parentsTree.remove(context);
			return null;
		}
		Object result;
		ParseListener parseListener = getParseListener();
		if(type instanceof ComplexDataType) {
			ComplexDataType complexType = (ComplexDataType)type;
			// A batch is a type marked for batch processing or an element the listener names;
			// onStartBatch is called before its children are parsed.
			boolean isBatch = false;
			if(parseListener != null) {
				isBatch = complexType.isProcessAsBatch()
                        || parseListener.isAdditionalBatch(element);
				if(isBatch) {
					parseListener.onStartBatch(element);

					// isValidBatch accepts a delimited type or a type whose entries all have
					// terminators; anything else only gets a warning.
					if(!isValidBatch(complexType)) {
						if(isEnabledLogFor(context, Level.WARN)) {
							warn(element, context, "The type " + type.getName() + " is marked as a batch but it not delimited and does not contain terminated entries");
						}
					}
				}
			}
			// Ignored elements are skipped in the data by ignoredElement and never produce a
			// value.
			if(element.isIgnoredElement()) {
				ignoredElement(type, element, context);
				parentsTree.remove(context);
				return null;
			}

			// node is passed as the object to fill; it is null for children, so the content model
			// parser creates a new instance.
			result = parseComplexObject(context, node, element, errors);

			if(isBatch) {
				parseListener.onEndBatch(element);
			}
		} else if(type instanceof SimpleDataType) {
			if(element.isIgnoredElement()) {
				ignoredElement(type, element, context);
				parentsTree.remove(context);
				return null;
			}

			result = parseSimpleObject(element, context, errors);
		} else {
			if(isEnabledLogFor(context, Level.WARN)) {
				warn(element, context, "Unparseable type " + type.getName());
			}
			createError(ValidationResultEnum.FAILED_FORMAT_ERROR, context, element, new EventMessage(), errors);
			parentsTree.remove(context);
			return null;
		}

		// The element is a batch entry when its parent is a batch, judged by the same rule as
		// above but applied to the parent's type and defining element.
		ComplexDataType parentType = context.getType();
        boolean isBatchEntry = parseListener != null
                && (parentType.isProcessAsBatch() || parseListener.isAdditionalBatch(context.getDefiningElementDecl()));
        boolean isLastBatchOption = parentType.getElementDeclIndex(element) == (parentType.getElementDeclCount() - 1);

		// When the last declared entry of a batch fails, all remaining characters are attached to
		// the result so that the failed entry still carries the rest of the data.
		if (!errors.isEmpty() && isBatchEntry && isLastBatchOption) {
		    result = attemptToFillBatchEntry(result);
		}

		// A missing terminator or postfix delimiter discards the parsed value; the error has
		// already been recorded.
		if (!parseSuffixAndUnsetLimit(context, element, errors)) {
			parentsTree.remove(context);
			return null;
		}
		alignToBorder(context, element, errors);

		if(node != context && null != result) {
			if(isBatchEntry) {
				if(errors.isEmpty()) {
					// The listener decides whether an entry is kept: a null return means it was
					// handled elsewhere and is not added to the parent.
					Object needToAdd = parseListener.onBatchEntryParsed(result);
					if(null != needToAdd) {
						if(isEnabledLogFor(context, Level.DEBUG)) {
							debug(element, context, "Adding batch entry");
						}
						context.addElement(element.getName(), result);
					} else {
						if(isEnabledLogFor(context, Level.DEBUG)) {
							debug(element, context, "Batch entry flushed on client request");
						}
					}
				} else {
					// A failed entry is passed to the listener with its errors and the list is
					// cleared, so the batch continues and the failure does not fail the whole
					// parse.
					ParserException e = new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, context.getName(), parserErrors(errors));
					if(isEnabledLogFor(context, Level.DEBUG)) {
						debug(element, context, "Batch entry failed to parse");
					}
					parseListener.onBatchEntryFailed(result, e);
					errors.clear();
				}
			} else {
				if(errors.isEmpty()) {
					try {
						if(isEnabledLogFor(context, Level.DEBUG)) {
							debug(element, context, "Adding instance");
						}
						// When addElement throws, the value is kept under a generated name by
						// addWrongElement instead of being lost.
						context.addElement(element.getName(), result);
					} catch(Exception e) {
						if(isEnabledLogFor(context, Level.DEBUG)) {
							debug(element, context, "Trying to reconstruct element with value '" + Utils.escape(result.toString()) + "'");
						}
						addWrongElement(context, element, result);
					}
				} else {
					// With errors the value is dropped, so the caller sees an absent element and
					// can roll back.
					result = null;
				}
			}
		}
		if(node != context) {
			parentsTree.remove(context);
		}
		return result;
	}

	/**
	 * Moves the cursor past an ignored element without building a value. Byte word types skip
	 * their width of 1, 2, 4 or 8, unbounded bytes use a fixed length or a length constraint
	 * evaluated against cdo, hex and base64 use the maximum size, other simple types use a fixed
	 * size or run through the nearest terminator, and complex types always run through the nearest
	 * terminator.
	 */
	private void ignoredElement(DataType type, Element element, ComplexDataObject cdo) throws IOException {
		if(type instanceof SimpleDataType) {
			if((element.getType() instanceof UnsignedByteDataType)
					|| (element.getType() instanceof Unsigned1ByteWordDataType)
					|| (element.getType() instanceof Signed1ByteWordDataType)) {
				buffer.skip(1);
			} else if((element.getType() instanceof UnsignedShortDataType)
					|| (element.getType() instanceof Unsigned2ByteWordDataType)
					|| (element.getType() instanceof Signed2ByteWordDataType)) {
				buffer.skip(2);
			} else if((element.getType() instanceof Unsigned4ByteWordDataType)
					|| (element.getType() instanceof UnsignedIntDataType)
					|| (element.getType() instanceof Signed4ByteWordDataType)) {
				buffer.skip(4);
			} else if((element.getType() instanceof Unsigned8ByteWordDataType)
					|| (element.getType() instanceof Signed8ByteWordDataType)) {
				buffer.skip(8);
			} else if(element.getType() instanceof UnboundByteDataType) {
				//if fixed size
				if(((UnboundByteDataType)type).getMaxLength() == ((UnboundByteDataType)type).getMinLength()
						&& ((UnboundByteDataType)type).getMaxLength() > -1) {
					buffer.skip(((UnboundByteDataType)type).getMaxLength());
				} else {
					try {
						// With no length constraint the length is -1; any exception while
						// evaluating the constraint is caught below.
						XPathStatement lengthConstraint = element.getLengthConstraint();
						int length = lengthConstraint == null ? -1
								: IOXPathFactory.getInstance(lengthConstraint).getNumber(cdo).intValue();
						buffer.skip(length);
					} catch(Exception e) {
						// length could not be determined, nothing is skipped
					}
				}
			} else if((element.getType() instanceof HexBinaryDataType) || (element.getType() instanceof Base64BinaryDataType)) {
				int size = ((SimpleDataType)type).getMaxSize();
				buffer.skip(size);
			} else {
				if(((SimpleDataType)type).getMinSize() == ((SimpleDataType)type).getMaxSize()) {
					int idx = ((SimpleDataType)type).getMaxSize();
					buffer.skip(idx);
				} else {
					// A variable-length simple type needs a terminator to find its end, otherwise
					// the parse aborts with a ParserException instead of an entry in the error
					// list.
					if(type.getTerminator() == null) {
						throw new ParserException(
							"Volatile Type Setup Error",
							"Incorrect set up of volatile type.  Must be fixed length or have a terminator.");
					}
					String[] terminators = type.getTerminator();
					int idx = -1;
					int pos = -1;
					int bufferIndex = -1;
					for(int count = 0; count < terminators.length; count++) {
						// The nearest terminator found is kept; until one is found each pass takes
						// its own. The non-short-circuit | guarantees the assignment runs on every
						// pass.
						if((idx == -1) | ((bufferIndex = buffer.indexOf(terminators[count])) != -1 && bufferIndex < idx)) {
							idx = bufferIndex;
							pos = count;
						}
					}
					// indexOf gives an absolute position, so the current offset is subtracted:
					// with the offset at 100 and a two-character terminator found at 110 the skip
					// is 110 + 2 - 100 = 12, which leaves the cursor just past the terminator.
					buffer.skip(idx + terminators[pos].length() - buffer.getLocator().getOffset());
				}
			}
		} else if(type instanceof ComplexDataType) {
			if(type.getTerminator() == null) {
				throw new ParserException(
					"Volatile Type Setup Error",
					"Incorrect set up of volatile type.  Must have a terminator.");
			}
			// Complex ignored elements are skipped only by terminator; a fixed size is not
			// considered here.
			String[] terminators = type.getTerminator();
			int idx = -1;
			int pos = -1;
			int bufferIndex = -1;
			for(int count = 0; count < terminators.length; count++) {
				// Same selection as in the simple branch: the nearest terminator is kept.
				if((idx == -1) | ((bufferIndex = buffer.indexOf(terminators[count])) != -1 && bufferIndex < idx)) {
					idx = bufferIndex;
					pos = count;
				}
			}
			buffer.skip(idx + terminators[pos].length() - buffer.getLocator().getOffset());
		} else {
			throw new ParserException("Volatile Type Setup Error", "Error setting up Volatile Type.");
		}
		// The limits that the prefix step set for this field are dropped, as the suffix step would
		if(!type.isVolatileElement()) {
			// The conditions match those under which parseSuffixAndUnsetLimit releases limits,
			// including the rule that top-level elements see no parent delimiter.
			if(cdo.getType().getDelimiterFieldWrapper() != null) buffer.removeLimit(cdo.getType().getDelimiterFieldWrapper());
			if(null != type.getTerminator() || (!parentsTree.isEmpty() && null != cdo.getType().getDelimiter())) buffer.unsetLimit();
		}
	}

	/**
	 * Consumes what precedes a field and then sets one read limit for its content. A parent
	 * delimiter is consumed always in prefix mode and only after the parent's first child in infix
	 * mode, then an opening wrapper for simple children, then the child's initiator. The limit is
	 * the wrapper if one was found, else the child's terminators, else the parent's delimiters. It
	 * returns false, with an error recorded, when a required delimiter or initiator is missing.
	 */
	private boolean parsePrefixAndSetLimit(ComplexDataObject context, Element element, List errors) throws IOException {
		ComplexDataType parent = context.getType();
		DataType child = element.getType();
		String[] parentTerminators = parent.getTerminator();
		String[] terminators = child.getTerminator();
		String[] initiators = child.getInitiator();
		// The top-level element (nothing on parentsTree) is not a field of its own type, so that
		// type's delimiters do not surround it, as TextualSink writes it.
		String[] delimiters = parentsTree.isEmpty() ? null : parent.getDelimiter();
		String[] delimiterWrappers = parent.getDelimiterFieldWrapper();
		String delimiterWrapper = null;
		boolean quoted = false;
		if(delimiters != null) {
			if(isEnabledLogFor(context, Level.DEBUG)) {
				debug(element, context, "Delimited field found");
			}
			// startsFrom returns the first delimiter in array order that matches at the cursor, or
			// null.
			String delimiter = startsFrom(delimiters);
			if(DelimiterLocationEnum.PREFIX == parent.getDelimiterLocation()) {
				if(null == delimiter) {
					infoNotFound(element, context, "prefix delimiter", delimiters);
					createError(
						ValidationResultEnum.FAILED_DELIMITER_NOT_FOUND,
						context,
						element,
						new EventMessage("expecting ").with(Utils.arrayToStringBuffer(delimiters)),
						errors);
					return false;
				}
				buffer.skip(delimiter.length());
			} else if(DelimiterLocationEnum.INFIX == parent.getDelimiterLocation()) {
				// In infix mode the delimiter separates fields, so it is expected only when
				// context already has children; for "a,b" no delimiter is expected before a and
				// "," is expected before b.
				if(0 < getTotalElementCount(context)) {
					if(null == delimiter) {
						infoNotFound(element, context, "infix delimiter", delimiters);
						createError(
							ValidationResultEnum.FAILED_DELIMITER_NOT_FOUND,
							context,
							element,
							new EventMessage("expecting ").with(Utils.arrayToStringBuffer(delimiters)),
							errors);
						return false;
					}
					buffer.skip(delimiter.length());
				}
			} else if(DelimiterLocationEnum.POSTFIX == parent.getDelimiterLocation()) {
				// ignore it
			}
			// Wrappers are only tried for simple children; when one is found, quoted is set and
			// passed to the limit handler.
			if(!(element.getType() instanceof ComplexDataType) && delimiterWrappers != null) {
				delimiterWrapper = startsFrom(delimiterWrappers);
				if(null != delimiterWrapper) {
					if(isEnabledLogFor(context, Level.INFO)) {
						info(element, context, "Delimited field wraper '" + Utils.escape(delimiterWrapper) + "' found and parsed");
					}
					buffer.skip(delimiterWrapper.length());
					quoted = true;
				}
			}
		}
		if(null != initiators) {
			if(isEnabledLogFor(context, Level.DEBUG)) {
				debug(element, context, "Initiated field found");
			}
			// The initiators are registered with acquireLimit before the match is checked at the
			// cursor.
			buffer.acquireLimit(initiators);
			String initiator = startsFrom(initiators);
			if(null == initiator) {
				infoNotFound(element, context, "initiator", initiators);
				createError(
					ValidationResultEnum.FAILED_INITIATOR_NOT_FOUND,
					context,
					element,
					new EventMessage("expecting ").with(Utils.arrayToStringBuffer(initiators)),
					errors);
				return false;
			}
			buffer.skip(initiator.length());
			if(isEnabledLogFor(context, Level.DEBUG)) {
				debug(element, context, "Initiator '" + Utils.escape(initiator) + "' found and parsed");
			}
		}
		// The limit handler receives the field's delimiters, wrappers, terminators and quoted flag
		// before the limit itself is chosen below.
		buffer.getLimitHandler().setValues(delimiters, delimiterWrappers, terminators, quoted);
		if(null != delimiterWrapper) {
			buffer.setLimit(delimiterWrappers, false);
		}
		else if(null != terminators) {
			buffer.setLimit(terminators, false);
		}
		else if(null != delimiters) {
			// when setting the limit for delimiters, also check the parent's terminators;
			// if one of them occurs earlier in the data then set the limit to them instead
			if (parentTerminators != null && DelimiterLocationEnum.POSTFIX != parent.getDelimiterLocation()) {
				int parentTerminatorIndex = Integer.MAX_VALUE;
				boolean foundParentTerminator = false;
				for (int i = 0; i < parentTerminators.length; i++) {
					int index = buffer.indexOf(parentTerminators[i]);
					if (index != -1 && index < parentTerminatorIndex) {
						parentTerminatorIndex = index;
						foundParentTerminator = true;
					}
				}
				int delimiterIndex = Integer.MAX_VALUE;
				for (int i = 0; i < delimiters.length; i++) {
					int index = buffer.indexOf(delimiters[i]);
					if (index != -1 && index < delimiterIndex) {
						delimiterIndex = index;
					}
				}
				if (foundParentTerminator && parentTerminatorIndex < delimiterIndex) {
					buffer.setLimit(parentTerminators, false);
				}
				else {
					// The second argument is true only for infix delimiters.
					buffer.setLimit(delimiters, DelimiterLocationEnum.INFIX == parent.getDelimiterLocation());
				}
			}
			else {
				buffer.setLimit(delimiters, DelimiterLocationEnum.INFIX == parent.getDelimiterLocation());
			}
		}
		return true;
	}

	/**
	 * Dispatches on the content model. Each content model parser creates a new object when result
	 * is null and returns null when nothing was found. An identifier element is validated here,
	 * and a failure adds an error that makes parseNode drop the value.
	 */
	private ComplexDataObject parseComplexObject(ComplexDataObject context, ComplexDataObject result, Element element, List errors) throws IOException {
		if(isEnabledLogFor(context, Level.DEBUG)) {
			debug(element, context, "Complex node found");
		}
		ComplexDataType complexType = (ComplexDataType)element.getType();
		if(complexType.getContentModel() == ContentModelEnum.SEQUENCE) {
			result = parseSequenceContentModel(context, element, result, errors);
		} else if(complexType.getContentModel() == ContentModelEnum.CHOICE) {
			result = parseChoiceContentModel(context, element, result, errors);
		} else if(complexType.getContentModel() == ContentModelEnum.ALL) {
			result = parseAllContentModel(context, element, result, errors);
		} else {
			if(isEnabledLogFor(context, Level.WARN)) {
				warn(element, context, "Error - content model of complex node is invalid");
			}
			// An unknown content model is recorded as a runtime error and result is returned
			// unchanged.
			createError(ValidationResultEnum.FAILED_RUNTIME_EXCEPTION, result, element, new EventMessage(), errors);
		}
		if(null != result && element.isIdentifier()) {
			validate(context, element, result, errors);
			if(false == errors.isEmpty()) {
				markLastFailurePosition();
			}
		}
		return result;
	}

	/**
	 * Chooses one strategy in this order: non-identifiers in a delimited parent take all available
	 * characters; fixed values must appear literally; fixed sizes come from the accelerator; then
	 * enumerations, booleans, dates, numbers, SWIFT z-character types, and finally the remaining
	 * data or the longest text the pattern accepts. Identifier values are validated at the end,
	 * but branches that return directly skip that check.
	 */
	private Object parseSimpleObject(Element element, ComplexDataObject parent, List errors) throws IOException {
		if(isEnabledLogFor(parent, Level.DEBUG)) {
			debug(element, parent, "Simple node found");
		}
		Object result = null;
		boolean isIdentifier = element.isIdentifier();
		String patternMatch = null;
		SimpleDataType simpleType = (SimpleDataType)element.getType();
		if(!isIdentifier && null != parent.getType().getDelimiter()) {
			if(isEnabledLogFor(parent, Level.DEBUG)) {
				debug(element, parent, "Non identifying element found within a delimited parent");
			}
			// Takes every character the buffer reports as available.
			result = parseAvailableChars(parent, element, errors);
		} else if(!Utils.empty(element.getFixedValue())) {
			if(isEnabledLogFor(parent, Level.DEBUG)) {
				debug(element, parent, "Fixed value node found");
			}
			String str = element.getFixedValue();
			// Fixed value present in data
			if(buffer.startsFrom(str)) {
				// The value is parsed from the fixed string itself and the same number of
				// characters is consumed.
				result = element.parseObject(str);
				buffer.skip(str.length());
			} else {
				if(isEnabledLogFor(parent, Level.INFO)) {
					info(element, parent, "Fixed value '" + Utils.escape(str) + "' not found in data");
				}
				createError(
					ValidationResultEnum.FAILED_FIXED_VALUE_MISMATCH,
					parent,
					element,
					new EventMessage("expecting '").with(Utils.escape(str)).with("'"),
					errors);
			}
		} else {
			int size, acquiredSize;
			// computeFixedSize returns a negative number when the size is not fixed.
			if(0 <= (size = accelerator.computeFixedSize(parent, element, this, element, parent, validationManager))) {
				// found fixed size
				if(isEnabledLogFor(parent, Level.DEBUG)) {
					debug(element, parent, "Fixed size simple node found with length " + size + " characters");
				}
				acquiredSize = size;
				// Without a terminator, parent delimiter or initiator nothing else bounds the
				// field, so the next initiator of an enclosing structure is checked: a size of 10
				// with an initiator 6 characters ahead gives 6, and the field is reported as short
				// instead of reading into the next field.
				if(0 < size
						&& null == simpleType.getTerminator()
						&& null == parent.getType().getDelimiter()
						&& null == simpleType.getInitiator()) {
					acquiredSize = acquireSizeAgainstNextInitiator(element, size);
				}
				if(buffer.available() >= size && acquiredSize >= size) {
					result = parseLimitedChars(size, parent, element, errors);
				} else {
					// not enough data
					if(isEnabledLogFor(parent, Level.DEBUG)) {
						debug(
							element,
							parent,
							"Fixed size "
								+ size
								+ " character value not found in "
								+ Math.min(buffer.available(), acquiredSize)
								+ " characters of available data");
					}
					createError(
						ValidationResultEnum.FAILED_NOT_ENOUGH_DATA,
						parent,
						element,
						new EventMessage("found ").with(Math.min(buffer.available(), acquiredSize)).with(" characters, required ").with(size),
						errors);
				}
			} else if((simpleType.getEnumeration() != null) && (simpleType.getEnumeration().getCount() > 0)) {
				if(isEnabledLogFor(parent, Level.DEBUG)) {
					debug(element, parent, "Variable size, non-terminated simple node found with enumeration");
				}
				Enumeration enumeration = simpleType.getEnumeration();
				int count = enumeration.getCount();
				String str;
				// Values are tried from the last to the first, and the first match wins: with
				// values "A" and "AB" and input "ABC", "AB" is tried first and taken.
				// Case-insensitive matching is only possible for a DefaultEnumeration.
				for(int i = count; i-- > 0 && null == result;) {
					str = enumeration.getValue(i);
					if(isEnabledLogFor(parent, Level.DEBUG)) {
						debug(
							element,
							parent,
							"Attempting to find "
								+ ((enumeration instanceof DefaultEnumeration)
									? ("case-"
										+ (((DefaultEnumeration)enumeration).isCaseSensitive() ? "" : "in")
										+ "sensitive ")
									: "")
								+ "enumeration value '"
								+ str
								+ "'");
					}
					if(buffer.startsFrom(
						str,
						!((enumeration instanceof DefaultEnumeration))
							|| ((DefaultEnumeration)enumeration).isCaseSensitive())) {
						// The characters are taken from the data, so a case-insensitive match
						// keeps the data's spelling rather than the enumeration's.
						result = parseLimitedChars(str.length(), parent, element, errors);
					}
				}
				// The error message lists every allowed value, prefixed by the enumeration's error
				// code when it has one.
				if(null == result) {
					EventMessage eventMessage = new EventMessage();
					// enumeration value not found
					if(enumeration.getErrorCode() == null) {
						eventMessage.with("");
					} else {
						eventMessage.with(enumeration.getErrorCode()).with(": ");
					}
					eventMessage.with("expecting '");
					for(int i = 0; i < count; i++) {
						if(i != 0) {
							eventMessage.with("', '");
						}
						eventMessage.with(Utils.escape(enumeration.getValue(i)));
					}
					eventMessage.with("'");
					if(isEnabledLogFor(parent, Level.INFO)) {
						info(
							element,
							parent,
							"Attempt to find "
								+ ((count > 1) ? "one of " : "")
								+ count
								+ " enumeration value"
								+ ((count == 1) ? "" : "s")
								+ " in data '"
								+ Utils.escape(buffer.lookUp(buffer.available()))
								+ "' failed");
					}
					createError(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, parent, element, eventMessage, errors);
				}
			} else if(simpleType instanceof BooleanDataType) {
				if(isEnabledLogFor(parent, Level.DEBUG)) {
					debug(element, parent, "Variable size, non-terminated boolean node found with no enumeration");
				}
				BooleanDataType booleanType = (BooleanDataType)simpleType;
				String getBooleanPad = booleanType.getPad();
				// All available characters are candidates; leading pad characters consumed by
				// parsePad are subtracted from size.
				size = buffer.available();
				size -= parsePad(getBooleanPad, size);
				String value = buffer.lookUpmost(size);
				if(isEnabledLogFor(parent, Level.DEBUG)) {
					debug(element, parent, "Attempting to parse boolean from '" + Utils.escape(buffer.lookUp(buffer.available())) + "'");
				}
				ParsePosition pp = new ParsePosition(0);
				result = booleanType.parseObject(value, pp);
				int ppIndex = pp.getIndex();
				// On success the parsed characters are consumed, then any trailing pad within the
				// rest of size.
				if(null != result && 0 < ppIndex) {
					// got boolean value
					buffer.skip(pp.getIndex());
					parsePad(getBooleanPad, size - ppIndex);
				} else {
					// not found boolean value in data
					if(isEnabledLogFor(parent, Level.INFO)) {
						info(element, parent, "Boolean value not found in data");
					}
					createError(
						ValidationResultEnum.FAILED_FORMAT_ERROR,
						parent,
						element,
						new EventMessage("expecting '").with(Utils.escape(booleanType.getTrueValue())).with("' or '").with(
							Utils.escape(booleanType.getFalseValue())).with("'"),
						errors);
				}
			} else if(simpleType instanceof GenericDateDataType) {
				if(isEnabledLogFor(parent, Level.DEBUG)) {
					debug(element, parent, "Variable size, non-terminated generic date node found with no enumeration");
				}
				GenericDateDataType dateType = (GenericDateDataType)simpleType;
				String getDataPad = dateType.getPad();
				size = buffer.available();
				size -= parsePad(getDataPad, size);
				String value = buffer.lookUpmost(size);
				if(isEnabledLogFor(parent, Level.DEBUG)) {
					debug(element, parent, "Attempting to parse date from '" + Utils.escape(value) + "'");
				}
				ParsePosition pp = new ParsePosition(0);
				result = dateType.parseObject(value, pp, null);
				int ppIndex = pp.getIndex();
				// When parsing all available characters fails, a type with a format pattern is
				// retried on at most its maximum size; a type without a pattern fails at once.
				if(ppIndex == 0 || result == null) {
					if(null != dateType.getFormatPattern()) {
						value = buffer.lookUpmost(dateType.getMaxSize());
						pp = new ParsePosition(0);
						result = dateType.parseObject(value, pp, null);
						int ppInnerIndex = pp.getIndex();
						if(ppInnerIndex == 0 || result == null) {
							// not found date value in data
							createError(
								ValidationResultEnum.FAILED_FORMAT_ERROR,
								parent,
								element,
								new EventMessage("expecting date in format '").with(Utils.escape(dateType.getFormatPattern())).with("'"),
								errors);
						} else {
							buffer.skip(ppInnerIndex);
							if(isEnabledLogFor(parent, Level.DEBUG)) {
								debug(element, parent, "Assigning value '" + value.substring(0, ppInnerIndex) + "'");
							}
							parsePad(getDataPad, size - ppInnerIndex);
						}
					} else {
						// not found date value in data
						if(isEnabledLogFor(parent, Level.INFO)) {
							info(element, parent, "Date value not found in data");
						}
						createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, new EventMessage(), errors);
					}
				} else {
					// got date
					buffer.skip(pp.getIndex());
					if(isEnabledLogFor(parent, Level.DEBUG)) {
						debug(element, parent, "Assigning value '" + value.substring(0, ppIndex) + "'");
					}
					parsePad(getDataPad, size - ppIndex);
				}
			} else if(simpleType instanceof NumberDataType) {
				if(isEnabledLogFor(parent, Level.DEBUG)) {
					debug(element, parent, "Variable size, non-terminated number node found with no enumeration");
				}
				NumberDataType numberType = (NumberDataType)simpleType;
				String getNumberPad = numberType.getPad();
				// A padded number uses the pad amount as its width. Pad is consumed only up to
				// width minus minimum size: with a width of 8 and a minimum of 1, at most 7 pad
				// characters are consumed, so at least one character is left for the digits.
				if(!Utils.empty(getNumberPad)) {
					size = numberType.getPadAmount();
					if(0 >= size) {
						warn(element, parent, "Padding set to " + size + " character. Probably error.");
						size = Math.min(numberType.getMaxSize(), buffer.available());
					}
					size -= parsePad(getNumberPad, size - numberType.getMinSize());
				} else {
					size = Math.min(numberType.getMaxSize(), buffer.available());
				}
				String value = buffer.lookUpmost(size);
				if(isEnabledLogFor(parent, Level.DEBUG)) {
					debug(element, parent, "Attempting to parse number from '" + Utils.escape(value) + "'");
				}
				ParsePosition pp = new ParsePosition(0);
				// An empty value gives a new default instance of the element instead of an error.
				if(Utils.empty(value)) {
					result = element.createObject();
				} else {
					result = numberType.parseObject(value, true, pp);
					int ppIndex = pp.getIndex();
					if(ppIndex == 0 || result == null) {
						// not found number value in data
						if(isEnabledLogFor(parent, Level.INFO)) {
							info(element, parent, "Number value not found in data");
						}
						createError(
							ValidationResultEnum.FAILED_FORMAT_ERROR,
							parent,
							element,
							new EventMessage("expecting number in format '").with(Utils.escape(numberType.getFormatPattern())).with("'"),
							errors);
					} else {
						// got number
						buffer.skip(ppIndex);
						if(isEnabledLogFor(parent, Level.DEBUG)) {
							debug(element, parent, "Assigning value '" + value.substring(0, ppIndex) + "'");
						}
						parsePad(getNumberPad, size - ppIndex);
					}
				}
			} else if(null != (patternMatch = simpleType.getOriginalPatternMatch())
					&& -1 != patternMatch.indexOf(STRING_SWIFT_Z)
					&& (simpleType.getName().equals(STRING_SWIFT_NARRATIVE_8000)
						|| (simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9000))
						|| (simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9800)))) {
				if(isEnabledLogFor(parent, Level.DEBUG)) {
					debug(element, parent, "The Byzantine irrationality of SWIFT discovered. Try to parse ZChar");
				}
				if(simpleType.getName().equals(STRING_SWIFT_NARRATIVE_8000)
						|| (simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9000))
						|| (simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9800))) {
					result = parseZCharSet(buffer.getOffset(), parent, element, errors);
					return result;
				}
			} else {
				// With neither a terminator nor a parent delimiter the field is cut at the nearest
				// following initiator.
				size = buffer.available();
				if(null == simpleType.getTerminator() && null == parent.getType().getDelimiter()) {
					size = acquireSizeAgainstNextInitiator(element, buffer.available());
				}
				// The text from the cursor through the next colon is checked for a tag: at offset
				// 50 with data ":21:X" the next colon is at 53, so the length is 4 and ":21:" is
				// tested; a match means the field is absent and null is returned without an error.
				if(PatternTypeEnum.SWIFT == simpleType.getPatternType() && 3 < buffer.available()) {
					int offset = buffer.getOffset();
					int end = buffer.indexOf(":", offset + 1) - offset + 1;
					if(0 < end && PATTERN_SWIFT_TAG.matches(buffer.lookUp(end))) {
						return null;
					}
					// parentsTree.get(2) is the third object outward from this field, and its
					// string form must start with ":41" for the phrase to be left alone.
					if(size > 0 && (PATTERN_CREDIT_AVAILABILITY_OPTIONS.matches(buffer.lookUp(size)))
							&& (parentsTree.size() > 2)
							&& (parentsTree.get(2).toString().startsWith(":41"))) {
						return null;
					}
				}
				if(null == simpleType.getPatternMatch()) {
					if(isEnabledLogFor(parent, Level.DEBUG)) {
						debug(element, parent, "Assigning remaining data");
					}
					// When more data is available than the maximum size, only the maximum is
					// parsed; if that fails a not-enough-data error is added as well.
					if(size <= simpleType.getMaxSize()) {
						result = parseLimitedChars(size, parent, element, errors);
					} else {
						result = parseLimitedChars(simpleType.getMaxSize(), parent, element, errors);
						if(null == result) {
							createError(
								ValidationResultEnum.FAILED_NOT_ENOUGH_DATA,
								parent,
								element,
								new EventMessage("found ").with(size).with(" characters, required ").with(simpleType.getMaxSize()),
								errors);
						}
					}
					return result;
				} else {
					if(isEnabledLogFor(parent, Level.DEBUG)) {
						debug(element, parent, "Variable size, pattern based node found");
					}
					String pattern = simpleType.getPatternMatch();
					String value = null;
					// Starts with every candidate character and drops one from the end at a time,
					// so the longest text that Utils.matches accepts is used.
					while(0 < size && !Utils.matches((value = buffer.lookUp(size)), pattern)) {
						// shrink until the pattern matches
						size--;
					}
					// When nothing remains and the pattern accepts the empty string, an empty
					// value is parsed.
					if((0 >= size) && Utils.matches("", pattern)) {
						value = "";
					}
					// A value shorter than the computed minimum size is not parsed; the cursor
					// stays put and no error is added here.
					if(size >= accelerator.computeMinSize(parent, element, this, element, parent,validationManager)&& value != null) {
						try {
							if(isEnabledLogFor(parent, Level.DEBUG)) {
								debug(element, parent, "Attempting to parse '" + Utils.escape(value) + "'");
							}
							result = element.parseObject(value);
							buffer.skip(value.length());
							return result;
						} catch(ParserException re) {
							createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, re, errors);
						}
					}
				}
			}
		}

		// A failed identifier returns null and marks the failure offset; the error is already in
		// the list.
		if(null != result && isIdentifier) {
			// the node is identifier. checks it to be sure about it
			validate(parent, element, result, errors);
			if(false == errors.isEmpty()) {
				markLastFailurePosition();
				return null;
			}
		}
		return result;
	}

	/**
	 * Reverses parsePrefixAndSetLimit after the content: it removes the wrapper limit and consumes
	 * a closing wrapper, releases the limit, then consumes the child's terminator and, in postfix
	 * mode, the parent's delimiter. It returns false, with an error recorded, when a required
	 * terminator or delimiter is missing.
	 */
	private boolean parseSuffixAndUnsetLimit(ComplexDataObject context, Element element, List errors) throws IOException {
		ComplexDataType parent = context.getType();
		DataType child = element.getType();
		// remove closing wrapper
		if(parent.getDelimiterFieldWrapper() != null && buffer.removeLimit(parent.getDelimiterFieldWrapper())) {
			String sign = startsFrom(parent.getDelimiterFieldWrapper());
			if(null != sign) {
				// contains starting wrapper, remove ending wrapper
				if(isEnabledLogFor(context, Level.DEBUG)) {
					debug(element, context, "Delimiter wraper '" + Utils.escape(sign) + "' found and parsed");
				}
				buffer.skip(sign.length());
			}
		}
		// The same rule as in the prefix step: the top-level element sees no parent delimiters.
		String[] delimiters = parentsTree.isEmpty() ? null : parent.getDelimiter();
		// Remove termination value
		if(null != child.getTerminator() || null != delimiters) {
			buffer.unsetLimit();
		}
		if(null != child.getTerminator()) {
			// checkTerminator also accepts a "\000" terminator at the end of the input.
			String sign = checkTerminator(child.getTerminator());
			if(null == sign) {
				infoNotFound(element, context, "terminator", child.getTerminator());
				createError(
					ValidationResultEnum.FAILED_TERMINATOR_NOT_FOUND,
					context,
					element,
					new EventMessage("expecting ").with(Utils.arrayToStringBuffer(child.getTerminator())),
					errors);
				return false;
			}
			buffer.skip(sign.length());
			if(isEnabledLogFor(context, Level.DEBUG)) {
				debug(element, context, "Terminator '" + Utils.escape(sign) + "' found and parsed");
			}
		}
		if(delimiters != null && parent.getDelimiterLocation() == DelimiterLocationEnum.POSTFIX) {
			// The delimiters are registered with acquireLimit before they are matched, as the
			// initiators are in the prefix step.
			buffer.acquireLimit(delimiters);
			String sign = startsFrom(delimiters);
			if(null == sign) {
				infoNotFound(element, context, "postfix delimiter", parent.getDelimiter());
				createError(
					ValidationResultEnum.FAILED_DELIMITER_NOT_FOUND,
					context,
					element,
					new EventMessage("expecting ").with(Utils.arrayToStringBuffer(parent.getDelimiter())),
					errors);
				return false;
			}
			buffer.skip(sign.length());
			if(isEnabledLogFor(context, Level.DEBUG)) {
				debug(element, context, "Delimiter '" + Utils.escape(sign) + "' found and parsed");
			}
		}
		return true;
	}

	/**
	 * Parses an all group: each declaration may appear at most once, in any order. Every remaining
	 * declaration is tried from the same mark until one parses; that one is counted, its order
	 * recorded and removed from the pool. The loop ends when none parses, with an error if
	 * mandatory elements are missing, and null is returned when nothing at all was found.
	 */
	private ComplexDataObject parseAllContentModel(ComplexDataObject context, Element element, ComplexDataObject node, List errors) throws IOException {
		if(isEnabledLogFor(context, Level.DEBUG)) {
			debug(element, context, "Content model 'all' found");
		}
		if(node == null) {
			node = (ComplexDataObject)element.createObject();
		}
		Object o;
		List localErrors;
	    HashMap comps = new HashMap();
	    int mandatoryElementCount = 0;

		int elementDeclCount = node.getElementDeclCount();
		for(int i = 0; i < elementDeclCount; i++) {
			DataComponent t = node.getElementDecl(i);
			// Only 0..1 and 1..1 are allowed; any other declaration is reported but stays in the
			// pool and is still tried.
			if((t.getMinCardinality() <= 1) && (t.getMaxCardinality() == 1)) {
				if(t.getMinCardinality() > 0) {
					mandatoryElementCount++;
				}
			} else {
				// fail for invalid cardinality
				if(isEnabledLogFor(context, Level.WARN)) {
					warn(element, context, "Content model 'all' element cardinality other than 0..1 or 1 not allowed");
				}
				createError(
					ValidationResultEnum.FAILED_CARDINALITY_TEST,
					node,
					element,
					new EventMessage(),
					errors);
			}
			// The stored minimum later decides whether a match counts as mandatory (1) or optional
			// (0).
			comps.put(t, new Integer(t.getMinCardinality()));
		}
		int mandatoryElementsFound = 0;
		int optionalElementsFound = 0;
		while (!comps.isEmpty()) {
			Element elementDecl=null;
			DataReader.Locator backPoint=buffer.mark();
			// for each of the element decls in the all group
			java.util.Enumeration e = new EnumToIter(comps.keySet().iterator());
			o = null;
			while(e.hasMoreElements() && null == o) {
				elementDecl = (Element)e.nextElement();
				if(elementDecl instanceof VirtualElement) {
					continue;
				}
				// roll back
				buffer.rollback(backPoint);
				// call parseNode with a new errors buffer
				localErrors = new ArrayList();
				backPoint = buffer.mark();
				o = parseNode(null, elementDecl, node, localErrors);
				if(null != o) {
					// if no errors then add errors to main list and update mandatoryElementsFound
					// or optionalElementsFound count
					node.setOrder(node.getElementDeclIndex(elementDecl),mandatoryElementsFound+optionalElementsFound);
					errors.addAll(localErrors);
				}
			}
			// elementDecl still holds the declaration that just parsed, because the inner loop
			// stops as soon as o is set.
			if(null != o) {
				Integer in = (Integer)comps.get(elementDecl);
				if(0 < in.intValue()) {
					mandatoryElementsFound++;
				} else {
					optionalElementsFound++;
				}
				comps.remove(elementDecl);
			} else {
				// check set for missing mandatory elements
				if(mandatoryElementsFound < mandatoryElementCount) {
					if(isEnabledLogFor(context, Level.INFO)) {
						info(element, context, "All missing mandatory elements");
					}
					createError(ValidationResultEnum.FAILED_SET_MISSING_MANDATORY_ELEMENTS, node, element, new EventMessage(), errors);
				} else if(context.getType().getContentModel() == ContentModelEnum.ALL && !buffer.ready()) {
					buffer.rollback(backPoint);
				} else {
					buffer.rollback(backPoint);
				}
				break;
			}
		}

		// A group with nothing found is reported as absent.
		if(0 == mandatoryElementsFound + optionalElementsFound) {
			node = null;
		}
		return node;
	}

	/**
	 * Adapts an Iterator to the Enumeration interface for the declaration loop in
	 * parseAllContentModel.
	 */
	private class EnumToIter implements java.util.Enumeration {

		private Iterator iterator;

		public EnumToIter(Iterator it) {
			super();
			iterator = it;
		}

		public boolean hasMoreElements() {
			return iterator.hasNext();
		}

		public Object nextElement() {
			return iterator.next();
		}
	}

	/**
	 * Tries each declaration in order from the same mark; the first that parses without errors is
	 * kept. A failed attempt is rolled back and any child it added is removed. A declaration whose
	 * cardinality is not exactly 1 ends the search with an error, and when nothing matched, the
	 * collected errors and a choice-not-found error are added and null is returned.
	 */
	private ComplexDataObject parseChoiceContentModel(ComplexDataObject context, Element element, ComplexDataObject node, List errors) throws IOException {
		if(isEnabledLogFor(context, Level.DEBUG)) {
			debug(element, context, "Content model 'choice' found");
		}
		if(node == null) {
			node = (ComplexDataObject)element.createObject();
		}
		if(node.getElementDeclCount() == 0) {
			// A choice with no declarations is a schema error and is thrown as a RuntimeException.
			throw new RuntimeException("Content model 'choice' has no elements");
		}
		Object o = null;
		List localErrors;
		List allErrors = new ArrayList();

		int elementDeclCount = node.getElementDeclCount();
		for(int i = 0; i < elementDeclCount; i++) {
			DataReader.Locator backPoint = buffer.mark();
			if((node.getElementDecl(i).getMinCardinality() == 1) && (node.getElementDecl(i).getMaxCardinality() == 1)) {
				Element elementDecl = node.getElementDecl(i);
				if(elementDecl instanceof VirtualElement) {
					continue;
				}
				localErrors = new ArrayList();
				o = parseNode(null, elementDecl, node, localErrors);
				if((null == o) || (0 != localErrors.size())) {
					// Errors from failed alternatives are reported only when no alternative
					// succeeds.
					allErrors.addAll(localErrors);
					buffer.rollback(backPoint);
					if(null != o) {
						node.removeElements(elementDecl.getName());
					}
				} else {
					break;
				}
			} else {
				if(isEnabledLogFor(context, Level.WARN)) {
					warn(
						element,
						context,
						"Content model 'choice' element with other than fixed cardinality of 1 not yet implemented");
				}
				createError(
					ValidationResultEnum.FAILED_CHOICE_SUBFIELD_COUNT,
					context,
					element,
					new EventMessage(),
					errors);
				break;
			}
		}
		if(null == o) {
			if(isEnabledLogFor(context, Level.DEBUG)) {
				debug(element, context, "Content model 'choice' element not found");
			}
			errors.addAll(allErrors);
			createError(
				ValidationResultEnum.FAILED_CHOICE_ELEMENT_NOT_FOUND,
				context,
				element,
				new EventMessage("Content model 'choice' element not found"),
				errors);
			node = null;
		}
		return node;
	}

	/**
	 * Parses declarations in the accelerator's order, each repeated up to its maximum cardinality,
	 * with -1 meaning unbounded, every attempt starting from a mark. An instance that parses with
	 * errors is counted, its errors are kept, and parsing moves to the next declaration. A
	 * declaration found fewer times than its minimum adds its errors and a cardinality error and
	 * ends the sequence.
	 */
	private ComplexDataObject parseSequenceContentModel(ComplexDataObject context, Element element, ComplexDataObject node, List errors) throws IOException {
		if(isEnabledLogFor(context, Level.DEBUG)) {
			debug(element, context, "Sequence node found");
		}
		if(node == null) {
			node = (ComplexDataObject)element.createObject();
		}
		ComplexDataType complexType = (ComplexDataType)element.getType();
		int totalElementsAdded = 0;
		List allErrors = new ArrayList();
		Iterator elements = accelerator.getList(node).iterator();
		while(elements.hasNext()) {
			Element elementDecl = (Element)elements.next();
			// The maximum is computed per declaration from the node being filled and the enclosing
			// context.
			long maxCardinality = accelerator.computeMaxCardinality(node, elementDecl, this, element, context,validationManager);
			if(isEnabledLogFor(context, Level.DEBUG)) {
				debug(
					element,
					context,
					"Maximum cardinality of "
						+ elementDecl.getName()
						+ " is "
						+ ((maxCardinality == -1L) ? "unbounded" : String.valueOf(maxCardinality)));
			}
			long currentCardinality = 0;
			int minCardinality = elementDecl.getMinCardinality();
			// -1 stands for unbounded cardinality
			while(-1L == maxCardinality || currentCardinality < maxCardinality) {
				List localErrors = new ArrayList();
				DataReader.Locator backPoint = buffer.mark();
				Object o = parseNode(null, elementDecl, node, localErrors);
				if(null != o) {
					currentCardinality++;
					totalElementsAdded++;
					errors.addAll(localErrors);
					// Only a clean instance lets the loop try the same declaration again.
					if(localErrors.isEmpty()) {
						continue;
					}
				} else if(currentCardinality >= minCardinality) {
				    // cardinality is legal so
					// field was not present so rollback but check to see if it is a delimiter place holder
					if (complexType.isDelimiterPlaceholder() &&
							1 > currentCardinality) {
						if(isEnabledLogFor(node, Level.DEBUG)) {
							debug(elementDecl, node, "Parsing of " + elementDecl.getName() + " failed, optional field not present");
						}
					}
					// an ignored element that was skipped returns null with no error, and its skip stands
					else if(!elementDecl.isIgnoredElement() || !localErrors.isEmpty()) {
						buffer.rollback(backPoint);
					}
				} else {
					// Below the minimum an ignored element still counts as one instance, because
					// ignoredElement returns null even after skipping its data.
					if(elementDecl.isIgnoredElement()) {
						currentCardinality++;
						totalElementsAdded++;
						continue;
					}

					if(isEnabledLogFor(context, Level.DEBUG)) {
						debug(element, context, "Parsing of " + elementDecl.getName() + " failed, rolling back to previous offset");
					}
					buffer.rollback(backPoint);
					// Errors of a mandatory instance are held back and only reported when the
					// cardinality check below fails.
					allErrors.addAll(localErrors);
				}
				break;
			}
			if(isEnabledLogFor(context, Level.DEBUG)) {
				debug(
					element,
					context,
					"Found a total of "
						+ currentCardinality
						+ " instance"
						+ ((currentCardinality == 1) ? "" : "s")
						+ " of "
						+ elementDecl.getName());
			}

			// Declarations after the first one found too few times are never tried.
			if(currentCardinality < minCardinality) {
				if(isEnabledLogFor(context, Level.DEBUG)) {
					debug(element, context, "The correct cardinality of " + elementDecl.getName() + " has not been found");
				}
				errors.addAll(allErrors);
				createError(
					ValidationResultEnum.FAILED_CARDINALITY_TEST,
					node,
					elementDecl,
					new EventMessage("found ").with(currentCardinality).with(" instances, expected ").with(minCardinality),
					errors);
				break;
			}
		}
		// A type with an initiator is treated as present even when it has no children, since its
		// initiator was matched.
		if(0 == totalElementsAdded && null == complexType.getInitiator()) {
			node = null;
		}
		return node;
	}

	/**
	 * Runs only when no errors have been recorded so far. When parent is value the complex object
	 * validates itself. Inside a SWIFT field, found at parentsTree.get(1), only the qualifier and
	 * data source scheme components are validated, unless the scheme field is undeclared or empty
	 * in parent; other components return without validation. A ValidationException counts as a
	 * failure.
	 */
	private void validate(ComplexDataObject parent, Element comp, Object value, List errors) {
		DataType type = comp.getType();
		boolean valid = true;
		if(errors.isEmpty()) {
			if(isEnabledLogFor(parent, Level.DEBUG)) {
				debug(comp, parent, "Validating...");
			}
			try {
				if(parent == value) {
					valid = type.validateProperties(value, comp, parent, validationManager, true);
				} else {
					if ((2 <= parentsTree.size())
							&& ((ComplexDataObject)parentsTree.get(1)).getType() instanceof SwiftFieldDataType) {
						SwiftFieldDataType t = (SwiftFieldDataType)((ComplexDataObject)parentsTree.get(1)).getType();
						String dssName = t.getDataSourceSchemeFieldName();
						String compName = comp.getName();
						if(Utils.equals(t.getQualifierFieldName(), compName)
								|| Utils.equals(dssName, compName)
								|| !parent.containsElementDecl(dssName)
								|| 0 >= parent.getElementCount(dssName)) {
							valid = type.validateProperties(value, comp, parent, validationManager, true);
						} else {
							return;
						}
					} else {
						valid = type.validateProperties(value, comp, parent, validationManager, true);
					}
				}
			} catch(ValidationException ve) {
				// a validation exception means the value is not valid
				valid = false;
			}
			if(valid) {
				if(isEnabledLogFor(parent, Level.DEBUG)) {
					debug(comp, parent, "... passed validation");
				}
			} else {
				if(isEnabledLogFor(parent, Level.INFO)) {
					info(comp, parent, "... failed validation");
				}
				createError(
					ValidationResultEnum.FAILED,
					parent,
					comp,
					new EventMessage("....failed validation"),
					errors);
			}
		}
	}

	/**
	 * Skips padding after a complex element whose type sets a border.
	 */
	private void alignToBorder(ComplexDataObject ctx, Element element, List errors) throws IOException {
		DataType type = element.getType();
		if(type instanceof ComplexDataType) {
			AlignToBorder atb = ((ComplexDataType)type).getAlignToBorder();
			if(null == atb) {
				return;
			}
			// The distance to the next multiple of the border. With border 8 and offset 13 the
			// amount is 8 - 5 = 3. When the offset is already aligned the amount is zero.
			int amount = (atb.getBorder() - buffer.getOffset() % atb.getBorder()) % atb.getBorder();
			if(isEnabledLogFor(ctx, Level.DEBUG)) {
				// Only when debug logging is on are the padding characters checked; characters
				// that do not match are still skipped and a message is logged.
				int actual = buffer.skipIf(atb.getCharacter(), amount);
				if(actual < amount) {
					buffer.skip(amount - actual);
					debug(element, ctx, "Character for align is not respect specified");
				}
			} else {
				buffer.skip(amount);
			}
		}
	}

	/**
	 * Passes every character the buffer reports as available to parseLimitedChars.
	 */
	private Object parseAvailableChars(ComplexDataObject parent, Element element, List errors) throws IOException {
		return parseLimitedChars(buffer.available(), parent, element, errors);
	}

	/**
	 * Parses exactly n characters. Fewer than the minimum size is an error and returns null. An
	 * empty value for an enumerated type returns null without an error. The cursor advances by n
	 * only when parsing succeeds, and a ParserException is recorded with the cursor left in place.
	 */
	private Object parseLimitedChars(int n, ComplexDataObject parent, Element element, List errors) throws IOException {
		int minSize = accelerator.computeMinSize(parent, element, this, element, parent, validationManager);
		if(n < minSize) {
			// Attempt to assign data rejected as less than minimum size
			if(isEnabledLogFor(parent, Level.DEBUG)) {
				debug(element, parent, "Attempt to assign " + n + " characters rejected - less than minimum size");
			}
			createError(
				ValidationResultEnum.FAILED_NOT_ENOUGH_DATA,
				parent,
				element,
				new EventMessage("found ").with(n).with(" characters, required ").with(minSize),
				errors);
			return null;
		}
		Object o = null;
		try {
			String value = buffer.lookUpmost(n);
			if(value.equals("") && element.getType().getEnumeration() != null) {
				return null;
			}
			if(isEnabledLogFor(parent, Level.DEBUG)) {
				debug(
					element,
					parent,
					"Attempting to parse " + n + " characters of data: '" + Utils.escape(value) + "'");
			}
			o = element.parseObject(value);
			buffer.skip(n);
			if(isEnabledLogFor(parent, Level.DEBUG)) {
				debug(element, parent, "Assigning '" + Utils.escape(o == null ? null : o.toString()) + "'");
			}
		} catch(ParserException re) {
			createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, re, errors);
		}
		return o;
	}

	/**
	 * Keeps a value that the parent would not accept under a generated element name, so the data
	 * stays in the tree.
	 */
	private void addWrongElement(ComplexDataObject context, Element element, Object value) {
		TagName name = generateNewName(context, element.getName());
		LoaderUtils.addFakeElement(context, element, name, value, element.getType() instanceof SimpleDataType);
		if(isEnabledLogFor(context, Level.DEBUG)) {
			debug(element, context, "Adding value '" + Utils.escape(value == null ? null : value.toString()) + "' as bad data");
		}
	}

	/**
	 * Looks up the generated name in context and declares a simple element only the first time, so
	 * later calls reuse the same declaration.
	 */
	private Element addTextElement(ComplexDataObject context) {
		Element result;
		TagName name = generateNewName(context, "redundant");
		if(!context.containsElementDecl(name.getName())) {
			result = LoaderUtils.createFakeSimpleElement(name);
			context.addElementDecl(result);
		} else {
			result = context.getElementDecl(name.getName());
		}
		return result;
	}

	/**
	 * The listener may supply a name derived from the original; without one the name "error" is
	 * used, with an empty second part.
	 */
	private TagName generateNewName(ComplexDataObject parent, String original) {
		String result = null;
		ParseListener parseListener = getParseListener();
		if(null != parseListener) {
			result = parseListener.generateFailedName(original);
		}
		if(null == result) {
			result = "error";
		}
		return new TagName(result, "");
	}

	/**
	 * Keeps the furthest offset, so an earlier failure never lowers it.
	 */
	private void markLastFailurePosition() {
		lastFailureOffset = Math.max(lastFailureOffset, buffer.getOffset());
	}

	/**
	 * Consumes all remaining characters. A complex result stores them under a generated text
	 * element; otherwise they are appended to the result's string form, so "AB" with "CD"
	 * remaining gives "ABCD", and a null result becomes the text alone.
	 */
	private Object attemptToFillBatchEntry(Object result) throws IOException {
	    String value = buffer.read(buffer.available());
        if (null != value) {
            if (result instanceof ComplexDataObject) {
                Element ne = addTextElement((ComplexDataObject)result);
                ((ComplexDataObject)result).addElement(ne.getName(), value);
            }
            else {
                result = null != result ? result.toString() + value : value;
            }
        }
        return result;
	}

	/**
	 * Tries the signs in array order and returns the first match. A "\000" sign matches the end of
	 * input as an empty string, so nothing is consumed for it; while data remains it is matched
	 * literally.
	 */
	private String checkTerminator(String[] sign) throws IOException {
		String newSign = null;
		for(int i = 0; i < sign.length && newSign == null; i++) {
			if(sign[i].equals("\000") && !buffer.ready()) {
				newSign = "";
			} else {
				newSign = startsFrom(new String[]{sign[i]});
			}
		}
		return newSign;
	}

	/**
	 * Array order decides between overlapping signs: with {",", ",,"} and input ",,x" the result
	 * is ",".
	 */
	private String startsFrom(String sign[]) throws IOException {
		int i = 0;
		for(; i < sign.length && !buffer.startsFrom(sign[i]); i++)
			;
		if(sign.length > i) {
			return sign[i];
		}
		return null;
	}

	/**
	 * Returns how many characters skipIf consumed, or 0 when no pad is set.
	 */
	private int parsePad(String t, int size) throws IOException {
		if(!Utils.empty(t)) {
			return buffer.skipIf(t, size);
		}
		return 0;
	}

	/**
	 * Shortens max to the nearest initiator that can follow the element in an enclosing structure.
	 * It walks parentsTree from the innermost parent outward, and at each level asks the
	 * accelerator for the initiators following the current element, then converts their absolute
	 * positions to a length: at offset 200 with max 30 and an initiator at 212 the result is 12.
	 * The walk stops at an element with a terminator or at a non-optional enclosing element, and
	 * returns early at 0.
	 */
	private int acquireSizeAgainstNextInitiator(Element e, int max) throws IOException {
		Iterator parents = parentsTree.iterator();
		Element element = e;
		int result = max;
		while(parents.hasNext()) {
			ComplexDataObject parent = (ComplexDataObject)parents.next();
			String[] signs = accelerator.findNextInitiator(parent, element, validationManager);
			DataType type = element.getType();
			if(null != signs && null == type.getTerminator()) {
				for(int i = 0; i < signs.length; i++) {
					int last = buffer.indexOf(signs[i]);
					int offset = buffer.getOffset();
					if(0 <= last && last < offset + result) {
						result = last - offset;
						if(0 == result) {
							return 0;
						}
					}
				}
			}
			if(type.getTerminator() != null) {
				break;
			}
			element = parent.getDefiningElementDecl();
			if(!element.isOptional()) {
				break;
			}
		}
		return result;
	}

	/**
	 * Finds the end of a SWIFT z-character field with the limit released. The 9800 type runs to
	 * CRLF "-}", the others run to the next CRLF ":" or else to the next CRLF; at offset 100 with
	 * CRLF ":" at 140 this gives 40 characters. When no end is found, null is returned without an
	 * error. The limit is then set to CRLF.
	 */
	private Object parseZCharSet(int startPosition, ComplexDataObject context, Element element, List errors) throws IOException {
		int endOfMessage;
		buffer.unsetLimit();
		Object result = null;
		if(element.getType().getName().equals(STRING_SWIFT_ENVELOPE_9800)) {
			endOfMessage = buffer.indexOf(STRING_SWIFT_EOM);
			if(endOfMessage != -1) {
				result = parseLimitedChars(endOfMessage - startPosition, context, element, errors);
			} else {
				if(isEnabledLogFor(context, Level.INFO)) {
					info(element, context, "Attempting to parse field 77S and CrLf-} not found before end of message");
				}
			}
		} else {
			int nextSwiftTag = buffer.indexOf(STRING_SWIFT_NEXT_TAG, startPosition);
			int endOfBlock = buffer.indexOf(STRING_SWIFT_EOB, startPosition);
			if(nextSwiftTag != -1) {
				result = parseLimitedChars(nextSwiftTag - startPosition, context, element, errors);
			} else if(endOfBlock != -1) {
				result = parseLimitedChars(endOfBlock - startPosition, context, element, errors);
			}
		}
		buffer.setLimit(new String[]{STRING_SWIFT_EOB}, false);
		return result;
	}


	/**
	 * The level is checked on the logger of the outermost object being parsed, falling back to
	 * cdo.
	 */
	final boolean isEnabledLogFor(ComplexDataObject cdo, Level level) {
		return getLog(cdo).isEnabledFor(level);
	}


	private Logger getLog(ComplexDataObject backup) {
		// getLast is the outermost entry, because new contexts are added at the front.
		ComplexDataObject root = parentsTree.isEmpty() ? null :  (ComplexDataObject)parentsTree.getLast();
		if(root != null) {
			backup = root;
		}
		return backup.getLog();
	}

	/**
	 * Logs only at debug level, and uses the plural when more than one sign was expected.
	 */
	private void infoNotFound(Element directParent, ComplexDataObject cdo, String text, String[] limits) {
		if(isEnabledLogFor(cdo, Level.DEBUG)) {
			debug(directParent, cdo, "The "
				+ text
				+ ((limits.length == 1) ? "" : "s")
				+ " "
				+ Utils.escape(
					Utils.arrayToStringBuffer(limits).toString())
				+ " has not been found in '"
				+ Utils.escape(buffer.get20Characters())
				+ "'");
		}
	}

	/**
	 * Messages are prefixed with the current path from computeCurrentPath.
	 */
	void warn(Element directParent, ComplexDataObject cdo, String text) {
		String message = computeCurrentPath(directParent, cdo) + ": " + text;
		getLog(cdo).warn(message);
	}

	void info(Element directParent, ComplexDataObject cdo, String text) {
		String message = computeCurrentPath(directParent, cdo) + ": " + text;
		getLog(cdo).info(message);
	}

	void debug(Element directParent, ComplexDataObject cdo, String text) {
		String message = computeCurrentPath(directParent, cdo) + ": " + text;
		getLog(cdo).debug(message);
	}

	/**
	 * Warns when the data starts with an XML prolog.
	 */
	private List checkTheTextualBelonging(ComplexDataObject context) throws IOException {
		List warnings = new ArrayList();
		String starts = buffer.lookUp(XML_PROLOG.length());
		// A match only adds a warning; the parse goes on and the warning is reported only if
		// errors follow.
		if(XML_PROLOG.equalsIgnoreCase(starts)) {
			warnings.add(new ParserError(
				ValidationResultEnum.FAILED,
				context,
				context.getDefiningElementDecl(),
				"Could not parse data using Textual source, found <?xml. Try using XML source",
				"/",
				0,
				1,
				1));
		}
		return warnings;
	}

	/**
	 * Joins the names from the outermost to the innermost object with '/', then adds context
	 * unless it is the front entry, and directParent unless it is the front entry's defining
	 * element. With parentsTree holding Field, Record and Root from the front, context Field and
	 * directParent Amount, the path is "Root/Record/Field/Amount".
	 */
	private StringBuffer computeCurrentPath(Element directParent, ComplexDataObject context) {
		StringBuffer result = new StringBuffer();
		ListIterator parents = parentsTree.listIterator(parentsTree.size());
		while (parents.hasPrevious()) {
			ComplexDataObject parent = (ComplexDataObject) parents.previous();
			result.append(parent.getName());
			if (parents.hasPrevious()) {
				result.append('/');
			}
		}
		if(null != context && (parentsTree.isEmpty() || context != parentsTree.get(0))) {
			if(0 != result.length()) {
				result.append('/');
			}
			result.append(context.getName());
		}
		if(null != directParent
				&& (parentsTree.isEmpty() || directParent != ((ComplexDataObject)parentsTree.get(0)).getDefiningElementDecl())) {
			if(0 != result.length()) {
				result.append('/');
			}
			result.append(directParent.getName());
		}
		if(0 == result.length() && null != directParent) {
			result.append(directParent.getName());
		}
		return result;
	}

	/**
	 * Records the offset, line and column at the time of the call, so errors must be created
	 * before the cursor moves on.
	 */
	private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component,
			EventMessage eventMessage, List errors) {
		errors.add(new ParserError(reason, context, component, eventMessage, computeCurrentPath(
			component,
			context),
			buffer.getOffset(),
			buffer.getLineNumber(),
			buffer.getColumnNumber()));
	}

	private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component,
			Exception exception, List errors) {
		errors.add(new ParserError(reason, context, component, exception, computeCurrentPath(
			component,
			context),
			buffer.getOffset(),
			buffer.getLineNumber(),
			buffer.getColumnNumber()));
	}

	/**
	 * Modifies the given list in two passes. The first drops an error when the error before it has
	 * a field name that starts with its own, so after "Root/Rec/Amount" the error for "Root/Rec"
	 * is removed. The second drops errors on identifier elements, unless that would leave none, in
	 * which case the result of the first pass is returned.
	 */
	private ParserError[] parserErrors(List errors) {
		Iterator it = errors.iterator();
		if(it.hasNext()) {
			ParserError last = (ParserError)it.next();
			while(it.hasNext()) {
				ParserError current = (ParserError)it.next();
				if(last.getFieldName().startsWith(current.getFieldName())) {
					it.remove();
				}
				last = current;
			}
		}
		// The copy keeps the result of the first pass for the case where removing identifier
		// errors empties the list.
		List errorsTemp = new ArrayList(errors);
		for(it=errors.iterator(); it.hasNext();) {
			DataComponent component = ((ParserError)it.next()).getComponent();
			if(component instanceof Element && ((Element)component).isIdentifier()) {
				it.remove();
			}
		}
		if(errors.isEmpty()) {
			errors = errorsTemp;
		}
		return (ParserError[])errors.toArray(new ParserError[errors.size()]);
	}

	/**
	 * A delimited batch is always valid; otherwise every entry type needs a terminator, and a type
	 * with no entries passes.
	 */
	private boolean isValidBatch(ComplexDataType batch) {
		//Non-terminated batches are okay if delimited
		if(null != batch.getDelimiter()) {
			return true;
		}
		int elementDeclCount = batch.getElementDeclCount();
		for(int i = 0; i < elementDeclCount; i++) {
			DataType entry = batch.getElementDecl(i).getType();
			if(null == entry.getTerminator()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts children over all declarations of obj; the infix check only asks whether this is
	 * above zero.
	 */
	private int getTotalElementCount(ComplexDataObject obj) {
	    int count = 0;
	    int eDeclCount = obj.getElementDeclCount();
	    for (int i=0; i<eDeclCount; i++ ) {
	        Element e = obj.getElementDecl(i);
	        count += obj.getElementCount(e.getName());
	    }
	    return count;
	}

	private void printProperties(ComplexDataObject context) {
		getLog(context).debug("Starting parse with affected properties:");
		getLog(context).debug("End of data is required: " + (endOfDataRequired ? "yes" : "no"));
		getLog(context).debug("Look ahead: " + lookAhead);
		getLog(context).debug("Look behind: " + lookBehind);
		// When no encoding is set the log shows UTF-8; this line only affects the logged text.
		getLog(context).debug("Income data charset: " +  (getEncoding() != null ? getEncoding() : "UTF-8"));
		if(null != context.getDefiningElementDecl()) {
			getLog(context).debug("Expected element: " + context.getDefiningElementDecl().getClass().getName());
		} else {
			getLog(context).debug("Expected element was not specified");
		}
	}

}
