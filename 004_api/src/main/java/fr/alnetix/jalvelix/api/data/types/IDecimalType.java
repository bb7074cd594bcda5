package fr.alnetix.jalvelix.api.data.types;

/**
 * Precision counts all digits and scale the fractional ones, so 123.45 has precision 5 and scale
 * 2.
 */
public interface IDecimalType extends INumberType {

	/**
	 * @return the total number of digits
	 */
	int getPrecision();
	
	/**
	 * @return the number of floating digits
	 */
	int getScale();

}
