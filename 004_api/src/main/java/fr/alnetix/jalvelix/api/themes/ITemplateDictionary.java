package fr.alnetix.jalvelix.api.themes;

import fr.alnetix.jalvelix.api.locale.IDictionary;

import java.util.Locale;

/**
 * Represents the template runtime descriptor for an {@link IDictionary}.
 */
public interface ITemplateDictionary
{
	/**
	 * Gets the dictionary backing this template.
	 * @return Dictionary instance.
	 */
	IDictionary getDictionaryInstance();
	
	/**
	 * Current formatting locale for this template.
	 * @return Formatting locale for this template.
	 */
	Locale getDictionaryLocale();
	
	/**
	 * Expose the value of {@link #getDictionaryLocale()} when formatting with key. 
	 * @param key Key of value. 
	 * @return Formatted value.
	 */
	String get( String key );
}
