package fr.alnetix.jalvelix.jmx.connector;

import javax.management.MBeanException;

/**
 * Because the name ends in MXBean, JMX exposes both getters as read-only attributes and
 * removeConnector as an operation.
 */
public interface PlatformConnectorMXBean {

	/**
	 * Returns the HTTP end point of the platform
	 * 
	 * @return HTTP end point
	 */
	public String getHttpEndPoint();

	/**
	 * Returns the unique attach identifier of the platform.
	 * 
	 * @return unique attach identifier of the platform
	 */
	public String getAttachId();

	/**
	 * Removes this connector.
	 * 
	 */
	public void removeConnector() throws MBeanException;

}
