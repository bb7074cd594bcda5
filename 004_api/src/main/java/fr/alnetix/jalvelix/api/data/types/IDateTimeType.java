package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IType;

/**
 * Type for date-time cells; isLastModified makes the current time the default.
 */
public interface IDateTimeType extends IType {

	/**
	 * default value should be the current time
	 */
	boolean isLastModified();

}
