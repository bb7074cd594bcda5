/*
 * Creates the shared LocaleServiceImpl and, at construction, registers the udict template function
 * and then itself as an OSGi service factory for ILocaleService, so each requesting bundle gets
 * its own LocaleServiceProxy over the one implementation. ungetService disposes that bundle's
 * proxy. close withdraws the registrations and disposes the implementation, and a volatile flag
 * makes later calls return at once.
 */
package vsh.system.locale;

import fr.alnetix.jalvelix.api.activation.IServiceActivator;
import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.locale.ILocaleService;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;

public final class LocaleServiceFactory implements ServiceFactory<ILocaleService>, IServiceActivator  {
    
    private final IServiceContext _serviceContext;
    private final LocaleServiceImpl _impl;
    
    private volatile boolean _disposed;
    private UDictFunction _udictFnSvcObj;
    private ServiceRegistration<IHttpTemplateFunction> _udictFnSvcReg;
    private ServiceRegistration<ILocaleService> _localeSvcReg;
    
    LocaleServiceFactory(IServiceContext serviceContext) {
        this._serviceContext = serviceContext;
        this._impl = new LocaleServiceImpl(serviceContext);
        this._disposed = false;
        // The template function shares the implementation and receives a supplier of IDictionary
        // services from the context.
        this._udictFnSvcObj = new UDictFunction(
                this._impl, 
                serviceContext.getRankedServicesSupplier(IDictionary.class));
        this._udictFnSvcReg = serviceContext.register(
                IHttpTemplateFunction.class, 
                this._udictFnSvcObj);
        
        // register the service factory
        this._localeSvcReg = serviceContext.register(ILocaleService.class,
                this, 0);
    }

    /**
     * Unregisters the locale service factory and the udict template function and disposes the
     * locale service implementation.
     */
    @Override
    public void close() {
        if (this._disposed) {
            return;
        }
        this._disposed = true;
        // The locale service is withdrawn first so no new proxies are handed out while the
        // template function and implementation are torn down; fields are nulled to drop the
        // references.
        this._serviceContext.unregister(this._localeSvcReg);
        this._localeSvcReg = null;
        this._serviceContext.unregister(this._udictFnSvcReg);
        this._udictFnSvcReg = null;
        this._udictFnSvcObj = null;
        this._impl.dispose();
    }
    
    @Override
    public ILocaleService getService(Bundle bundle, ServiceRegistration<ILocaleService> srgstrn) {
        final Logger log = this._impl.getLogger();
        // Under OSGi service-factory rules the framework caches the returned object per bundle, so
        // a new proxy bound to the requesting bundle is normally built once until ungetService.
        final ILocaleService svcObj = new LocaleServiceProxy(this._impl, bundle, 
                this._serviceContext);
        if (log.isDebugEnabled())
            log.debug("Getting {}", svcObj);
	return svcObj;
    }

    @Override
    public void ungetService(Bundle bundle, ServiceRegistration<ILocaleService> srgstrn, ILocaleService svcObj) {
        final Logger log = this._impl.getLogger();
        if (log.isDebugEnabled())
            log.debug("Ungetting {}", svcObj);
        // Only proxies are disposed; any other object passed in is ignored.
        if (svcObj instanceof LocaleServiceProxy) {
            final LocaleServiceProxy uds = (LocaleServiceProxy) svcObj;
            uds.dispose();
            if (log.isDebugEnabled())
                log.debug("Closed {}", uds);
        }
    }
    
}
