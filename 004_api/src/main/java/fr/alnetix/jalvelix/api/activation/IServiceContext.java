package fr.alnetix.jalvelix.api.activation;

import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.config.IConfigStore;
import fr.alnetix.jalvelix.api.config.IConfigStoreEventListener;
import fr.alnetix.jalvelix.api.locale.IDictionary;

import java.util.List;
import java.util.function.Supplier;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;

/**
 * Facade giving a component access to its declared services, registrations, configuration stores,
 * dictionaries and context attributes.
 */
public interface IServiceContext {
	/**
	 * The context related to the caller module/bundle.
	 * @return the bundle context.
	 */
	BundleContext getBundleContext();
	
	/**
	 * Utils method used to retrieve the 'User Logger'.
	 * @return the Logger or Null if none are available.
	 * @throws UndeclaredDependencyException if the service is not declared by the component managers.
	 */
	default Logger getUserLogger() throws UndeclaredDependencyException {
		// A missing config service gives a null logger, not an exception, so callers must
		// null-check the result.
		final IConfigService configService = this.getService(IConfigService.class);
		
		return (configService != null) ? configService.getUserLogger() : null;
	}
	
	/**
	 * Utils method used to retrieve the 'HTTP Logger'.
	 * @return the Logger or Null if none are available.
	 * @throws UndeclaredDependencyException if the service is not declared by the component managers.
	 */
	default Logger getHttpLogger() throws UndeclaredDependencyException {
		// Same lookup as the user logger. Each call fetches the config service again, so nothing
		// is cached here.
		final IConfigService configService = this.getService(IConfigService.class);
		
		return (configService != null) ? configService.getHttpLogger() : null;
	}
	
	/**
	 * Utils method used to retrieve the 'System Logger'.
	 * @return the Logger or Null if none are available.
	 * @throws UndeclaredDependencyException if the service is not declared by the component managers.
	 */
	default Logger getSystemLogger() throws UndeclaredDependencyException {
		// Same pattern again: the null config-service case returns null.
		final IConfigService configService = this.getService(IConfigService.class);
		
		return (configService != null) ? configService.getSystemLogger() : null;
	}
	
	/**
	 * Utils methods used to define a service without filter.
	 * @param  type the interface type of the targeted service.
	 * @return a new instance of the service definition.
	 */
	<T> IService<T> defineService(Class<T> type);

	/**
	 * Retrieve the declared service definition related to a type.
	 * @param  type the interface type of the targeted service.
	 * @return the declared service definition.
	 * @throws UndeclaredDependencyException if the service is not declared by the component managers.
	 */
	<T> IService<T> getDeclaredService(Class<T> type) throws UndeclaredDependencyException;
	
	/**
	 * Retrieves an instance of a previously declared service dependency, related to a type only. 
	 * @param  type the interface type of the targeted service.
	 * @return a service instance.
	 */
	default <T> T getService(Class<T> type) {
		// A fresh definition with no filter is built on every call. When the declared dependency
		// carries filters, use the IService overload instead.
		return this.getService(this.defineService(type));
	}
	
	/**
	 * Retrieves an instance of a previously declared service dependency, related to a type and a filter. 
	 * @param  service the targeted service.
	 * @return a service instance.
	 */
	<T> T getService(IService<T> service);
	
	/**
	 * Retrieves a supplier of a previously declared service dependency, related to a type only.
	 * @param  type the interface type of the targeted service.
	 * @return a service supplier.
	 */	
	default <T> Supplier<T> getServiceSupplier(Class<T> type) {
		// The unfiltered definition is created once per call to this method, not once per get() on
		// the supplier returned.
		return this.getServiceSupplier(this.defineService(type));
	}
	
	/**
	 * Retrieves a supplier of a previously declared service dependency, related to a type and a filter.
	 * @param  service the targeted service.
	 * @return a service supplier.
	 */
	<T> Supplier<T> getServiceSupplier(IService<T> service);

	/**
	 * Retrieves the previously declared services related to a type only and listed by ranking.
	 * @param  type the interface type of the targeted service.
	 * @return the service instances list ordered by ranking.
	 */
	default <T> List<IRankedService<T>> getRankedServices(Class<T> type) {
		// No filter is applied here, so every ranked service of this type is requested. Pass an
		// IService with filters to narrow the list.
		final IService<T> service = this.defineService(type);
		
		return this.getRankedServices(service);
	}
	
	/**
	 * Retrieves the previously declared services related to a type and a filter and listed by ranking.
	 * @param  service the targeted service.
	 * @return the service instance list ordered by ranking.
	 */
	<T> List<IRankedService<T>> getRankedServices(IService<T> service);
	
	/**
	 * Retrieves a supplier of the previously declared services related to a type only and listed by ranking.
	 * @param  type the interface type of the targeted service.
	 * @return a supplier of the service instances list ordered by ranking.
	 */	
	default <T> Supplier<List<IRankedService<T>>> getRankedServicesSupplier(Class<T> type) {
		// As with getServiceSupplier, the definition is built once here, and the supplier is built
		// from it.
		return this.getRankedServicesSupplier(this.defineService(type));
	}
	
	/**
	 * Retrieves a supplier of the previously declared services related to a type and a filter and listed by ranking.
	 * @param  service the targeted service.
	 * @return a supplier of the service instances list ordered by ranking.
	 */
	<T> Supplier<List<IRankedService<T>>> getRankedServicesSupplier(IService<T> service);
	
	/**
	 * Create a ranked services tracker.
	 * @param  type the interface type of the targeted service.
	 * @param  filter an additional filter for tracked services.
	 * @param  listener a listener use to notify caller about tracked events.
	 * @return the ranked services tracker.
	 */
	<S> IRankedServiceTracker<S> createRankedServiceTracker(Class<S> type, Filter filter, IRankedServiceEventListener<S> listener);
	
	/**
	 * Registers a service implementation using the default service attributes.
	 * @param  type the interface type of the new service.
	 * @return the service registration.
	 */
	<T> ServiceRegistration<T> register(Class<T> type, T serviceObject);
	
	/**
	 * Registers a service implementation using the default service attributes.
	 * @param  service the new service.
	 * @return the service registration.
	 */
	<T> ServiceRegistration<T> register(IService<T> service, T serviceObject);
	
	/**
	 * Registers a service implementation.
	 * @param  type the interface type of the new service.
	 * @return the service registration.
	 */
	<T> ServiceRegistration<T> register(Class<T> type, T serviceObject, int ranking);
	
	/**
	 * Registers a service implementation factory.
	 * @param  type the interface type of the new service.
	 * @return the service registration.
	 */
	<T> ServiceRegistration<T> register(Class<T> type, ServiceFactory<T> serviceFactory, int ranking);

	/**
	 * Registers a service implementation.
	 * @param  service the new service.
	 * @return the service registration.
	 */
	<T> ServiceRegistration<T> register(IService<T> service, T serviceObject, int ranking) throws IllegalArgumentException, IllegalStateException;
	
	/**
	 * Registers a service implementation factory.
	 * @param  service the new service.
	 * @return the service registration.
	 */
	<T> ServiceRegistration<T> register(IService<T> service, ServiceFactory<T> serviceFactory, int ranking) throws IllegalArgumentException, IllegalStateException;

	/**
	 * Unregisters a service.
	 */	
	<T> void unregister(ServiceRegistration<T> registration);
	
	/**
	 * Retrieve the default configuration store.
	 * @return the default configuration store.
	 * @throws UndeclaredDependencyException if the service is not declared by the component managers.
	 */
	IConfigStore getConfigStore() throws UndeclaredDependencyException;
	
	/**
	 * Register a modifications listener for the default configuration store.
	 * @param  listener a configurations listener.
	 * @throws UndeclaredDependencyException if the service is not declared by the component managers.
	 */
	void setConfigStoreEventListener(IConfigStoreEventListener listener) throws UndeclaredDependencyException;
	
	/**
	 * Retrieve a configuration store using its name.
	 * @param  dictionary the configuration store name.
	 * @return the associated configuration store.
	 * @throws UndeclaredDependencyException if the service is not declared by the component managers.
	 */
	IConfigStore getConfigStore(String dictionary) throws UndeclaredDependencyException;
	
	/**
	 * Register a modifications listener for a named configuration store.
	 * @param  dictionary the configuration store name.
	 * @param  listener a configurations listener.
	 * @throws UndeclaredDependencyException if the service is not declared by the component managers.
	 */
	void setConfigStoreEventListener(String dictionary, IConfigStoreEventListener listener) throws UndeclaredDependencyException;
	
	/**
	 * Retrieve a dictionary declared by the component.
	 * @param  name the dictionary name.
	 * @return the dictionary.
	 * @throws UndeclaredDependencyException if the service is not declared by the component managers.
	 */
	IDictionary getDictionary(String name) throws UndeclaredDependencyException;
	
	/**
	 * Retrieves an internal context attribute.
	 * @param  property the property name.
	 * @return the attribute value. 
	 */
	Object getContextAttribute(String property);

	/**
	 * Retrieves an internal context attribute as the expected type.
	 * @param  property the property name.
	 * @param  type the expected value type.
	 * @return the attribute value. 
	 */
	<T> T getContextAttributeAs(String property, Class<T> type);

	/**
	 * Register an internal context attribute.
	 * @param  property the attribute property name.
	 * @param  value the property value to register.
	 */
	void putContextAttribute(String property, Object value);

	/**
	 * Remove a property from the internal context.
	 * @param  property the property name.
	 */
	void removeContextAttribute(String property);
}
