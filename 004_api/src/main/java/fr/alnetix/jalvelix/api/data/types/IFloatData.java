package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IData;

/**
 * getFloat64 widens float32 values and returns 0 for null. getFloat32 and setFloat64 throw
 * UnsupportedOperationException when the stored width does not allow them, so check
 * IFloatType.isFloat32 first.
 */
public interface IFloatData extends IData<IFloatType> {

	@Override
	Number getValue();

	/**
	 * @return the 8 bytes (double) floating point value, whether the underlying value is a float32 (converted to double) <br/>
	 * Numeric 0 is returned by default if null.
	 */
	double getFloat64();

	/**
	 * @return the 4 bytes (float) floating point value or throws an exception if the underlying value is not a float value
	 * @throws UnsupportedOperationException
	 */
	float getFloat32() throws UnsupportedOperationException;

	/**
	 * Set the double value of the float data. <br/>
	 * This will throw an exception if the underlying value does not support double data 
	 *
	 * @param float64FloatingValue
	 */
	void setFloat64(double float64FloatingValue) throws UnsupportedOperationException;

	/**
	 * Set the float value of the float data. <br/>
	 *
	 * @param float32FloatingValue
	 */
	void setFloat32(float float32FloatingValue);

}
