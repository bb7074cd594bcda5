package fr.alnetix.jalvelix.api.http;

/**
 * The location provided by the HTTP service.
 * 
 * @see IHttpService
 */
public interface IHttpEndPoint {

	/**
	 * URI scheme part for HTTP url's = {@code "http"}
	 */
	String HTTP = "http";

	/**
	 * URI scheme part for secured HTTPs url's = {@code "https"}
	 */
	String HTTPS = "https";

	/**
	 * Default HTTP URI port = 80
	 * 
	 * @see URI#getPort()
	 */
	int PORT_HTTP = 80;

	/**
	 * Default HTTPS URI port = 443
	 * 
	 * @see URI#getPort()
	 */
	int PORT_HTTPS = 443;

	/**
	 * Local host name = {@code "localhost"}
	 * 
	 * @see URI#getHost()
	 */
	String LOCALHOST = "localhost";

	/**
	 * The protocol under which this server runs.
	 */
	String getProtocol();

	/**
	 * The host name for this end point.
	 */
	String getHostName();

	/**
	 * The host port number for this end point.
	 */
	int getHostPort();

	/**
	 * The base path of this end point's address space.
	 */
	String getBasePath();

}
