package vsh.system.defaultdesign;

import javax.management.MBeanException;

/**
 * JMX management interface of the default design service.
 */
public interface DefaultDesignServiceMXBean {
    /** Installs the {@linkplain DefaultDesignServiceActivator default design} if there are no custom designs in place. */
    void installDefaultDesign() throws MBeanException;
}
