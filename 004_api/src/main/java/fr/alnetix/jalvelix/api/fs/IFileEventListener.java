package fr.alnetix.jalvelix.api.fs;

import fr.alnetix.jalvelix.api.Event;

import java.util.EventListener;

/**
 * Listener interface for an {@link IFileSystemDriver file system driver}'s
 * {@link IFileSystemDriver#getWatcher(IPath) watcher} modifications to a node.
 * 
 * 
 */
public interface IFileEventListener extends EventListener {

	/**
	 * A node was created into the {@link IFileEventContext#getWatcher()
	 * watched} node.
	 */
	void fileCreated(Event<IFileEventContext> event);

	/**
	 * A contained node, or the {@link IFileEventContext#getWatcher() watched}
	 * node, was modified.
	 */
	void fileModified(Event<IFileEventContext> event);

	/**
	 * A {@link IFileEventContext#getWatcher() watched} node was deleted.
	 */
	void fileDeleted(Event<IFileEventContext> event);

}
