package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IData;

/**
 * Long supported integer with multi-sizes
 */
public interface IIntegerData extends IData<IIntegerType> {

	/**
	 * The boxed value may be null. getInt64 widens int32 values and returns 0 for null. getInt32
	 * and setInt64 throw when the width set by IIntegerType.isInt32 forbids them.
	 */
	@Override
	Long getValue();

	
	/**
	 * 
	 * @return the 8 bytes (long) integer value, whether the underlying value is an int32 (converted to long)<br/>
	 * Numeric 0 is returned by default if null.
	 */
	long getInt64();
	
	/**
	 * @return the 4 bytes (int) integer value or throws an exception if the underlying value is not a int32 value
	 * @throws UnsupportedOperationException
	 */
	int getInt32() throws UnsupportedOperationException;

	/**
	 * Set the long value of the integer data. <br/>
	 * This will throw an exception if the underlying value does not support long data 
	 * 
	 * @param int64IntegralValue
	 */
	void setInt64(long int64IntegralValue) throws UnsupportedOperationException;

	/**
	 * Set the integer value of the  integer data. <br/>
	 * 
	 * @param int32IntegralValue
	 */
	void setInt32(int int32IntegralValue);

}
