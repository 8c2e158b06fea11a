package biz.c24.io.api.transform;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.WhiteSpaceEnum;
import biz.c24.io.api.data.exolab.castor.util.MimeBase64Decoder;
import biz.c24.io.api.data.exolab.castor.util.MimeBase64Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Level;

public abstract class Map
{

    public final Function CRC32 = new Function("CRC32") {
        @Override
        Object calc(Object arg1Value) {
            return Map.this.functionCRC32((byte[]) arg1Value);
        }
    };

    /**
     * Convert a String into a LinkedList of Character objects.
     * 
     * @param str
     * @return LinkedList of Character objects
     */
    public List functionToCharList(String str) {
    	List ret = null;
    	if (!Utils.empty(str)) {
    	  char[] arr = notNullStringValue(str).toCharArray();
    	  ret = new LinkedList();
    	  for (int i = 0; i < arr.length; i++) {
    	    ret.add(new Character(arr[i]));
    	  }
    	}
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("TOCHARLIST", ret, str));
    	}
    	return ret;
    }
    
    public static String[] parametersSplit() {
        return new String[]{ "String", "Regex" };
    }

    /**
     * Split the given String around occurrences of the regex.  Will give an instance
     * of split for every instance of given regex in the input.
     * 
     * @param str input String that will be split around matches of given regex.
     * @param regex for split around.
     * @return List of String instances resulting from the split.
     */
    public List functionSplit(String str, String regex) {
    	List ret = null;
    	if (!Utils.empty(str) && !Utils.empty(regex)) {
    	  String[] arr = Utils.split(notNullStringValue(str), notNullStringValue(regex));
    	  if (arr.length > 0) {
    	    ret = new LinkedList(Arrays.asList(arr));
    	  }
    	}
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("SPLIT", ret, str, regex));
    	}
    	return ret;
    }
    
    public static String[] parametersReplaceChar() {
        return new String[]{ "String", "Replace", "Replacement"  };
    }

    /**
     * Replace all instances of the Replace input with the
     * Replacement input within the input String value.
     * It performs a similar operation to functionReplaceAll
     * except it ensures no regular expression matching is performed.
     * @param str
     * @param c1
     * @param c2
     * @return String with replaced character. 
     */
    public String functionReplaceChar(String str, Character c1, Character c2) {
        String ret;
        if (Utils.empty(str)) {
            ret = null;
        }
        else {
            if (c1 == null || c2 == null) {
                // If the replacement or search character is missing then simply
                // pass through the input.
                ret = str;
            } else {
                ret = notNullStringValue(str).replace(c1.charValue(), c2.charValue());
            }
        }
        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("REPLACECHAR", ret, str, c1, c2));
        }
        return ret;
    }
    
    public static String[] parametersReplaceAll() {
        return new String[]{ "String", "Regex", "Replacement" };
    }

    public String functionReplaceAll(String str, String regex, String replacement) {
        String ret;
        if (Utils.empty(str) || Utils.empty(regex) || replacement == null) {
            ret = null;
        }
        else {
            ret = Utils.replaceAll(notNullStringValue(str), regex, replacement);
        }
        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("REPLACEALL", ret, str, regex, replacement));
        }
        return ret;
    }

    public String functionKeepAlpha(String str) {
    	String ret = null;
    	if (!Utils.empty(str)) {
    	  StringBuffer sb = new StringBuffer(str.length());
    	  char[] arr = str.toCharArray();
          for (int i = 0; i < arr.length; i++) {
            if (Character.isLetter(arr[i])) {
                sb.append(arr[i]);
            }
          }
          ret = sb.toString();
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("KEEPALPHA", ret, str));
    	}
        return ret;
    }
    
    public String functionKeepAlphaNumeric(String str) {
    	String ret = null;
    	if (!Utils.empty(str)) {
    	  StringBuffer sb = new StringBuffer(str.length());
    	  char[] arr = str.toCharArray();
    	  for (int i = 0; i < arr.length; i++) {
    		if (Character.isLetterOrDigit(arr[i])) {
    	      sb.append(arr[i]);
    	    }
    	  }
    	  ret = sb.toString();
    	}
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("KEEPALPHANUMERIC", ret, str));
    	}
        return ret;
    }
    
    public String functionKeepNumeric(String str) {
    	String ret = null;
    	if (!Utils.empty(str)) {
    	  StringBuffer sb = new StringBuffer(str.length());
    	  char[] arr = str.toCharArray();
    	  for (int i = 0; i < arr.length; i++) {
    		if (Character.isDigit(arr[i])) {
    	      sb.append(arr[i]);
    	    }
    	  }
    	  ret = sb.toString();
    	}
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("KEEPNUMERIC", ret, str));
    	}
        return ret;
    }

    public static String[] parametersReplaceFirst() {
        return new String[]{ "String", "Regex", "Replacement" };
    }

    /**
     * Replace the Search input with the Replacement input within the
     * input String value. Delegates to Utils.replaceAll.
     * @param str
     * @param search
     * @param replacement
     * @return String with replaced text. 
     */
    public String functionReplaceFirst(String str, String search, String replacement) {
        String ret;
        if (Utils.empty(str) || Utils.empty(search) || Utils.empty(replacement)) {
            ret = null;
        }
        else {
            ret = Utils.replaceAll(notNullStringValue(str), search, replacement);
        }
        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("REPLACEFIRST", ret, str, search, replacement));
        }
        return ret;
    }
    
    public static String[] parametersDelSubstring() {
        return new String[]{ "Input", "BeginIndex", "EndIndex" };
    }
    
    public String functionDelSubstring(String str, Integer start, Integer end){
    	String str2 = notNullStringValue(str);
    	
    	int startTemp = notNullIntValue(start);
    	if(startTemp < 0 || startTemp > str2.length())
    		startTemp = 0;
    	
    	int endTemp = notNullIntValue(end);
    	if(endTemp < 0 || endTemp > str2.length())
    		endTemp = str2.length();
    	
    	final String ret1 = str2.substring(0, startTemp);
    	final String ret2 = str2.substring(endTemp);
    	
    	String ret = nullStringValue(ret1.concat(ret2));
    	
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("DELSUBSTRING", ret, str, start, end));
    	}
    	return ret;
	}

    public static String[] parametersSubstring() {
        return new String[]{ "Input", "BeginIndex", "EndIndex" };
    }
    
    public String functionSubstring(String str, Integer start, Integer end) {
        String str2 = notNullStringValue(str);
        
        int startTemp = notNullIntValue(start);
        if (startTemp > str2.length()) {
        	if (getLog().isEnabledFor(Level.WARN)) {
        		getLog().warn(createLogEntry("SUBSTRING - exception: startIndex is greater than the input length", null));
        	}
            return nullStringValue("");
        }
        if (startTemp < 0) {
            startTemp = 0;
        }
        int endTemp = notNullIntValue(end);
        if (endTemp < 0 || endTemp > str2.length()) {
        	endTemp = str2.length();
        }
        
        String ret = nullStringValue(str2.substring(startTemp, endTemp));
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("SUBSTRING", ret, str, start, end));
    	}
        return ret;
    }
    
    public String functionTrim(String str){	
		String ret = nullStringValue(notNullStringValue(str).trim());
		if (getLog().isEnabledFor(Level.DEBUG)) {
			getLog().debug(createLogEntry("TRIM", ret, str));
		}
		return ret;
    }
    
    public String functionReplaceWhitespace(String str) {
		String ret = nullStringValue(notNullStringValue(str));
		ret = Utils.whitespace(ret, WhiteSpaceEnum.REPLACE);
		if (getLog().isEnabledFor(Level.DEBUG)) {
			getLog().debug(createLogEntry("REPLACEWHITESPACE", ret, str));
		}
		return ret;
    }   
    
    public String functionCollapseWhitespace(String str) {
		String ret = nullStringValue(notNullStringValue(str));
		ret = Utils.whitespace(ret, WhiteSpaceEnum.COLLAPSE);
		if (getLog().isEnabledFor(Level.DEBUG)) {
			getLog().debug(createLogEntry("COLLAPSEWHITESPACE", ret, str));
		}
		return ret;
    }
 
    public String functionToLowerCase(String str) {
    	String ret = nullStringValue(notNullStringValue(str).toLowerCase());
		if (getLog().isEnabledFor(Level.DEBUG)) {
			getLog().debug(createLogEntry("TOLOWERCASE", ret, str));
		}
		return ret;
    }
    
    public String functionToUpperCase(String str) {
    	String ret = nullStringValue(notNullStringValue(str).toUpperCase());
		if (getLog().isEnabledFor(Level.DEBUG)) {
			getLog().debug(createLogEntry("TOUPPERCASE", ret, str));
		}
		return ret;
    }
    
    public static String[] parametersWrap() {
        return new String[]{ "Input", "Columns", "WrapLongWords" };
    }
    
    /**
     * Splits the input into lines of at most the given number of characters.
     * The wrapping algorithm looks for separator characters (only space) and
     * breaks the line at the space.
     * 
     * @param str
     * @param columns the number of columns; values below one are treated as one
     * @param wrapLongWords wraps long words by breaking at the column boundary.
     * If this is not set and there is a single word which is greater than the 
     * column width then the line is broken at the next space after it.
     * @return the wrapped lines. The separator character is not reproduced in
     * the output.
     */
    public String[] functionWrap(String str, Integer columns, Boolean wrapLongWords) {
    	final String strTemp = notNullStringValue(str);
    	final int columnsTemp = Math.max(notNullIntValue(columns),1);
    	final boolean wrapLongWordsTemp = notNullBooleanValue(wrapLongWords);
        int inputLineLength = strTemp.length();
        int offset = 0;
        List lines = new LinkedList();

        while (inputLineLength - offset > columnsTemp) {

            if (strTemp.charAt(offset) == ' ') {
                offset++;
                continue;
            }
            //Limit the search to the line length
            int spaceToWrapAt = strTemp.lastIndexOf(' ', columnsTemp + offset);

            if (spaceToWrapAt >= offset) {
                //There was a space in the string
                lines.add(strTemp.substring(offset, spaceToWrapAt));
                offset = spaceToWrapAt + 1;

            }
            else {
                // There is a word on the line which is greater than columnsTemp, 
                // wrap this if wrapLongWords is set
                if(wrapLongWordsTemp){
                    lines.add(strTemp.substring(offset, columnsTemp + offset));
                    offset += columnsTemp;
                } else {
                    // The line will not wrap so we will wrap at next space,
                    // should normally be the same as considering the whole string
                    spaceToWrapAt = strTemp.indexOf(' ', columnsTemp + offset);

                    if (spaceToWrapAt >= 0) {
                        lines.add(strTemp.substring(offset, spaceToWrapAt));
                        offset = spaceToWrapAt + 1;

                    } else {
                        lines.add(strTemp.substring(offset));
                        offset = inputLineLength;
                    }
                }
            }
        }
        // Whatever is left in line is short enough to just pass through
        lines.add(strTemp.substring(offset));

        String[] ret = (String []) lines.toArray(new String[lines.size()]);
        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("WRAP", ret, str, columns, wrapLongWords));
        }
        return ret;
    }

    public static String[] parametersGetBytes() {
        return new String[]{ "Input", "CharSetName" };
    }

    /**
     * Alias for functionToBytes
     */
    public byte[] functionGetBytes(String str, String charSetName) {
    	return functionToBytes(str, charSetName);
    }
    
    public static String[] parametersToBytes() {
        return new String[]{ "Input", "CharSetName" };
    }
    
    public byte[] functionToBytes(String str, String charSetName) {
        byte ret[] = null;
        if (str != null) {
            if (nullStringValue(charSetName) == null) {
                ret = str.getBytes();
            }
            else {
                try {
                    ret = str.getBytes(charSetName);
                }
                catch (UnsupportedEncodingException x) {
                	if (getLog().isEnabledFor(Level.WARN)) {
                		getLog().warn(new LogEntry("TOBYTES - exception: " + x.getMessage()));                		
                	}
                }
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("TOBYTES", ret, str, charSetName));
    	}
        return ret;
    }

    public static String[] parametersFromBytes() {
        return new String[]{ "Input", "CharSetName" };
    }
    
    public String functionFromBytes(byte[] arr, String charSetName) {
        String ret = null;
        if (arr != null) {
            if (nullStringValue(charSetName) == null) {
                ret = new String(arr);
            }
            else {
                try {
                    ret = new String(arr, charSetName);
                }
                catch (UnsupportedEncodingException x) {
                	if (getLog().isEnabledFor(Level.WARN)) {
                		getLog().warn(new LogEntry("FROMBYTES - exception: " + x.getMessage()));
                	}
                }
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("FROMBYTES", ret, arr, charSetName));
    	}
        return ret;
    }

    public byte[] functionSerialize(Object obj) {
        byte ret[] = null;
        if (obj == null) {
            ret = new byte[0];
        }
        else {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(obj);
                oos.close();
                ret = baos.toByteArray();

            }
            catch (IOException x) {
            	if (getLog().isEnabledFor(Level.WARN)) {
            		getLog().warn(new LogEntry("SERIALIZE - exception: " + x.getMessage()));
            	}
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("SERIALIZE", ret, obj));
    	}
        return ret;
    }

    public Object functionDeserialize(byte[] arr) {
        Object ret = null;
        if (arr != null && arr.length > 0) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(arr);
                ObjectInputStream ois = new ObjectInputStream(bais);
                ret = ois.readObject();
                ois.close();

            }
            catch (IOException x) {
            	if (getLog().isEnabledFor(Level.WARN)) {
            		getLog().warn(new LogEntry("DESERIALIZE - exception: " + x.getMessage()));
            	}
            }
            catch (ClassNotFoundException x) {
            	if (getLog().isEnabledFor(Level.WARN)) {
            		getLog().warn(new LogEntry("DESERIALIZE - exception: " + x.getMessage()));
            	}
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("DESERIALIZE", ret, arr));
    	}
        return ret;
    }
    
    public Long functionCRC32(byte[] arr) {
        long l = -1;
        if (arr != null && arr.length > 0) {
            CRC32 crc = new CRC32();
            crc.update(arr);
            l = crc.getValue();
        }
        Long ret = new Long(l);
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("CRC32", ret, arr));
    	}
        return ret;
    }

    public Long functionAdler32(byte[] arr) {
        long l = -1;
        if (arr != null && arr.length > 0) {
            Adler32 crc = new Adler32();
            crc.update(arr);
            l = crc.getValue();
        }
        Long ret = new Long(l);
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("ADLER32", ret, arr));
    	}
        return ret;
    }

    public static String[] parametersZip() {
        return new String[]{ "Input", "Level" };
    }
    
    public byte[] functionZip(byte[] arr, Integer level) {
        byte[] ret = null;
        if (arr != null && arr.length > 0) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipOutputStream zos = new ZipOutputStream(baos);
                if (level != null) {
                    zos.setLevel(level.intValue());
                }
                zos.putNextEntry(new ZipEntry("entry"));
                zos.write(arr, 0, arr.length);
                zos.closeEntry();
                zos.close();
                ret = baos.toByteArray();
            }
            catch (IOException x) {
            	if (getLog().isEnabledFor(Level.WARN)) {
            		getLog().warn(new LogEntry("ZIP - exception: " + x.getMessage()));
            	}
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("ZIP", ret, arr, level));
    	}
        return ret;
    }

    public byte[] functionUnzip(byte[] arr) {
        byte[] ret = null;
        if (arr != null && arr.length > 0) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(arr);
                ZipInputStream zis = new ZipInputStream(bais);
                zis.getNextEntry();
                final int increment = 1048576;
                
                int off = 0;
                int count;
                ret = new byte[increment];
                while (true) {
					if ((count = zis.read(ret, off, ret.length - off)) == -1) {
						byte[] temp = new byte[off];
						System.arraycopy(ret, 0, temp, 0, off);
						ret = temp;
						zis.close();
						break;
					}
					// Grow the buffer once it is full
					if (off + count == ret.length) {
						byte[] temp = new byte[ret.length + increment];
						System.arraycopy(ret, 0, temp, 0, off + count);
						ret = temp;
					}
					off += count;
				}
            }
            catch (IOException x) {
            	if (getLog().isEnabledFor(Level.WARN)) {
            		getLog().warn(new LogEntry("UNZIP - exception: " + x.getMessage()));
            	}
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("UNZIP", ret, arr));
    	}
        return ret;
    }

    public byte[] functionGzip(byte[] arr) {
        byte[] ret = null;
        if (arr != null && arr.length > 0) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream zos = new GZIPOutputStream(baos);
                zos.write(arr, 0, arr.length);
                zos.close();
                ret = baos.toByteArray();
            }
            catch (IOException x) {
            	if (getLog().isEnabledFor(Level.WARN)) {
            		getLog().warn(new LogEntry("GZIP - exception: " + x.getMessage()));
            	}
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("GZIP", ret, arr));
    	}
        return ret;
    }

    public byte[] functionUngzip(byte[] arr) {
        byte[] ret = null;
        if (arr != null && arr.length > 0) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(arr);
                GZIPInputStream zis = new GZIPInputStream(bais);
                final int increment = 1048576;
                int off = 0;
                int count;
                ret = new byte[increment];
                while (true) {
                    if ((count = zis.read(ret, off, ret.length - off)) == -1) {
                        byte[] temp = new byte[off];
                        System.arraycopy(ret, 0, temp, 0, off);
                        ret = temp;
                        zis.close();
                        break;
                    }
                    // Grow the buffer once it is full
                    if (off + count == ret.length) {
                        byte[] temp = new byte[ret.length + increment];
                        System.arraycopy(ret, 0, temp, 0, off + count);
                        ret = temp;
                    }
                    off += count;
                }
            }
            catch (IOException x) {
            	if (getLog().isEnabledFor(Level.WARN)) {
            		getLog().warn(new LogEntry("UNGZIP - exception: " + x.getMessage()));
            	}
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("UNGZIP", ret, arr));
    	}
        return ret;
    }

    public String functionToBase64(byte[] arr) {
	    String ret = null;
	    if (arr != null) {
	        MimeBase64Encoder encoder = new MimeBase64Encoder();
	        encoder.translate(arr);
	        ret = new String(encoder.getCharArray());
	    }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("TOBASE64", ret, arr));
    	}
	    return ret;
	}
    
    public byte[] functionFromBase64(String str) {
        byte[] ret = null;
        if (str != null) {
	        MimeBase64Decoder decoder = new MimeBase64Decoder();
	        decoder.translate(str);
	        ret = decoder.getByteArray();
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("FROMBASE64", ret, str));
    	}
        return ret;
    }
    
    public String functionToHex(byte[] arr) {
        String ret = null;
        if (arr != null) {
	        StringBuffer sb = new StringBuffer();
	        for (int i = 0; i < arr.length; i++) {
	            String s = Integer.toHexString(arr[i] < 0 ? arr[i] + 256 : arr[i]);
	            if (s.length() == 1) {
	                sb.append("0");
	            }
	            sb.append(s);
	        }
	        ret = sb.toString().toUpperCase();
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("TOHEX", ret, arr));
    	}
        return ret;
        
    }
}
