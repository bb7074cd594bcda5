package fr.alnetix.jalvelix.api.fs;

import java.nio.charset.Charset;

/**
 * Media types format string normalized object.
 * 
 */
public interface IMediaType {

	/**
	 * Matches everything.
	 * 
	 * @see #isAnyType()
	 */
	String ANY = "*";

	/**
	 * Text media type name = {@code "text"}
	 */
	String TYPE_TEXT = "text";

	/**
	 * Image media type name = {@code "image"}
	 */
	String TYPE_IMAGE = "image";

	/**
	 * Video media type name = {@code "video"}
	 */
	String TYPE_VIDEO = "video";

	/**
	 * Audio media type name = {@code "audio"}
	 */
	String TYPE_AUDIO = "audio";

	/**
	 * Multipart media type name = {@code "multipart"}
	 */
	String TYPE_MULTIPART = "multipart";

	/**
	 * Application media type name = {@code "application"}
	 */
	String TYPE_APPLICATION = "application";

	/**
	 * Media file type e.g. {@code "text"}.
	 */
	String getType();

	/**
	 * Media file sub type e.g. {@code "html"}.
	 * 
	 * @see #ANY
	 */
	String getSubtype();

	/**
	 * If this type matches any type.
	 */
	boolean isAnyType();

	/**
	 * If this sub type matches any sub type.
	 */
	boolean isAnySubtype();

	/**
	 * If this file type is a value of the {@link #TYPE_TEXT text} family.
	 */
	boolean isText();

	/**
	 * If this file type is a value of the {@link #TYPE_APPLICATION application}
	 * family.
	 */
	boolean isApplication();

	/**
	 * If this file type is a value of the {@link #TYPE_IMAGE image} family.
	 */
	boolean isImage();

	/**
	 * The type string with the requested encoding.
	 * 
	 * @param encoding
	 */
	String toString(String encoding);

	/**
	 * The type string with the requested charset.
	 * 
	 * @param charset
	 */
	String toString(Charset charset);

}
