package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IType;

/**
 * These flags state constraints for ITextData values, such as length and localization.
 */
public interface ITextType extends IType {



	/**
	 * will be stored in external source
	 */
	boolean isLargeObject();

	boolean isLocalized();

	int getMaximumLength();

	boolean isEnum();

	boolean isUri();



}
