package fr.alnetix.jalvelix.jmx.http;

/**
 * JMX pairs each get or is method with the setter of the same name into a read-write attribute.
 * getHttpEndPoint, getSessionCount, getSessionTimeout and isUsingSessionCookies have no setter, so
 * JMX clients can read them but never change them.
 */
public interface HttpServiceMXBean {

	/**
	 * Returns the HTTP end point of the platform
	 * 
	 * @return HTTP end point
	 */
	public String getHttpEndPoint();

	/**
	 * Returns the redirect code of the HTTP service
	 * 
	 * @return the redirect code of the HTTP service
	 */
	public int getHttpRedirectCode();

	/**
	 * Sets the redirect code of the HTTP service
	 * 
	 * @param httpRedirectCode the redirect code to use
	 */
	public void setHttpRedirectCode(int httpRedirectCode);

	/**
	 * Returns the actual number of HTTP sessions
	 * 
	 * @return the actual number of HTTP sessions
	 */
	public int getSessionCount();

	/**
	 * Returns the serialization mode of the HTTP sessions
	 * 
	 * @return the serialization mode of the HTTP sessions
	 */
	public boolean isSessionSerializable();

	/**
	 * Sets the serialization mode of the HTTP sessions 
	 * 
	 * @param sessionSerializable the serialization mode of the HTTP sessions
	 */
	public void setSessionSerializable(boolean sessionSerializable);

	/**
	 * Returns the duration of session inactivity after which the 
	 * session must be invalidated.
	 * 
	 * @return the duration of session inactivity 
	 */
	public int getSessionTimeout();

	/**
	 * Returns whether or not session cookies are allowed
	 * 
	 * @return whether or not session cookies are allowed
	 */
	public boolean isUsingSessionCookies();

	/**
	 * Returns the specified remote address
	 * 
	 * @return the specified remote address
	 */
	public String getRemoteAddr();

	/**
	 * Specifies the remote address.
	 * 
	 * @param remoteAddr the specified remote address
	 */
	public void setRemoteAddr(String remoteAddr);
	
	/**
	 * Returns whether or not the request debugging mode is enabled in the server 
	 * 
	 * @return Whether or not the request debugging mode is enabled in the server
	 */
	public boolean isRequestDebugEnabled();

	/**
	 * Sets whether or not the request debugging mode is enabled in the server.
	 * 
	 * @param requestDebugEnabled Whether or not the request debugging mode is enabled in the server
	 */
	public void setRequestDebugEnabled(boolean requestDebugEnabled);

}
