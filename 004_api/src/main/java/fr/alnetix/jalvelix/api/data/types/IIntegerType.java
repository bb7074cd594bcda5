package fr.alnetix.jalvelix.api.data.types;

/**
 * Precision here counts bits, unlike IDecimalType where it counts digits.
 */
public interface IIntegerType extends INumberType {

	/**
	 * @return the bit size max
	 */
	int getPrecision();
	
	/**
	 * @return true if the value must be an int32 (4 bytes)
	 */
	boolean isInt32();

}
