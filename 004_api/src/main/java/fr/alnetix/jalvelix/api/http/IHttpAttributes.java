package fr.alnetix.jalvelix.api.http;

import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.auth.IAuthzService;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

/**
 * Attributes and session specific client configuration.
 * 
 */
public interface IHttpAttributes {

	/**
	 * CGI remote address parameter name = {@code "REMOTE_ADDR"}.
	 */
	String CGI_REMOTE_ADDR = "REMOTE_ADDR";

	/**
	 * Session creation key.
	 */
	String KEY_SESSION_CREATED = IHttpAttributes.class.getName()
			+ ".SESSION_CREATED";

	/**
	 * Session ID encoding key.
	 */
	String KEY_SESSION_ID_ENCODING = IHttpAttributes.class.getName()
			+ ".SESSION_ID_ENCODING";

	/**
	 * Return the time when session was created, in milliseconds.
	 * 
	 * @return the time, milliseconds from January 1, 1970.
	 * @see HttpSession#getCreationTime()
	 */
	long getSessionCreationTime();

	/**
	 * Verify the existence of a session.
	 */
	boolean hasSession();

	/**
	 * Returns the current session associated with this request, or if the
	 * request does not have a session, creates one.
	 * 
	 * @return the {@link IHttpService http service}'s current session
	 * @see HttpServletRequest#getSession()
	 */
	String requireSession();

	/**
	 * Assigns a new identifier to the current session.
	 * 
	 * @return the {@link IHttpService http service}'s current session
	 * @see HttpServletRequest#changeSessionId()
	 */
	String replaceSession();

	/**
	 * Stop and remove this session for good.
	 * 
	 * @see HttpSession#invalidate()
	 */
	void destroySession();

	/**
	 * Time to wait since last interaction, to kill the session.
	 * 
	 * @see HttpSession#getMaxInactiveInterval()
	 */
	int getMaxInactiveInterval();

	/**
	 * Time to wait since last interaction, to kill the session.
	 * 
	 * @see HttpSession#setMaxInactiveInterval(int)
	 */
	void setMaxInactiveInterval(int interval);

	/**
	 * Returns a string containing the unique identifier assigned to this
	 * session.
	 * 
	 * @return The session identifier.
	 * @see HttpSession#getId()
	 */
	String getSessionId();

	/**
	 * Returns the names of all attributes bound to this session.
	 * 
	 * @see HttpSession#getAttributeNames()
	 */
	List<String> getSessionAttributeNames();

	/**
	 * Return the object bound with the specified name in this session.
	 * 
	 * @param name
	 *            a string specifying the name of the object
	 * @return the object with the specified name
	 * @see HttpSession#getAttribute(String)
	 */
	Object getSessionAttribute(String name) throws IllegalArgumentException,
			IllegalStateException, UnsupportedOperationException;

	/**
	 * Casted attribute.
	 */
	<T> T getSessionAttributeAs(String name, Class<T> type)
			throws IllegalArgumentException, IllegalStateException,
			UnsupportedOperationException;

	/**
	 * Casted and class loader guided object.
	 * 
	 * @param classLoaderSupplier
	 *            A provider for the class loader to use to craft the instance.
	 */
	<T> T getSessionAttributeAs(String name, Class<T> type, Supplier<ClassLoader> classLoaderSupplier)
			throws IllegalArgumentException, IllegalStateException,
			UnsupportedOperationException;

	/**
	 * Removes the object bound with the specified name from this session.
	 * 
	 * @param name
	 *            the name of the object to remove from this session
	 * @return the removed object
	 * @see HttpSession#removeAttribute(String)
	 */
	Object removeSessionAttribute(String name);

	/**
	 * Binds an object to this session, using the name specified.
	 * 
	 * @param name
	 *            a string specifying the name of the object
	 * @param value
	 *            the object to be bound
	 * @see HttpSession#setAttribute(String, Object)
	 */
	void putSessionAttribute(String name, Object value) throws IOException;

	/**
	 * Returns the names of all of this call's attributes.
	 * 
	 * @see HttpServletRequest#getAttributeNames()
	 */
	List<String> getCallAttributeNames();

	/**
	 * Returns the value of the named attribute as an <code>Object</code>.
	 * 
	 * @param name
	 *            a <code>String</code> specifying the name of the attribute
	 * @see HttpServletRequest#getAttribute(String)
	 */
	Object getCallAttribute(String name);

	/**
	 * Returns an attribute of a specific class.
	 */
	<T> T getCallAttributeAs(String name, Class<T> type);

	/**
	 * Removes an attribute from this call.
	 * 
	 * @see HttpServletRequest#removeAttribute(String)
	 */
	Object removeCallAttribute(String name);

	/**
	 * Stores an attribute in this call.
	 * 
	 * @see HttpServletRequest#setAttribute(String, Object)
	 */

	void putCallAttribute(String name, Object requestAttribute);

	/**
	 * Add a new service to be able to login.
	 * 
	 * @param service
	 */
	void addAuthnService(IAuthnService service);

	/**
	 * Add a new service to be able to check rights.
	 * 
	 * @param service
	 */
	void addAuthzService(IAuthzService service);

}
