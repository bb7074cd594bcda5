package vsh.system.connector;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

/**
 * INetworkRequest specifies HTTP/1.1-capable request to the remote server.
 * <p>
 * A single instance of the request is encapsulating all outcome of the call;
 * making HTTP requests to the same URI or POSTing identical data must use
 * distinct instances of this class, if the result should differ.
 *
 */
public interface INetworkRequest extends Closeable
{
	/**
	 * Sent as the Accept-Encoding value when auto compression is enabled.
	 */
	String CONTENT_ENCODING_GZIP = "gzip";

	String getHttpMethod();

	URI getUri();

	OutputStream getRequestStream() throws IOException;

	void setHeader(String name, String value);
	void setDateHeader(String name, long date);
	void setIntHeader(String name, int value);

	/**
	 * Epoch milliseconds. Zero or less means the header is not sent.
	 */
	long getIfModifiedSince();
	void setIfModifiedSince(long ifModifiedSince);

	long getIfUnmodifiedSince();
	/**
	 * If both conditions are set, only If-Unmodified-Since is sent.
	 */
	void setIfUnmodifiedSince(long ifUnmodifiedSince);

	/** When enabled, GZIP encoding of the response is requested. */
	boolean isAutoCompressEnabled();
	void setAutoCompressEnabled(boolean autoCompress);

	INetworkResponse execute() throws IOException;

	boolean isClosed();
}
