/*
 * Exposes a PlatformConnector as a JMX MXBean whose object name includes the connector's attach
 * ID, registering it with the platform MBean server during construction. tryStopService
 * unregisters the bean and clears both fields, so a repeated call returns early. The attributes
 * read from the connector, and removeConnector asks the platform service to drop the connector,
 * wrapping runtime failures in an MBeanException.
 */
package vsh.system.connector;

import fr.alnetix.jalvelix.jmx.connector.PlatformConnectorMXBean;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.ObjectName;

/**
 * {@link JmxPlatformConnector} implements the {@link PlatformConnectorMXBean},
 * providing people with extended JVM management functionality.
 *
 */
public final class JmxPlatformConnector implements PlatformConnectorMXBean {

	private PlatformConnector _connector;
	private ObjectName _jmxObjName;

	JmxPlatformConnector(PlatformConnector connector) throws JMException
	{
		assert null != connector : "required connector:IPlatformConnector";

		this._connector = connector;
		// The name is derived from the attach ID, so registering a second bean for the same ID
		// fails with a JMException from the MBean server.
		this._jmxObjName = new ObjectName(String.format("fr.alnetix.jalvelix:type=IPlatformConnector,attachId=%s", connector.getAttachId()));
		ManagementFactory.getPlatformMBeanServer().registerMBean(this, this._jmxObjName);
	}

	void tryStopService() throws JMException {
		ObjectName jmxObjName = this._jmxObjName;
		// A null name means the bean was already unregistered, so a second stop does nothing.
		if (jmxObjName == null)
			return;

		ManagementFactory.getPlatformMBeanServer().unregisterMBean(jmxObjName);
		// Clearing the reference releases the connector from the bean after unregistering.
		this._connector = null;
		this._jmxObjName = null;
	}

	@Override
	public String toString() {
		return _jmxObjName.getCanonicalName();
	}

	@Override
	public String getAttachId() {
		return this._connector.getAttachId().toString();
	}

	@Override
	public String getHttpEndPoint() {
		return this._connector.toString();
	}

	@Override
	public void removeConnector() throws MBeanException
	{
		try {
			final PlatformService ps = _connector.getPlatformService();
			ps.removeConnector(_connector);
		} catch(RuntimeException e) {
			// The runtime failure is wrapped as the cause so that JMX clients receive a declared
			// MBeanException.
			throw new MBeanException(e, "Operation failed, due to "+e);
		}
	}
}
