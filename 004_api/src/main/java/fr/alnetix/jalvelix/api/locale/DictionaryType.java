package fr.alnetix.jalvelix.api.locale;

/**
 * Type of dictionary content. 
 */
public enum DictionaryType
{
	/** XML/Properties content. */
	XmlProperties;
}
