package fr.alnetix.jalvelix.api.http;

import java.net.URI;

/**
 * Normalized Cookie for http page naming contexts.
 * 
 */
public interface ICookie {

	/**
	 * The cookie's name; it has no setter, unlike the value, path, domain, max age and flags.
	 */
	String getName();

	String getValue();

	/**
	 * Replaces the value while keeping the name.
	 */
	void setValue(String value);

	/**
	 * @see #setPath(URI)
	 */
	URI getPath();

	/**
	 * The server path where this cookie should be used.
	 * 
	 * @param path
	 */
	void setPath(URI path);

	/**
	 * The domain set through setDomain(String), for example ".site.example".
	 */
	String getDomain();

	/**
	 * The domain where this cookie should be used, for example
	 * {@code .site.example}.
	 * 
	 * @param domain
	 */
	void setDomain(String domain);

	/**
	 * Cookie's persistence time.
	 * 
	 * @return The time span in seconds before this cookie's expiration.
	 */
	int getMaxAge();

	/**
	 * The persistence time span for this cookie.
	 * 
	 * @param maxAge
	 *            Maximum time span in seconds
	 */
	void setMaxAge(int maxAge);

	/**
	 * Whether this cookie is reserved to HTTP transactions.
	 */
	boolean isHttpOnly();

	/**
	 * Whether this cookie is reserved to HTTP transactions.
	 * 
	 * @param httpOnly
	 */
	void setHttpOnly(boolean httpOnly);

	/**
	 * The cookies reserved to the {@literal HTTPS} protocol in transactions.
	 */

	boolean isSecure();

	/**
	 * The cookies reserved to the {@literal HTTPS} protocol in transactions.
	 * 
	 * @param secure
	 */
	void setSecure(boolean secure);

}
