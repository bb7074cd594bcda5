package fr.alnetix.jalvelix.api.fs;

import fr.alnetix.jalvelix.api.IAsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

/**
 * An interface describing an abstract file system entry.
 * 
 * @see IFileSystemService
 */
public interface IPath {

	/**
	 * The driver answering this path's queries; most methods here mirror an IFileSystemDriver
	 * method that takes the path as an argument.
	 */
	IFileSystemDriver getDriver();

	/**
	 * The exposed type of the file system driver for this path.
	 * 
	 * @return An instance of the requested class.
	 */
	<T> T as(Class<T> type);

	<T> boolean is(Class<T> type);

	/**
	 * Whether this path is the driver's root, from which every path starts.
	 */
	boolean isRoot();

	boolean isHidden();

	String getFolderName();

	String getFileName();

	String getFileBaseName();

	String getFileExtension();

	/**
	 * Same value as IFileSystemDriver.getFileCharset(IPath) for this path.
	 */
	Charset getFileCharset() ;

	/**
	 * Same value as IFileSystemDriver.getFileSize(IPath) for this path.
	 */
	long getFileSize();

	IMediaType getMediaType();

	/**
	 * The containing folder of this path's resource, if any.
	 * 
	 * @return This path's resource folder ({@link #getFullPath()} without it's file name).
	 */
	IPath getFolderPath();

	/**
	 * This path ancestors folders (with the root) in the same tree.
	 * 
	 * @return A list of this path's ancestor folders, maybe just the root path.
	 */
	List<IPath> getFoldersFromRoot();

	/**
	 * The absolute path of this node in the address space.
	 */
	String getFullPath();

	/**
	 * The names of all nodes contained into this folder.
	 * 
	 * <p>
	 * Retrieve full paths with {@link #item(String)}.
	 * </p>
	 */
	List<String> listNames();

	/**
	 * All paths contained into this folder.
	 * 
	 * @see #listNames()
	 */
	List<IPath> listPaths();

	/**
	 * Resolves a name returned by listNames() into a full path below this folder.
	 */
	IPath item(String name);

	IPath item(String name, boolean folder);

	/**
	 * @see IFileSystemDriver#isFile(IPath)
	 */
	boolean isFile();

	/**
	 * @see IFileSystemDriver#isFolder(IPath)
	 */
	boolean isFolder();

	/**
	 * Creates a new folder with this path.
	 * 
	 * @return The new folder.
	 */
	IPath createFolder() throws FileSystemException;

	/**
	 * Whether this path is backed by a file system.
	 */
	boolean isFileSystem();

	/**
	 * Tells if this path is watchable.
	 */
	boolean isWatchable();

	/**
	 * Get a watcher for this path.
	 * 
	 * @return A watcher for this path.
	 */
	IFileWatcher getWatcher() throws FileSystemException;
	 
	/**
	 * Await for this node existing.
	 * 
	 * @param waitingPatience
	 *            Waiting time maximum time span in milliseconds
	 * @param intervalDelay
	 *            Time span in milliseconds between retries
	 * @return A task allowing to await and control when the requested file
	 *         exists.
	 */
	IAsyncTask ready(long waitingPatience, long intervalDelay)
			throws FileSystemException;

	/**
	 * This node's readability into its file system.
	 * 
	 * <p>
	 * This may be used as a pre-requisite for calls to
	 * {@link #getInputStream()}.
	 * </p>
	 * 
	 * @see IFileSystemDriver#isReadable(IPath)
	 */
	boolean isReadable();

	/**
	 * This node's writability into its file system.
	 * 
	 * @see IFileSystemDriver#isWriteable(IPath)
	 */
	boolean isWriteable();

	/**
	 * This node's last modified time stamp.
	 * 
	 * @see IFileSystemDriver#getLastModified(IPath)
	 */
	long getLastModified();

	/**
	 * Creates a new data access to this file node.
	 * 
	 * @return A new streamed data access to the file's contained bytes.
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * Creates a new data access to this file node.
	 * 
	 * @return A new streamed write access to the file.
	 */
	OutputStream getOutputStream() throws IOException;

	/**
	 * Buffered text counterpart of getInputStream(); it may throw IOException and must be closed
	 * by the caller.
	 */
	BufferedReader getReader() throws IOException;

	/**
	 * Buffered text counterpart of getOutputStream(); it may throw IOException and must be closed
	 * by the caller.
	 */
	BufferedWriter getWriter() throws IOException;

}
