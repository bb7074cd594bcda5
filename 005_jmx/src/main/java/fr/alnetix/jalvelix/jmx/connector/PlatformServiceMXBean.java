/*
 * Declares the management interface that JMX exposes for a platform service. Each is/get and set
 * pair becomes a read-write attribute for feature flags, pool size and timeouts, while the
 * trust-key and connector methods become operations that may fail with MBeanException.
 */
package fr.alnetix.jalvelix.jmx.connector;

import javax.management.MBeanException;

public interface PlatformServiceMXBean {
	
	public void installTrustKey() throws MBeanException;
	public void uninstallTrustKey() throws MBeanException;
	/**
	 * Takes an attach identifier, the same kind of value a connector reports through getAttachId.
	 */
	public void addConnector(String attachId) throws MBeanException;

	/**
	 * Read-only attribute with no paired setter, so this state changes only through the install
	 * and uninstall operations.
	 */
	public boolean isTrustKeyInstalled();
	
	// debug interface
	public boolean isDebugInterfaceEnabled();
	public void setDebugInterfaceEnabled(boolean enabled);
	
	// setup interface
	public boolean isSetupInterfaceEnabled();
	public void setSetupInterfaceEnabled(boolean enabled);
	
	// feature: data compression
	public boolean isNetworkDataAutoCompressed();
	public void setNetworkDataAutoCompressed(boolean autoCompress);

	// feature: data format
	public boolean isNetworkDataFormatBinary();
	public void setNetworkDataFormatBinary(boolean binary);
	
	// feature: connection pool
	public int getNetworkConnectionPoolSize();
	public void setNetworkConnectionPoolSize(int poolSize);
	
	// network: connection timeout
	public int getNetworkConnectionTimeoutMsec();
	public void setNetworkConnectionTimeoutMsec(int timeout);

	// network: socket timeout
	public int getNetworkSocketTimeoutMsec();
	public void setNetworkSocketTimeoutMsec(int timeout);

	// security: clock drift
	public int getNetworkClockDriftLimitMsec();
	public void setNetworkClockDriftLimitMsec(int drift);

}
