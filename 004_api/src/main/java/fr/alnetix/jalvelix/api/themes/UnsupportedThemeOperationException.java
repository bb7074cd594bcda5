package fr.alnetix.jalvelix.api.themes;

/**
 * Exceptions reporting about theme operations not supported / allowed.
 * 
 * @see {@link IThemeService}
 * @see {@link ITemplateSystem}
 */
public class UnsupportedThemeOperationException extends UnsupportedOperationException {

	/**
	 * Unchecked, so methods can throw it without declaring it in their signatures.
	 */
	public UnsupportedThemeOperationException( final String message )
	{
		super( message );
	}

	public UnsupportedThemeOperationException( final String message, final Throwable cause ) {
		super( message, cause );
	}


}
