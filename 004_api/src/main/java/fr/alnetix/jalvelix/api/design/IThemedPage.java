package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.themes.IStyleSheet;
import fr.alnetix.jalvelix.api.themes.ITemplateData;
import fr.alnetix.jalvelix.api.themes.ITemplateFile;

import java.util.List;

/**
 * A page rendered from a design.
 * 
 */
public interface IThemedPage {

	/**
	 * Context URI key = {@code "contextUri"}
	 */
	String KEY_CONTEXT_URI = "contextUri";

	/**
	 * Content type key = {@code "contentType"}
	 */
	String KEY_CONTENT_TYPE = "contentType";

	/**
	 * Page key = {@code "page"}
	 */
	String KEY_PAGE = "page";

	/**
	 * Asset key = {@code "asset"}
	 */
	String KEY_ASSET = "asset";

	/**
	 * Style sheet key = {@code "styleSheet"}
	 */
	String KEY_STYLESHEET = "styleSheet";

	/**
	 * Dictionary key = {@code "dictionary"}
	 */
	String KEY_DICTIONARY = "dictionary";

	/**
	 * Push this page to the provided template data, for the provided service
	 * call.
	 * 
	 * @param designData
	 *            Current design data, to be sent to the design's template
	 *            file.
	 * @param remoteCall
	 *            The remote browser's call.
	 * @see ITemplateFile
	 */
	void push(ITemplateData designData, IHttpServiceCall remoteCall);

	/**
	 * The template file being managed.
	 * 
	 * @see IThemedDesign#getTemplate()
	 */
	ITemplateFile getTemplate();

	/**
	 * The style sheets to copy into this theme.
	 * 
	 * @see IThemedDesign#getStyleSheets()
	 */
	List<IStyleSheet> getStyleSheets();

	/**
	 * The media of the provided style sheet object.
	 * 
	 * @see IThemedDesign#getStyleMedia(IStyleSheet)
	 */
	String getStyleMedia(IStyleSheet styleSheet);

	/**
	 * The assets to copy into this theme.
	 * 
	 * @see IThemedDesign#getAssets()
	 */
	List<IPageAsset> getAssets();

	/**
	 * The dictionaries to copy into this theme.
	 * 
	 * @see IThemedDesign#getDictionaries()
	 */
	List<IDictionary> getDictionaries();

}
