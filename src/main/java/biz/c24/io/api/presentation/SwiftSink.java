package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Annotation;
import biz.c24.io.api.data.AppInfo;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A Swift subclass of Sink. This class is used to write
 * a tree like form of Swift objects to either an {@link java.io.OutputStream}
 * or {@link java.io.Writer}.
 */
public class SwiftSink extends Sink
{

    /**
     * '{' as string constant
     */
    private static final String BLOCK_START = "{";

    /**
     * '}' as string constant.
     */
    private static final String BLOCK_END = "}";

    /**
     * Offset from the start of "SepPrefix value=" (16 characters) past the opening quote. For
     * <SepPrefix value=":"></SepPrefix>, the index of "SepPrefix value=" is 1, and 1 + 17 = 18.
     * The end is the index of "></SepPrefix>" (20) minus 1, so substring(18, 19) gives ":".
     */
    private static final int SEP_PREFIX_LENGTH = 17;

    /**
     * Same layout as the prefix: "SepSuffix value=" is 16 characters, plus 1 to skip the quote.
     */
    private static final int SEP_SUFFIX_LENGTH = 17;

    /**
     * "Separator value=" is 16 characters, plus 1 to skip the quote.
     */
    private static final int SEPARATOR_LENGTH = 17;

    /**
     * "Tag value=" is 10 characters, plus 1 to skip the quote. For <Tag value="20"></Tag>, this
     * gives substring(12, 14), which is "20".
     */
    private static final int TAG_LENGTH = 11;

    /**
     * A single line feed read from a suffix or separator annotation is widened to this.
     */
    private static final String NEW_LINE = "\r\n";

    /**
     * Every lookback decision (last character, whether a "{N:" block was opened, service-message
     * detection) reads this buffer. Output must therefore go through write, which appends here and
     * also writes out.
     */
    private StringBuilder messageBuffer;

    private String sepPrefix;
    private String sepSuffix;
    private String separator;
    private boolean hasQualifier;
    /**
     * -1 until the first BlockN element is met, then 1 to 5. It never resets within one message.
     */
    private int currentBlock;
    /**
     * Set in write once block 4 is entered and the block 2 marker character is '0'. It stays set
     * for the rest of the message.
     */
    private boolean isBlockFourServiceMessage;
    @SuppressWarnings("unused")
    private int count;

    /**
     * Simple constructor
     */
    public SwiftSink()
    {

    }

    /**
     * Copy constructor; nothing is copied from the given sink.
     *
     * @param clone
     */
    public SwiftSink(SwiftSink clone)
    {
    }

    /**
     * Will write an object to the specified output stream.
     *
     * @param stream the output stream to write data to.
     */
    public SwiftSink(OutputStream stream)
    {
        super(stream);
    }

    /**
     * Will write an object to the specified writer.
     *
     * @param writer     the writer to write data to.
     */
    public SwiftSink(Writer writer)
    {
        super(writer);
    }


    /**
     * Initialises all of the internal parameters.
     * Must be invoked before any write is executed.
     */
    private void initialise()
    {
        this.messageBuffer = new StringBuilder();
        this.sepPrefix = "";
        this.sepSuffix = "";
        this.separator = "";
        this.hasQualifier = false;
        // -1 means that no block has been opened yet.
        this.currentBlock = -1;
        this.isBlockFourServiceMessage = false;
    }

    public void writeObject(ComplexDataObject complexDataObject) throws IOException
    {
        // State is reset per message. writeObjectAux relies on it and recurses without resetting
        // it.
        initialise();
        writeObjectAux(complexDataObject);
    }

    /**
     * Writes the object to the output stream/writer.
     *
     * @param obj the object to write.
     *
     * @throws IOException if writing to the writer or stream fails.
     */
    public void writeObjectAux(ComplexDataObject obj) throws IOException
    {
        checkInit();

        String prefix = "";
        String suffix = "";
        String fieldSeparator = "";
        String closeBlock = "";
        try
        {
            if (obj instanceof DocumentRoot)
            {
                // A root that is not complex is written as a plain value, and only when a root
                // element declaration exists.
                Object root = ((DocumentRoot) obj).getRootElement();
                if (!(root instanceof ComplexDataObject))
                {
                    Element e = ((DocumentRoot) obj).getRootElementDecl();
                    if (null != e)
                    {
                        writeMessageFieldValue(obj);
                    }
                    return;
                }
                obj = (ComplexDataObject) root;
            }
            int eCount = obj.getElementDeclCount();
            for (int j = 0; j < eCount; j++)
            {
                Element elem = obj.getElementDecl(j);
                int eCountElem = obj.getElementCount(elem.getName());
                for (int i = 0; i < eCountElem; i++)
                {
                    // This is called for each occurrence. An opening brace is written only the
                    // first time "{N:" is absent from the buffer. Otherwise it returns the closer
                    // for the current block.
                    closeBlock = writeBlockBrackets(elem.getName(), eCountElem);

                    Object eObj = obj.getElement(elem.getName(), i);
                    DataType type = null;
                    if (eObj instanceof ComplexDataObject)
                    {
                        type = ((ComplexDataObject) eObj).getType();
                    }
                    // This captures the separator left by the previous field's annotations, or by
                    // a nested write, before this field's annotations replace it. That captured
                    // separator is written after this field.
                    fieldSeparator = getSeparator();
                    setSeparator("");
                    Annotation[] annotation = getAnnotationFromElementOrDataType(elem, type);
                    writeAnnotations(annotation, obj);
                    prefix = getPrefix();
                    suffix = getSuffix();
                    // A NOTAG element starts on a new line unless the output is already at a line
                    // start or just after '{'.
                    if (elem.getName().equals("NOTAG"))
                    {
                        write(getNewLineLast());
                    }
                    write(prefix);
                    if (eObj instanceof ComplexDataObject)
                    {
                        // A nested object under a newline separator starts on a fresh line, except
                        // directly after a tag's ':'.
                        if (fieldSeparator.equals(NEW_LINE) && !isPrevChar(':'))
                        {
                            write(getNewLineLast());
                        }
                        writeObjectAux((ComplexDataObject) eObj);
                    }
                    else
                    {
                        writeMessageFieldValue(elem.formatObject(eObj));
                    }
                    write(suffix);
                    if (fieldSeparator.equals(NEW_LINE))
                    {
                        // A newline separator carries over to the next field even if this field's
                        // annotations or the nested write replaced it.
                        setSeparator(fieldSeparator);
                    }

                    // getNewLineLast is always "" in blocks 3 and 5 and at a line start, so
                    // separators are never written there. They are also never written in a block 4
                    // service message.
                    if (!(getNewLineLast().equals("")) && !isBlockFourServiceMessage)
                    {
                        write(fieldSeparator);
                    }
                    // Block 5 is closed below rather than through closeBlock.
                    if (currentBlock != 5)
                    {
                        write(closeBlock);
                    }
                    // While writing the Block5 object itself, each occurrence gets a closing
                    // brace.
                    if (currentBlock == 5 && obj.getDefiningElementDecl().getName().equals("Block5"))
                    {
                        write(BLOCK_END);
                    }
                }
                // One more closing brace after the Block5 object's last declared element closes
                // block 5 itself.
                if (j == eCount - 1 && currentBlock == 5 && obj.getDefiningElementDecl().getName().equals("Block5"))
                {
                    write(BLOCK_END);
                }

            }
        }
        catch (IOException e)
        {
            throw e;
        }
    }

    /**
     * Writes the brackets at the start of a block
     *
     * @param s substring used to find the block
     * @param count the number of occurrences of the element
     *
     * @return the closeblock string for which block it is
     *
     * @throws IOException if writing to the writer or stream fails.
     */
    private String writeBlockBrackets(String s, int count) throws IOException
    {
        // The count is always positive when called from the loop. Block 4 returns "-}", which
        // write turns into the right ending for normal and service messages.
        if (s.equals("Block1") && messageBuffer.indexOf("{1:") == -1 && count > 0)
        {
            write(BLOCK_START);
            currentBlock = 1;
            return BLOCK_END;
        }
        else if (s.equals("Block2") && messageBuffer.indexOf("{2:") == -1 && count > 0)
        {
            write(BLOCK_START);
            currentBlock = 2;
            return BLOCK_END;
        }
        else if (s.equals("Block3") && messageBuffer.indexOf("{3:") == -1 && count > 0)
        {
            write(BLOCK_START);
            currentBlock = 3;
            return BLOCK_END;
        }
        else if (s.equals("Block4") && messageBuffer.indexOf("{4:") == -1 && count > 0)
        {
            write(BLOCK_START);
            currentBlock = 4;
            return "-}";
        }
        else if (s.equals("Block5") && messageBuffer.indexOf("{5:") == -1 && count > 0)
        {
            write(BLOCK_START);
            currentBlock = 5;
            return BLOCK_END;
        }
        else if (currentBlock == 3 || currentBlock == 5)
        {
            // Fields that are not blocks inside block 3 or 5 are each wrapped in braces, so each
            // one gets its own "}".
            return BLOCK_END;
        }
        return "";
    }

    /**
     * Writes the field value, preceded by a new line where needed
     *
     * @param eObj the object being written to the output stream
     *
     * @throws IOException if writing to the writer or stream fails.
     */
    private void writeMessageFieldValue(Object eObj) throws IOException
    {
        write(getNewLineField() + eObj.toString());
    }

    /**
     * returns a new line for a block 4 service message unless the
     * last character written was a ':'
     *
     * @return "\r\n" or ""
     */
    private String getNewLineField()
    {
        if (!isBlockFourServiceMessage)
        {
            return "";
        }
        // This assumes the buffer is not empty, as do isPrevChar, getOpenBrace and getCloseBrace.
        // An empty buffer throws StringIndexOutOfBoundsException.
        return messageBuffer.charAt(messageBuffer.length() - 1) == ':' ? "" : NEW_LINE;
    }

    /**
     * returns if the last character is a given character
     *
     * @param ch the last character to compare to
     *
     * @return true / false based on whether the last character is the given char
     */
    private boolean isPrevChar(char ch)
    {
        return messageBuffer.charAt(messageBuffer.length() - 1) == ch;
    }

    /**
     * writes all annotations on the element/datatype
     *
     * @param annotation array of annotations containing prefix/suffix's separators and appinfo tags
     * @param obj        the object being written
     *
     * @throws IOException if writing to the writer or stream fails.
     */
    private void writeAnnotations(Annotation[] annotation, ComplexDataObject obj) throws IOException
    {
        // Reset per field so that prefix, suffix and separator never carry over from the previous
        // field's annotations.
        clearPrefixSuffix();
        clearSeparator();
        for (int i = 0; i < annotation.length; i++)
        {
            if (annotation[i] != null)
            {
                if (annotation[i].getAppInfoCount() > 0)
                {
                    // Only the first AppInfo of each annotation is used. The element annotation is
                    // processed before the type annotation, so the type's values win when both set
                    // the same item.
                    AppInfo appInfo = annotation[i].getAppInfo(0);
                    String app = appInfo.getText();
                    write(writeAppInfo(app));

                    // A qualifier is written at once as prefix, object name and suffix. It is then
                    // cleared so that it is not reused around the field value.
                    if (hasQualifier)
                    {
                        write(sepPrefix);
                        write(obj.getName());
                        write(sepSuffix);
                        hasQualifier = false;
                        clearPrefixSuffix();
                    }
                }
            }
        }
    }

    /**
     * Returns the annotations of the element and the
     * datatype, with null entries where they dont have
     * annotations of their own
     *
     * @param elem the element from which to find the annotation
     * @param type the datatype from which to find the annotation
     *
     * @return the array of annotations containing prefix/suffix's separators and appinfo tags
     *
     */
    private Annotation[] getAnnotationFromElementOrDataType(Element elem, DataType type)
    {
        // Index 0 holds the element annotation and index 1 the type annotation. Either may be
        // null, and writeAnnotations skips null entries.
        Annotation[] tmpArray = new Annotation[2];
        if (elem != null && elem.getAnnotation() != null)
        {
            tmpArray[0] = elem.getAnnotation();
        }
        if (type != null && type.getAnnotation() != null)
        {
            tmpArray[1] = type.getAnnotation();
        }
        return tmpArray;
    }

    /**
     * checks which parsing method to use
     * handles the appinfo information on the element
     * or datatype
     *
     * @param s the full app info String
     *
     * @return the app info to be written
     */
    private String writeAppInfo(String s)
    {
        // The checks run in this order, so an app info with a SepPrefix is never treated as a
        // separator or a tag. The NoTag check keeps "NoTag value=", which contains "Tag value=",
        // from being written as a tag.
        if (s.contains("SepPrefix value="))
        {
            return writeSepPrefix(s);
        }
        else if (s.contains("SepSuffix value="))
        {
            return writeSepSuffix(s);
        }
        else if (s.contains("Separator value="))
        {
            return writeSeparatorValue(s);
        }
        else if (s.contains("Tag value=") && !s.contains("NoTag value"))
        {
            return writeTagValue(s);
        }
        return "";
    }

    /**
     * parses the tag value out of the app info
     *
     * @param s the full app info string containing the tag value
     *
     * @return the app info to be written
     */
    private String writeTagValue(String s)
    {
        // In blocks 3 and 5 each tag opens its own brace: "{20:". A block 4 service message first
        // closes the previous field: "}{20:".
        if (currentBlock == 3 || currentBlock == 5)
        {
            return getOpenBrace() + s.substring(s.indexOf("Tag value=") + TAG_LENGTH, s.indexOf("></Tag>") - 1) + ":";
        }
        else if (currentBlock == 4 && isBlockFourServiceMessage)
        {
            return getCloseBrace() + getOpenBrace() + s.substring(s.indexOf("Tag value=") + TAG_LENGTH, s.indexOf("></Tag>") - 1) + ":";
        }
        // In an opened block 4, after a buffer ending in ':', tag 20 gives "\r\n:20:".
        return getNewLineLast() + getBlockTag() + s.substring(s.indexOf("Tag value=") + TAG_LENGTH, s.indexOf("></Tag>") - 1) + ":";
    }

    /**
     * returns an open brace unless the last char is a '{'
     *
     * @return '{' or ""
     */
    private String getOpenBrace()
    {
        return messageBuffer.charAt(messageBuffer.length() - 1) == '{' ? "" : "{";
    }

    /**
     * returns a close brace unless the last char is a '}' or ':'
     *
     * @return a '}' or ""
     */
    private String getCloseBrace()
    {
        return messageBuffer.charAt(messageBuffer.length() - 1) == '}' || messageBuffer.charAt(messageBuffer.length() - 1) == ':'
                ? "" : "}";
    }

    /**
     * does all of the check around a new line
     *
     * @return a "\r\n" or a ""
     */
    private String getNewLineLast()
    {
        if (currentBlock == 3 || currentBlock == 5)
        {
            return "";
        }

        if (messageBuffer.length() > 1)
        {
            // Returns "" when the buffer already ends in a line feed or '{', and NEW_LINE
            // otherwise.
            return messageBuffer.charAt(messageBuffer.length() - 2) == '\r' && messageBuffer.charAt(messageBuffer.length() - 1) == '\n' ||
                    messageBuffer.charAt(messageBuffer.length() - 1) == '\n' || messageBuffer.charAt(messageBuffer.length() - 1) == '{'
                    ?
                    "" : NEW_LINE;
        }
        else if (messageBuffer.length() > 0)
        {
            return messageBuffer.charAt(messageBuffer.length() - 1) != '\n' && messageBuffer.charAt(messageBuffer.length() - 1) != '{'
                    ? NEW_LINE : "";
        }
        return "";
    }

    /**
     * returns the block tag when in block 4 and block 4 has been opened
     *
     * @return ":" or ""
     */
    private String getBlockTag()
    {
        // The colon prefix applies only once "{4:" is in the buffer.
        return (currentBlock == 4 && messageBuffer.indexOf("{4:") > -1) ? ":" : "";
    }

    /**
     * parses the app info and stores a sepprefix
     *
     * @param s the full app info containing the prefix to write
     *
     * @return the app info to be written
     */
    private String writeSepPrefix(String s)
    {
        if (s.contains("Qualifier"))
        {
            hasQualifier = true;
        }
        // A prefix and a suffix can share one app info. Without a suffix, any earlier suffix is
        // cleared.
        if (s.contains("SepSuffix value"))
        {
            //side effect
            writeSepSuffix(s);
        }
        else
        {
            clearSuffix();
        }
        setPrefix(s.substring(s.indexOf("SepPrefix value=") + SEP_PREFIX_LENGTH, s.indexOf("></SepPrefix>") - 1));
        return "";
    }

    /**
     * parses the app info and stores a sepsuffix
     *
     * @param s the full app info containing the suffix
     *
     * @return the app info to be written
     */
    private String writeSepSuffix(String s)
    {
        setSuffix(s.substring(s.indexOf("SepSuffix value=") + SEP_SUFFIX_LENGTH, s.indexOf("></SepSuffix>") - 1));
        // A single line feed is widened to CRLF.
        if (getSuffix().equals("\n"))
        {
            setSuffix(NEW_LINE);
        }
        return "";
    }

    /**
     * parses the app info and stores a separator
     *
     * @param s the full app info containing the separator
     *
     * @return the app info to be written
     */
    private String writeSeparatorValue(String s)
    {
        setSeparator(s.substring(s.indexOf("Separator value=") + SEPARATOR_LENGTH, s.indexOf("></Separator>") - 1));
        if (getSeparator().equals("\n"))
        {
            setSeparator(NEW_LINE);
        }
        return "";
    }

    private void clearPrefixSuffix()
    {
        clearPrefix();
        clearSuffix();
    }

    private void clearPrefix()
    {
        sepPrefix = "";
    }

    private void clearSuffix()
    {
        sepSuffix = "";
    }

    private void clearSeparator()
    {
        separator = "";
    }

    private String getPrefix()
    {
        return sepPrefix;
    }

    private void setPrefix(String s)
    {
        sepPrefix = s;
    }

    private String getSuffix()
    {
        return sepSuffix;
    }

    private void setSuffix(String s)
    {
        sepSuffix = s;
    }

    private String getSeparator()
    {
        return separator;
    }

    private void setSeparator(String s)
    {
        separator = s;
    }

    /**
     * Appends a non-empty string to the message buffer and writes it
     * to the writer or output stream
     *
     * @param s the string to be written
     *
     * @throws IOException if writing to the writer or stream fails.
     */
    private void write(String s) throws IOException
    {
        // Empty strings are skipped entirely, so they never trigger service-message detection or
        // appear in the buffer.
        if (!s.equals(""))
        {
            if (currentBlock == 4 && !isBlockFourServiceMessage)
            {
                // This checks the second character of the block 2 content: the index of "{2:" plus
                // 4. If "{2:" was never written, index 3 of the buffer is checked instead.
                if (messageBuffer.charAt(messageBuffer.indexOf("{2:") + 4) == '0')
                {
                    isBlockFourServiceMessage = true;
                }
            }
            if (currentBlock == 4 && s.equals("-}"))
            {
                if (!isBlockFourServiceMessage)
                {
                    String str = getNewLineLast();
                    write(str);
                }
                else
                {
                    // A service message ends with "}}": one brace closes the last field and one
                    // closes block 4.
                    write(BLOCK_END);
                    s = BLOCK_END;
                }
            }
            messageBuffer.append(s);
            if (getWriter() != null)
            {
                getWriter().write(s);
            }
            else
            {
                getOutputStream().write(s.getBytes());
            }
        }
    }

    /**
     * Clone this object.  Any encoding, writer or registered
     * iterators are not transferred (the application may need to
     * configure this appropriately).
     *
     * @return a clone of this sink
     */
    public Object clone()
    {
        // The copy constructor copies nothing, so the clone has no writer or stream, and checkInit
        // throws until one is set.
        return new SwiftSink(this);
    }

}
