/*
 * Exposes the connector's platform settings as an MXBean on the platform MBean server, and reports
 * setting changes as JMX attribute-change notifications. Each MXBean setter compares the requested
 * value with the locally cached one and, only when they differ, forwards it to the
 * PlatformService; the setters never write the cache themselves. The cache changes only through
 * the package-private update methods. Each of these runs under the instance lock, stores the new
 * value, and sends one AttributeChangeNotification when the value actually changed. Registration
 * happens in the constructor and ends in tryStopService, which also drops the PlatformService
 * reference.
 */
package vsh.system.connector;

import fr.alnetix.jalvelix.jmx.connector.PlatformServiceMXBean;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.AttributeChangeNotification;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

public final class JmxPlatformService extends NotificationBroadcasterSupport implements PlatformServiceMXBean {

    /**
     * Receives every forwarded setter call and trust-key operation; tryStopService sets it to
     * null.
     */
    private PlatformService _platformService;
    /**
     * Supplies notification sequence numbers for both boolean and int attributes; because
     * incrementAndGet is used, the first notification carries 1 and each later one the next
     * number.
     */
    private final AtomicLong _notifySeqNum;

    /**
     * Name under which this bean is registered. It also serves as the registered flag, since
     * tryStopService does nothing once it is null.
     */
    private ObjectName _jmxObjName;
    /**
     * Cached attribute values returned by the getters; each one is written only by its matching
     * update method.
     */
    private boolean _debugInterfaceEnable;
    private boolean _setupInterfaceEnable;
    private boolean _networkDataCompressAuto;
    private boolean _networkDataFormatBinary;
    private boolean _trustKeyInstalled;

    /**
     * The integer attributes are atomics so that the update methods can store the new value and
     * get the old one in a single getAndSet step.
     */
    private final AtomicInteger _networkConnectionPoolSize;
    private final AtomicInteger _networkConnectionTimeoutMsec;
    private final AtomicInteger _networkSocketTimeoutMsec;
    private final AtomicInteger _networkClockDriftLimitMsec;

    JmxPlatformService(final PlatformService platformService,
            final boolean debugInterfaceEnable,
            final boolean setupInterfaceEnable,
            final boolean networkDataCompressAuto,
            final boolean networkDataFormatBinary,
            final boolean trustKeyInstalled,
            final int connectionPoolSize, final int connectionTimeoutMsec, final int networkSocketTimeoutMsec, final int networkClockDriftLimitMsec) throws JMException {
        super();

        // This check runs only when assertions are enabled; otherwise a null service is stored as
        // is.
        assert null != platformService : "required platformService";
        _platformService = platformService;
        _notifySeqNum = new AtomicLong(0L);

        _jmxObjName = new ObjectName("fr.alnetix.jalvelix:type=IPlatformService,name=PlatformService");
        _debugInterfaceEnable = debugInterfaceEnable;
        _setupInterfaceEnable = setupInterfaceEnable;
        _networkDataCompressAuto = networkDataCompressAuto;
        _networkDataFormatBinary = networkDataFormatBinary;
        _trustKeyInstalled = trustKeyInstalled;
        _networkConnectionPoolSize = new AtomicInteger(connectionPoolSize);
        _networkConnectionTimeoutMsec = new AtomicInteger(connectionTimeoutMsec);
        _networkSocketTimeoutMsec = new AtomicInteger(networkSocketTimeoutMsec);
        _networkClockDriftLimitMsec = new AtomicInteger(networkClockDriftLimitMsec);

        // Registration comes last so the MBean server only ever sees a fully initialised bean. If
        // it throws, the JMException leaves the constructor and the bean stays unregistered.
        ManagementFactory.getPlatformMBeanServer().registerMBean(this, _jmxObjName);
    }

    void tryStopService() throws JMException {
        final ObjectName jmxObjName = _jmxObjName;
        if (jmxObjName == null) {
            return;
        }
        // Unregistering comes before the fields are cleared. If it throws, both fields stay set
        // and a later call tries again; once it has succeeded, further calls return at once.
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(jmxObjName);
        _platformService = null;
        _jmxObjName = null;
    }

    @Override // Object
    public String toString() {
        return String.format("%s[notificationCount:=%d]", _jmxObjName.getCanonicalName(), _notifySeqNum.get());
    }

    @Override // PlatformServiceMXBean
    public void installTrustKey() throws MBeanException {
        // Any failure, checked or unchecked, is wrapped in an MBeanException whose message carries
        // the cause's toString.
        try {
            _platformService.installTrustKey();
        }
        catch (final Exception e) {
            throw new MBeanException(e, "Failed to generate and install the trust key, due to " + e);
        }
    }

    @Override // PlatformServiceMXBean
    public void uninstallTrustKey() throws MBeanException {
        try {
            _platformService.uninstallTrustKey();
        }
        catch (final Exception e) {
            throw new MBeanException(e, "Failed to uninstall the trust key, due to " + e);
        }
    }

    @Override // PlatformServiceMXBean
    public void addConnector(final String connectorEndPoint) throws MBeanException {
        try {
            _platformService.addConnector(connectorEndPoint);
        }
        catch (final RuntimeException e) {
            throw new MBeanException(e, e.getMessage());
        }
    }

    @Override // PlatformServiceMXBean
    public boolean isTrustKeyInstalled() {
        return _trustKeyInstalled;
    }

    /**
     * Expects the confirmed new state. Passing the value already cached does nothing and sends no
     * notification.
     */
    synchronized void updateTrustKeyInstalled(final boolean updatedValue) {
        if (updatedValue != _trustKeyInstalled) {
            _trustKeyInstalled = updatedValue;
            postBooleanAttributeNotification("TrustKeyInstalled", updatedValue);
        }
    }

    private void postBooleanAttributeNotification(final String attributeName, final boolean updatedValue) {
        assert null != attributeName;
        // The old value is passed as the negation of the new one. This is correct only because
        // callers post after an actual flip: a change from false to true reports old false, new
        // true.
        final Notification n = new AttributeChangeNotification(this, _notifySeqNum.incrementAndGet(), System.currentTimeMillis(),
                attributeName + " set to " + updatedValue, attributeName, "boolean", !updatedValue, updatedValue);
        sendNotification(n);
    }

    /**
     * Unlike the boolean case, the previous int value has to be passed in, because it cannot be
     * derived from the new one.
     */
    private void postIntAttributeNotification(final String attributeName, final int updatedValue, final int previousValue) {
        assert null != attributeName;
        final Notification n = new AttributeChangeNotification(this, _notifySeqNum.incrementAndGet(), System.currentTimeMillis(),
                attributeName + " set to " + updatedValue, attributeName, "int", previousValue, updatedValue);
        sendNotification(n);
    }

    @Override // PlatformServiceMXBean
    public boolean isDebugInterfaceEnabled() {
        return _debugInterfaceEnable;
    }

    @Override // PlatformServiceMXBean
    public void setDebugInterfaceEnabled(final boolean debugInterfaceEnabled) {
        // The cached field is not changed here, so the getter returns the old value until
        // updateDebugInterfaceEnabled runs. A value equal to the cached one is not forwarded.
        if (_debugInterfaceEnable != debugInterfaceEnabled) {
            _platformService.setDebugInterfaceEnabled(debugInterfaceEnabled);
        }
    }

    synchronized void updateDebugInterfaceEnabled(final boolean updatedValue) {
        if (updatedValue != _debugInterfaceEnable) {
            _debugInterfaceEnable = updatedValue;
            postBooleanAttributeNotification("DebugInterfaceEnabled", updatedValue);
        }
    }

    @Override // PlatformServiceMXBean
    public boolean isSetupInterfaceEnabled() {
        return _setupInterfaceEnable;
    }

    @Override // PlatformServiceMXBean
    public void setSetupInterfaceEnabled(final boolean setupInterfaceEnabled) {
        // Follows the same compare-then-forward pattern, leaving the cache to
        // updateSetupInterfaceEnabled.
        if (_setupInterfaceEnable != setupInterfaceEnabled) {
            _platformService.setSetupInterfaceEnabled(setupInterfaceEnabled);
        }
    }

    synchronized void updateSetupInterfaceEnabled(final boolean updatedValue) {
        if (updatedValue != _setupInterfaceEnable) {
            _setupInterfaceEnable = updatedValue;
            postBooleanAttributeNotification("SetupInterfaceEnabled", updatedValue);
        }
    }

    @Override // PlatformServiceMXBean
    public boolean isNetworkDataAutoCompressed() {
        return _networkDataCompressAuto;
    }

    @Override // PlatformServiceMXBean
    public void setNetworkDataAutoCompressed(boolean networkDataAutoCompressed) {
        // Forwards to the service's default-compression setter; the cache changes only through
        // updateNetworkDataAutoCompressed.
        if (_networkDataCompressAuto != networkDataAutoCompressed) {
            _platformService.setDefaultDataAutoCompress(networkDataAutoCompressed);
        }
    }

    synchronized void updateNetworkDataAutoCompressed(final boolean updatedValue) {
        if (updatedValue != _networkDataCompressAuto) {
            _networkDataCompressAuto = updatedValue;
            postBooleanAttributeNotification("NetworkDataAutoCompressed", updatedValue);
        }
    }

    @Override // PlatformServiceMXBean
    public boolean isNetworkDataFormatBinary() {
        return _networkDataFormatBinary;
    }

    @Override // PlatformServiceMXBean
    public void setNetworkDataFormatBinary(boolean networkDataFormatBinary) {
        // Forwards to the service's default-format setter; the cache changes only through
        // updateNetworkDataFormatBinary.
        if (_networkDataFormatBinary != networkDataFormatBinary) {
            _platformService.setDefaultDataFormatBinary(networkDataFormatBinary);
        }
    }

    synchronized void updateNetworkDataFormatBinary(final boolean updatedValue) {
        if (updatedValue != _networkDataFormatBinary) {
            _networkDataFormatBinary = updatedValue;
            postBooleanAttributeNotification("NetworkDataFormatBinary", updatedValue);
        }
    }

    @Override // PlatformServiceMXBean
    public int getNetworkConnectionPoolSize() {
        return _networkConnectionPoolSize.get();
    }

    @Override // PlatformServiceMXBean
    public void setNetworkConnectionPoolSize(final int networkConnectionPoolSize) {
        // Compares against the cached size, so a request for the size already cached is not
        // forwarded.
        if (_networkConnectionPoolSize.get() != networkConnectionPoolSize) {
            _platformService.setNetworkPoolSize(networkConnectionPoolSize);
        }
    }

    synchronized void updateNetworkConnectionPoolSize(final int updatedValue) {
        // getAndSet stores the new value and reads the prior one together. With a cached 8 and an
        // update of 16, the notification reports old 8 and new 16; an update of 8 stores 8 again
        // and posts nothing.
        final int previousValue = _networkConnectionPoolSize.getAndSet(updatedValue);
        if (updatedValue != previousValue) {
            postIntAttributeNotification("NetworkConnectionPoolSize", updatedValue, previousValue);
        }
    }

    @Override // PlatformServiceMXBean
    public int getNetworkConnectionTimeoutMsec() {
        return _networkConnectionTimeoutMsec.get();
    }

    @Override // PlatformServiceMXBean
    public void setNetworkConnectionTimeoutMsec(final int networkConnectionTimeoutMsec) {
        // The cache changes only through updateNetworkConnectionTimeoutMsec, not here.
        if (_networkConnectionTimeoutMsec.get() != networkConnectionTimeoutMsec) {
            _platformService.setNetworkConnectionTimeout(networkConnectionTimeoutMsec);
        }
    }

    synchronized void updateNetworkConnectionTimeoutMsec(final int updatedValue) {
        // The same getAndSet pattern as the pool size, so only a real change produces a
        // notification.
        final int previousValue = _networkConnectionTimeoutMsec.getAndSet(updatedValue);
        if (updatedValue != previousValue) {
            postIntAttributeNotification("NetworkConnectionTimeoutMsec", updatedValue, previousValue);
        }
    }

    @Override // PlatformServiceMXBean
    public int getNetworkSocketTimeoutMsec() {
        return _networkSocketTimeoutMsec.get();
    }

    @Override // PlatformServiceMXBean
    public void setNetworkSocketTimeoutMsec(final int networkSocketTimeoutMsec) {
        if (_networkSocketTimeoutMsec.get() != networkSocketTimeoutMsec) {
            _platformService.setNetworkSocketTimeout(networkSocketTimeoutMsec);
        }
    }

    synchronized void updateNetworkSocketTimeoutMsec(final int updatedValue) {
        // An update equal to the stored timeout leaves it unchanged and posts nothing.
        final int previousValue = _networkSocketTimeoutMsec.getAndSet(updatedValue);
        if (updatedValue != previousValue) {
            postIntAttributeNotification("NetworkSocketTimeoutMsec", updatedValue, previousValue);
        }
    }

    @Override // PlatformServiceMXBean
    public int getNetworkClockDriftLimitMsec() {
        return _networkClockDriftLimitMsec.get();
    }

    @Override // PlatformServiceMXBean
    public void setNetworkClockDriftLimitMsec(final int networkClockDriftLimitMsec) {
        if (_networkClockDriftLimitMsec.get() != networkClockDriftLimitMsec) {
            // Forwards only when the value differs from the cache;
            // updateNetworkClockDriftLimitMsec later stores it and notifies.
            _platformService.setNetworkClockDriftLimit(networkClockDriftLimitMsec);
        }
    }

    synchronized void updateNetworkClockDriftLimitMsec(final int updatedValue) {
        final int previousValue = _networkClockDriftLimitMsec.getAndSet(updatedValue);
        if (updatedValue != previousValue) {
            postIntAttributeNotification("NetworkClockDriftLimitMsec", updatedValue, previousValue);
        }
    }
}
