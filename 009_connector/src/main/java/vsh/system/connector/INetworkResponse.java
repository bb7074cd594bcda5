package vsh.system.connector;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.StatusLine;

/**
 * INetworkResponse is returned by the {@link INetworkRequest} when
 * <code>execute()</code> method is called.
 * The optional content can be accessed either as an {@link InputStream}
 * when <code>getContent()</code> is called or the stream can be consumed by
 * <code>writeTo(OutputStream,boolean)</code> method.
 *
 */
public interface INetworkResponse extends Closeable
{
	String getMethod();

	URI getUri();

	int getStatusCode();

	StatusLine getStatusLine();

	List<Header> getAllHeaders();

	/**
	 * Returns every header with that name, because HTTP allows a name to repeat.
	 */
	List<Header> getHeader(String headerName);

	/**
	 * Returns only the first of possibly several headers with that name.
	 */
	Header getFirstHeader(String headerName);

	String getFirstHeaderValue(String headerName);

	Date getDateHeader(String headerName);

	Long getLongHeader(String headerName);

	long getLastModified();

	long getExpires();

	boolean isExpired();

	/**
	 * The content can be read once, either through this stream or through writeTo.
	 */
	InputStream getContent() throws IOException;

	void writeTo(OutputStream outputStream, boolean closeNonDestructive) throws IOException;

	boolean isClosed();
}
