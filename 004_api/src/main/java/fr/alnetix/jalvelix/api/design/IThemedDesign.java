package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.IAttachable;
import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.themes.IStyleSheet;
import fr.alnetix.jalvelix.api.themes.ITemplateFile;
import fr.alnetix.jalvelix.api.themes.StyleMediaType;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;

/**
 * A themed design.
 * 
 * <p>
 * A design groups a {@link #getTemplate() template file} with the views
 * parameters such as {@link #getStyleSheets() CSS style sheets},
 * {@link #getDictionaries() language dictionaries} and
 * {@link #getAssets() web page sharing resources}.
 * </p>
 * 
 */
public interface IThemedDesign extends IAttachable {

	/**
	 * Get a simple name for this design.
	 * 
	 * @return The design's name.
	 */
	String getDesignName();

	/**
	 * Design's last modified time stamp.
	 * 
	 * @return The last modified time stamp.
	 */
	long getLastModified();

	/**
	 * Get the template file of this design.
	 * 
	 * @return The template file instance.
	 */
	ITemplateFile getTemplate();

	/**
	 * The identifier of {@link #getTemplate() this design's template file}.
	 * 
	 * @return The template file id.
	 * @see UUID
	 */
	UUID getTemplateId();

	/**
	 * Clear all inner design properties, including any {@link #getAssets()
	 * assets}.
	 */
	void reset() throws ConcurrentModificationException;

	/**
	 * Set the template file instance for this design.
	 * 
	 * @param template
	 *            The template instance to be used for rendering this design
	 *            and copying its properties into {@link IThemedPage pages}.
	 */
	void setTemplate(ITemplateFile template)
			throws ConcurrentModificationException;

	/**
	 * The style sheets that IThemedPage.getStyleSheets() copies into pages rendered from this
	 * design.
	 */
	List<IStyleSheet> getStyleSheets();

	List<UUID> getStyleSheetIds();

	/**
	 * The media recorded when the style sheet was added; either addStyleSheet overload stores it,
	 * and it comes back as a string even when given as StyleMediaType values.
	 */
	String getStyleMedia(IStyleSheet styleSheet);

	/**
	 * Adds the provided style sheet object to this design, for the provided
	 * media types.
	 */
	void addStyleSheet(IStyleSheet styleSheet, StyleMediaType... mediaTypes)
			throws ConcurrentModificationException;

	/**
	 * Adds the provided style sheet object to this design, for the provided
	 * media.
	 */
	void addStyleSheet(IStyleSheet styleSheet, CharSequence media)
			throws ConcurrentModificationException;

	/**
	 * Removes by instance; like every mutator here it may throw ConcurrentModificationException.
	 */
	void removeStyleSheet(IStyleSheet styleSheet)
			throws ConcurrentModificationException;

	/**
	 * Removes by identifier, such as one from getStyleSheetIds(), when no instance is at hand.
	 */
	void removeStyleSheet(UUID styleSheetId)
			throws ConcurrentModificationException;

	/**
	 * Shared assets copied into pages; reset() clears them along with every other design property.
	 */
	List<IPageAsset> getAssets();

	List<UUID> getAssetIds();

	/**
	 * Adds the provided shared asset to this design.
	 */
	void addAsset(IPageAsset asset) throws ConcurrentModificationException;

	/**
	 * Removes by instance; the UUID overload below takes an identifier from getAssetIds().
	 */
	void removeAsset(IPageAsset asset) throws ConcurrentModificationException;

	void removeAsset(UUID assetId) throws ConcurrentModificationException;

	/**
	 * The dictionaries that IThemedPage.getDictionaries() copies into pages.
	 */
	List<IDictionary> getDictionaries();

	List<UUID> getDictionaryIds();

	/**
	 * Adds the provided language dictionary to this design.
	 */
	void addDictionary(IDictionary dictionary)
			throws ConcurrentModificationException;

	/**
	 * Removes by instance; the UUID overload below takes an identifier from getDictionaryIds().
	 */
	void removeDictionary(IDictionary dictionary)
			throws ConcurrentModificationException;

	void removeDictionary(UUID dictionaryId)
			throws ConcurrentModificationException;

}
