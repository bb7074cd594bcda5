package fr.alnetix.jalvelix.api.fs;

/**
 * Format for watch services on server files.
 * 
 */
public interface IFileWatcher {

	/**
	 * Register a new listener to be called on each watched file event.
	 * 
	 * @param listener
	 *            The listener to register.
	 */
	void addFileEventListener(IFileEventListener listener);

	/**
	 * Unregister a listener to not be called any more.
	 * 
	 * @param listener
	 *            The listener to unregister.
	 */
	void removeFileEventListener(IFileEventListener listener);

	/**
	 * Start checking for modifications on watched resources.
	 */
	void startWatching();

	/**
	 * Stop checking for modifications on watched resources.
	 */
	void stopWatching();

	/**
	 * Tells if this service is watching for file modifications.
	 */
	boolean isWatching();

	/**
	 * The {@link #getPath() path}'s file system managing this watching
	 * service.
	 */
	IFileSystemDriver getDriver();

	/**
	 * The watched path.
	 * 
	 * @return The requested node to watch.
	 * @see IFileSystemDriver#getWatcher(IPath)
	 * @see IFileSystemDriver#isWatchable(IPath)
	 */
	IPath getPath();

}
