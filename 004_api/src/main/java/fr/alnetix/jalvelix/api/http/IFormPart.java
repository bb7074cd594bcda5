package fr.alnetix.jalvelix.api.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * An exposed part of a POST form.
 * 
 */
public interface IFormPart {

	/**
	 * File upload disposition type for form fields type name = {@code
	 * "attachment"}
	 * 
	 */
	String ATTACHMENT = "attachment";

	/**
	 * Encoding type name for {@code multipart} messages =
	 * {@code "multipart/form-data"}
	 * 
	 */
	String MULTIPART_FORM_DATA = "multipart/form-data";

	/**
	 * Encoding type name for {@code multipart} messages =
	 * {@code "multipart/mixed"}
	 * 
	 */
	String MULTIPART_FORM_MIXED = "multipart/mixed";

	/**
	 * Encoding type name for url forms =
	 * {@code "application/x-www-form-urlencoded"}
	 * 
	 */
	String FORM_URLENCODED = "application/x-www-form-urlencoded";

	/**
	 * Normal form fields are non upload fields.
	 */
	boolean isFormField();

	/**
	 * @return the current form field name
	 */
	String getFieldName();

	/**
	 * A descriptive name for the locally stored file (e.g. picture.gif)
	 */
	String getFileName();

	/**
	 * The string form of the content of the part.
	 */
	String getString();

	/**
	 * The string form of the content of a part, using the provided encoding.
	 * 
	 * @param charset
	 *            The charset to be used to convert the byte array into a
	 *            <em>String</em>.
	 */
	String getString(Charset charset);

	/**
	 * Content type of this part; when hasCharset() is true, getCharset() can be passed to
	 * getString(Charset).
	 */
	IContentType getContentType();

	/**
	 * In bytes.
	 */
	long getSize();

	/**
	 * The contents of the individual file
	 * 
	 * @return a byte[] array with the contents
	 */
	byte[] getBytes() throws IOException;

	/**
	 * Streams the part's content rather than loading it whole into memory the way getBytes() does;
	 * better suited to parts whose getSize() is large.
	 */
	InputStream getInputStream() throws IOException;

}
