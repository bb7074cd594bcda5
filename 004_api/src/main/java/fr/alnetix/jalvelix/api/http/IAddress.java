package fr.alnetix.jalvelix.api.http;

import java.util.List;

/**
 * Useable and well structured string URI.
 * 
 */
public interface IAddress {

	/**
	 * The split and decoded path items.
	 */
	List<String> getPathItems();

	/**
	 * The page's or collection's resource name without any folder path.
	 * 
	 * @return This address file name without any parent folder path, with the
	 *         file extension.
	 */
	String getFileName();

	/**
	 * The fully formatted path, with every slash.
	 * 
	 * @return The fully prefixed folder and file, maybe just a folder path.
	 */
	String getFilePath();

	/**
	 * The file name without any extension nor a folder path.
	 */
	String getFileBaseName();

	/**
	 * The extension of the file being addressed, without the dot ({@code .}).
	 * 
	 * @return The short extension of {@link #getFileName() this address' file}.
	 */
	String getFileExtension();

	/**
	 * Whether this address names a collection rather than a single page; getFileName() covers both
	 * cases.
	 */
	boolean isCollection();

	/**
	 * Whether this address is the base path itself.
	 */
	boolean isBasePath();

}
