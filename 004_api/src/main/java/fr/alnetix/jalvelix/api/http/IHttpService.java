package fr.alnetix.jalvelix.api.http;

import fr.alnetix.jalvelix.api.SystemService;
import fr.alnetix.jalvelix.api.fs.IMediaType;

import java.net.URI;

/**
 * A module service providing normalized access to it's {@link #getBasePath()
 * server provided resources}.
 * 
 */
@SystemService
public interface IHttpService extends IHttpEndPoint {

	/**
	 * The web service has any configuration update.
	 * 
	 * @see #getProtocol()
	 * @see #getHostName()
	 * @see #getHostPort()
	 */
	String EVENT_TOPIC_HTTP_UPDATE = "jalvelix/http/update";

	/**
	 * The web service is started.
	 */
	String EVENT_TOPIC_HTTP_START = "jalvelix/http/server/start";

	/**
	 * The web service is stopped.
	 */
	String EVENT_TOPIC_HTTP_STOP = "jalvelix/http/server/stop";

	/**
	 * An {@link IAddressableService} is added.
	 * 
	 * @see IAddressableService#getAddressSpace()
	 */
	String EVENT_TOPIC_ADD_ADDRESSABLE_SERVICE = "jalvelix/http/addressableService/add";

	/**
	 * An {@link IAddressableService} is removed.
	 * 
	 * @see IAddressableService#getAddressSpace()
	 */
	String EVENT_TOPIC_REMOVE_ADDRESSABLE_SERVICE = "jalvelix/http/addressableService/remove";

	/**
	 * An {@link IFilteringService} is added.
	 * 
	 * @see IFilteringService#getAddressSpace()
	 */
	String EVENT_TOPIC_ADD_FILTERING_SERVICE = "jalvelix/http/filteringService/add";

	/**
	 * An {@link IFilteringService} is removed.
	 * 
	 * @see IFilteringService#getAddressSpace()
	 */
	String EVENT_TOPIC_REMOVE_FILTERING_SERVICE = "jalvelix/http/filteringService/remove";

	/**
	 * Use http session cookies or not.
	 */
	boolean isUsingSessionCookies();

	/**
	 * A host (both domain and port parts) parsing.
	 * 
	 * @param hostName
	 * @throws IllegalArgumentException
	 *             {@code null} or not parsable.
	 * @see #getHostPort()
	 */
	String verifyHostName(String hostName) throws IllegalArgumentException;

	/**
	 * The media type for serving files to browsers.
	 * 
	 * @param fileName
	 *            A provided resource file name.
	 */
	IMediaType getFileMediaType(CharSequence fileName);

	/**
	 * The MIME content type for serving files to browsers.
	 * 
	 * @param fileName
	 *            A provided resource file name.
	 * @return The MIME type of the corresponding file name.
	 * @see IContentType#hasCharset()
	 * @see IMediaType#isText()
	 */
	IContentType getFileContentType(CharSequence fileName);

	/**
	 * The MIME content type for serving files to browsers, with the provided
	 * charset.
	 * 
	 * @param fileName
	 *            A provided resource file name.
	 * @return The MIME type of the corresponding file name.
	 * @see IContentType#hasCharset()
	 * @see IMediaType#isText()
	 */
	IContentType getFileContentType(CharSequence fileName, String charset);

	/**
	 * The minimal last modified time stamp.
	 */
	long getLastModifiedMinValue();

	/**
	 * Parses a URI field value as a convenient tree path string.
	 * 
	 * @param path
	 *            The remote base path to parse its items.
	 * @return An object representation of the provided string path.
	 * @see URI#getPath()
	 */
	IAddress createAddress(CharSequence path);

	/**
	 * Creates a URI from the provided string.
	 * 
	 * @param basePath
	 *            The string to create the URI from.
	 * @return A URI for this server instance.
	 */
	URI createUri(CharSequence basePath);

}
