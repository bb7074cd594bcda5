package fr.alnetix.jalvelix.api.fs;

import fr.alnetix.jalvelix.api.SystemService;

import java.nio.file.Path;

/**
 * File system service, providing paths and views over file system drivers.
 * 
 */
@SystemService
public interface IFileSystemService {

	/**
	 * Media assets folder name = {@code "media"}.
	 */
	String MEDIA_ASSETS_FOLDER = "media";

	/**
	 * Media assets server path = {@code "/media/"}.
	 * 
	 * @see #MEDIA_ASSETS_FOLDER
	 */
	String MEDIA_ASSETS_URI = "/media/";

	/**
	 * Media uri attribute key = {@code "mediaUri"}
	 */
	String KEY_MEDIA_ASSETS_URI = "mediaUri";

	/**
	 * Get a path from the provided string, for the provided driver.
	 * 
	 * @param relativePath
	 *            Any relative or absolute path.
	 */
	IPath getPath(String relativePath, IFileSystemDriver driver);

	/**
	 * Get any file name extension.
	 * 
	 * @param path
	 *            A file path or name.
	 * @return Extracted extension.
	 */
	String getFileExtension(String path);

	/**
	 * Create a new media type object from the provided path.
	 * 
	 * @param path
	 *            The provided path preferably has a well known file extension ({@link #getFileExtension(String)}).
	 * @return A new media type object.
	 */
	IMediaType getMediaType(String path);

	/**
	 * Get a view for a file system driver.
	 * 
	 * @return A {@link IFileSystemView} instance from the provided driver.
	 */
	IFileSystemView createView(IFileSystemDriver driver);

	/**
	 * Get a view for a directory {@link Path} with provided read and write
	 * modes.
	 */
	IFileSystemView createView(Path directory, boolean readable, boolean writable);

	/**
	 * Get a view for the provided asset base path.
	 */
	IFileSystemView getAssetsFileSystem(String assetBasePath);

	/**
	 * The media folder {@link IFileSystemView}.
	 */
	IFileSystemView getMediaFileSystem();


}
