/*
 * Holds one bundle's view of the activation framework: the constructor publishes every
 * services-level factory from the publish-type map to OSGi, and later `register` calls add more
 * registrations, all kept in one tracked list. Lookups resolve a declared `IService` first against
 * the config and locale services, then against directly mapped objects, then against the
 * dependency's ranked-service tracker. Config, logger and dictionary accessors throw
 * `UndeclaredDependencyException` when the matching dependency was not supplied. `_closed` is both
 * the closed flag and the monitor guarding `_registrations`. `close()` ends the lifecycle by
 * unregistering tracked registrations in reverse order, after which new registrations are refused.
 */
package fr.alnetix.jalvelix.activation.impl;

import fr.alnetix.jalvelix.api.activation.ActivationLevel;
import fr.alnetix.jalvelix.api.activation.IRankedService;
import fr.alnetix.jalvelix.api.activation.IRankedServiceEventListener;
import fr.alnetix.jalvelix.api.activation.IRankedServiceTracker;
import fr.alnetix.jalvelix.api.activation.IService;
import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.activation.ProvideService;
import fr.alnetix.jalvelix.api.activation.UndeclaredDependencyException;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.config.IConfigStore;
import fr.alnetix.jalvelix.api.config.IConfigStoreEventListener;
import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.locale.ILocaleService;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;
import fr.alnetix.jalvelix.api.themes.ITemplateFunction;
import fr.alnetix.jalvelix.api.themes.ITemplateSystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.slf4j.Logger;

public final class ServiceContext
		implements
		IServiceContext {

	/**
	 * Service property key that `maybeAddNameProperty` fills from the service object's own name
	 * when the properties do not already carry one.
	 */
	final static String NAME_PROPERTY = "name";

	public final static String JMX_NOTIFICATION_TYPE_REGISTERING_SERVICE = "jalvelix.activation.registeringService";
	public final static String JMX_NOTIFICATION_TYPE_UNREGISTERING_SERVICE = "jalvelix.activation.unregisteringService";

	private final ActivatorDelegate _activatorDelegate;
	private final BundleContext _bundleContext;
	private final String _bundleSymbolicName;
	private final Version _bundleVersion;

	/**
	 * Besides flagging closure, this object is the lock for every read and write of
	 * `_registrations`, so adding, removing and snapshotting stay consistent with closing.
	 */
	private final AtomicBoolean _closed;

	// Key: declared service dependency, value: its tracker.
	private final Map<ServiceDependency<?>, ServiceDependency.Tracker<?>> _serviceDependencies;

	/**
	 * Services resolved straight to an object; `getService` and `getServiceSupplier` consult this
	 * map before any tracker.
	 */
	private final Map<Service<?>, Object> _mappedServices;

	private final ConfigDependency.Tracker _configDependencyTracker;

	private final IConfigService _configService;

	private final ILocaleService _localeService;

	private final Map<String, IDictionary> _namedDictionaries;

	/**
	 * Keys are the types this bundle may publish; `checkCanRegisterService` rejects any `register`
	 * call whose type is not a key here.
	 */
	private final Map<Class<?>, List<ServiceObjectFactory<?>>> _publishTypeMap;

	// Tracked registrations made through this context
	private final List<ServiceRegistration<?>> _registrations;

	/**
	 * Per-context attributes; reads fall back to the activator's defaults when a key is absent
	 * here.
	 */
	private final ConcurrentMap<String, ? super Object> _contextAttributes;

	/**
	 * Cached reflective `isValid` method, looked up on the class of the first non-proxy
	 * registration checked and reused for all later ones.
	 */
	private Method _method_isValid;

	ServiceContext(
			ActivatorDelegate activatorDelegate,
			Map<Service<?>, Object> mappedServices,
			Map<ServiceDependency<?>, ServiceDependency.Tracker<?>> serviceDependencies,
			Map<Class<?>, List<ServiceObjectFactory<?>>> publishTypeMap,
			ConfigDependency.Tracker configDependencyTracker,
			IConfigService configService,
			ILocaleService localeService,
			Map<String, IDictionary> namedDictionaries,
			BundleContext bundleContext) {

		_activatorDelegate = activatorDelegate;
		_bundleContext = bundleContext;

		// Symbolic name and version are read once here so `toString` never has to touch the bundle
		// again.
		Bundle bundle = bundleContext.getBundle();
		_bundleSymbolicName = bundle.getSymbolicName();
		_bundleVersion = bundle.getVersion();

		_closed = new AtomicBoolean(false);

		// A concurrency level of 1 sizes the map for a single writing thread while reads stay
		// lock-free.
		_contextAttributes = new ConcurrentHashMap<>(16/* initialCapacity (default) */, 0.75f/* loadFactor (default) */,
				1/* concurrencyLevel */);

		_mappedServices = mappedServices;
		_serviceDependencies = serviceDependencies;
		_configDependencyTracker = configDependencyTracker;
		_configService = configService;
		_localeService = localeService;
		_namedDictionaries = namedDictionaries;

		_registrations = new ArrayList<>(32/* predefined capacity */);

		// If any registration fails, `close()` runs to unregister those already made, and the
		// failure is rethrown unchecked, so a half-built context never stays published.
		try {
			_publishTypeMap = publishTypeMap;
			for (Class<?> type : publishTypeMap.keySet()) {
				List<ServiceObjectFactory<?>> factories = publishTypeMap.get(type);
				if (factories.isEmpty()) {
					continue;
				}
				for (ServiceObjectFactory<?> factory : factories) {
					if (factory.getRequiredActivationLevel() != ActivationLevel.SERVICES) {
						// only services-level factories are published here
						continue;
					}
					// The factory receives this context before construction ends; `_registrations`
					// and the other fields are already set by then, so the factory may call back
					// into it.
					Object svcObj = factory.createServiceObject(this);
					Dictionary<String, Object> properties = createServiceProperties(factory.getServiceRanking());
					maybeAddNameProperty(properties, svcObj);
					@SuppressWarnings({
							"unchecked",
							"rawtypes" })
					ServiceRegistration<?> svcReg = new TrackedRegistration(_bundleContext.registerService(
							type.getName(), svcObj, properties), svcObj);
					_activatorDelegate.sendJmxServiceRegisteredNotification(svcReg);
					_registrations.add(svcReg);
				}
			}
		} catch (Throwable e) {
			close();
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Idempotent: after the first call sets `_closed`, later calls return at once, and a caller
	 * racing past the unlocked check finds the list already cleared and unregisters nothing.
	 */
	void close() {
		if (_closed.get()) {
			return;
		}
		// Closing.
		List<ServiceRegistration<?>> registrations;
		synchronized (_closed) {
			_closed.set(true);
			// When the activator is not started, the list is only cleared here and nothing is
			// unregistered through this method.
			if (_activatorDelegate.isStarted()) {
				registrations = new ArrayList<>(_registrations);
			} else {
				registrations = Collections.emptyList();
			}
			_registrations.clear();
		}
		if (!registrations.isEmpty()) {
			// Unregisters newest first, e.g. registrations made in the order A, B, C are removed
			// as C, B, A.
			if (registrations.size() > 1) {
				// unregister in reverse registration order
				Collections.reverse(registrations);
			}
			for (ServiceRegistration<?> registration : registrations) {
				// Registrations already unregistered elsewhere are skipped, so they get no second
				// notification.
				if (!isValid(registration)) {
					continue;
				}
				try {
					_activatorDelegate.sendJmxServiceUnregisteredNotification(registration);
					// Setting the flag first makes `TrackedRegistration.unregistering` skip
					// `untrackRegistration`, whose list was already cleared above.
					if (registration instanceof TrackedRegistration) {
						((TrackedRegistration<?>) registration)._untracked = true;
					}
					registration.unregister();// fail safe
				} catch (Exception e) {
					// ignored
				}
			}
		}
	}

	@Override
	public String toString() {
		// Formatting failures fall back to the default `Object` representation instead of
		// propagating out of `toString`.
		try {
			return String.format("%s(bundle:=%s;version:=%s;closed:=%b)", IServiceContext.class.getSimpleName(),
					_bundleSymbolicName, _bundleVersion, _closed.get());
		} catch (RuntimeException e) {
			// ignored
		}
		return super.toString();
	}

	/*
	 * IServiceContext implementation
	 */

	@Override
	public BundleContext getBundleContext() {
		return _bundleContext;
	}

	@Override
	public <T> IService<T> defineService(Class<T> type) {
		// A new `Service` is built on every call; two calls with the same type give separate
		// instances.
		return new Service<>(type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> IService<T> getDeclaredService(Class<T> type) throws UndeclaredDependencyException {
		// Returns the first matching dependency without a property filter; otherwise the first
		// filtered match in the map's iteration order; with no match it throws.
		Objects.requireNonNull(type, "type");
		Service<T> alternative = null;
		for (ServiceDependency<?> dependency : _serviceDependencies.keySet()) {
			Service<?> service = (Service<?>) dependency.getService();
			if (!type.equals(service.getType())) {
				continue;
			}
			if (!service.hasPropertyFilter()) {
				return (Service<T>) service;
			}
			if (alternative == null) {
				alternative = (Service<T>) service;
			}
		}
		if (alternative != null) {
			return alternative;
		}
		throw new UndeclaredDependencyException(type, type.getSimpleName());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getService(IService<T> filter) {
		if (filter == null) {
			throw new NullPointerException("filter");
		}
		// Resolution order: config service, locale service, mapped objects, then element 0 of the
		// tracker's ranked list. Null is returned when the dependency is undeclared or nothing is
		// currently ranked.
		if (ActivatorDelegate.CONFIG_SERVICE_DEPENDENCY.getService().equals(filter) && _configService != null) {
			return (T) _configService;
		}
		if (ActivatorDelegate.LOCALE_SERVICE_DEPENDENCY.getService().equals(filter) && _localeService != null) {
			return (T) _localeService;
		}
		Object mappedService = _mappedServices.get(filter);
		if (mappedService != null) {
			return (T) mappedService;
		}
		List<IRankedService<T>> rankedServices = getRankedServices(filter);
		return rankedServices == null || rankedServices.isEmpty() ? null : rankedServices.get(0).getService();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Supplier<T> getServiceSupplier(IService<T> filter) {
		if (filter == null) {
			throw new NullPointerException("filter");
		}
		if (ActivatorDelegate.CONFIG_SERVICE_DEPENDENCY.getService().equals(filter) && _configService != null) {
			return () -> {
				return (T) _configService;
			};
		}
		if (ActivatorDelegate.LOCALE_SERVICE_DEPENDENCY.getService().equals(filter) && _localeService != null) {
			return () -> {
				return (T) _localeService;
			};
		}
		Object mappedService = _mappedServices.get(filter);
		if (mappedService != null) {
			return () -> {
				return (T) mappedService;
			};
		}
		Supplier<List<IRankedService<T>>> rss = getRankedServicesSupplier(filter);
		if (rss != null) {
			return new Supplier<T>() {

				@Override
				public T get() {
					List<IRankedService<T>> rankedServices = rss.get();
					return rankedServices.isEmpty() ? null : rankedServices.get(0).getService();
				}
			};
		}
		return null;
	}

	@Override
	public <S> IRankedServiceTracker<S> createRankedServiceTracker(Class<S> type, Filter filter,
			IRankedServiceEventListener<S> listener) {

		return _activatorDelegate.createRankedServiceTracker(type, filter, listener);
	}

	@SuppressWarnings("unchecked")
	private <T> ServiceDependency<T> mapServiceDependency(IService<T> filter) {
		if (filter == null) {
			throw new NullPointerException("filter");
		}
		for (ServiceDependency<?> dependency : _serviceDependencies.keySet()) {
			if (!dependency.getService().equals(filter)) {
				continue;
			}
			return (ServiceDependency<T>) dependency;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private <T> ServiceDependency.Tracker<T> mapServiceTracker(ServiceDependency<T> dependency) {
		if (dependency == null) {
			throw new NullPointerException("dependency");
		}
		return (ServiceDependency.Tracker<T>) _serviceDependencies.get(dependency);
	}

	@Override
	public <T> List<IRankedService<T>> getRankedServices(IService<T> filter) {
		// Null, rather than an empty list, signals an undeclared dependency or a missing tracker.
		ServiceDependency<T> dependency = mapServiceDependency(filter);
		if (dependency != null) {
			ServiceDependency.Tracker<T> tracker = mapServiceTracker(dependency);
			if (tracker != null) {
				return tracker.getRankedServices();
			}
		}
		return null;
	}

	@Override
	public <T> Supplier<List<IRankedService<T>>> getRankedServicesSupplier(IService<T> filter) {
		ServiceDependency<T> dependency = mapServiceDependency(filter);
		if (dependency != null) {
			ServiceDependency.Tracker<T> tracker = mapServiceTracker(dependency);
			if (tracker != null) {
				// The method reference queries the tracker on each `get`, so callers see ranking
				// changes without asking again.
				return tracker::getRankedServices;
			}
		}
		return null;
	}

	/**
	 * Package-private method returning the registrations tracked by this service context; invalid ones are dropped
	 * and untracked.
	 *
	 * @return Snapshot list of the still valid tracked registrations (empty list if there is none).
	 */
	@SuppressWarnings("rawtypes")
	List<ServiceRegistration<?>> getTrackedRegistrations() {
		List<ServiceRegistration<?>> list;
		synchronized (_closed) {
			if (_registrations.isEmpty()) {
				return Collections.emptyList();
			}
			list = new ArrayList<>(_registrations);
		}
		for (Iterator<ServiceRegistration<?>> it = list.iterator(); it.hasNext();) {
			ServiceRegistration<?> sr = it.next();
			// Every entry added to `_registrations` is a `TrackedRegistration`, so the cast below
			// relies on that rule.
			assert sr instanceof ProxyRegistration : "instanceof ProxyRegistration";
			if (!isValid((ProxyRegistration) sr)) {
				it.remove();
				untrackRegistration(sr);
			}
		}
		return list;
	}

	/**
	 * Called by `trackRegistration` inside the `_closed` lock, so a concurrent `close()` cannot
	 * slip in between this check and the add.
	 */
	private void requireActiveServiceContext() throws IllegalStateException {
		if (_closed.get()) {
			throw new IllegalStateException(IServiceContext.class.getSimpleName() + " closed.");
		}
	}

	/**
	 * The ranking is stored under the standard OSGi `service.ranking` key as an `Integer`.
	 */
	public static Dictionary<String, Object> createServiceProperties(int ranking) {
		Dictionary<String, Object> svcProps = new Hashtable<>(8);
		svcProps.put(Constants.SERVICE_RANKING, ranking);
		return svcProps;
	}

	/**
	 * `IHttpTemplateFunction` is tested before `ITemplateFunction`, so an object implementing both
	 * is named through the HTTP variant; both are called with a null argument.
	 */
	static Supplier<String> getNameAccessor(Object svcObj) {
		if (svcObj != null) {
			if (svcObj instanceof IHttpTemplateFunction) {
				return () -> {
					return ((IHttpTemplateFunction) svcObj).getName(null);
				};
			}
			if (svcObj instanceof ITemplateFunction) {
				return () -> {
					return ((ITemplateFunction) svcObj).getName(null);
				};
			}
			if (svcObj instanceof ITemplateSystem) {
				return ((ITemplateSystem) svcObj)::getName;
			}
		}
		return null;
	}

	/**
	 * An existing name wins; a null or empty name from the object adds nothing. For example, a
	 * template system named "velocity" gets name=velocity unless the properties already held a
	 * name.
	 */
	static void maybeAddNameProperty(Dictionary<String, Object> properties, Object serviceObject) {
		if (properties.get(NAME_PROPERTY) == null) {
			Supplier<String> nameAccessor = getNameAccessor(serviceObject);
			if (nameAccessor != null) {
				final String name = nameAccessor.get();
				if (name != null && !name.isEmpty()) {
					// NAME_PROPERTY specific management
					properties.put(NAME_PROPERTY, name);
				}
			}
		}
	}

	@Override
	public <T> ServiceRegistration<T> register(Class<T> type, T implementation) {
		// Convenience overloads funnel into the full `register` with ranking 0 unless one is
		// given.
		return register(defineService(type), implementation, 0/* ranking */);
	}

	@Override
	public <T> ServiceRegistration<T> register(IService<T> service, T implementation) {
		return register(service, implementation, 0/* ranking */);
	}

	@Override
	public <T> ServiceRegistration<T> register(Class<T> type, T implementation, int ranking) {
		return register(defineService(type), implementation, ranking);
	}

	/**
	 * Only `Service` instances from this context are accepted, and only for types present in the
	 * publish-type map.
	 */
	private <T> void checkCanRegisterService(IService<T> service) throws IllegalArgumentException {
		if (!(service instanceof Service)) {
			throw new IllegalArgumentException(String.format("%s instance must be provided by this %s.",
					IService.class.getSimpleName(), IServiceContext.class.getSimpleName()));
		}
		if (!_publishTypeMap.containsKey(service.getType())) {
			throw new IllegalArgumentException(String.format(
					"%s<%s>: expected an interface declared using the @%s annotation.",
					IService.class.getSimpleName(), service.getType().getName(),
					ProvideService.class.getSimpleName()));
		}
	}

	@SuppressWarnings({
			"rawtypes",
			"unchecked" })
	private <T> ServiceRegistration<T> trackRegistration(ServiceRegistration<T> registration,
			Object serviceObjectOrFactory) {

		// The OSGi registration already exists when this runs; if the context is closed, it is
		// unregistered before the `IllegalStateException` propagates, so nothing stays published
		// untracked.
		try {
			ProxyRegistration<T> proxy;
			synchronized (_closed) {
				requireActiveServiceContext();
				proxy = new TrackedRegistration<>(registration, serviceObjectOrFactory);
				_activatorDelegate.sendJmxServiceRegisteredNotification(proxy);
				_registrations.add(proxy);
			}
			return proxy;
		} catch (IllegalStateException e) {
			registration.unregister();
			throw e;
		}
	}

	<T> boolean isValid(ServiceRegistration<T> registration) {
		if (registration == null) {
			return false;
		}
		if (registration instanceof ProxyRegistration) {
			return ((ProxyRegistration<?>) registration).isValid();
		}
		try {
			if (_method_isValid == null) {
				_method_isValid = registration.getClass().getDeclaredMethod("isValid");
				_method_isValid.setAccessible(true);
			}
			return (Boolean) _method_isValid.invoke(registration);
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
	}

	@SuppressWarnings({
			"rawtypes",
			"unchecked" })
	@Override
	public <T> ServiceRegistration<T> register(IService<T> service, T implementation, int ranking)
			throws IllegalArgumentException, IllegalStateException {

		// Properties come from the `Service` definition; the ranking argument overwrites any
		// ranking there, then a name is added if the implementation exposes one.
		checkCanRegisterService(service);
		if (implementation == null) {
			throw new NullPointerException("implementation");
		}
		Dictionary<String, Object> properties = (Dictionary) ((Service) service).toProperties();
		properties.put(Constants.SERVICE_RANKING, ranking);
		maybeAddNameProperty(properties, implementation);
		return trackRegistration(_bundleContext.registerService(service.getType(), implementation, properties),
				implementation);
	}

	@Override
	public <T> ServiceRegistration<T> register(Class<T> type, ServiceFactory<T> factory, int ranking) {
		return register(defineService(type), factory, ranking);
	}

	@SuppressWarnings({
			"rawtypes",
			"unchecked" })
	@Override
	public <T> ServiceRegistration<T> register(IService<T> service, ServiceFactory<T> factory, int ranking)
			throws IllegalArgumentException, IllegalStateException {

		checkCanRegisterService(service);
		if (factory == null) {
			throw new NullPointerException("factory");
		}
		// Unlike the object overload, no name property is derived, since the factory's service
		// object is not created at registration time.
		Dictionary<String, Object> properties = (Dictionary) ((Service) service).toProperties();
		properties.put(Constants.SERVICE_RANKING, ranking);
		return trackRegistration(
				(ServiceRegistration<T>) _bundleContext.registerService(service.getType().getName(), factory,
						properties), factory);
	}

	@Override
	public <T> void unregister(ServiceRegistration<T> registration) throws IllegalStateException {
		// Null is ignored. A proxy is untracked first (notification, removal, flag set) so the
		// later unregister hook does not repeat it. An `IllegalStateException` from OSGi means it
		// was already gone.
		if (registration == null) {
			return;
		}
		if (registration instanceof ProxyRegistration) {
			untrackRegistration(registration);
		}
		try {
			registration.unregister();// fail safe
		} catch (IllegalStateException e) {
			// ignored: actually unregistered
		}
	}

	/**
	 * The notification is sent even when the registration is no longer in the list; callers rely
	 * on the `_untracked` flag to avoid a second call.
	 */
	private <T> ServiceRegistration<T> untrackRegistration(ServiceRegistration<T> registration) {
		synchronized (_closed) {
			_activatorDelegate.sendJmxServiceUnregisteredNotification(registration);
			_registrations.remove(registration);
			if (registration instanceof TrackedRegistration) {
				((TrackedRegistration<?>) registration)._untracked = true;
			}
		}
		return registration;
	}

	private IConfigService requireConfigService() {
		if (_configService != null) {
			return _configService;
		}
		throw new UndeclaredDependencyException(IConfigService.class,
				ActivatorDelegate.CONFIG_SERVICE_DEPENDENCY.getService().toString());
	}

	@Override
	public Logger getUserLogger() throws UndeclaredDependencyException {
		return requireConfigService().getUserLogger();
	}

	@Override
	public Logger getHttpLogger() throws UndeclaredDependencyException {
		return requireConfigService().getHttpLogger();
	}

	@Override
	public Logger getSystemLogger() throws UndeclaredDependencyException {
		return requireConfigService().getSystemLogger();
	}

	private ConfigHolder requireConfigHolder(String auxiliaryId) throws UndeclaredDependencyException {
		// Both null and empty select the default configuration holder.
		boolean isDefault = auxiliaryId == null || auxiliaryId.isEmpty();
		if (_configDependencyTracker != null && _configDependencyTracker.isDependencyDefined(auxiliaryId)) {
			return isDefault ? _configDependencyTracker.getConfigHolder()
					: _configDependencyTracker.getConfigHolder(auxiliaryId);
		}
		// Builds the name reported in the exception, e.g. auxiliary id "mail" gives
		// "IConfigStore:mail", the default gives "IConfigStore".
		String name = IConfigStore.class.getSimpleName() + (isDefault ? "" : ':' + auxiliaryId);
		throw new UndeclaredDependencyException(IConfigService.class, name);
	}

	@Override
	public IConfigStore getConfigStore() throws UndeclaredDependencyException {
		return requireConfigHolder(ConfigHolder.DEFAULT_CONFIG_ID).getConfigStore();
	}

	@Override
	public void setConfigStoreEventListener(IConfigStoreEventListener listener) throws UndeclaredDependencyException {
		requireConfigHolder(ConfigHolder.DEFAULT_CONFIG_ID)
				.setConfigStoreEventListener(Objects.requireNonNull(listener, "listener"));
	}

	@Override
	public IConfigStore getConfigStore(String auxiliaryId) throws UndeclaredDependencyException {
		// Null auxiliary ids are rejected here, so only the no-argument overloads reach the
		// default holder.
		return requireConfigHolder(Objects.requireNonNull(auxiliaryId, "auxiliaryId")).getConfigStore();
	}

	@Override
	public void setConfigStoreEventListener(String auxiliaryId, IConfigStoreEventListener listener)
			throws UndeclaredDependencyException {

		requireConfigHolder(Objects.requireNonNull(auxiliaryId, "auxiliaryId"))
				.setConfigStoreEventListener(Objects.requireNonNull(listener, "listener"));
	}

	private ILocaleService requireLocaleService() {
		if (_localeService != null) {
			return _localeService;
		}
		throw new UndeclaredDependencyException(ILocaleService.class,
				ActivatorDelegate.LOCALE_SERVICE_DEPENDENCY.getService().toString());
	}

	@Override
	public IDictionary getDictionary(String dictionaryName) throws UndeclaredDependencyException {
		// The locale service must be declared even though the dictionary itself comes from the
		// named map.
		requireLocaleService();
		IDictionary dictionary = _namedDictionaries.get(dictionaryName);
		if (dictionary == null) {
			throw new UndeclaredDependencyException(IDictionary.class, dictionaryName);
		}
		return dictionary;
	}

	// ---

	final class TrackedRegistration<S>
			extends
			ProxyRegistration<S> {

		/**
		 * Volatile because it is written by `close` or `untrackRegistration` and read in
		 * `unregistering`, possibly on different threads.
		 */
		private volatile boolean _untracked;

		private TrackedRegistration(ServiceRegistration<S> registration, Object serviceObjectOrFactory) {
			super(registration, serviceObjectOrFactory);
		}

		@Override
		void unregistering() {
			// Only the first call untracks; the flag makes later calls, and calls after an
			// explicit untrack, do nothing.
			if (!_untracked) {
				untrackRegistration(this);
				_untracked = true;
			}
		}
	}

	/*
	 * Context attributes.
	 */

	@Override
	public Object getContextAttribute(String key) {
		// Stored values are never null, so a null here means absent and the activator's default is
		// used.
		Object v = _contextAttributes.get(Objects.requireNonNull(key, "key"));
		return v != null ? v : _activatorDelegate.getDefaultContextAttribute(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getContextAttributeAs(String key, Class<T> asType) {
		Object v = getContextAttribute(key);
		// Returns null both when the attribute is absent and when it is not an instance of the
		// requested type.
		return Objects.requireNonNull(asType, "asType").isInstance(v) ? (T) v : null;
	}

	@Override
	public void putContextAttribute(String key, Object value) {
		// A null key already fails in `requireNonNull`; a null value is reported through this
		// exception with the key in its message.
		if (Objects.requireNonNull(key, "key") == null || value == null) {
			throw new NullPointerException("key:" + key);
		}
		_contextAttributes.put(key, value);
	}

	@Override
	public void removeContextAttribute(String key) {
		// Removing a key exposes the activator's default again, if one exists.
		_contextAttributes.remove(Objects.requireNonNull(key, "key"));
	}
}
