/*
 * Describes one file watcher event: which change happened, the watcher that raised it, and the
 * changed file as an IPath, a Path, a File, a size or a stream.
 */
package fr.alnetix.jalvelix.api.fs;

import fr.alnetix.jalvelix.api.IEventContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public interface IFileEventContext extends IEventContext {
	/**
	 * @see #isComplete()
	 */
	FileEventType getFileEventType();

	IFileWatcher getWatcher();

	/**
	 * Whether the event's target file is complete.
	 */
	boolean isComplete();

	IPath getTarget();

	Path getTargetPath();

	File getTargetFile();

	long getTargetSize();

	/**
	 * Opening the target can fail with IOException, so callers must handle that case.
	 */
	InputStream getTargetStream() throws IOException;

}
