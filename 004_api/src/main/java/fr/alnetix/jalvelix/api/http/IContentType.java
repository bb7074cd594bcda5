package fr.alnetix.jalvelix.api.http;

import fr.alnetix.jalvelix.api.fs.IMediaType;

import java.nio.charset.Charset;

/**
 * Media types that can be added a charset.
 * 
 */
public interface IContentType extends IMediaType {

	/**
	 * This type has a charset set.
	 * 
	 * @return {@code true} if a charset was set for this type, {@code false}
	 *         otherwise.
	 */
	boolean hasCharset();

	/**
	 * Get the set charset.
	 */
	Charset getCharset();

}
