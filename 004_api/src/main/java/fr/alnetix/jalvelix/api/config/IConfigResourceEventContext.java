/*
 * Event context for a file event on a configuration resource: it gives the event type, the
 * resource, a completion flag, and a ready call that takes a start and a processed byte count.
 */
package fr.alnetix.jalvelix.api.config;

import fr.alnetix.jalvelix.api.IAsyncTask;
import fr.alnetix.jalvelix.api.IEventContext;
import fr.alnetix.jalvelix.api.fs.FileEventType;

import java.io.IOException;

public interface IConfigResourceEventContext extends IEventContext {

	public FileEventType getFileEventType();

	public IConfigResource getConfigResource();

	public boolean isComplete();

	public IAsyncTask ready(long start, long bytesProcessed) throws IOException;
}
