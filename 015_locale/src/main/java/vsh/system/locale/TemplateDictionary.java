/*
 * Binds one IDictionary to one Locale and an ILocaleService so template code can look up keys by
 * name: get asks the service for the key's text in the bound locale. The constructor rejects null
 * for any of the three. Equality compares all three fields.
 */
package vsh.system.locale;

import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.locale.ILocaleService;
import fr.alnetix.jalvelix.api.themes.ITemplateDictionary;

import java.util.Locale;
import java.util.Objects;

final public class TemplateDictionary implements ITemplateDictionary {
	final private IDictionary _dictionary;

	final private Locale _locale;

	final private ILocaleService _localeService;

	/**
	 * @param localeService
	 * @param dictionary
	 * @param locale
	 */
	TemplateDictionary( final ILocaleService localeService, final IDictionary dictionary, final Locale locale ) {
		_localeService = Objects.requireNonNull( localeService, "localeService" ); //$NON-NLS-1$
		_dictionary = Objects.requireNonNull( dictionary, "dictionary" ); //$NON-NLS-1$
		_locale = Objects.requireNonNull( locale, "locale" ); //$NON-NLS-1$
	}

	@Override
	public String toString( ) {
		return _dictionary.getDictionaryName( );
	}

	@Override
	public int hashCode( ) {
		// The hash comes from the dictionary alone. Equal instances always share an equal
		// dictionary, so the hashCode/equals contract holds, and instances differing only in
		// locale collide.
		return _dictionary.hashCode( );
	}

	@Override
	public boolean equals( final Object obj ) {
		if ( obj == this ) {
			return true;
		}
		if ( !( obj instanceof TemplateDictionary ) ) {
			return false;
		}
		final TemplateDictionary x = ( TemplateDictionary )obj;
		return Objects.equals( _localeService, x._localeService ) && Objects.equals( _dictionary, x._dictionary ) && Objects.equals( _locale, x._locale );
	}

	@Override
	public IDictionary getDictionaryInstance( ) {
		return _dictionary;
	}

	@Override
	public Locale getDictionaryLocale( ) {
		return _locale;
	}

	@Override
	public String get( final String dictionaryKey ) {
		// No format arguments are passed, so the service receives an empty varargs array.
		return _localeService.getText( _locale, _dictionary, dictionaryKey
		);
	}
}
