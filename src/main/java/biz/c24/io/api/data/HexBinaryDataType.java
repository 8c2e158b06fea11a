package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

/**
* This is the built in C24 HexBinary type that allows the use of
* byte array objects within the core routines.
* <p>
* This class will be responsible for presenting the facility
* to get byte array DataObjects within the Factory.  The
* <code>LexicalType</code> for this base DT is <code>Binary</code>
*/
public class HexBinaryDataType
	extends BinaryDataType
{
	private static HexBinaryDataType instance;

  public HexBinaryDataType()
  {
    this (false);
  }

	HexBinaryDataType (boolean singleton) {
		super(singleton);
	}

	public static DataType getInstance() {
		if (instance == null) {
			instance = new HexBinaryDataType(true);
		}
		return instance;
	}

	/**
	 * Two hex digits per byte, in either case; e.g. "0aFF" gives {10, -1}. Odd length or a pair
	 * that is not hex throws ParserException.
	 */
	Object parseObjectOverride(String str) throws ParserException {
		char[] arrChr = str.toCharArray();
		if (arrChr.length % 2 != 0)
			throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, getName(),
			                          "Invalid hex string (odd number of characters) '" + str + "'");
		byte[] arrByt = new byte[arrChr.length / 2];
		for (int i = 0; i < arrChr.length; i += 2) {
			byte t = 0;
			try {
				t = (byte) Short.parseShort(new String(arrChr, i, 2), 16);
			} catch (Exception ex) {
				throw new ParserException(ex.getMessage(),getName());
			}
			arrByt[i / 2] = t;
		}
		return arrByt;
	}

	public String formatObjectOverride(Object obj) {
		if (obj == null)
			return "";

		StringBuffer sb = new StringBuffer();
		byte[] arrByt = (byte[]) obj;
		for (int i = 0; i < arrByt.length; i++) {
			// Adding 256 maps negative bytes into 0..255, e.g. -1 becomes "ff"; single digits are
			// zero-padded and the result is upper-cased, so {10, -1} gives "0AFF".
			String hex = Integer.toHexString(arrByt[i] < 0 ? arrByt[i] + 256 : arrByt[i]);
			if (hex.length() == 1)
				sb.append("0");
			sb.append(hex);
		}
		return sb.toString().toUpperCase();
	}

}
