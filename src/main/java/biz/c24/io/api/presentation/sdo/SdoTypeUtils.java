package biz.c24.io.api.presentation.sdo;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;

/**
 * Version dependent logic for SDO reading and writing dealing with the ComplexDataType and ComplexDataObject model
 * objects
 */
public interface SdoTypeUtils
{

	/**
	 * Create a Bitmap for the length given
	 * @return The byte array
	 */
	public byte[] createBitmap(int length);

	/**
	 * Set the bit at bitNum in the supplied byte array
	 */
	public void setBit(byte[] bitmap, int bitNum);

	/**
	 * Determines whether the bitmap includes the optional elements of the type
	 */
	public boolean bitmapIncludesOptionals(ComplexDataType cdt);

	/**
	 * Get the length of the bitmap (i.e. how many bits it contains)
	 */
	public int getBitmapLength(ComplexDataType cdt);

	/**
	 * Get the value to be written to the file as the choice number
	 */
	public int getChoiceNum(ComplexDataObject cdo);
}
