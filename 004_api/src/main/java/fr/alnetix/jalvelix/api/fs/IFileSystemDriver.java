package fr.alnetix.jalvelix.api.fs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Specific file system driver managed by {@link IFileSystemService}.
 * 
 * <p>
 * {@link IPath Paths} provide an unified access to any specific file system
 * implementation, this is the object that interacts with the accessed file
 * system.
 * </p>
 * 
 */
public interface IFileSystemDriver {

	/**
	 * Filesystem root path.
	 * 
	 * <p>
	 * Each path starts from here, so it's the address space root common to all
	 * specific implementation paths.
	 * </p>
	 * 
	 * @return This driver's root path.
	 */
	IPath getRoot();

	/**
	 * The exposed type of the file system driver for the provided path.
	 * 
	 * @return An instance of the requested class.
	 */
	<T> T as(IPath path, Class<T> type);

	/**
	 * Tells if this driver exposes a specific type for the provided path.
	 */
	<T> boolean is(IPath path, Class<T> type);

	/**
	 * All paths contained into the provided folder.
	 * 
	 * @param listing
	 *            Path to a folder.
	 * @return All paths contained into the provided folder object.
	 */
	List<IPath> list(IPath listing);

	/**
	 * The system's rules to hide nodes (files or folders).
	 * 
	 * @param path
	 *            the requested node's path.
	 * @return {@code true} if the requested path is the address of a hidden
	 *         file or folder, {@code false} otherwise.
	 */
	boolean isHidden(IPath path);

	/**
	 * Whether the requested node is a file into this file system.
	 * 
	 * @param path
	 *            Path to a node in this file system.
	 */
	boolean isFile(IPath path);

	/**
	 * Whether the requested node is a folder into this file system.
	 * 
	 * @param path
	 *            Path to a node in this file system.
	 */
	boolean isFolder(IPath path);

	/**
	 * Creates a new folder with the provided path.
	 * 
	 * @param path
	 *            The requested name to be the new folder.
	 * @return The new folder requested by the provided path.
	 */
	IPath createFolder(IPath path) throws FileSystemException;

	/**
	 * Whether the provided path is backed by a file system.
	 */
	boolean isFileSystem(IPath path);

	/**
	 * Tells if the provided path is watchable.
	 */
	boolean isWatchable(IPath path);

	/**
	 * Get a watcher for the provided path.
	 * 
	 * @return A watcher for this path.
	 */
	IFileWatcher getWatcher(IPath path);

	/**
	 * The requested node's readability into this file system.
	 * 
	 * <p>
	 * This may be used as a pre-requisite for calls to
	 * {@link #getInputStream(IPath)}.
	 * </p>
	 * 
	 * @param path
	 *            Path to a node in this file system.
	 */
	boolean isReadable(IPath path);

	/**
	 * The requested node's writability into this file system.
	 */
	boolean isWriteable(IPath path);

	/**
	 * The <b>requested node's</b> last modified time stamp.
	 * 
	 * @param path
	 *            Current file system path
	 * @return The last modified time of the requested path node.
	 */
	long getLastModified(IPath path);

	/**
	 * The size of the requested file.
	 * 
	 * @param path
	 *            Path to a file in this file system.
	 */
	long getFileSize(IPath path);

	/**
	 * The <b>requested file's</b> encoding.
	 * 
	 * @param path
	 *            Path to a file in this file system.
	 */
	Charset getFileCharset(IPath path);

	/**
	 * Creates a new data access to the provided file node.
	 * 
	 * @param path
	 *            Path to a file in this file system.
	 * @return A new streamed data access to the file's contained bytes.
	 */
	InputStream getInputStream(IPath path) throws IOException;

	/**
	 * Creates a new data access to the provided file node.
	 * 
	 * @param path
	 *            Path to a file in this file system.
	 * @return A new streamed write access to the file.
	 */
	OutputStream getOutputStream(IPath path) throws IOException;

}
