package fr.alnetix.jalvelix.api.fs;

/**
 * Events for {@link IFileEventContext} objects.
 * 
 * <p>
 * They represent three actions that affected the watched files.
 * </p>
 * 
 */
public enum FileEventType {

	/**
	 * A new file was created.
	 */
	CREATED,

	/**
	 * An existing file was modified.
	 */
	MODIFIED,

	/**
	 * An existing file was deleted.
	 */
	DELETED;
}
