package fr.alnetix.jalvelix.api.locale;

/**
 * Type of localized dictionary format content.
 */
public enum FormatType
{
	/** Java formatter. */
	Formatter,
	
	/** Java message format. */
	MessageFormat;
}
