/*
 * Reads one block-structured financial text message from the buffer of the wrapping SwiftSource
 * and builds it as a tree of ComplexDataObject children. readObject resets per-parse state and
 * then picks a path: a FIN message, a GPA message, a bare block 4 body, or, for a non-root
 * context, a direct annotation-driven parse of all buffered data. Header and trailer blocks are
 * cut out as strings and filled by parseChildren, using the SepPrefix, SepSuffix, Separator and
 * LookAheadPattern values read from the model's annotations. Block 4 first finds its document
 * model through a namespace built from the message type and an optional flag. It is then walked
 * field by field through parseComplexNode, parseField and parseSubFields, which share the mutable
 * currentField holding the next unconsumed field text. Errors gather in a list and are thrown
 * together as one ParserException after the whole message has been read.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.IOXPath;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.IOXPathFactory;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.VirtualElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Utility class used by {@link SwiftSource} for the backward compatibility.
 * Implements the old SDK logic for {@link Source} interface implementation.
 */
class SdkSwiftSource extends Source {

  /**
   * Block openers are all three characters long, which is why each block parser strips its data
   * with substring(3, length - 1).
   */
  private static final String BLOCK_1_START = "{1:"; //$NON-NLS-1$
  private static final String BLOCK_2_START = "{2:"; //$NON-NLS-1$
  private static final String BLOCK_3_START = "{3:"; //$NON-NLS-1$
  private static final String BLOCK_4_START = "{4:"; //$NON-NLS-1$
  private static final String BLOCK_5_START = "{5:"; //$NON-NLS-1$

  /**
   * Set the first time parseComplexNode offers a field to a child named NOTAGa. It then stays true
   * for the rest of that parse and changes how parseChildren treats "Line" children.
   */
  private boolean isNOTAG = false;

  // Used to know whether the body of block4 is FIN or other message
  private boolean isBlock4FinMessage = false;
  /**
   * Non-null only when the data starts directly with "{4:\r\n". It then replaces the
   * /Block2/MessageType lookup in locateCorrectDocument and sends parseGpaMessage straight to
   * block 4.
   */
  private String block4MessageNumber = null;

  // Used to validate blocks 1, 2 and 4.
  private ValidationManager validationManager = new ValidationManager();

  // Used to compute the message type of FIN messages.
  private IOXPath messageID = null, messageFlag = null;
  // Used in parseFields to store the currentField being parsed.
  private String currentField;

  /**
   * Compared case-insensitively against the first five buffered characters in checkDataIsNotXML.
   */
  private static final String XML_PROLOG = "<?xml"; //$NON-NLS-1$
  /**
   * Compiled look-ahead regexes keyed by their pattern text, so each annotation pattern is
   * compiled once per instance.
   */
  private Map<String, Pattern> lookAheadPatternCache = new HashMap<String, Pattern>();

  /**
   * Owner of the buffer, reader and look-ahead settings; every read and peek in this class goes
   * through its buffer.
   */
  private SwiftSource swiftSource;

  /**
   * Stack of objects being built, innermost at index 0 (added with addFirst) and the readObject
   * context last. It is used only to build log and error paths and to pick the logger.
   */
  private LinkedList parentsTree = new LinkedList();

  /**
   * Construct an instance of this class
   * 
   * @param swiftSource
   */
  SdkSwiftSource(final SwiftSource swiftSource) {
    // Need to turn off validation of values
    validationManager.getConstraints().validateAttributes = false;
    // The remaining constraints still apply whenever validateProperties is called with this
    // manager, which is how simple values are accepted or rejected, and shortened, during parsing.
    validationManager.getConstraints().validateRules = false;
    this.swiftSource = swiftSource;
  }

  /**
   * This accessor and the look-ahead, look-behind, end-of-data and input setters all delegate to
   * the wrapping source, so the values are shared with it rather than copied.
   */
  @Override
  public boolean ready() {
    return swiftSource.ready();
  }

  public int getLookAhead() {
    return swiftSource.getLookAhead();
  }

  public void setLookAhead(final int lookAhead) {
    swiftSource.setLookAhead(lookAhead);
  }

  public int getLookBehind() {
    return swiftSource.getLookBehind();
  }

  public void setLookBehind(final int lookBehind) {
    swiftSource.setLookBehind(lookBehind);
  }

  public boolean isEndOfDataRequired() {
    return swiftSource.isEndOfDataRequired();
  }

  public void setEndOfDataRequired(final boolean endOfDataRequired) {
    swiftSource.setEndOfDataRequired(endOfDataRequired);
  }

  @Override
  public void setReader(final Reader reader, final URI systemId) {
    swiftSource.setReader(reader, systemId);
  }

  @Override
  public void setInputStream(final InputStream stream, final URI systemId) {
    swiftSource.setInputStream(stream, systemId);
  }

  @Override
  public ComplexDataObject readObject(final Element element) throws IOException {
    // A null element fails at once, before any data is read.
    if (element == null) {
      throw new ParserException("An element must be supplied for parsing", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // The cast means only complex elements can be read through this overload; the new object is
    // filled in place and returned.
    ComplexDataObject object = (ComplexDataObject) element.createObject();
    readObject(object);
    return object;
  }

  @Override
  public void readObject(final ComplexDataObject context) throws IOException {
    // Check that we have not been provided with XML
    checkDataIsNotXML(context);

    // Store the current ComplexDataObject
    parentsTree.clear();
    // The context stays the last entry of parentsTree for the whole parse, so getLog always uses
    // its logger and every logged path starts with its name.
    parentsTree.add(context);

    // Errors are collected instead of thrown, so one parse can report several field problems.
    List errors = new ArrayList();
    // Per-parse state is reset here because the same instance may read several messages in turn
    // from the buffer.
    isNOTAG = false;
    isBlock4FinMessage = false;
    block4MessageNumber = null;

    if (isEnabledLogFor(context, Level.DEBUG)) {
      printProperties(context);
    }

    // Data opening with "{4:\r\n" is a bare block 4 body with no header blocks. Its five opening
    // characters are consumed so the field reader starts at the first field line.
    if (swiftSource.getBuffer().get20Characters().startsWith("{4:\r\n")) { //$NON-NLS-1$
      // Swallow the Block4 opening as we just want to know the number
      swiftSource.getBuffer().read(5);
      // establish if block 4 body is fin or other message
      if (context.getModel().getName().startsWith("fin")) {
        // The body type comes from the model name alone: any name starting with "fin" counts as a
        // FIN body, any other as GPA.
        isBlock4FinMessage = true;
      } else {
        isBlock4FinMessage = false;
      }
      // For a model name such as "a.103.b" this yields "103", which later selects the document
      // namespace.
      block4MessageNumber = getBlock4MessageNumber(context.getModel().getName());
    }

    // Only a DocumentRoot gets a FinMessage or GpaMessage wrapper. Any other context is parsed by
    // its annotations from everything still available in the buffer.
    if (context instanceof DocumentRoot) {
      String startOfMessage = swiftSource.getBuffer().get20Characters();
      // "{1:F" at the very start marks a FIN message; all other data, including data with no block
      // 1, takes the GPA path unless a FIN body was detected above.
      if (startOfMessage.startsWith(BLOCK_1_START + "F") || isBlock4FinMessage) {
        // FIN message
        Element finMessageElement = context.getElementDecl("FinMessage"); //$NON-NLS-1$
        ComplexDataObject finMessage = (ComplexDataObject) finMessageElement.createObject();
        context.addElement("FinMessage", finMessage); //$NON-NLS-1$
        if (isEnabledLogFor(finMessage, Level.DEBUG)) {
          debug(null, finMessage, "Parsing a FIN message");
        }
        parseFinMessage(finMessage, errors);

      } else {
        // GPA message
        Element gpaMessageElement = context.getElementDecl("GpaMessage"); //$NON-NLS-1$
        ComplexDataObject gpaMessage = (ComplexDataObject) gpaMessageElement.createObject();
        context.addElement("GpaMessage", gpaMessage); //$NON-NLS-1$
        if (isEnabledLogFor(gpaMessage, Level.DEBUG)) {
          debug(null, gpaMessage, "Parsing a GPA message");
        }
        parseGpaMessage(gpaMessage, errors);
      }
    } else {
      // Parse the rest of the document
      parseChildren(context, swiftSource.getBuffer().read(swiftSource.getBuffer().available()),
          null, errors);
    }

    // Errors from every stage surface together here; parserErrors first drops overlapping ones and
    // identifier-only ones.
    if (!errors.isEmpty()) {
      throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, parserErrors(errors));
    }
  }

  /**
   * Parses a complete FIN message (header blocks, body, trailer) or, for a bare FIN body, block 4
   * alone. Blocks are added to context as they are parsed.
   */
  private void parseFinMessage(final ComplexDataObject context, final List errors)
      throws IOException {
    // Pushed so that log and error paths below include the message object; it is not popped again.
    parentsTree.addFirst(context);

    if (isBlock4FinMessage) {
      // handle message bodies only
      parseBlock4(context, errors);
    } else {
      // handle complete messages
      // FIN message begins with <first line> - header data before block 4.
      boolean isServiceOrSystemMessage = (swiftSource.getBuffer().indexOf("{4:\r\n") == -1); //$NON-NLS-1$
      // With "{4:\r\n" in the buffer the header runs through those five characters; without it the
      // message is treated as service or system and the header ends right after "{4:".
      String headerLine = getFirstLine(isServiceOrSystemMessage);
      if (isEnabledLogFor(context, Level.DEBUG)) {
        debug(null, null, "Parsing header data '" + headerLine);
      }
      // Block 1 is cut from the start of the header up to its first '}', so it is taken to be the
      // first block. For example, "{1:ABC}{2:XYZ}{4:\r\n" passes "{1:ABC}".
      int block1Start = headerLine.indexOf(BLOCK_1_START);
      if (block1Start == -1) {
        if (isEnabledLogFor(context, Level.WARN)) {
          warn(null, null, "Mandatory Block1 start {1: not found");
        }
      } else
        parseBlock1(context, errors,
            headerLine.substring(0, headerLine.indexOf("}") + 1), false); //$NON-NLS-1$
      // Block 2 runs from its own opener to the next '}' after it.
      int block2Start = headerLine.indexOf(BLOCK_2_START);
      if (block2Start == -1) {
        if (isEnabledLogFor(context, Level.WARN)) {
          warn(null, null, "Mandatory Block2 start {2: not found");
        }
      } else
        parseBlock2(context, errors,
            headerLine.substring(block2Start, headerLine.indexOf("}", block2Start) + 1)); //$NON-NLS-1$
      // A missing block 4 opener is only logged here; parsing goes on.
      int block4Start = headerLine.indexOf(BLOCK_4_START);
      if (block4Start == -1) {
        if (isEnabledLogFor(context, Level.WARN)) {
          warn(null, null, "Mandatory Block4 start {4: not found");
        }
      }
      // Block3 is optional, thus may not be present.
      int block3Start = headerLine.indexOf(BLOCK_3_START);
      // Block 3 is taken from "{3:" up to "{4:", which includes the closing '}' that parseBlock3
      // strips.
      if (block3Start != -1) {
        parseBlock3(context, errors, headerLine.substring(block3Start, block4Start));
      }

      // Messages with message numbers starting with zero are service or system messages,
      // which don't have a structured body in block4.
      String messageNumber = getMessageNumber(context);
      // The message type is read back from the Block2 object just built, so block 2 must be parsed
      // first. A type beginning with "0" sends block 4 to the service/system parser.
      if (messageNumber.startsWith("0")) {
        parseBlock4ServiceOrSystem(context, "fin", errors);//$NON-NLS-1$
      } else {
        // parse block4
        parseBlock4(context, errors);
      }

      // The search for block5 begins only after block4
      String trailer = getLastLine();
      // getLastLine reads only up to the next "{1:", so a following message stays in the buffer; a
      // null trailer is treated as absent.
      int block5Start = (trailer != null) ? trailer.indexOf(BLOCK_5_START) : -1;
      // Block5 is optional, thus may not be present.
      if (block5Start != -1) {
        // Final message trailer is parsed as Block5
        parseBlock5(context, errors, trailer);
      }
    }
  }

  /**
   * Parses a GPA message, or a bare non-FIN block 4 body. Header blocks are read one at a time
   * from the buffer, each ending at its first '}'.
   */
  private void parseGpaMessage(final ComplexDataObject context, final List errors)
      throws IOException {
    // A detected bare body that is not FIN has no header to read.
    if (null != block4MessageNumber && !isBlock4FinMessage) {
      parseBlock4(context, errors);
    } else {
      // GPA message header blocks are each read up to their closing bracket
      String block1 = getNextLineForServiceOrSystem();
      int block1Start = block1.indexOf(BLOCK_1_START);
      if (block1Start == -1) {
        if (isEnabledLogFor(context, Level.WARN)) {
          warn(null, null, "Mandatory Block1 start {1: not found");
        }
      } else
        parseBlock1(context, errors, block1, true);
      String block2 = getNextLineForServiceOrSystem();
      int block2Start = block2.indexOf(BLOCK_2_START);
      if (block2Start == -1) {
        if (isEnabledLogFor(context, Level.WARN)) {
          warn(null, null, "Mandatory Block2 start {2: not found");
        }
      } else
        parseBlock2(context, errors, block2);
      // Unlike the FIN path, a missing block 4 opener is fatal here.
      if (!swiftSource.getBuffer().get20Characters().startsWith(BLOCK_4_START)) {
        throw new ParserException("Mandatory Block4 start {4: not found", context
            .getName());
      }
      // swallow {4:
      swiftSource.getBuffer().read(3);

      // GPA bodies are always parsed as service/system fields, each ending at its own '}'.
      parseBlock4ServiceOrSystem(context, "gpa", errors);

      // After the body fields, the last unit read must be the lone "}" that closes block 4.
      if (!currentField.equals("}")) {
        throw new ParserException("Unable to find closing bracket '}' for Block4", context
            .getName());
      }

      String block5 = getNextLineForServiceOrSystem();
      // No further data means no trailer, which is allowed.
      if (block5 == null) {
        return;
      }
      int block5Start = block5.indexOf(BLOCK_5_START);
      // Block5 is optional, thus may not be present.
      if (block5Start != -1) {
        // Final message trailer is parsed as Block5
        parseBlock5(context, errors, block5);
      }
    }
  }

  /**
   * Fills a Block1 object from the text of block 1, including its brackets, and adds it to context
   * only if every character was consumed.
   */
  private void parseBlock1(final ComplexDataObject context, final List errors, String data,
      final boolean isServiceOrSystem) throws IOException {
    ComplexDataObject block1 = (ComplexDataObject) context.getElementDecl("Block1").createObject(); //$NON-NLS-1$
    // swallow {1:
    data = data.substring(3, data.length() - 1);
    // Leftover text is fatal for block 1, unlike field leftovers, which only add to the error
    // list.
    String leftOverData = parseChildren(block1, data, null, errors);
    if (leftOverData.length() > 0) {
      if (isEnabledLogFor(block1, Level.WARN)) {
        warn(null, block1, "Not all data was parsed - '" + leftOverData + "' remains");
      }
      throw new ParserException("Too much data found for Block1", block1.getName());
    }

    // Added only after a full parse, so a failed block 1 leaves no partial Block1 child.
    context.addElement("Block1", block1);
  }

  /**
   * Fills a Block2 object through its choice group and adds it to context only if every character
   * was consumed.
   */
  private void parseBlock2(final ComplexDataObject context, final List errors, String data)
      throws IOException {
    ComplexDataObject block2 = (ComplexDataObject) context.getElementDecl("Block2").createObject(); //$NON-NLS-1$
    // The first declared child of Block2 is a choice group; only one of its first two alternatives
    // is created.
    Element choiceGroupElement = block2.getElementDecl(0);
    ComplexDataObject choiceGroup = (ComplexDataObject) choiceGroupElement.createObject();
    block2.addElement(choiceGroupElement.getName(), choiceGroup);

    // swallow {2:
    data = data.substring(3, data.length() - 1);
    Element elementDecl;
    ComplexDataObject block2Choice;
    // Data starting with "I" (after "{2:") uses alternative 0; any other first character uses
    // alternative 1. So "I103..." takes 0 and "O103..." takes 1.
    if (data.startsWith("I")) { //$NON-NLS-1$
      elementDecl = choiceGroup.getElementDecl(0);
      block2Choice = (ComplexDataObject) elementDecl.createObject();
    } else {
      elementDecl = choiceGroup.getElementDecl(1);
      block2Choice = (ComplexDataObject) elementDecl.createObject();
    }
    choiceGroup.addElement(elementDecl.getName(), block2Choice);

    String leftOverData = parseChildren(block2Choice, data, null, errors);
    if (leftOverData.length() > 0) {
      if (isEnabledLogFor(block2, Level.WARN)) {
        warn(null, block2, "Not all data was parsed - '" + leftOverData + "' remains");
      }
      throw new ParserException("Too much data found for Block2", block2.getName());
    }
    context.addElement("Block2", block2);
  }

  /**
   * Fills a Block3 object from "{3:...}" text by removing the listed tags one at a time; whatever
   * text remains is fatal.
   */
  private void parseBlock3(final ComplexDataObject context, final List errors, String data)
      throws IOException {
    // swallow {3:
    data = data.substring(3, data.length() - 1);
    // Each tag below is looked for anywhere in the remaining text, not only at its start.
    ComplexDataObject block3 = (ComplexDataObject) context.getElementDecl("Block3").createObject(); //$NON-NLS-1$
    // Block 3 fields are tried in this fixed order, and each one consumes its text. Tags not in
    // this list are left over and make the whole block fail.
    if (data.indexOf("{103:") != -1) { //$NON-NLS-1$
      data = parseBlock3Field("103", block3, errors, data);
    }
    if (data.indexOf("{113:") != -1) { //$NON-NLS-1$
      data = parseBlock3Field("113", block3, errors, data);
    }
    if (data.indexOf("{108:") != -1) { //$NON-NLS-1$
      data = parseBlock3Field("108", block3, errors, data);
    }
    if (data.indexOf("{119:") != -1) { //$NON-NLS-1$
      data = parseBlock3Field("119", block3, errors, data);
    }
    if (data.indexOf("{115:") != -1) { //$NON-NLS-1$
      data = parseBlock3Field("115", block3, errors, data);
    }
    if (data.indexOf("{433:") != -1) { //$NON-NLS-1$
      data = parseBlock3Field("433", block3, errors, data);
    }
    if (data.length() > 0) {
      if (isEnabledLogFor(block3, Level.WARN)) {
        warn(null, block3, "Not all data was parsed - '" + Utils.escape(data) + "' remains");
      }
      throw new ParserException("Too much data found for Block3", block3.getName());
    }
    context.addElement("Block3", block3);
  }

  /**
   * Parses one "{tag:value}" entry of block 3 and returns the data with that entry removed. If the
   * value is rejected, the data comes back unchanged, so the tag text stays and parseBlock3 fails
   * with "Too much data".
   */
  private String parseBlock3Field(final String field, final ComplexDataObject block3,
      final List errors, final String data) throws IOException {

    // The 5 is the length of "{", a three-character tag and ":". With data "{108:ABC}{119:COV}"
    // and field "108", start is 5 and end is 8.
    int startOfField = data.indexOf("{" + field + ":") + 5; //$NON-NLS-1$ //$NON-NLS-2$
    // The end is the first '}' after the start of the field, and only this field's text is
    // removed from the data.
    int endOfField = data.indexOf("}", startOfField); //$NON-NLS-1$

    // The element is looked up as "F" plus the tag, for example "F108".
    if (!parseSimpleField(block3, block3.getElementDecl("F" + field), data.substring(startOfField, //$NON-NLS-1$
        endOfField))) {
      return data;
    }
    // Removes from "{" through "}" of this entry, so the example above returns "{119:COV}".
    return data.substring(0, startOfField - 5) + data.substring(endOfField + 1);
  }

  /**
   * Parses the "{tag:value}" entry at the front of a block 5 string and returns what follows its
   * first '}'. Callers only call it when the data starts with that tag.
   */
  private String parseBlock5Field(final String field, final ComplexDataObject block5,
      final List errors, final String data) throws IOException {
    int startOfField = data.indexOf("{" + field + ":") + 5; //$NON-NLS-1$ //$NON-NLS-2$
    // The end is the first '}' anywhere, so the field must be at the front. For "{CHK:ABC}{TNG:}"
    // and CHK, start 5 and end 8 give "ABC" and a remainder of "{TNG:}".
    int endOfField = data.indexOf("}"); //$NON-NLS-1$

    // Equal when the tag is followed directly by '}', as in "{TNG:}", where both are 5.
    if (startOfField == endOfField) {
      // The field has no content: add an empty object for it and continue on.
      block5.addElement(field, block5.getElementDecl(field).createObject());
      return data.substring(endOfField + 1);
    }

    if (!parseSimpleField(block5, block5.getElementDecl(field), data.substring(startOfField,
        endOfField))) {
      // A rejected value returns the input unchanged; parseBlock5's loops treat that as no
      // progress.
      return data;
    }
    return data.substring(endOfField + 1);
  }

  /**
   * Parses a FIN block 4 body into the document model chosen by namespace, then expects the "-}"
   * terminator.
   */
  private void parseBlock4(final ComplexDataObject context, final List errors) throws IOException {
    Element block4Element = context.getElementDecl("Block4"); //$NON-NLS-1$
    ComplexDataObject block4 = (ComplexDataObject) block4Element.createObject();
    // Added before the document lookup, which reads the message type and flag through block4's
    // parent.
    context.addElement("Block4", block4); //$NON-NLS-1$
    if (isEnabledLogFor(block4, Level.DEBUG)) {
      debug(null, block4, "Start parsing Block4");
    }

    // locate the correct namespace
    ComplexDataObject contextForNS = locateCorrectDocument(block4, "fin");
    parentsTree.addFirst(block4);

    // Need to record the currentField being parsed for validation errors at
    // any point in the parse tree so that it can be displayed to the user.
    currentField = getNextField(false);
    // A false result is only logged; whether this is an error is decided by the terminator check
    // below.
    boolean result = parseDocument(contextForNS, contextForNS.getElementDecl(0), errors, false);
    if (!result) {
      // Couldn't parse this 'document'
      if (isEnabledLogFor(block4, Level.DEBUG)) {
        debug(null, block4, "Unable to parse data for Block4");
      }
    }

    // Check for trailing '-}'
    if (swiftSource.getBuffer().get20Characters().startsWith("-}")) { //$NON-NLS-1$
      // "-}" closes a FIN block 4 and is consumed so the trailer search starts after it.
      swiftSource.getBuffer().read(2);
    } else if (errors.size() == 0) {
      // no prior validation errors on the document
      if (currentField != null) {
        // Reported only when no earlier error exists. Unconsumed field text is shown if any
        // remains; otherwise the next 20 buffered characters are shown in place of the missing
        // "-}".
        createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, contextForNS, block4Element,
            new EventMessage("Invalid SWIFT data found '")
                .with(currentField).with("'"), errors);
      } else {
        createError(ValidationResultEnum.FAILED_SYNTAX_NOT_FOUND, contextForNS, block4Element,
            new EventMessage(
                "Expected end of block4 '-}', but was not found in data '")
                .with(swiftSource.getBuffer().get20Characters()).with("'"),
            errors);
      }
    }
  }

  /**
   * Block 4 parser for GPA messages and FIN service or system messages, whose fields each end at
   * '}' and which have no "-}" terminator check.
   */
  private void parseBlock4ServiceOrSystem(final ComplexDataObject context, final String finOrGpa,
      final List errors) throws IOException {
    Element block4Element = context.getElementDecl("Block4"); //$NON-NLS-1$
    ComplexDataObject block4 = (ComplexDataObject) block4Element.createObject();
    context.addElement("Block4", block4); //$NON-NLS-1$
    if (isEnabledLogFor(block4, Level.DEBUG)) {
      debug(null, block4, "Start parsing Block4");
    }

    // locate the correct namespace
    ComplexDataObject contextForNS = locateCorrectDocument(block4, finOrGpa);
    // Pushed so that log and error paths include the block; it is not popped afterwards.
    parentsTree.addFirst(block4);

    // Need to record the currentField being parsed for validation errors at
    // any point in the parse tree so that it can be displayed to the user.
    currentField = getNextLineForServiceOrSystem();
    // The result is not checked here; the GPA caller checks instead that the last unit read was
    // the closing "}".
    parseDocument(contextForNS, contextForNS.getElementDecl(0), errors, true);
  }

  /**
   * Parses context's first declared element as a complex node and adds it to context only when
   * that node produced at least one child. Returns true in that case.
   */
  private boolean parseDocument(final ComplexDataObject context, final Element complexNode,
      final List errors, final boolean isServiceOrSystem) throws IOException {
    Object result = parseComplexNode(context, context.getElementDecl(0), errors,
        isServiceOrSystem);
    if (result != null) {
      context.addElement(context.getElementDecl(0).getName(), result);
      return true;
    }
    return false;
  }

  /**
   * Creates an object for complexNode and offers currentField to its declared children in order,
   * recursing into Sequence-based groups. Each accepted field advances currentField; a repeating
   * child is retried at the same index. Returns null when nothing was parsed, so callers add no
   * empty objects.
   */
  private ComplexDataObject parseComplexNode(final ComplexDataObject context,
      final Element complexNode, final List errors, final boolean isServiceOrSystem)
      throws IOException {
    ComplexDataObject parent = (ComplexDataObject) complexNode.createObject();
    // Pushed for logging paths and removed again before returning.
    parentsTree.addFirst(parent);
    ComplexDataType complexDataType = (ComplexDataType) complexNode.getType();
    // When no field has been read yet at a "Document" type, the header text is read here. If it
    // begins with "{4:", two characters are consumed and the next line is parsed as a nested
    // document.
    if (currentField == null && complexDataType.getName().equals("Document")) {
      currentField = getFirstLine(isServiceOrSystem);
      if (currentField.startsWith(BLOCK_4_START)) {
        swiftSource.getBuffer().read(2);
        currentField = getNextLine();
        parseDocument(context, context.getElementDecl(0), errors, false);
      }
    }
    // The loop also ends once currentField is null, which happens at "-}" or at the end of the
    // data.
    for (int i = 0; i < complexDataType.getElementDeclCount() && currentField != null; i++) {
      Element child = complexDataType.getElementDecl(i);
      Object result = null;
      // Complex children derived from Sequence are groups rather than fields, so they are parsed
      // with the same currentField.
      if (child.getType().isComplex()
          && ((ComplexDataType) child.getType()).getBaseType() != null
          && ((ComplexDataType) child.getType()).getBaseType().getName().equals("Sequence")) {
        // Parse an inner complexNode
        result = parseComplexNode(context, child, errors, isServiceOrSystem);
      } else if (((ComplexDataType) child.getType()).getBaseType() != null) {
        // The tag is taken after the field's leading character: ":20:ABC" gives "F20", and a
        // service field "{108:X}" gives "F108".
        String firstLine = currentField;
        String field;
        if (isServiceOrSystem) {
          field = "F" + firstLine.substring(1, 4); //$NON-NLS-1$
        } else {
          field = "F" + firstLine.substring(1, 3); //$NON-NLS-1$
        }
        if (isEnabledLogFor(parent, Level.DEBUG)) {
          debug(null, parent, "Trying to parse field data '" + Utils.escape(currentField)
              + "' into '" + child.getName() + "'");
        }
        // A prefix match, so children whose names extend the tag, for example with an option
        // letter, accept the field.
        if (child.getName().startsWith(field)) {
          result = parseField(parent, child, errors, isServiceOrSystem);
        }
        // A NOTAGa child is offered every field whatever its tag, and from then on parseChildren
        // handles "Line" children differently.
        if (child.getName().equals("NOTAGa")) { //$NON-NLS-1$
          isNOTAG = true;
          result = parseField(parent, child, errors, isServiceOrSystem);
        }
      }
      if (result != null) {
        // further processing
        parent.addElement(child.getName(), result);
        // Stepping back one index offers the next field to the same repeating child; the loop ends
        // once it returns null.
        if (child.isRepeating()) {
          i--;
        }
      } else {
        // A required child that found no field stops the scan. This covers a repeating node whose
        // non-optional child has no entry yet, and a Sequence parent whose child has
        // minCardinality above zero and no entry. currentField is left for the enclosing level.
        if ((complexNode.isRepeating() && !child.isOptional() && (parent == null || parent
            .getElementCount(child.getName()) == 0))
            || (parent.getType().getBaseType().getName().equals("Sequence")
                && child.getMinCardinality() > 0 && parent.getElementCount(child.getName()) == 0)) {
          break;
        }
      }
    }

    parentsTree.remove(parent);
    // Nodes with no children become null so the caller skips them and may itself stop.
    if (parent.getTotalElementCount() == 0) {
      if (isEnabledLogFor(parent, Level.DEBUG)) {
        debug(null, parent, "No children parsed for '" + parent.getName() + "'");
      }
      parent = null;
    }
    return parent;
  }

  /**
   * Parses "{5:...}" trailer text into a Block5 object on the message root: fixed tags first, then
   * repeated tags in any order inside a group.
   */
  private void parseBlock5(final ComplexDataObject context, final List errors, String trailer)
      throws IOException {
    // NB: Block5 is added to the root object
    ComplexDataObject context1 = context.getRoot();

    // A trailer not starting with "{5:" is ignored without error. Otherwise "{5:{CHK:ABC}}"
    // becomes "{CHK:ABC}".
    if (trailer != null && trailer.startsWith(BLOCK_5_START)) {
      // swallow {5:
      trailer = trailer.substring(3, trailer.length() - 1);
      ComplexDataObject block5 = (ComplexDataObject) context1.getElementDecl("Block5") //$NON-NLS-1$
          .createObject();
      context1.addElement(block5.getName(), block5);

      // CHK, SYS and TNG are each taken at most once and only in this order; out of order they
      // fall through to the group loop below.
      if (trailer.startsWith("{CHK:")) { //$NON-NLS-1$
        trailer = parseBlock5Field("CHK", block5, errors, trailer);
      }
      if (trailer.startsWith("{SYS:")) { //$NON-NLS-1$
        trailer = parseBlock5Field("SYS", block5, errors, trailer);
      }
      if (trailer.startsWith("{TNG:")) { //$NON-NLS-1$
        trailer = parseBlock5Field("TNG", block5, errors, trailer);
      }
      while (trailer.startsWith("{PDE:")) { //$NON-NLS-1$
        String trailerBefore = trailer;
        trailer = parseBlock5Field("PDE", block5, errors, trailer);
        // Stops when an entry is rejected, because an unchanged string would otherwise loop
        // forever.
        if (trailer.equals(trailerBefore)) {
          break;
        }
      }

      // Remaining entries go into a group created from Block5's last declared element, which is
      // created only when text remains.
      ComplexDataObject elementGroup = null;
      if (trailer.length() > 0) {
        elementGroup = (ComplexDataObject) block5.getElementDecl(
            block5.getElementDeclCount() - 1).createObject();
        block5.addElement(elementGroup.getName(), elementGroup);
      }

      // DLM, PDM and MRF may appear in any order and repeat. Any other text, or an entry that
      // consumes nothing, records one error and ends the trailer.
      while (trailer.length() > 0) {
        String trailerBefore = trailer;
        if (trailer.startsWith("{DLM:")) { //$NON-NLS-1$
          trailer = parseBlock5Field("DLM", elementGroup, errors, trailer);
        } else if (trailer.startsWith("{PDM:")) { //$NON-NLS-1$
          trailer = parseBlock5Field("PDM", elementGroup, errors, trailer);
        } else if (trailer.startsWith("{MRF:")) { //$NON-NLS-1$
          trailer = parseBlock5Field("MRF", elementGroup, errors, trailer);
        } else {
          createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, context1,
              block5.getDefiningElementDecl(), new EventMessage("Unknown data found '")
                  .with(trailer).with("'"), errors);
          return;
        }
        if (trailer.equals(trailerBefore)) {
          createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, context1,
              block5.getDefiningElementDecl(), new EventMessage("Invalid SWIFT data found '")
                  .with(trailer).with("'"), errors);
          return;
        }
      }
    }
  }

  /**
   * A field is generic when its type derives from ISO15022Field and its text contains "::", as in
   * ":98A::QUAL//...", where a qualifier follows the option.
   */
  private boolean isGenericField(final Element child) {
    DataType baseType = ((ComplexDataType) child.getType()).getBaseType();
    return baseType.getName().equals("ISO15022Field") && currentField.contains("::");
  }

  /**
   * Matches currentField against one field element and returns the filled field object, or null if
   * the element does not take this field. Generic fields are nested field, then qualifier, then
   * option; standard fields are field, then option. On failure currentField is restored so later
   * children can try it.
   */
  private ComplexDataObject parseField(final ComplexDataObject context, final Element fieldElement,
      final List errors, final boolean isServiceOrSystem) throws IOException {
    // To catch FieldName + qualifier + optionLetter
    String firstLine = currentField;
    String oldFirstLine = firstLine;
    String fieldOption = "";
    // NOTAG elements use the option name "NOTAG". Otherwise the option is "F" plus the text
    // between the first two colons, so ":20C::SETT//ABC" gives "F20C".
    if (fieldElement.toString().startsWith("NOTAG")) {
      fieldOption = "NOTAG";
    } else {
      // To catch optionLetter
      fieldOption = "F" + firstLine.substring(1, firstLine.indexOf(":", 1));
    }

    ComplexDataObject fieldObj = null;
    if (isGenericField(fieldElement)) {

      // The qualifier follows the field option and its two leading colons
      int optionLength = fieldOption.length() + 2;

      // "F" has the same length as the leading ':', so option length plus 2 skips ":20C::". The
      // example above yields qualifier "SETT" from positions 6 to 9.
      String qualifier = firstLine.substring(optionLength, optionLength + 4);
      // Check we have a genuine qualifier
      if (!((ComplexDataType) fieldElement.getType()).containsElementDecl(qualifier)) {
        // these errors are stored against the context object (i.e. the parent) instead of the
        // qualifier child that was not found. The child might be null.
        if (context.containsElementDecl("F16a_1") && context.getElement("F16a_1") != null) {
          createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, context, fieldElement,
              new EventMessage("Invalid qualifier '")
                  .with(qualifier).with("' on field '").with(fieldElement.getName())
                  .with("' was specified."), errors);
        }
        if (isEnabledLogFor(context, Level.DEBUG)) {
          debug(fieldElement, context, "Qualifier '" + qualifier + "' not found");
        }
        // Returning null lets parseComplexNode offer the field to later children.
        return null;
      }

      Element qualifierElement = ((ComplexDataType) fieldElement.getType()).getElementDecl(
          qualifier);
      // A known qualifier with an undeclared option records an error; the field object is created
      // only to carry that error, and the field is then declined.
      if (!((ComplexDataType) qualifierElement.getType()).containsElementDecl(fieldOption)) {
        fieldObj = (ComplexDataObject) fieldElement.createObject();
        createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, fieldObj, qualifierElement,
            new EventMessage("Invalid option '")
                .with(fieldOption).with("' and qualifier '")
                .with(qualifier).with("' was specified"), errors);
        if (isEnabledLogFor(context, Level.DEBUG)) {
          debug(fieldElement, context, "Option '" + fieldOption + "' not found");
        }
        return null;
      }

      if (isEnabledLogFor(context, Level.DEBUG)) {
        debug(fieldElement, context, "Trying to parse a generic field for option " + fieldOption);
      }
      Element optionElement = ((ComplexDataType) qualifierElement.getType()).getElementDecl(
          fieldOption);
      ComplexDataObject optionObj = (ComplexDataObject) optionElement.createObject();
      String initiator = getInitiator(optionElement);
      String terminator = getTerminator(optionElement);

      if (isEnabledLogFor(context, Level.DEBUG)) {
        debug(optionElement, context, "Consuming Qualifier: " + qualifier);
      }
      // Removes the option's initiator, qualifier and terminator, then everything through the next
      // colon. If the annotations give ":" and "//", ":20C::SETT//ABC" becomes ":20C:ABC" and then
      // "ABC".
      firstLine = firstLine.replace(initiator + qualifier + terminator, "");
      firstLine = firstLine.substring(firstLine.indexOf(":", 1) + 1);
      // parseSubFields fills optionObj from the remaining text and advances currentField to the
      // next field.
      ComplexDataObject qualifierObj = parseSubFields(firstLine, qualifierElement, optionElement,
          optionObj, isServiceOrSystem, errors);

      // The result is nested as field, then qualifier, then option.
      fieldObj = (ComplexDataObject) fieldElement.createObject();
      if (fieldObj != null) {
        fieldObj.addElement(qualifierElement.getName(), qualifierObj);
        qualifierObj.addElement(optionElement.getName(), optionObj);
      } else {
        currentField = oldFirstLine;
      }
    } else {
      // Parse a standard type field
      if (!((ComplexDataType) fieldElement.getType()).containsElementDecl(fieldOption)) {
        return null;
      }
      if (isEnabledLogFor(context, Level.DEBUG)) {
        debug(fieldElement, context, "Trying to parse a non-generic field for option "
            + fieldOption);
      }
      Element optionElement = ((ComplexDataType) fieldElement.getType()).getElementDecl(
          fieldOption);
      Object optionObj = optionElement.createObject();

      if (!optionElement.toString().equals("NOTAG")) {
        // The option name is as long as the tag with its leading colon, so one more character also
        // drops the colon after the tag: ":20:ABC" becomes "ABC".
        firstLine = firstLine.substring(fieldOption.length() + 1);
      }

      fieldObj = parseSubFields(firstLine, fieldElement, optionElement, optionObj,
          isServiceOrSystem, errors);
      // Restoring the field text lets the caller offer the same field to another child.
      if (fieldObj == null) {
        currentField = oldFirstLine;
      }
    }
    return fieldObj;
  }

  /**
   * Parses the value text of one field into optionObj, or into a simple value, under a new object
   * of fieldElement. Advances currentField to the next field only on success, and returns null on
   * failure.
   */
  private ComplexDataObject parseSubFields(String firstLine, final Element fieldElement,
      final Element optionElement, final Object optionObj, final boolean isServiceOrSystem,
      final List errors) throws IOException {
    ComplexDataObject fieldObj = (ComplexDataObject) fieldElement.createObject();
    // Service or system field text is cut at its first '}', which is dropped. Text without '}'
    // records an error and returns null.
    if (isServiceOrSystem) {
      int terminatorIndex = firstLine.indexOf("}");
      if (terminatorIndex < 0) {
        createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, fieldObj, optionElement,
            new EventMessage("Field suffix not found"), errors);
        return null;
      }
      firstLine = firstLine.substring(0, terminatorIndex);
    }
    // From here currentField holds only the value text, so errors recorded below show the value
    // without its tag.
    currentField = firstLine;

    String leftOverData = "";
    if (optionObj instanceof ComplexDataObject) {
      if (isEnabledLogFor(fieldObj, Level.DEBUG)) {
        debug(optionElement, fieldObj, "Trying to parse data '" + currentField + "'");
      }
      // Subfields are split by the option's Separator annotation; leftover text is reported as an
      // error but the field is still kept.
      leftOverData = parseChildren((ComplexDataObject) optionObj, currentField,
          getSeparator(optionElement), errors);
      if (leftOverData.length() > 0) {
        createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, fieldObj, optionElement,
            new EventMessage("Not all data was parsed - '")
                .with(leftOverData).with("' remains"), errors);
        if (isEnabledLogFor((ComplexDataObject) optionObj, Level.WARN)) {
          warn(optionElement, fieldObj, "Not all data was parsed - '" + leftOverData
              + "' remains");
        }
      }
      // The next field is read before the option is attached, so the caller sees the advanced
      // currentField.
      currentField = getNextField(isServiceOrSystem);
      fieldObj.addElement(optionElement.getName(), optionObj);
    } else {
      // Now parse this data against SimpleElement
      if (isEnabledLogFor(fieldObj, Level.DEBUG)) {
        debug(optionElement, fieldObj, "Trying to parse data '" + currentField + "'");
      }
      // A rejected simple value leaves currentField on this field's value text; parseField then
      // restores the full field text.
      if (!parseSimpleField(fieldObj, optionElement, currentField)) {
        if (isEnabledLogFor(fieldObj, Level.WARN)) {
          warn(optionElement, fieldObj, "Unable to parse simple field with data: '"
              + currentField + "'");
        }
        fieldObj = null;
      } else {
        currentField = getNextField(isServiceOrSystem);
      }
    }
    return fieldObj;
  }

  /**
   * Returns the next field text, or null at "-}" or the end of the data. A normal field gathers
   * its continuation lines, joined by "\r\n", until the buffer starts with ":" (next field) or
   * "-}". For example, ":70:A\r\nB\r\n:71A:X" gives ":70:A\r\nB". A service or system field is one
   * unit ending at '}'.
   */
  private String getNextField(final boolean isServiceOrSystem) throws IOException {
    String nextLine = (isServiceOrSystem) ? getNextLineForServiceOrSystem() : getNextLine();
    if (nextLine == null) {
      return null;
    }
    StringBuffer field = new StringBuffer();
    field.append(nextLine);
    if (!isServiceOrSystem) {
      while (!swiftSource.getBuffer().get20Characters().startsWith(":")
          && !swiftSource.getBuffer().get20Characters().startsWith("-}")) {
        if (swiftSource.getBuffer().eof()) {
          break;
        } else if (swiftSource.getBuffer().get20Characters().length() == 0) {
          // need to lookahead to see if the next line is another field
          swiftSource.getBuffer().lookUp(swiftSource.getBuffer().getLookAhead());
        } else {
          field.append("\r\n").append(getNextLine());
        }
      }
    }
    return field.toString();
  }

  /**
   * Consumes and returns the header text. For example, with the offset at 10 and "{4:" at 50, a
   * normal message reads 45 characters.
   */
  private String getFirstLine(final boolean isServiceOrSystem) throws IOException {
    // The header ends right after "{4:" and also takes "\r\n" for normal messages (3 or 5
    // characters). Offsets from indexOf are absolute, so the current offset is subtracted to get a
    // length. If "{4:" is missing, indexOf gives -1, which the check below does not catch.
    int startOfBlock4 = swiftSource.getBuffer().indexOf(BLOCK_4_START)
        - swiftSource.getBuffer().getOffset() + ((isServiceOrSystem) ? 3 : 5);
    String data = null;
    if (startOfBlock4 != -1) {
      data = swiftSource.getBuffer().read(startOfBlock4);
    }
    return data;
  }

  private String getNextLineForServiceOrSystem() throws IOException {
    String data = null;
    // Reads through the next '}' inclusive. For example, with the offset at 100 and '}' at 107, 8
    // characters are read. If no '}' is buffered, the look-ahead is filled once and the search
    // repeated.
    int endOfLine = swiftSource.getBuffer().indexOf("}"); //$NON-NLS-1$
    if (endOfLine == -1) {
      swiftSource.getBuffer().lookUp(swiftSource.getBuffer().getLookAhead());
      endOfLine = swiftSource.getBuffer().indexOf("}"); //$NON-NLS-1$
    }
    int size = endOfLine - swiftSource.getBuffer().getOffset();
    data = swiftSource.getBuffer().read(size + 1);

    return data;
  }

  private String getNextLine() throws IOException {
    String data = null;
    // Reads up to the next "\r\n", filling the look-ahead once if needed, and then consumes that
    // line end.
    int endOfLine = swiftSource.getBuffer().indexOf("\r\n");
    if (endOfLine == -1) {
      swiftSource.getBuffer().lookUp(swiftSource.getBuffer().getLookAhead());
      endOfLine = swiftSource.getBuffer().indexOf("\r\n");
    }
    // At "-}" nothing is consumed and null is returned; this is how field reading stops at the end
    // of a FIN block 4.
    if(swiftSource.getBuffer().get20Characters().startsWith("-}")){
      return null;
    }
    int size = endOfLine - swiftSource.getBuffer().getOffset();
    data = swiftSource.getBuffer().read(size);
    if (swiftSource.getBuffer().get20Characters().startsWith("\r\n")) {
      swiftSource.getBuffer().read(2);
    }

    return data;
  }

  private String getLastLine() throws IOException {
    String data;
    // Stops before the next "{1:", so a following message remains for the next readObject call;
    // with none, all available data is taken.
    int startOfNewMessage = swiftSource.getBuffer().indexOf(BLOCK_1_START);
    if (startOfNewMessage == -1) {
      data = swiftSource.getBuffer().read(swiftSource.getBuffer().available());
    } else {
      int size = startOfNewMessage - swiftSource.getBuffer().getOffset();
      data = swiftSource.getBuffer().read(size);
    }
    return data;
  }

  /**
   * This code takes a reference to the Complex Data object representing Block 4 information and
   * determines the relevant message type from its parent. We then use this with the flag to
   * construct and resolve the correct namespace in order to swallow the appropriate document in
   * the data.
   * 
   * @param block4
   * @param finOrGpa
   */
  private ComplexDataObject locateCorrectDocument(final ComplexDataObject block4,
      final String finOrGpa) throws ParserException {

    ComplexDataObject correctDocument = null;
    // A bare body uses the number taken from the model name, because no Block2 object exists.
    String messageNumber = (null != block4MessageNumber) ? block4MessageNumber
        : getMessageNumber(block4.getParent());

    // The flag is empty for message numbers that cannot carry one.
    String flag = getFlag(block4.getParent(), messageNumber);
    // Namespace is "urn:swift:xsd:"+finOrGpa+"."+messageNumber + '." flag
    StringBuilder baseNamespace = new StringBuilder().append("urn:swift:xsd:").append(finOrGpa)
        .append(".").append(messageNumber);
    // With finOrGpa "fin", number "103" and flag "COV", the target is the base prefix followed by
    // "fin.103.COV".
    String targetNamespace = baseNamespace.toString();
    if (!flag.equals("") && flag != null) {
      targetNamespace = targetNamespace + "." + flag;
    }

    // try matching the namespace without its last '.' part
    correctDocument = locateNamespaceWithFlagWarning(block4, targetNamespace, false);
    if (correctDocument != null) {
      return correctDocument;
    }

    // try matching any namespace starting with the base namespace
    correctDocument = locateNamespaceWithFlagWarning(block4, baseNamespace.toString(), true);
    if (correctDocument != null) {
      return correctDocument;
    }

    // If still not found then throw an error.
    String MTCode = messageNumber;
    if (!flag.equals("") && flag != null) {
      MTCode = MTCode + flag;
    }

    throw new ParserException("Unable to locate remote element for MT" + MTCode
        + ". Expecting it in namespace stating with " + targetNamespace, block4.getName());

  }

  /**
   * Scans the document root's declarations in order and uses the first whose namespace matches.
   * The match is registered as a substitution for block4's first declaration and as a declaration
   * of block4, then a new document object is added under block4 and returned; null means no match.
   */
  private ComplexDataObject locateNamespaceWithFlagWarning(final ComplexDataObject block4,
      final String targetNamespace, final boolean flagWarning) {

    // Iterate the set of elements held in the root context looking for the relevant namespace
    // add the one we want then read it in
    for (int i = 0; i < block4.getDocumentRoot().getElementDeclCount(); i++) {
      Element element = block4.getDocumentRoot().getElementDecl(i);
      String elementTargetNamespace = element.getModel().getTargetNamespace();
      if ((!flagWarning && elementTargetNamespace.substring(0,
          elementTargetNamespace.lastIndexOf(".")).equals(targetNamespace))
          || (flagWarning && elementTargetNamespace.startsWith(targetNamespace))) {

        // Set the substitution.
        block4.getElementDecl(0).addSubstitution(element);
        block4.addElementDecl(element);
        ComplexDataObject document = (ComplexDataObject) element.createObject();
        block4.addElement(element.getName(), document);

        if (flagWarning) {
          warn(element, block4, "Found an unknown flag in /Block3/F119, so parsing against "
              + document.getElementDecl(0).getName() + " Document.");
        }
        return document;
      }
    }
    return null;
  }

  /**
   * The XPath is compiled on first use and kept in messageID. It is evaluated against the message
   * object, so block 2 must already be attached.
   */
  private String getMessageNumber(final ComplexDataObject message) throws ParserException {
    if (messageID == null) {
      try {
        messageID = IOXPathFactory.getInstance("/Block2/MessageType");
      } catch (IOXPathException e) {
        throw new ParserException(e, "Unable to construct Xpath for locating /Block2/MessageType");
      }
    }
    try {
      String messageNumber = messageID.getString(message);
      return messageNumber;
    } catch (IOXPathException e) {
      throw new ParserException(e, "Unable to locate message number in /Block2/MessageType");
    }
  }

  /**
   * Only the five listed message numbers read /Block3/F119. Every other number gives an empty
   * flag, so the namespace has no flag part.
   */
  private String getFlag(final ComplexDataObject message, final String messageNumber)
      throws ParserException {
    String flag = "";
    if (Arrays.asList("102", "103", "202", "205", "574").contains(messageNumber)) {
      // only these message types may carry a flag in /Block3/F119
      if (messageFlag == null) {
        try {
          messageFlag = IOXPathFactory.getInstance("/Block3/F119");
        } catch (IOXPathException e) {
          throw new ParserException(e, "Unable to construct Xpath for locating /Block3/F119");
        }
      }
      try {
        flag = messageFlag.getString(message);
        if (flag.equals("") || flag == null
            || !Arrays.asList("COV", "STP", "IRSLST", "W8BENO", "REMIT").contains(flag)) {
          // unknown flags are returned as well, so the parse still occurs.
          return flag;
        }
      } catch (IOXPathException e) {
        throw new ParserException(e, "Unable to locate message flag in /Block3/F119");
      }
    }
    return flag;
  }

  /**
   * Fills context from data by walking its declared children in order while data remains, and
   * returns the unconsumed text. Complex children are split on their separator and parsed
   * recursively. Simple children take a length chosen from fixed size, line end, next sibling
   * initiator, separator and look-ahead pattern, shortened until valid. Repeating children are
   * retried at the same index while they consume data.
   */
  private String parseChildren(final ComplexDataObject context, String data,
      final String separator, final List errors) throws IOException {
    String stepBackData = null;

    for (int i = 0; i < context.getElementDeclCount() && data.length() > 0; i++) {
      Element childElement = context.getElementDecl(i);
      if (childElement instanceof VirtualElement) {
        // A VirtualElement is used to represent normalised attributes.
        continue;
      }
      // A non-repeating child that already holds exactly one value is skipped.
      if (childElement.isRepeating()
          || context.getElementCount(childElement.getName()) != 1) {
        String initiator = getInitiator(childElement);
        if (initiator != null) {
          if (isEnabledLogFor(context, Level.DEBUG)) {
            debug(childElement, context, "Found prefix '" + initiator + "' for "
                + childElement.getName());
          }
        }
        String terminator = getTerminator(childElement);
        if (terminator != null) {
          if (isEnabledLogFor(context, Level.DEBUG)) {
            debug(childElement, context, "Found suffix '" + terminator + "' for "
                + childElement.getName());
          }
        }

        // A child with no initiator always gets a try; one with an initiator only when the data
        // starts with it.
        if (initiator == null || data.startsWith(initiator)) {
          String dataBeforeChild = data;
          // Once a NOTAG field has been seen, a "Line" child pulls the next physical line into the
          // data instead of stripping an initiator. The flag is reset at the start of each parse.
          if (getIsNOTAG() && childElement.getName().equals("Line")) {
            // LINE element appends the next line of data
            String nextData = getNextLine();
            if (nextData != null) {
              data = data + "\r\n" + nextData;
            }
          } else {
            // The data before the initiator is kept so a failed child can put the initiator back.
            stepBackData = data;
            data = parseInitiatorOrTerminator(initiator, data);
          }

          // A "\r\n" terminator is accepted even when absent, since the value may end at the end
          // of the data.
          if (terminator == null || data.contains(terminator) || terminator.equals("\r\n")) {
            if (childElement.getType().isComplex()) {
              ComplexDataObject child;
              // A non-repeating complex child already present is reused instead of a second one
              // being created.
              if (context.getChildCount(childElement) > 0 && !childElement.isRepeating()) {
                child = (ComplexDataObject) context.getElement(childElement.getName());
              } else {
                child = (ComplexDataObject) childElement.createObject();
              }

              String newSeparator = getSeparator(childElement);
              // String.split treats the separator as a regular expression. For data "A/B" with
              // separator "/", the parts "A" and "B" are parsed in turn into the same child.
              String[] dataArray = (newSeparator != null) ? data.split(newSeparator)
                  : new String[] { data };

              if (dataArray[0].equals("")) {
                // Cope with data starting with the separator.
                dataArray[0] = "\r\n";
              } else if (dataArray[dataArray.length - 1].equals("")) {
                // Cope with an empty last part.
                dataArray[dataArray.length - 1] = "\r\n";
              }

              boolean continueToNextField = false;
              for (String subData : dataArray) {
                String dataBefore = subData;
                // A part starting with "-" records an error but is still parsed.
                if (dataBefore.startsWith("-")) {
                  createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, context,
                      childElement, new EventMessage("Invalid SWIFT data found '")
                          .with(dataBefore).with("'"), errors);
                }

                data = parseChildren(child, subData, newSeparator, errors);

                // Choice special case
                if (data.equals(dataBefore)
                    && context.getType().getContentModel() == ContentModelEnum.CHOICE) {
                  // In a choice, an alternative that consumes nothing does not match; the next
                  // declared alternative is tried without adding this one.
                  continueToNextField = true;
                  break;
                }
                // A repeat of a repeating element that consumes nothing adds no empty child.
                if (data.equals(dataBeforeChild) && childElement.isRepeating()
                    && context.getChildCount(childElement) > 0) {
                  continueToNextField = true;
                  break;
                }

                context.addElement(childElement.getName(), child);
                if (isEnabledLogFor(context, Level.DEBUG)) {
                  debug(childElement, context, "Added complex child" + childElement.getName());
                }
              }
              if (continueToNextField) {
                continue;
              }

              // The complex child's terminator is stripped once, after all its parts.
              data = parseInitiatorOrTerminator(terminator, data);
              // A repeating element is tried again at the same index while each pass consumes
              // data.
              if (childElement.isRepeating() && !data.equals(dataBeforeChild)) {
                // reparse with the same element
                i--;
              }
            } else if (childElement.getType().isSimple()) {

              // A fixed-size value takes exactly its max size, or all the data if shorter, leaving
              // validation to flag it. With size 3 and "ABCDE", "ABC" is parsed and "DE" remains.
              if (((SimpleDataType) childElement.getType()).isSizeFixed()) {
                int fieldLength = ((SimpleDataType) childElement.getType()).getMaxSize();
                if (fieldLength > data.length()) {
                  if (isEnabledLogFor(context, Level.DEBUG)) {
                    warn(
                        childElement,
                        context,
                        "Warning: not enough data to comply with min size - this will be flagged during validation");
                  }
                  fieldLength = data.length();
                }
                // A rejected fixed-size value consumes nothing and leaves data as it was after the
                // initiator.
                if (parseSimpleField(context, childElement, data.substring(0, fieldLength))) {
                  data = data.substring(fieldLength);
                  data = parseInitiatorOrTerminator(separator, data);
                  data = parseInitiatorOrTerminator(terminator, data);
                }
              } else {
                // This simple is not fixed, so consume up to its max size or
                // up to the next prefix or separator

                int maxSize = ((SimpleDataType) childElement.getType()).getMaxSize();
                // consume all available unless there is a terminator or a separator set
                maxSize = (maxSize > data.length()) ? data.length() : maxSize;
                // The length is chosen by rules applied in turn, later ones overriding earlier
                // ones. For example, max size 35 on "ABC/DEF" with separator "/" gives 3.
                boolean foundNextFieldInitiator = false;

                // If this data can be terminated by the end of line then try to parse up to an
                // end of line
                if (terminator != null && terminator.equals("\r\n")) {
                  // Can only parse up to the end of the current line.
                  if (data.contains(terminator)) {
                    // Without a line end in the data, the size limit set above stays.
                    maxSize = data.indexOf(terminator);
                  }
                } else {

                  // The next sibling's initiator bounds this value, and its mere presence in the
                  // model disables the look-ahead rule below.
                  if (i + 1 < context.getElementDeclCount()) {
                    Element nextSibling = context.getElementDecl(i + 1);
                    String nextInitiator = getInitiator(nextSibling);
                    foundNextFieldInitiator = (nextInitiator != null);

                    if (nextInitiator != null && data.contains(nextInitiator)) {
                      maxSize = data.indexOf(nextInitiator);
                    }
                  }
                }

                if (separator != null && data.contains(separator)) {
                  // Don't consume beyond the separator
                  maxSize = data.indexOf(separator);
                }

                // If there is no next prefix, check the data against the lookahead pattern
                String lookAheadPattern = getLookAheadPattern(childElement);
                // A look-ahead that fails returns -1, so the loop below tries nothing and the data
                // steps back to before the initiator.
                if (!foundNextFieldInitiator && (lookAheadPattern != null)) {
                  maxSize = findMaxSizeAgainstLookAheadPattern(data, lookAheadPattern,
                      ((SimpleDataType) childElement.getType()).getMinSize());
                }

                // Keep trying to parse the data, shortening it until the content is valid.
                boolean valid = false;
                Object parsedObject = null;
                // Shortens one character at a time. For example, with maxSize 5 an invalid "12345"
                // leads to "1234" and so on; if no prefix is valid, maxSize ends at 0 and nothing
                // is added.
                while (!valid && maxSize > 0) {
                  parsedObject = childElement.parseObject(data.substring(0, maxSize));
                  try {
                    if (childElement.getType().validateProperties(parsedObject,
                        childElement, context, validationManager)) {
                      valid = true;
                    } else {
                      // The object is not valid, so reduce the maxSize by 1 and try again.
                      maxSize--;
                    }
                  } catch (ValidationException e) {
                    maxSize--;
                  }
                }

                // When the data before the initiator was just "\r\n", the value is re-parsed from
                // the current prefix and exactly two characters are consumed.
                if (stepBackData != null && stepBackData.equals("\r\n")) {
                  parsedObject = childElement.parseObject(data.substring(0, maxSize));
                  maxSize = 2;
                }

                if (maxSize > 0) {
                  data = data.substring(maxSize);
                  if (parsedObject != null) {
                    // Stepping back one index lets a repeating simple child take further values
                    // from the remaining data.
                    if (childElement.isRepeating()) {
                      // reparse with the same element
                      i--;
                    }
                    context.addElement(childElement.getName(), parsedObject);
                    if (isEnabledLogFor(context, Level.DEBUG)) {
                      debug(childElement, context, "Assigning data: " + parsedObject);
                    }
                    data = parseInitiatorOrTerminator(separator, data);
                  }
                  data = parseInitiatorOrTerminator(terminator, data);
                } else if (stepBackData != null) {
                  // Nothing valid was found, so the initiator is put back.
                  data = stepBackData;
                }
              }
            }
          } else {
            if (isEnabledLogFor(context, Level.DEBUG)) {
              debug(childElement, context, "The postfix '" + terminator + "' was not found in '"
                  + Utils.escape(data) + "'");
            }
            // Without its terminator the child is not parsed, and the initiator is put back.
            data = stepBackData;
          }
        } else {
          if (isEnabledLogFor(context, Level.DEBUG)) {
            debug(childElement, context, "The prefix '" + initiator
                + "' was not found at the start of the data '" + Utils.escape(data) + "'");
          }
        }
      }
    }

    return data;
  }

  /**
   * Returns the length of the pattern's match at the start of data, or -1 when there is no match
   * there or it is shorter than minLength. lookingAt anchors only the start, so with "[0-9]+" the
   * data "123ABC" gives 3 and "ABC" gives -1.
   */
  private int findMaxSizeAgainstLookAheadPattern(final String data, final String lookAheadPattern,
      final int minLength) {

    if (!lookAheadPatternCache.containsKey(lookAheadPattern)) {
      Pattern p = Pattern.compile(lookAheadPattern);
      lookAheadPatternCache.put(lookAheadPattern, p);
    }

    Matcher m = ((lookAheadPatternCache.get(lookAheadPattern)).matcher(data));
    if ((m.lookingAt()) && (m.end() >= minLength)) {
      return m.end();
    } else {
      return -1;
    }
  }

  private String getTag(final Element e) {
    return getAnnotationValue(e, "Tag");
  }

  private String getLookAheadPattern(final Element e) {
    return getAnnotationValue(e, "LookAheadPattern");
  }

  /**
   * The type's annotation is checked first and the element's own annotation only if the type gives
   * nothing; in both, only the first app info entry is read.
   */
  private String getAnnotationValue(final Element e, final String name) {
    String initiator = null;
    if (e.getType().getAnnotation() != null
        && e.getType().getAnnotation().getAppInfoCount() > 0) {
      initiator = getFormatValue(e.getType().getAnnotation().getAppInfo(0).getText(), name);
    }

    if (initiator == null && e.getAnnotation() != null
        && e.getAnnotation().getAppInfoCount() > 0) {
      return getFormatValue(e.getAnnotation().getAppInfo(0).getText(), name);
    }

    return initiator;
  }

  private String getSeparator(final Element e) {
    return getAnnotationValue(e, "Separator");
  }

  private String getInitiator(final Element e) {
    return getAnnotationValue(e, "SepPrefix");
  }

  private String getTerminator(final Element e) {
    return getAnnotationValue(e, "SepSuffix");
  }

  /**
   * Finds the property name, then the next "value=", and returns the text between the opening
   * quote and the next quote. For example, SepPrefix with value=":" gives ":". A value that is a
   * single newline character is widened to "\r\n".
   */
  private String getFormatValue(final String appInfo, final String property) {
    int indexOfPrefix = appInfo.indexOf(property);
    if (indexOfPrefix != -1) {
      int indexOfValue = appInfo.indexOf("value=", indexOfPrefix);
      int indexOfValueEndQuote = appInfo.indexOf("\"", indexOfValue + 7);
      if (appInfo.substring(indexOfValue + 7, indexOfValueEndQuote).equals("\n")) {
        return "\r\n";
      }
      return appInfo.substring(indexOfValue + 7, indexOfValueEndQuote);
    }
    return null;
  }

  /**
   * Strips initOrTerm only when it is at the very start; a null or absent marker returns data
   * unchanged.
   */
  private String parseInitiatorOrTerminator(final String initOrTerm, final String data) {
    if (initOrTerm == null) {
      return data;
    }
    if (data.startsWith(initOrTerm)) {
      return data.substring(initOrTerm.length());
    }
    return data;
  }

  /**
   * Parses data into e's value and adds it to context only when it is accepted. Parse and
   * validation exceptions become false, so a rejected value leaves context unchanged.
   */
  private boolean parseSimpleField (final ComplexDataObject context, final Element e, final String data) {
    try {
      if (isEnabledLogFor(context, Level.DEBUG)) {
        debug(e, context, "Attempting to parse data: " + Utils.escape(data));
      }
      Object parsedObject = e.parseObject(data);
      // FieldOption children are only validated when optional and not the last option
      if (context.getType().getBaseType() == null
          || !context.getType().getBaseType().getName().equals("FieldOption")
          || context.getType().getBaseType().getName().equals("FieldOption")
              && e.isOptional()
              && context.getElementDeclIndex(e) != context.getElementDeclCount() - 1) {
        boolean valid = e.getType().validateProperties(parsedObject, e, context, validationManager, true);
        if (!valid) {
          if (isEnabledLogFor(context, Level.DEBUG)) {
            debug(e, context, "Unable to assign data '" + Utils.escape(data));
          }
          return false;
        }
      }
      context.addElement(e.getName(), parsedObject);
      if (isEnabledLogFor(context, Level.DEBUG)) {
        debug(e, context, "Assigning data '" + Utils.escape(data) + "'");
      }
    } catch (ValidationException e1) { 
      if (isEnabledLogFor(context, Level.DEBUG)) {
        debug(e, context, "Unable to assign data '" + Utils.escape(data)
            + "' - " + e1.getReason());
      }
      return false;
    } catch (ParserException e2) {
      if (isEnabledLogFor(context, Level.DEBUG)) {
        debug(e, context, "Unable to assign data '" + Utils.escape(data)
            + "' - " + e2.getMessage());
      }
      return false;
    }
    return true;
  }

  private boolean getIsNOTAG() {
    return isNOTAG;
  }
  
  // Returns the message number from a model name of the form <prefix>.<message number>.<suffix>,
  // i.e. the text between the first and the last '.'
  private String getBlock4MessageNumber(String s){
    // For example, "a.103.b" gives "103" and "a.5.0.b" gives "5.0".
    return s.substring(s.indexOf(".")+1, s.lastIndexOf("."));
  }

  /**
   * Method to return input stream (if it is markable) of all the input that has not yet been
   * processed from the source
   * 
   * @return markable input stream
   */
  @Override
  public InputStream getMarkableInputStream() {
    // Gives the buffer's data stream, so the unread input stays with the wrapping source.
    return swiftSource.getBuffer().getDataStream();
  }

  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    // The copy shares the wrapping source and its buffer but starts with fresh parse state, a
    // fresh validation manager and an empty pattern cache.
    return new SdkSwiftSource(swiftSource);
  }

  /**
   * Uses the logger of the outermost object in parentsTree, the readObject context, and falls back
   * to the given object only when the stack is empty.
   */
  private Logger getLog(ComplexDataObject backup) {
    ComplexDataObject root = parentsTree.isEmpty() ? null : (ComplexDataObject) parentsTree
        .getLast();
    if (root != null) {
      backup = root;
    }
    return backup.getLog();
  }

  /**
   * Warn wrapper to extend ComplexDataObject#warn with path prefix
   * 
   * @param text
   */
  void warn(final Element directParent, final ComplexDataObject cdo, final String text) {
    // The message is prefixed with the current object path, as in info and debug below.
    StringBuffer bf = computeCurrentPath(directParent, cdo);
    final String message = bf + ": " + text; //$NON-NLS-1$

    getLog(cdo).warn(message);
  }

  /**
   * Info wrapper to extend ComplexDataObject#info with path prefix
   * 
   * @param text
   */
  void info(final Element directParent, final ComplexDataObject cdo, final String text) {
    StringBuffer bf = computeCurrentPath(directParent, cdo);
    final String message = bf + ": " + text; //$NON-NLS-1$
    getLog(cdo).info(message);
  }

  /**
   * Debug wrapper to extend ComplexDataObject#debug with path prefix
   * 
   * @param text
   */
  void debug(final Element directParent, final ComplexDataObject cdo, final String text) {
    StringBuffer bf = computeCurrentPath(directParent, cdo);
    final String message = bf + ": " + text; //$NON-NLS-1$

    getLog(cdo).debug(message);
  }

  @SuppressWarnings("unchecked")
  private List checkDataIsNotXML(final ComplexDataObject currentContext) throws IOException {
    List warnings = new ArrayList();
    // Checks the first characters in the file
    String starts = swiftSource.getBuffer().lookUp(XML_PROLOG.length());
    if (XML_PROLOG.equalsIgnoreCase(starts)) {

      warnings.add(new ParserError(ValidationResultEnum.FAILED, currentContext,
          currentContext.getDefiningElementDecl(),
          "Could not parse data using Textual source, found <?xml. Try using XML source", //$NON-NLS-1$
          "/", 0, 1, 1));
    }
    return warnings;
  }

  /**
   * @return the current path in a string buffer
   */
  private StringBuffer computeCurrentPath(final Element directParent,
      final ComplexDataObject context) {
    StringBuffer result = new StringBuffer();

    // First read the already built path
    for (ListIterator parents = parentsTree.listIterator(parentsTree.size()); parents
        .hasPrevious();) {
      ComplexDataObject parent = (ComplexDataObject) parents.previous();

      result.append(parent.getName());
      if (parents.hasPrevious()) {
        result.append('/');
      }
    }

    if (context != null && (parentsTree.isEmpty() || context != parentsTree.get(0))) {
      if (result.length() != 0) {
        result.append('/');
      }
      result.append(context.getName());
    }

    // Add optional direct parent at the end of the path,
    // only if it is different from the element of the innermost ancestor
    if (directParent != null
        && (parentsTree.isEmpty() || (directParent != ((ComplexDataObject) parentsTree.get(0))
            .getDefiningElementDecl()))) {
      if (result.length() != 0) {
        result.append('/');
      }
      result.append(directParent.getName());
    }

    // last chance: if the path is still empty: put directParent if required
    if (result.length() == 0 && directParent != null) {
      result.append(directParent.getName());
    }
    return result;
  }

  private void createError(final ValidationResultEnum reason, final ComplexDataObject context,
      final Element component, final EventMessage message, final List errors) {
    errors.add(new ParserError(reason, context, component, message, computeCurrentPath(component,
        context), swiftSource.getBuffer().getOffset(), swiftSource.getBuffer()
        .getLineNumber()
        - ((currentField != null) ? currentField.split("\r\n").length : 0),
        swiftSource.getBuffer().getColumnNumber()));
  }

  /**
   * @param errors
   * @return list of parser errors
   */
  private ParserError[] parserErrors(List errors) {
    for (Iterator it = errors.iterator(); it.hasNext();) {
      ParserError last = (ParserError) it.next();
      while (it.hasNext()) {
        ParserError current = (ParserError) it.next();
        if (last.getFieldName().startsWith(current.getFieldName())) {
          it.remove(); // Remove the current error
        }
        last = current;
      }
    }

    List errorsTemp = new ArrayList(errors);
    // remove errors on identifier elements
    for (Iterator it = errors.iterator(); it.hasNext();) {
      DataComponent component = ((ParserError) it.next()).getComponent();
      if ((component instanceof Element) && ((Element) component).isIdentifier()) {
        it.remove();
      }
    }
    if (errors.isEmpty()) {
      errors = errorsTemp;
    }
    return (ParserError[]) errors.toArray(new ParserError[errors.size()]);
  }

  /**
   * Logs the settings that affect parsing; "UTF-8" is shown when no encoding is set.
   */
  private void printProperties(final ComplexDataObject context) {
    getLog(context).debug("Starting parse with affected properties:");
    getLog(context).debug(
        "End of data is required: " + (swiftSource.isEndOfDataRequired() ? "yes" : "no"));
    getLog(context).debug("Look ahead: " + swiftSource.getLookAhead());
    getLog(context).debug("Look behind: " + swiftSource.getLookBehind());
    getLog(context).debug("Income data charset: " + ((getEncoding() != null) ? getEncoding() : "UTF-8"));
    if (null != context.getDefiningElementDecl()) {
      getLog(context).debug("Expected element: " + context.getDefiningElementDecl().getClass().getName());
    } else {
      getLog(context).debug("Expected element was not specified");
    }
  }

  /**
   * Lets callers skip building log messages when the level is disabled for the context's logger.
   */
  final boolean isEnabledLogFor(final ComplexDataObject cdo, final Level level) {
    return getLog(cdo).isEnabledFor(level);
  }
}
