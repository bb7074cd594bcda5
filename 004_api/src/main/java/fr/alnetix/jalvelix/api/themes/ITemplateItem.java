package fr.alnetix.jalvelix.api.themes;

import fr.alnetix.jalvelix.api.data.IData;

/**
 * Represents a single hash data when initializing template.
 * <br /> Models for this interface are added into {@link ITemplateData} to create hidden {@code HashMap} into template namings contexts.
 * @see {@link ITemplateHash}
 */
public interface ITemplateItem {

	/**
	 * Returns the data item stored under the given key.
	 */
	IData get( String key );
}
