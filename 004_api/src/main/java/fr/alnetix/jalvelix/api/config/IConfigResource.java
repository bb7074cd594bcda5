/*
 * Handle to a configuration resource: it can be checked for existence, read as a stream or as a
 * typed value, written, deleted, and watched by listeners.
 */
package fr.alnetix.jalvelix.api.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IConfigResource {

	public boolean exists();

	public <T> T as(Class<T> clazz) throws IOException;

	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public void delete() throws IOException;

	public void addConfigResourceListener(IConfigResourceEventListener listener);

	public void removeConfigResourceListener(
			IConfigResourceEventListener listener);
}
