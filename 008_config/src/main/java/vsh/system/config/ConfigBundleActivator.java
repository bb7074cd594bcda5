/*
 * Activates the configuration bundle in an OSGi framework. start looks up the host connector
 * service, then tries to create one ConfigService and register it as a service factory for
 * IConfigService, but only when no other IConfigService is registered. If another one is found,
 * registration moves to a background thread that retries every 500 ms until it succeeds, fails, or
 * the bundle stops. The factory gives each requesting bundle its own ProxyConfigService over the
 * shared ConfigService and disposes it on unget. stop clears the bundle context first, and the
 * retry thread and any registration in progress check that context under _lock before publishing.
 */
package vsh.system.config;

import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.common.CommonServices;

import java.util.Objects;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;

import jalvelix.host.IHostConnector;

/**
 * ConfigService bundle activator.
 * 
 * @see BundleActivator
 */
public final class ConfigBundleActivator implements BundleActivator {
    
    static final String BSN = "system.config";
    
    /**
     * Reads the VSH_TEST_BUNDLE system property and returns true only when it equals BSN exactly;
     * an unset property yields false because equals is called on the constant.
     */
    static boolean isTestingConfigBundle() {
        final String bsn = System.getProperty("VSH_TEST_BUNDLE");
        return ConfigBundleActivator.BSN.equals(bsn);
    }
    
    /**
     * Guards registration and teardown so stop cannot run in the middle of startIfAlone publishing
     * the service; _cfgSvcReg and _cfgSvcObj are changed together under this lock.
     */
    private final Object _lock = new Object();
    /**
     * Non-null only between start and stop; startIfAlone and the retry loop compare against it to
     * notice that the bundle has stopped.
     */
    private volatile BundleContext _bundleContext = null;
    
    private volatile ServiceReference<IHostConnector> _hostSvcRef = null;
    private volatile IHostConnector _hostSvcObj = null;
    
    private volatile ConfigService _cfgSvcObj = null;
    private volatile ServiceRegistration<IConfigService> _cfgSvcReg = null;
    /**
     * Makes the contention debug message appear once per activator even though the retry thread
     * calls startIfAlone many times.
     */
    private boolean _concurrencyWarningLogged = false;
    
    @Override
    public void start(final BundleContext bundleContext) throws Exception {
        _bundleContext = bundleContext;
        // Order matters: the host must be connected before startIfAlone reads it, and the deferred
        // retry starts only if startIfAlone created nothing. On any failure the context is cleared
        // before rethrowing, so later checks see the bundle as stopped.
        try {
            connectToHost();
            startIfAlone();
            startDeferredIfNotAlone();
        } catch (final Exception e) {
            _bundleContext = null;
            throw e;
        }
    }
    
    @SuppressWarnings("unused")
    @Override
    public void stop(final BundleContext bundleContext) throws Exception {
        // Clearing the context first ends the retry loop and makes a concurrent startIfAlone
        // dispose its instance instead of registering it.
        _bundleContext = null;
        
        try {
            // A failure releasing the host reference is swallowed so unregistration and disposal
            // below still run.
            bundleContext.ungetService(_hostSvcRef);
        } catch (final RuntimeException e) {
            // ignored
        }
        
        // The registration is withdrawn before the shared ConfigService is disposed, so consumers
        // lose the service before its backing object goes away.
        synchronized (_lock) {
            if (_cfgSvcReg != null) {
                safeUnregister(_cfgSvcReg);
                _cfgSvcReg = null;
            }
            if (_cfgSvcObj != null) {
                _cfgSvcObj.dispose();
                _cfgSvcObj = null;
            }
        }
        
        _hostSvcObj = null;
        _hostSvcRef = null;
    }
    
    /**
     * Resolves IHostConnector and keeps both the reference, which stop needs for ungetService, and
     * the service object; throws IllegalStateException when the context, the reference or the
     * object is missing.
     */
    private void connectToHost() {
        final BundleContext bundleContext = _bundleContext;
        if (null == _bundleContext) {
            throw new IllegalStateException("The OSGi bundle context is unavailable.");
        }
        
        // connect the host
        _hostSvcRef = bundleContext.getServiceReference(IHostConnector.class);
        if (null == _hostSvcRef) {
            throw new IllegalStateException("The host application has not made available " + IHostConnector.class.getName());
        }
        
        _hostSvcObj = bundleContext.getService(_hostSvcRef);
        if (null == _hostSvcObj) {
            throw new IllegalStateException("The service reference for " + IHostConnector.class.getName() + " yielded null");
        }
    }
    
    /**
     * Creates and registers the config service unless some IConfigService is already registered;
     * in that case it returns quietly so the caller can retry. It works from local copies of the
     * context and host, so a concurrent stop cannot change them partway through.
     */
    private void startIfAlone() throws Exception {
        final BundleContext bundleContext = _bundleContext;
        final IHostConnector host = _hostSvcObj;
        if (bundleContext == null || host == null) {
            return; // nothing to do here
        }
        
        {
            final Logger log = host.getSystemLogger();
            
            // serial execution
            final ServiceReference<?>[] concurrentServices = bundleContext.getAllServiceReferences(IConfigService.class.getName(), null);
            if (concurrentServices != null && concurrentServices.length > 0) {
                if (log.isDebugEnabled()) {
                    if (!_concurrencyWarningLogged) {
                        final Bundle b = bundleContext.getBundle();
                        log.debug(String.format("Cannot register new instance of %1$s from bundle \"%2$s\" (version %3$s, id: %4$d) at this time, due to resource contention (found %5$d other registered instance(s) of %1$s).",
                                IConfigService.class.getSimpleName(), b.getSymbolicName(), b.getVersion(), b.getBundleId(), concurrentServices.length));
                        _concurrencyWarningLogged = true;
                    }
                }
                return; // forced deferred execution
            }
            
            // register IConfigService
            log.debug("Creating and registering {}", IConfigService.class.getSimpleName());
            
            // _cfgSvcObj is set before registration, so startDeferredIfNotAlone and the retry loop
            // treat the service as created from this point on.
            final ConfigService cfgSvcObj = new ConfigService(host, bundleContext);
            _cfgSvcObj = cfgSvcObj;
            
            // factory pattern
            final ServiceFactory<IConfigService> proxyFactory = new ServiceFactory<IConfigService>() {
                @Override
                public IConfigService getService(final Bundle bundle, final ServiceRegistration<IConfigService> registration) {
                    
                    final Logger log = _cfgSvcObj.getSystemLogger();
                    
                    // proxy pattern
                    final ProxyConfigService proxy = new ProxyConfigService(_cfgSvcObj, bundle);
                    
                    log.debug("Getting {}", proxy);
                    return proxy;
                }
                
                @Override
                public void ungetService(final Bundle requestingBundle, final ServiceRegistration<IConfigService> registration, final IConfigService apiObject) {
                    
                    final Logger log = _cfgSvcObj.getSystemLogger();
                    
                    log.debug("Ungetting {}", apiObject);
                    
                    // Only proxies made by getService are disposed; any other object is only
                    // logged.
                    if (apiObject instanceof ProxyConfigService) {
                        final ProxyConfigService proxy = (ProxyConfigService) apiObject;
                        proxy.dispose();
                        
                        log.debug("Closed {}", proxy);
                    }
                }
            };
            
            // service factory registration only!
            synchronized (_lock) {
                // A different context means stop ran after the snapshot was taken; the instance
                // built here is disposed only if it is still the one held, so an instance
                // installed by another call is left alone.
                if (_bundleContext != bundleContext) {
                    // the bundle was stopped in the meantime
                    if (_cfgSvcObj == cfgSvcObj) {
                        cfgSvcObj.dispose();
                        _cfgSvcObj = null;
                    }
                    return;
                }
                _cfgSvcReg = CommonServices.register(bundleContext, IConfigService.class, proxyFactory);
            }
        }
    }
    
    /**
     * Starts the retry thread only when startIfAlone did not create the service, that is when
     * another IConfigService was found.
     */
    private void startDeferredIfNotAlone() {
        if (_cfgSvcObj != null) {
            return; // already created and registered
        }
        
        // registration was deferred due to contention with other registered
        // instances => retry periodically from a separate thread until it
        // succeeds, fails or the bundle is stopped
        
        final Thread t = new Thread(() -> {
            // Each pass sleeps 500 ms and then calls startIfAlone again; the loop ends once the
            // service exists or stop clears the context.
            while ((_bundleContext != null) && (_cfgSvcObj == null)) {
                // deferred execution
                try {
                    Thread.sleep(500L);
                } catch (final InterruptedException e) {
                    // The interrupt flag is cleared and polling goes on, so an interrupt does not
                    // stop the retries.
                    Thread.interrupted();
                }
                
                // this happens if the bundle gets stopped in the meantime
                final IHostConnector host = _hostSvcObj;
                // stop nulls _hostSvcObj, so a null host means the bundle is gone.
                if (null == host) {
                    break;
                }
                
                final Logger log = host.getSystemLogger();
                try {
                    startIfAlone();
                } catch (final Exception e) {
                    log.error("Failed to create and register {} (and abandoning further deferred attempts), due to {}", IConfigService.class.getSimpleName(), Objects.toString(e));
                    break;
                }
            }
        }, "JalveLix:Async:" + getClass().getPackage().getName() + ":DeferredStartup:" + Long.toHexString(System.currentTimeMillis()));
        {
            // Non-daemon, so the JVM waits for this thread; it ends only on success, on stop, or
            // after a failure.
            t.setDaemon(false);
            t.start();
        }
    }
    
    /**
     * Unregisters a registration, ignoring null and the IllegalStateException that OSGi throws
     * when the registration was already unregistered.
     */
    static void safeUnregister(final ServiceRegistration svcReg) {
        if (svcReg == null) {
            return;
        }
        
        try {
            svcReg.unregister();
        } catch (@SuppressWarnings("unused") final IllegalStateException e) {
            // ignored
        }
    }
}
