/*
 * Registers itself with the platform MBean server under a fixed ObjectName when constructed, and
 * unregisters on tryStopService. Its one management operation forwards to the activator's
 * tryInstallDefaultDesign and turns a false result, or any runtime exception, into an
 * MBeanException for the JMX client.
 */
package vsh.system.defaultdesign;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MXBean;
import javax.management.ObjectName;

/**
 * Object providing the actual MBean implementation behind a management service.
 *
 */
@MXBean
public final class JmxDefaultDesignService implements DefaultDesignServiceMXBean {

    private DefaultDesignServiceActivator _ddSvcObj;
    private ObjectName _jmxObjName;

    JmxDefaultDesignService(final DefaultDesignServiceActivator ddSvcObj) throws JMException {
        _ddSvcObj = ddSvcObj;
        _jmxObjName = new ObjectName("fr.alnetix.jalvelix:type=IDesignService,name=DefaultDesign");

        ManagementFactory.getPlatformMBeanServer().registerMBean(this, _jmxObjName);
    }

    /**
     * A null name means the bean has already stopped, so repeated calls return without
     * unregistering twice; both fields are cleared only after unregistering succeeds.
     */
    void tryStopService() throws JMException {
        final ObjectName jmxObjName = _jmxObjName;
        if (jmxObjName == null)
            return;

        ManagementFactory.getPlatformMBeanServer().unregisterMBean(jmxObjName);

        _ddSvcObj = null;
        _jmxObjName = null;
    }

    @Override
    public String toString() {
        return _jmxObjName.getCanonicalName();
    }

    @Override
    public void installDefaultDesign() throws MBeanException {
        try {
            // A false result means installation is not possible now; the MBeanException thrown
            // here is not a RuntimeException, so it passes the catch below unchanged.
            if (!_ddSvcObj.tryInstallDefaultDesign()) {
                final String message = "Default design cannot be installed at this time: only the default (uncustomized) page structure must be present, after configuring connector.";
                throw new MBeanException(new IllegalStateException(message), message);
            }
        }
        catch (final RuntimeException e) {
            throw new MBeanException(e, e.getMessage());
        }
    }

}
