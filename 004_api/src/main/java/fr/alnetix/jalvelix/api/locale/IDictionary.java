package fr.alnetix.jalvelix.api.locale;

import fr.alnetix.jalvelix.api.IAttachable;
import fr.alnetix.jalvelix.api.PluginService;

import java.util.Locale;
import java.util.Set;

/**
 * Allows the access to the locale content of keywords translations.
 * <br>
 * Important: Dictionary models should not be stateful.
 */
@PluginService
public interface IDictionary extends IAttachable
{
	/**
	 * Provides the dictionary name.
	 * @return Dictionary Name.
	 */
	String getDictionaryName();
	
	/**
	 * Provides dictionary keys.
	 * @return dictionary keys.
	 */
	Set<String> getDictionaryKeys();
	
	/**
	 * Gets the format type of locale value.
	 * @return Format type.
	 */
	FormatType getFormatType();
	
	/**
	 * Retrieves supported translation locales for given key.
	 * @param localeKey Key to check.
	 * @return Supported translation locales of given key.
	 */
	Set<Locale> getTextLocales( final String localeKey );

	/**
	 * Retrieves supported translation locales.
	 * @return Supported translation locales.
	 */
	Set<Locale> getTextLocales();
	
	/**
	 * Fetches the localized value for locale/key.
	 * @param locale Wanted locale.
	 * @param localeKey Wanted key.
	 * @return Formatted localized value.
	 */
	String getLocalText( Locale locale, String localeKey );

	/**
	 * Expose time of last dictionary resource changes.
	 * @return timestamp.
	 */
	long getLastModified();
}
