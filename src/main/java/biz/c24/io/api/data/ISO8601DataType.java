package biz.c24.io.api.data;

/**
 * Base class for all ISO8601 date types
 */
public abstract class ISO8601DataType extends DateDataType
{
	ISO8601DataType(boolean singleton)
	{
		super(singleton);
	}
	
	/**
	 * Final so every subclass reports itself as ISO8601 based.
	 */
	@Override
	public final boolean isISO8601Based()
	{
		return true;
	}
}
