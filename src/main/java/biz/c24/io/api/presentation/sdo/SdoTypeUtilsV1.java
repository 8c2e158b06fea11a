package biz.c24.io.api.presentation.sdo;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.Element;

/**
 * Version dependent logic for SDO reading and writing dealing with the ComplexDataType and ComplexDataObject model
 * objects
 */
public class SdoTypeUtilsV1 implements SdoTypeUtils
		{

	/**
	 * Create a Bitmap for the length given
	 * @return The byte array
	 */
	public byte[] createBitmap(int length)
	{
		// Rounds bits up to whole bytes: 10 bits give 2 bytes, 16 give 2, 0 gives an empty array.
		int bitmapByteLength = length / 8;

		if ((length % 8) != 0)
		{
			bitmapByteLength++;
		}

		return new byte[bitmapByteLength];
	}

	/**
	 * Set the bit at bitNum in the supplied byte array
	 */
	public void setBit(byte[] bitmap, int bitNum)
	{
		// Bit 0 is the least significant bit of byte 0; bitNum 10 sets 0x04 in byte 1. A bitNum
		// past the array end throws ArrayIndexOutOfBoundsException.
		int targetByte = bitNum / 8;
		int targetBit = bitNum % 8;

		bitmap[targetByte] |= (1 << targetBit);
	}

	/**
	 * The bitmap includes the optional elements only for sequence content models
	 */
	public boolean bitmapIncludesOptionals(ComplexDataType cdt)
	{
		return cdt.getContentModel().equals(ContentModelEnum.SEQUENCE);
	}

	/**
	 * Get the length of the bitmap (i.e. how many bits it contains)
	 */
	public int getBitmapLength(ComplexDataType cdt)
	{
		int numberOfOptionalChildren = 0;

			// For non-sequence models only the content-type and mixed bits below are counted;
			// those two count whatever the model.
			boolean includeOptionals = bitmapIncludesOptionals(cdt);

			for(int i = 0; i < cdt.getAttrDeclCount(); i++)
			{
				Attribute attribute = cdt.getAttrDecl(i);

				if (includeOptionals && attribute.isOptional())
				{
					numberOfOptionalChildren++;
				}
			}

			for(int i = 0; i < cdt.getElementDeclCount(); i++)
			{
				Element element = cdt.getElementDecl(i);

				if (includeOptionals && element.isOptional())
				{
					numberOfOptionalChildren++;
				}
			}

			if(cdt.getContentType() != null)
			{
				numberOfOptionalChildren++;
			}

			if (cdt.isMixed())
			{
				numberOfOptionalChildren++;
			}

		return numberOfOptionalChildren;
	}

	/**
	 * Get the value to be written to the file as the choice number
	 */
	public int getChoiceNum(ComplexDataObject cdo)
	{
		ComplexDataType cdt = cdo.getType();

		// The result is the index of the first present member, counting attributes, then elements,
		// then content: with 2 attributes and 3 elements, only the second element set gives 3, and
		// content alone gives 5.
		int choiceNum = 0;
		
		for (int i = 0; i < cdt.getAttrDeclCount(); i++)
		{
			Attribute attr = cdt.getAttrDecl(i);
			if (cdo.getAttr(attr.getName()) != null)
			{
				return choiceNum;
			}
			else
			{
				choiceNum++;
			}
		}

		for (int i = 0; i < cdt.getElementDeclCount(); i++)
		{
			Element element = cdt.getElementDecl(i);
			if (cdo.getElementCount(element.getName()) > 0)
			{
				return choiceNum;
			}
			else
			{
				choiceNum++;
			}
		}

		if (cdo.getContent() != null)
		{
			return choiceNum;
		}
		else
		{
			// Reached only when no attribute, element or content is set.
			throw new IllegalArgumentException(
					"ComplexDataObject does not have any elements, attributes or content: " + cdo.toString());
		}
	}

}
