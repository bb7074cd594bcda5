package fr.alnetix.jalvelix.api.http;

/**
 * An enumeration of {@code Content-disposition} header predefined values.
 * 
 */
public enum DispositionType {

	/**
	 * {@code attachment} type means that receivers have to store the addressed
	 * entity for later, instead of displaying it immediately.
	 */
	attachment,

	/**
	 * {@code inline} type means that receivers have to display the addressed
	 * entity immediately.
	 */
	inline;

}
