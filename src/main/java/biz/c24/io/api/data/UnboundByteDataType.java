/*
 * Binary data type of any length whose text form is uppercase hex, two digits per byte, parsed
 * back through HexBinaryDataType.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

/**
 * Represents an un-bounded chunk of binary data.
 */
@SuppressWarnings("serial")
public class UnboundByteDataType extends BinaryDataType 
{
	private static UnboundByteDataType instance;

	public UnboundByteDataType() {
		this(false);
	}

	UnboundByteDataType(boolean singleton) {
		super(singleton);
	}

	/**
	 * Creates the shared singleton instance on the first call and returns that same instance
	 * afterwards.
	 */
	public static DataType getInstance() {
		if (instance == null)
			instance = new UnboundByteDataType(true);
		return instance;
	}

	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.SimpleDataType#parseObjectOverride(java.lang.String)
	 */
	Object parseObjectOverride(String str) throws ParserException {
		// Reads back the hex that formatObjectOverride writes, two digits a byte.
		return ((HexBinaryDataType)HexBinaryDataType.getInstance()).parseObjectOverride(str);
	}

	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.SimpleDataType#formatObjectOverride(java.lang.Object)
	 */
	public String formatObjectOverride(Object obj) 
	{
		if(obj==null)
			return "";
		
		StringBuffer sb = new StringBuffer();
		final byte[] byteArr = (byte[])(byte[])obj;
		for (int i = 0; i < byteArr.length; i++) {
			// Negative bytes are shifted into 0 to 255 first, so -1 becomes 255 and prints as ff.
			final String s = Integer.toHexString(byteArr[i] < 0 ? byteArr[i] + 256 : byteArr[i]);
			
			// Pads values below 16 to two digits, so 10 prints as 0a, then 0A after upper-casing.
			if (s.length() == 1) {
				sb.append("0");
			}
			
			sb.append(s);
		}
		return sb.toString().toUpperCase();
	}
}
