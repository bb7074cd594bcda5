package fr.alnetix.jalvelix.api.locale;

import fr.alnetix.jalvelix.api.SystemService;
import fr.alnetix.jalvelix.api.themes.ITemplateDictionary;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;

/**
 * Entry point for localized text. getDictionary builds an IDictionary from a resource name plus a
 * dictionary type and format type. It throws NullPointerException for null arguments,
 * IllegalArgumentException for an unsupported type combination or resolver, and IOException when
 * the resource cannot be opened or holds illegal content. The getText overloads first negotiate
 * the nearest locale among the candidates and fall back to the default text when none is near. The
 * ILocalized overloads take that locale from the object instead of from a parameter. The
 * dictionary overloads require every argument to be non-null, including the parameters array.
 */
@SystemService
public interface ILocaleService
{
	/**
	 * Creates the model instance of a dictionary supplied by resource descriptor.
	 * @param resourceName Resource name. Can be a resource descriptor.
	 * @param dictionaryType Dictionary type.
	 * @param formatType Format type.
	 * @return Dictionary instance.
	 * @throws IOException Resource contains illegal content or resource cannot be opened via its name.
	 * @throws NullPointerException Invalid parameter values.
	 * @throws IllegalArgumentException Invalid type combinaison or resolver is not supported.
	 */
	IDictionary getDictionary( String resourceName, DictionaryType dictionaryType, FormatType formatType ) throws NullPointerException, IllegalArgumentException, IOException;

	/**
	 * Creates the template instance of a dictionary.
	 * @param dictionary Dictionary instance.
	 * @param locale Formatting locale.
	 * @return  Template dictionary instance. This object is not stateful.
	 */
	ITemplateDictionary toTemplateDictionary( IDictionary dictionary, Locale locale );
	
	/**
	 * Finds the most appropriate locale that matching the wanted locale.
	 * @param wantedLocale Wanted locale.
	 * @param candidateLocales Candidate locales to check.
	 * @return A locale that match the wanted locale.
	 */
	Locale negotiateLocale( Locale wantedLocale, Collection<Locale> candidateLocales );
	
	/**
	 * Gets the text value for a given locale from an instance of {@link ITranslated}.
	 * <br>
	 * This method will fetch first the nearest locale matching supplied locale. 
	 * If no locale is found nearly to given locale, default text value will be provided instead.
	 * @param locale Wanted locale. 
	 * @param translated Instance holding translations.
	 * @return Locale text.
	 */
	String getText( Locale locale, ITranslated translated );
	
	/**
	 * Gets the text value for a given locale from an instance of {@link ITranslated}.
	 * <br>
	 * This method will fetch first the nearest locale matching localized object's one. 
	 * If no locale is found nearly to given locale, default text value will be provided instead.
	 * @param localized Object with locale information.
	 * @param translated Instance holding translations values.
	 * @return Locale text.
	 */
	String getText( ILocalized localized, ITranslated translated );
	
	/**
	 * Formats the text corresponding to given key is associated with key.
	 * <br>
	 * This method will fetch first the nearest locale matching supplied locale. 
	 * If no locale is found nearly to given locale, default text value will be provided instead.
	 * @param locale Wanted locale. Must be non-null.
	 * @param dictionary Dictionary instance. Must be non-null.
	 * @param key Key. Must be non-null.
	 * @param parameters Text formatting parameters. Must be non-null.
	 * @return Formatted text.
	 */
	String getText( Locale locale, IDictionary dictionary, String key, Object ... parameters );
	
	/**
	 * Formats the text corresponding to given key is associated with key.
	 * <br>
	 * This method will fetch first the nearest locale matching localized object's one. If no locale is found nearly to given locale, default text value will be provided instead.
	 * @param localized Wanted localized object. Must be non-null.
	 * @param dictionary Dictionary instance. Must be non-null.
	 * @param key Key. Must be non-null.
	 * @param parameters Text formatting parameters. Must be non-null.
	 * @return Formatted text.
	 */
	String getText( ILocalized localized, IDictionary dictionary, String key, Object ... parameters );
}
