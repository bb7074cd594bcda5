package fr.alnetix.jalvelix.api.locale;

import java.util.Locale;
import java.util.Set;

/**
 * Allows access to localized text values of an object.
 */
public interface ITranslated
{
	/**
	 * Retrieves supported translation locales.
	 * @return Supported translation locales.
	 */
	Set<Locale> getTextLocales();
	
	/**
	 * Retrieves text for wanted locale.
	 * @param locale Locale for wanted text.
	 * @return Retrieved text at given locale.
	 */
	String getLocalText( Locale locale );
	
	/**
	 * Retrieves text for wanted locale/(localized object locale).
	 * <br>If parameter <i>localizedObject</i> is non-null and has a locale, this method will delegate to {@link #getLocalText(Locale)}
	 * with locale information. Else, {@link #getGlobalText()} will be called.
	 * @param localizedObject Localized object for wanted text.
	 * @return Fetched global text.
	 */
	default String getLocalText( ILocalized localizedObject )
	{
		// A null localized object and an object whose locale is null are treated the same way.
		final Locale locale = ( null != localizedObject ) ? localizedObject.getLocale() : null;
		// Only a non-null locale reaches getLocalText(Locale); every other case returns the global
		// text.
		return ( null != locale ) ? getLocalText( locale ) : getGlobalText();
	}
	
	/**
	 * Expose a default text.
	 * @return Global text.
	 */
	String getGlobalText();
	
	
}
