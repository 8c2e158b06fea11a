/*
 * Prints an SDO context tree to a PrintStream, one line per node. The public writeTo prints a
 * version-byte header, then the private writeTo walks the tree depth-first. It threads a byte
 * offset, starting at 1, through the recursion and advances it by each node's size, so each line
 * shows the raw bytes that node covers.
 */
package biz.c24.io.api.presentation.sdo;

import biz.c24.io.api.presentation.SdoSink;

import java.io.PrintStream;

public class SdoContextTextualWriter
{
	private static final String basicFormat = "%6d   %-20s%s  %s - %s";		// position, value, indentation, name, type
	private static final String containerFormat = "%6d   %-20s%s  %s - %s%n";		// position, value, indentation, name, type
	private static final String elementFormat = "%6d   %-20s%s  %s - %s %d bytes (%s)%n";	// position, body, indentation, name, type, length, value

	/**
	 * Formats a range of an array of bytes as a space-separated string of hex numbers.
	 */
	private static String format(byte bytes[], int startIndex, int length)
	{
		StringBuffer buffer = new StringBuffer();

		for(int i = 0; i < length; i++)
		{
			// Masking with 0xff gives 0-255, so -1 prints as ff; digits are not zero-padded, so 10
			// prints as a.
			String s = Integer.toHexString(bytes[i+startIndex] & 0xff);
			buffer.append(s).append(" ");
		}

		return buffer.toString();
	}

	/**
	 * Longer strings are cut to maxLength-3 characters plus three dots, so 25 characters with a
	 * limit of 20 become 17 plus the dots.
	 */
	public static String limit(String str, int maxLength) {
		if(str.length()>maxLength)
			return str.substring(0,maxLength-3)+"...";
		return str;
	}
	
	private static int writeTo(PrintStream out, int offset, String indent, SdoSink.SdoContext context, byte data[])
	{
		Object value = context.getValue();
		String type = value.getClass().getName();
		
		// Size zero marks a container with no bytes of its own, and the offset stays unchanged for
		// its children.
		if(context.getSize() == 0){
			out.format(containerFormat,offset,"",indent,context.getName(),type);
		} else {
			String displayVal = limit(value.toString(), 20);
			String displayBytes = limit(format(data,offset,context.getSize()), 20);
			int size = context.getSize();
			out.format(elementFormat,offset,displayBytes,indent,context.getName(),type,size,displayVal);
			offset += size;
		}
		// Reassigning the parameter deepens the indentation for this node's children only;
		// siblings keep the caller's string.
		indent += "  ";
		if(context.getChildren() != null) {
			for(SdoSink.SdoContext child : context.getChildren()) {
				offset = writeTo(out, offset, indent, child, data);
			}
		}
		return offset;
	}

	public static PrintStream writeTo(PrintStream out, SdoSink.SdoContext context) {
		if(context.getSdo() == null) {
			throw new IllegalArgumentException("Supplied SdoContext does not have a top-level SDO");
		}
		String indent = "";
		out.format(containerFormat, 0, "", indent, "SDO Spec Version byte", "(1)");
		writeTo(out,1,indent,context,context.getSdo().getData().array());
		return out;
	}

}
