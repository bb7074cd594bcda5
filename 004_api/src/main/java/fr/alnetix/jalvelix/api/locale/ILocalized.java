package fr.alnetix.jalvelix.api.locale;

import java.util.Locale;

/**
 * Declares a localized object. 
 * Corresponding locale is the locale matching the most with contened contents.
 */
public interface ILocalized
{
	/**
	 * Gets the corresponding locale.
	 * @return locale.
	 */
	Locale getLocale();
}
