/*
 * Turns a package's activation annotation into tracked service and configuration dependencies,
 * registers the services that need no dependencies, and builds or discards a ServiceContext as
 * those dependencies come and go. The constructor reads the annotation and fills the dependency
 * lists. start opens the trackers and registers BUNDLE-level services. Tracker add and remove
 * events call updateServices, which runs updateServicesImpl on a new thread under _lock. That pass
 * snapshots the highest-ranked mandatory services, swaps the config tracker and locale service,
 * loads dictionaries and creates the context once all is resolved, telling the ready listener
 * about RESOLVED and UNRESOLVED states; stop undoes this in reverse.
 */
package fr.alnetix.jalvelix.activation.impl;

import fr.alnetix.jalvelix.api.Event;
import fr.alnetix.jalvelix.api.activation.ActivationLevel;
import fr.alnetix.jalvelix.api.activation.ActivationServices;
import fr.alnetix.jalvelix.api.activation.Configuration;
import fr.alnetix.jalvelix.api.activation.Dictionary;
import fr.alnetix.jalvelix.api.activation.IRankedService;
import fr.alnetix.jalvelix.api.activation.IRankedServiceEventContext;
import fr.alnetix.jalvelix.api.activation.IRankedServiceEventListener;
import fr.alnetix.jalvelix.api.activation.IRankedServiceTracker;
import fr.alnetix.jalvelix.api.activation.IServiceActivator;
import fr.alnetix.jalvelix.api.activation.Implementation;
import fr.alnetix.jalvelix.api.activation.ProvideService;
import fr.alnetix.jalvelix.api.activation.RequireService;
import fr.alnetix.jalvelix.api.activation.ServiceFilter;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.locale.ILocaleService;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;

/**
 * Holds the whole activation state of one annotated package; mutable maps and lists are changed
 * under _lock, while volatile fields such as _started and _serviceContext are read without it by
 * getters and the JMX senders.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ActivatorDelegate {

	// Added first by processAnnotations whenever at least one configuration is declared; being
	// mandatory, a config service must be present before a context is created, and
	// updateServicesImpl compares each dependency against this constant to pick out the config
	// service.
	static final ServiceDependency<IConfigService> CONFIG_SERVICE_DEPENDENCY = new ServiceDependency<>(
			new Service<>(IConfigService.class), /*optional:=*/ false);

	// Added by processAnnotations whenever at least one dictionary is declared, so the locale
	// service is mandatory in that case; updateServicesImpl uses this constant to pick out the
	// locale service.
	static final ServiceDependency<ILocaleService> LOCALE_SERVICE_DEPENDENCY = new ServiceDependency<>(
			new Service<>(ILocaleService.class), /*optional:=*/ false);

	/**
	 * Configuration dependencies.
	 */
	private final List<ConfigDependency> _configDependencies;
	
	/**
	 * Package
	 */
	private final Package _package;
	
	/**
	 * Class loader of the service activator class which created this delegate.
	 */
	private final ClassLoader _packageLoader;
	
	/**
	 * Synchronization lock.
	 */
	private final Object _lock;
	
	/**
	 * Lookup passed to the service object factories.
	 */
	private final MethodHandles.Lookup _lookup;
	
	// Maps each provided type to an immutable list of factories, one per declared implementation
	// in declaration order; it is the immutable empty map when nothing is provided and is only
	// written during construction.
	private final Map<Class<?>, List<ServiceObjectFactory<?>>> _publishTypeMap;
	
	// Declared dictionaries in declaration order, with unique names checked by processDictionary.
	private final List<Dictionary> _dictionaryDependencies;
	
	// Set when a dictionary fails to load and not cleared by any method here, so later
	// registerDictionaries calls return false and no context is created.
	private volatile boolean _dictionaryRegistrationFailed;

	// Dictionaries loaded from the current locale service, keyed by name; cleared when the locale
	// service changes so they are loaded again from the new one.
	private Map<String, IDictionary> _namedDictionaries;
	
	/**
	 * Service dependency trackers, keyed by their dependency.
	 */
	private Map<ServiceDependency, ServiceDependency.Tracker> _serviceDependencies;
	
	/**
	 * Context refers to the exceptional nature of these trackers: opposed to the {@link #_serviceDependencies} trackers,
	 * they cannot be created at the BundleActivator.start() stage.
	 */
	private CopyOnWriteArrayList<ServiceDependency.Tracker<?>> _contextServiceTrackers;

	/**
	 * BundleContext used by the {@link ActivatorDelegate#_serviceDependencies}, 
	 * {@link ActivatorDelegate#_configDependencyTracker} and
	 * {@link ActivatorDelegate#_serviceContext}.
	 */
	private volatile BundleContext _bundleContext;
	
	// Set at the beginning of start and cleared by stop or by a failed start; updateServicesImpl
	// creates a context only while it is true.
	private volatile boolean _started;
	
	// Non-null only after a pass found every mandatory service and configuration resolved and the
	// ready listener accepted the RESOLVED event.
	private volatile ServiceContext _serviceContext;

	/**
	 * Volatile cache.
	 */
	private volatile Map<Service<?>, Object> _mappedMandatoryServices;

	// Replaced whenever a different config service instance is selected, and null while there is
	// none.
	private volatile ConfigDependency.Tracker _configDependencyTracker;
	
	// Selected highest-ranked config service, written only by updateServicesImpl; getSystemLogger
	// returns null until it is set.
	private volatile IConfigService _configService;
	
	private volatile ILocaleService _localeService;
	
	// Null until start creates it; stop resets it to null only after a successful unregistration.
	// Each JMX sender reads it once into a local variable.
	private volatile ActivatorMBean _jmxActivator;
	
	// Registrations made by registerStandaloneServices; null when none were made or after they
	// were unregistered.
	private List<ServiceRegistration<?>> _standaloneRegistrations;
	
	// Concurrent map with a concurrency level of 1; it cannot hold null values, so
	// putDefaultContextAttribute rejects them first.
	private final ConcurrentMap<String, ? super Object> _defaultContextAttributes;

	// Receives RESOLVED right after a context is created and UNRESOLVED before a context is
	// closed.
	private final IResolverEventListener _readyEventListener;

	/**
	 * Creates activator delegate instance.
	 */
	public ActivatorDelegate(MethodHandles.Lookup lookup, Class<? extends IServiceActivator> serviceActivatorClass,
			IResolverEventListener readyEventListener) {
		// Checked first because the activator class supplies the package and class loader read
		// below.
		if (null == serviceActivatorClass) {
			throw new NullPointerException(String.format("Class<%s>",
					IServiceActivator.class.getSimpleName()));
		}
		// This lookup is handed to every ServiceObjectFactory built in processProvide.
		_lookup = Objects.requireNonNull(lookup);
		_lock = new Object();
		_bundleContext = null;
		_serviceContext = null;
		_started = false;
		_package = serviceActivatorClass.getPackage();
		_packageLoader = serviceActivatorClass.getClassLoader();
		_defaultContextAttributes = new ConcurrentHashMap<>(16, 0.75f, 1);
		// Starts empty, so on the first pass every selected service looks new when the snapshots
		// are compared.
		_mappedMandatoryServices = Collections.emptyMap();
		_readyEventListener = Objects.requireNonNull(readyEventListener);
		//
		final ActivationServices activationServices = _package.getAnnotation(ActivationServices.class);
		// All dependency data comes from this annotation, so construction cannot go on without it.
		if (activationServices == null) {
			throw new IllegalArgumentException(String.format(
					"Package %s must be annotated with @%s",
					_package.getName(),
					ActivationServices.class.getSimpleName()));
		}
		{
			final int capacity = activationServices.configuration().length;
			_configDependencies = new ArrayList<ConfigDependency>(capacity);
		}
		{
			final int capacity = activationServices.dictionary().length;
			_dictionaryDependencies = new ArrayList<Dictionary>(capacity);
			_dictionaryRegistrationFailed = false;
			// With no dictionaries, the immutable empty map stays; code here clears or fills it
			// only when dictionaries are declared.
			_namedDictionaries = (capacity > 0) ? new THashMap<>(capacity) : Collections.emptyMap();
		}
		{
			final int capacity = activationServices.provide().length;
			// Immutable empty map when nothing is provided; processProvide then has no entries to
			// put.
			_publishTypeMap = (capacity > 0) ? new THashMap<>(capacity) : Collections.emptyMap();
		}		
		//
		/**
		 * LinkedHashMap preserves order of dependency registrations:
		 * 1. config service
		 * 2. locale service
		 * 3. declared requirements
		 */		
		_serviceDependencies = new LinkedHashMap<ServiceDependency, ServiceDependency.Tracker>(
				2 + activationServices.require().length);
		/**
		 * Order preserving list.
		 */
		_contextServiceTrackers = new CopyOnWriteArrayList<ServiceDependency.Tracker<?>>();
		// These stay null until start and the first update passes set them.
		_configDependencyTracker = null;
		_configService = null;
		_localeService = null;
		_standaloneRegistrations = null;
		//
		processAnnotations(activationServices);
	}

	// Any RuntimeException while formatting falls back to the default identity string.
	@Override
	public String toString() {
		try {
			return String.format("ActivatorDelegate(package:=%s)", _package.getName());
		} catch (RuntimeException ex) {
			return super.toString();
		}
	}

	// True when at least one service dependency or configuration is declared; declaring a
	// dictionary adds the locale dependency, so that counts too. start uses false to create the
	// context at once, because no tracker event would trigger it.
	boolean hasDefinedDependencies() {
		return hasDefinedRequiredServices() || hasDefinedConfigurations();
	}

	boolean hasDefinedProvidedServices() {
		return !_publishTypeMap.isEmpty();
	}

	boolean hasDefinedRequiredServices() {
		return !_serviceDependencies.isEmpty();
	}
	
	boolean hasDefinedConfigurations() {
		return !_configDependencies.isEmpty();
	}

	boolean hasDefinedDictionaries() {
		return !_dictionaryDependencies.isEmpty();
	}
	
	// The default config and locale dependencies are added before the declared requirements so
	// they come first in the LinkedHashMap; the flags let processRequire skip an identical
	// declaration instead of failing as a duplicate.
	private void processAnnotations(ActivationServices activationServices) {
		boolean addedDefaultConfigService = false;
		boolean addedDefaultLocaleService = false;
		if (activationServices.configuration().length > 0) {
			addServiceDependency(CONFIG_SERVICE_DEPENDENCY);
			addedDefaultConfigService = true;
		}
		if (activationServices.dictionary().length > 0) {
			addServiceDependency(LOCALE_SERVICE_DEPENDENCY);
			addedDefaultLocaleService = true;
		}
		processConfiguration(activationServices);
		processRequire(activationServices, addedDefaultConfigService, addedDefaultLocaleService);
		processProvide(activationServices);
		processDictionary(activationServices);
	}
	
	// Duplicate ids are found through ConfigDependency equality. With two or more entries a
	// TreeSet sorts them in their natural order, so _configDependencies ends up sorted, not in
	// declaration order; a single entry is added straight from the hash set.
	private void processConfiguration(ActivationServices activationServices) {
		final Configuration[] configurations = activationServices.configuration();
		if (configurations.length == 0) {
			return;
		}
		Set<ConfigDependency> depSet = new THashSet<>(configurations.length);
		for (Configuration configuration : configurations) {
			final ConfigDependency configDep = new ConfigDependency(configuration.id());
			if (depSet.contains(configDep)) {
				throw new IllegalArgumentException("Duplicate: " + configDep);
			}
			depSet.add(configDep);
		}
		if (depSet.size() > 1) {
			depSet = new TreeSet<ConfigDependency>(depSet);
		}
		_configDependencies.addAll(depSet);
	}
	
	// Duplicates are judged by name only; for example two dictionaries named "x" with different
	// formats throw here, at construction time.
	private void processDictionary(ActivationServices activationServices) {
		final Dictionary[] dictionaries = activationServices.dictionary();
		if (dictionaries.length == 0) {
			return;
		}
		/**
		 * Fail-fast: detect duplicates now.
		 */
		{
			// The name set only serves the duplicate check and is dropped afterwards.
			THashSet<String> dictionaryNameSet = new THashSet<>(dictionaries.length);
			for (Dictionary dictionary : dictionaries) {
				final String id = dictionary.name();
				if (dictionaryNameSet.contains(id)) {
					throw new IllegalArgumentException("Duplicate: " + dictionary);
				}
				dictionaryNameSet.add(id);
			}
		}
		_dictionaryDependencies.addAll(Arrays.asList(dictionaries));
	}
	
	// Each requirement loads its type by name and then adds its filter properties. Int32 and Int64
	// values are parsed in base 10, so "42" becomes the number 42, while "4x" throws
	// NumberFormatException, which is rethrown as IllegalArgumentException naming the key and
	// filter type. Other filter types keep the raw string.
	private void processRequire(final ActivationServices activationServices,
			final boolean addedDefaultConfigService, final boolean addedDefaultLocaleService) {
		for (RequireService requireService : activationServices.require()) {
			Service<?> service = createService(requireService.type());
			for (ServiceFilter serviceFilter : requireService.filter()) {
				final String key = serviceFilter.key();
				final String value = serviceFilter.value();
				try {
					switch (serviceFilter.type()) {
						case Int32: service = service.with(key, Integer.parseInt(value, 10)); break;
						case Int64: service = service.with(key, Long.parseLong(value, 10));  break;
						default: service = service.with(key, value); break;
					}
				} catch (RuntimeException ex) {
					throw new IllegalArgumentException(String.format(
							"@%s: %s: key \"%s\" (%s): invalid value: %s",
							ServiceFilter.class.getSimpleName(), requireService.type(), 
							key, serviceFilter.type(), value), ex);
				}
			}
			final ServiceDependency<?> serviceDependency = new ServiceDependency<>(
					service, requireService.optional());
			// A requirement equal to a default that was already added is skipped; any other
			// requirement for a service that is already tracked reaches addServiceDependency,
			// which throws.
			if (addedDefaultConfigService && serviceDependency.equals(CONFIG_SERVICE_DEPENDENCY)) {
				/** Skip, already added from @Configuration annotation. */
			} else if (addedDefaultLocaleService && serviceDependency.equals(LOCALE_SERVICE_DEPENDENCY)) {
				/** Skip, already added from @Dictionary annotation. */
			} else {
				addServiceDependency(serviceDependency);
			}
		}
	}
	
	// A provided type with no implementations maps to an empty list: it still counts in
	// hasDefinedProvidedServices but registers nothing. A repeated provided type overwrites the
	// earlier list.
	private void processProvide(final ActivationServices activationServices) {
		for (ProvideService provide : activationServices.provide()) {
			List<ServiceObjectFactory<?>> factories;
			final int implCount = provide.implementation().length;
			if (implCount > 0) {
				factories = new ArrayList<ServiceObjectFactory<?>>(implCount);
				for (Implementation implementation : provide.implementation()) {
					final Class<?> type = implementation.type();
					factories.add(new ServiceObjectFactory(_lookup, type,
							implementation.serviceRanking(), implementation.requiredActivation()));
				}
				factories = Collections.unmodifiableList(factories);
			} else {
				factories = Collections.emptyList();
			}
			_publishTypeMap.put(provide.type(), factories);
		}
	}

	// Loads and initializes the type through the activator's class loader, so types resolve as the
	// activator's own bundle sees them; load and linkage failures become a RuntimeException naming
	// the type.
	private Service<?> createService(String type) {
		try {
			return new Service<>(Class.forName(type, true, _packageLoader));
		} catch (ClassNotFoundException | LinkageError ex) {
			throw new RuntimeException("Cannot load type: " + type, ex);
		}
	}

	private <T> Service<T> createService(Class<T> type) {
		if (null == type) {
			throw new NullPointerException("type");
		}
		return new Service<T>(type);
	}
	
	// Duplicates are judged on the service alone, that is the type with its filter properties.
	// Each tracker gets a listener that schedules updateServices on every add or remove. Trackers
	// are only created here and are opened by start.
	private <S> void addServiceDependency(ServiceDependency<S> serviceDependency) {
		Service<S> service = Objects.requireNonNull(serviceDependency).getService();
		//
		for (ServiceDependency existingDep : _serviceDependencies.keySet()) {
			if (service.equals(existingDep.getService())) {
				throw new IllegalArgumentException("Duplicate dependency: " + service);
			}
		}
		final ServiceDependency.Tracker<S> depTracker = new ServiceDependency.Tracker<S>(this, serviceDependency);
		depTracker.addRankedServiceEventListener(new IRankedServiceEventListener<S>() {
			@Override
			public void serviceAdded(Event<IRankedServiceEventContext<S>> ev) {
				updateServices();
			}
			@Override
			public void serviceRemoved(Event<IRankedServiceEventContext<S>> ev) {
				updateServices();
			}
		});
		_serviceDependencies.put(serviceDependency, depTracker);
	}

	// Returns null until a config service has been selected, which is why every logging site
	// checks for null.
	Logger getSystemLogger() {
		IConfigService configService = _configService;
		return (configService != null) ? configService.getSystemLogger() : null;
	}

	Package getPackage() {
		return _package;
	}

	// Valid only between start and stop; at other times it throws NullPointerException with the
	// message "bundleContext".
	Bundle getBundle() {
		return Objects.requireNonNull(_bundleContext, "bundleContext").getBundle();
	}

	List<ConfigDependency> getConfigDependencies() {
		synchronized (_lock) {
			return Collections.unmodifiableList(_configDependencies);
		}
	}
	
	// Answers false while no config tracker exists.
	boolean isConfigDependencyReady(String configId) {
		synchronized (_lock) {
			ConfigDependency.Tracker configDependencyTracker = _configDependencyTracker;
			return (configDependencyTracker != null) ? configDependencyTracker.isDependencyReady(configId) : false;
		}
	}
	
	boolean isConfigAutoStoreEnabled(String configId) {
		synchronized (_lock) {
			ConfigDependency.Tracker configDependencyTracker = _configDependencyTracker;
			return (configDependencyTracker != null) ? configDependencyTracker.isAutoStoreEnabled(configId) : false;
		}
	}
	
	boolean isConfigResolved() {
		// With no declared configuration there is nothing to wait for, so this returns true
		// without taking the lock.
		if (_configDependencies.isEmpty()) {
			return true;
		}
		synchronized (_lock) {
			ConfigDependency.Tracker configDependencyTracker = _configDependencyTracker;
			return (configDependencyTracker != null) ? configDependencyTracker.isReady() : false;
		}
	}

	boolean hasDictionaryRegistrationFailed() {
		return _dictionaryRegistrationFailed;
	}

	List<Dictionary> getDictionaryDependencies() {
		synchronized (_lock) {
			return Collections.unmodifiableList(_dictionaryDependencies);
		}
	}

	IDictionary getDictionary(String name) {
		synchronized (_lock) {
			return _namedDictionaries.get(name);
		}
	}
	
	boolean hasServiceContext() {
		return _serviceContext != null;
	}
	
	/**
	 * @return defensive copy of the required service trackers
	 */
	Map<ServiceDependency, ServiceDependency.Tracker> getRequiredServiceTrackers() {
		// Copied under the lock so the caller can iterate without holding it.
		synchronized (_lock) {
			return new THashMap<>(_serviceDependencies);
		}
	}
	
	List<ServiceDependency.Tracker<?>> getContextServiceTrackers() {
		// Read-only view over the live copy-on-write list, so later additions and removals show
		// through it.
		return Collections.unmodifiableList(_contextServiceTrackers);
	}
	
	List<ServiceRegistration<?>> getContextRegistrations() {
		ServiceContext sc = _serviceContext;
		// Empty list while no context exists.
		return (sc != null) ? sc.getTrackedRegistrations() : Collections.emptyList();
	}

	List<ServiceRegistration<?>> getDefaultRegistrations() {
		List<ServiceRegistration<?>> defaultRegistrations = _standaloneRegistrations;
		return (defaultRegistrations != null) ? Collections.unmodifiableList(defaultRegistrations) : Collections.emptyList();
	}

	<S,T> void sendJmxServiceAddedNotification(ServiceTrackerCustomizer<S,T> sc, ServiceReference<S> reference) {
		// JMX notifications are best effort. The MBean is read once and the call is skipped when
		// it is absent. Exceptions are caught and logged as warnings only when a system logger
		// exists, so they do not reach the calling tracker.
		ActivatorMBean jmxActivator = _jmxActivator;
		if (jmxActivator != null) {
			try {
				jmxActivator.sendAddingServiceNotification(sc, reference);
			} catch (Exception ex) {
				Logger log = getSystemLogger();
				if (log != null) {
					log.warn("JMX notification ({}) failed: {}",
							"jalvelix.activation.tracker.addingService", sc);
				}
			}
		}
	}

	<S,T> void sendJmxServiceRemovedNotification(ServiceTrackerCustomizer<S,T> sc, ServiceReference<S> reference) {
		ActivatorMBean jmxActivator = _jmxActivator;
		if (jmxActivator != null) {
			try {
				jmxActivator.sendRemovingServiceNotification(sc, reference);
			} catch (Exception ex) {
				Logger log = getSystemLogger();
				if (log != null) {
					log.warn("JMX notification ({}) failed: {}",
							"jalvelix.activation.tracker.removingService", sc);
				}
			}
		}
	}

	<T> void sendJmxServiceRegisteredNotification(ServiceRegistration<T> reference) {
		// Callers pass registrations wrapped as ProxyRegistration. With assertions off, any other
		// type fails the cast inside the try and is only logged.
		assert reference instanceof ProxyRegistration : "instanceof ProxyRegistration";
		ActivatorMBean jmxActivator = _jmxActivator;
		if (jmxActivator != null) {
			try {
				jmxActivator.sendRegisteringServiceNotification((ProxyRegistration<T>) reference);
			} catch (Exception ex) {
				Logger log = getSystemLogger();
				if (log != null) {
					log.warn("JMX notification ({}) failed: {}",
							"jalvelix.activation.registeringService", reference);
				}
			}
		}
	}

	<T> void sendJmxServiceUnregisteredNotification(ServiceRegistration<T> reference) {
		assert reference instanceof ProxyRegistration : "instanceof ProxyRegistration";
		ActivatorMBean jmxActivator = _jmxActivator;
		if (jmxActivator != null) {
			try {
				jmxActivator.sendUnregisteringServiceNotification((ProxyRegistration<T>) reference);
			} catch (Exception ex) {
				Logger log = getSystemLogger();
				if (log != null) {
					log.warn("JMX notification ({}) failed: {}",
							"jalvelix.activation.unregisteringService", reference);
				}
			}
		}
	}

	<S> IRankedServiceTracker<S> createRankedServiceTracker(Class<S> serviceType,
			Filter filter, IRankedServiceEventListener<S> tracker) {
		// The listener is attached before track opens the tracker, and the bundle context must be
		// set, so this works only between start and stop. Keeping the tracker in
		// _contextServiceTrackers lets dropServiceContext close it together with the context.
		ServiceDependency.Tracker<S> serviceTracker = new ServiceDependency.Tracker<S>(this, serviceType, filter);
		if (tracker != null) {
			serviceTracker.addRankedServiceEventListener(tracker);
		}
		serviceTracker.track(Objects.requireNonNull(_bundleContext, "bundleContext"));
		_contextServiceTrackers.add(serviceTracker);
		return serviceTracker;
	}
	
	void sendJmxConfigAddedNotification(ConfigHolder configHolder) {
		// Same best-effort pattern as the service notifications; a failure is logged with the
		// config's normalized id.
		ActivatorMBean jmxActivator = _jmxActivator;
		if (jmxActivator != null) {
			try {
				jmxActivator.sendAddingConfigNotification(configHolder);
			} catch (Exception ex) {
				Logger log = getSystemLogger();
				if (log != null) {
					log.warn("JMX notification ({}) failed: {}",
							"jalvelix.activation.tracker.addingConfiguration", configHolder.getNormalizedId());
				}
			}
		}
	}

	void sendJmxConfigRemovedNotification(ConfigHolder configHolder) {
		ActivatorMBean jmxActivator = _jmxActivator;
		if (jmxActivator != null) {
			try {
				jmxActivator.sendRemovingConfigNotification(configHolder);
			} catch (Exception ex) {
				Logger log = getSystemLogger();
				if (log != null) {
					log.warn("JMX notification ({}) failed: {}",
							"jalvelix.activation.tracker.removingConfiguration", configHolder.getNormalizedId());
				}
			}
		}
	}

	// Order: open the dependency trackers, create the MBean, register standalone services, then
	// run the first update if nothing is required. _started is set before trackers open so updates
	// caused by their events may create the context; any exception resets it in the finally.
	public void start(BundleContext bundleContext) throws Exception {
		assert _bundleContext == null;
		_bundleContext = bundleContext;
		/**
		 * Configure tracking of mandatory dependencies and open trackers.
		 */
		boolean startCompleted = false;
		_started = true;
		try {
			// May be null, since it exists only once a config service has been selected.
			final Logger log = getSystemLogger();
			// -----------------------------------------
			/**
			 * Open all explicit service dependency trackers.
			 */
			for (ServiceDependency.Tracker tracker : _serviceDependencies.values()) {
				// Opened in LinkedHashMap order: config, then locale, then declared requirements.
				tracker.track(bundleContext);
			}
			/**
			 * Create the JMX MBean, if not created yet.
			 */
			if (_jmxActivator == null) try {
				_jmxActivator = new ActivatorMBean(this);
			} catch (Exception ex) {
				if (log != null) {
					log.error("JMX register() failed for {}", _package.getName(), ex);
				}
			}
			/**
			 * Register default service objects.
			 */
			boolean registrationCompleted = false;
			// If any registration throws, the ones already made are unregistered before the
			// exception leaves start.
			try {
				registerStandaloneServices();
				registrationCompleted = true;
			} finally {
				if (!registrationCompleted) {
					unregisterStandaloneServices();
				}
			}	
			/**
			 * Service context is fully resolved, create it now.
			 */
			if (!hasDefinedDependencies()) {
				// With no dependencies no tracker event will come, so the update is requested
				// here; it still runs on its own thread.
				updateServices();
			}
			startCompleted = true;
		} finally {
			if (!startCompleted) {
				_started = false;
			}
		}
	}

	// _started is cleared first so a pending asynchronous pass can no longer create a context
	// while the rest is torn down.
	public void stop(BundleContext context) throws Exception {
		assert _bundleContext == context;
		_started = false;
		// --------------------------------------------
		final Logger log = getSystemLogger();
		/**
		 * Unregister the JMX MBean.
		 */
		if (_jmxActivator != null) try {
			// The field is reset only after a successful unregister; on failure it keeps the old
			// MBean, and a later start then skips creating a new one.
			_jmxActivator.tryUnregister();
			_jmxActivator = null;
		} catch (Exception ex) {
			if (log != null) {
				log.error("JMX unregister() failed for {}", _package.getName(), ex);
			}
		}
		/**
		 * Close all explicit dependency trackers.
		 */
		for (ServiceDependency.Tracker tracker : _serviceDependencies.values()) {
			// Each tracker is closed on its own, so one failure does not leave the others open.
			try {
				tracker.close();
			} catch (Exception ex) {
				if (log != null) {
					log.error("close() failed for {}", tracker, ex);
				}
			}
		}
		/**
		 * Close service context (if any), this will also close all context dependency trackers and
		 * release all created services.
		 */
		try {
			// Taken under the lock so it cannot interleave with a running updateServicesImpl.
			synchronized (_lock) {
				dropServiceContext();
			}
		} catch (Exception ex) {
			if (log != null) {
				log.error("dropServiceContext() failed for {}", _package.getName(), ex);
			}
		}
		/**
		 * Unregister standalone ServiceObjects.
		 */
		unregisterStandaloneServices();
		// Cleared last; updater threads that get the lock after this see null and do nothing.
		_bundleContext = null;
	}

	/**
	 * Package-scope accessor.
	 * @param tracker
	 */
	<S> void remove(ServiceDependency.Tracker<S> tracker) {
		assert null != tracker;
		// Once removed, the tracker is no longer closed by dropServiceContext.
		_contextServiceTrackers.remove(tracker);
	}
	
	private ConfigDependency.Tracker createConfigDependencyTracker(IConfigService configService) {
		if (null == configService) {
			throw new NullPointerException(IConfigService.class.getSimpleName());
		}
		// The tracker is built over the sorted config dependency list.
		return new ConfigDependency.Tracker(this, configService, _configDependencies);
	}

	public void close(IServiceActivator serviceActivator) {
		// Emptying the snapshot under the lock means the next pass that still finds a context sees
		// every service as changed and drops that context.
		synchronized (_lock) {
			_mappedMandatoryServices = Collections.emptyMap();
			serviceActivator.close();
		}
	}
	
	final void updateServices() {
		// Each call starts a new non-daemon thread whose work waits for _lock, so passes never
		// overlap; they run in the order they get the lock, not in call order. The thread name
		// carries the package name and the current time in hex.
		Thread thread = new Thread(()-> {
			synchronized (_lock) {
				BundleContext bundleContext = _bundleContext;
				if (bundleContext != null) {
					updateServicesImpl(bundleContext);
				}
			}
		}, "JalveLix:Async:" + _package.getName()
		 + ":ServiceUpdater:" + Long.toHexString(System.currentTimeMillis()));
		thread.setDaemon(false);
		thread.start();
	}
	
	private void updateServicesImpl(BundleContext bundleContext) {
		// Runs under _lock. It builds a snapshot from mandatory trackers, compares it by identity
		// with the previous one, swaps the config tracker and locale service, then creates, keeps
		// or drops the context and reports state to JMX.
		final Map<Service<?>, Object> oldMappedServiceSnapshot = _mappedMandatoryServices;
		final Map<ServiceDependency, ServiceDependency.Tracker> serviceDependencies = _serviceDependencies;
		Map<Service<?>, Object> newMappedServiceSnapshot = new THashMap<>(serviceDependencies.size());
		IConfigService newConfigService;
		ILocaleService newLocaleService;
		final ActivatorMBean jmxActivator = _jmxActivator;
		int mandatoryServiceCount = 0;
		// ---------------------------------------------------------------
		newConfigService = null;
		newLocaleService = null;
		/**
		 * Update mapped services and special services from the mandatory dependency trackers.
		 */
		for (ServiceDependency dependency : serviceDependencies.keySet()) {
			// Optional dependencies never block resolution and are not put in the snapshot.
			if (dependency.isOptional()) {
				/**
				 * Skip optional dependencies, those services are not critical.
				 */
				continue;
			}
			++mandatoryServiceCount;
			final ServiceDependency.Tracker tracker = serviceDependencies.get(dependency);
			final IRankedService highestRankedService = tracker.getHighestRankedService();
			// A mandatory dependency with no service leaves no entry, so the snapshot ends up
			// smaller than mandatoryServiceCount; for example three mandatory dependencies with
			// two present give 2 != 3, which means unresolved.
			if (highestRankedService != null) {
				newMappedServiceSnapshot.put(dependency.getService(), highestRankedService.getService());
			}
			/**
			 * Remember selected services, those will be registered into the local service
			 * context.
			 */
			if (CONFIG_SERVICE_DEPENDENCY.equals(dependency)) {
				newConfigService = (highestRankedService != null) ? IConfigService.class
						.cast(highestRankedService.getService()) : null;
			} else if (LOCALE_SERVICE_DEPENDENCY.equals(dependency)) {
				newLocaleService = (highestRankedService != null) ? ILocaleService.class
						.cast(highestRankedService.getService()) : null;
			}
		}
		//
		if (newConfigService != _configService) {
			try {
				if (newConfigService != null) {
					ConfigDependency.Tracker previousTracker = _configDependencyTracker;
					_configDependencyTracker = createConfigDependencyTracker(newConfigService);
					if (previousTracker != null) {
						previousTracker.close();
					}
				} else {
					ConfigDependency.Tracker configDependencyTracker = _configDependencyTracker;
					_configDependencyTracker = null;
					if (configDependencyTracker != null) {
						configDependencyTracker.close();
					}
				}
			} finally {
				_configService = newConfigService;
			}
		}
		//
		if (newLocaleService != _localeService) {
			_localeService = newLocaleService;
			// Dictionaries from the old locale service are discarded; the emptiness checks keep
			// clear off the immutable empty map.
			if (!_dictionaryDependencies.isEmpty() && !_namedDictionaries.isEmpty()) {
				_namedDictionaries.clear();
			}
		}
		//
		final boolean mandatoryServicesResolved = (mandatoryServiceCount == newMappedServiceSnapshot.size());
		/**
		 * Drop the service context if any mandatory service implementation was changed, it
		 * must not hold old implementations!
		 */
		if (mandatoryServicesResolved && _serviceContext != null) {
			for (Service<?> service : newMappedServiceSnapshot.keySet()) {
				if (oldMappedServiceSnapshot.get(service) != newMappedServiceSnapshot.get(service)) {
					dropServiceContext();
					break;
				}
			}
		}
		newMappedServiceSnapshot = Collections.unmodifiableMap(newMappedServiceSnapshot);
		// An empty snapshot is replaced with the shared empty map.
		_mappedMandatoryServices = newMappedServiceSnapshot.isEmpty() ? Collections.emptyMap() : newMappedServiceSnapshot;
		final boolean configurationResolved = (_configDependencies.isEmpty()
				|| (_configDependencyTracker != null && _configDependencyTracker.isReady()));
		//
		if (jmxActivator != null) {
			jmxActivator.updateConfigurationResolved(configurationResolved);
		}
		//
		if (_serviceContext == null) {
			// All three conditions are needed: services, configuration and a started delegate.
			if (mandatoryServicesResolved && configurationResolved && _started) {
				// Returns false after an earlier dictionary failure and ends the pass here without
				// the JMX ready update; the first failure throws instead.
				if (!registerDictionaries()) {
					return;
				}
				final Map<String, IDictionary> namedDictionaries;
				{
					// A copy, so later clears of _namedDictionaries do not reach the context.
					if (!_namedDictionaries.isEmpty()) {
						namedDictionaries = Collections.unmodifiableMap(new THashMap<>(_namedDictionaries));
					} else {
						namedDictionaries = Collections.emptyMap();
					}
				}
				/**
				 * Create the service context.
				 */
				_serviceContext = new ServiceContext(this,
						newMappedServiceSnapshot/*mappedServices*/,
						Collections.unmodifiableMap((Map) _serviceDependencies)/*serviceDependencies*/,
						Collections.unmodifiableMap(_publishTypeMap),
						_configDependencyTracker,
						/**
						 * Can be null!
						 */
						_configService,
						/**
						 * Can be null! 
						 */
						_localeService,
						namedDictionaries,
						/**
						 * Bundle Context
						 */
						bundleContext);
				/**
				 * Fire ready state changed event now.
				 */
				boolean activated = false;
				// If the listener throws, the finally drops the new context again, which also
				// sends UNRESOLVED, and the exception propagates.
				try {
					_readyEventListener.readyStateChanged(new Event<>(this,
							ResolverState.RESOLVED.createEventContext(_serviceContext)));
					activated = true;
				} finally {
					if (!activated) {
						Logger log = getSystemLogger();
						if (log != null) {
							log.warn("[{}] Failed to create service activator, discarding service context.", _package.getName());
						}
						dropServiceContext();
					}
				}
			}
		} else if (!mandatoryServicesResolved || !configurationResolved) {
			// A context already exists, but a mandatory service or a configuration has gone, so
			// the context is dropped.
			dropServiceContext();
		}
		if (jmxActivator != null) {
			// Reported after every branch that does not return early, so JMX reflects whether a
			// context now exists.
			jmxActivator.updateServiceContextReady(_serviceContext != null);
		}
	}
	
	private boolean registerDictionaries() {
		// Nothing to load without a locale service or declared dictionaries, which counts as
		// success.
		if (_localeService == null || _dictionaryDependencies.isEmpty()) {
			return true;
		} else if (_dictionaryRegistrationFailed) {
			return false;
		}
		/**
		 * Register all named dictionaries.
		 */
		for (Dictionary dictionaryDependency : _dictionaryDependencies) {
			final String name = dictionaryDependency.name();
			try {
				// A null dictionary counts as a failure through requireNonNull. Any failure sets
				// the flag so later passes return false instead of retrying.
				final IDictionary dictionary = Objects.requireNonNull(_localeService.getDictionary(name,
						dictionaryDependency.type(), dictionaryDependency.format()), name);
				_namedDictionaries.put(name, dictionary);
			} catch (RuntimeException | IOException ex) {
				_dictionaryRegistrationFailed = true;
				throw new RuntimeException(String.format(
						"Cannot load %2$s/%3$s dictionary: %1$s", name, dictionaryDependency.type(), dictionaryDependency.format()), ex);
			}
		}
		return true;
	}
	
	private void dropServiceContext() {
		// The field is nulled before the event so listeners and hasServiceContext already see no
		// context; close runs in the finally even if the listener throws.
		ServiceContext localSc = _serviceContext;
		if (localSc != null) {
			_serviceContext = null; // null first
			try {
				_readyEventListener.readyStateChanged(new Event<>(this,
						ResolverState.UNRESOLVED.createEventContext(localSc)));
			} finally {
				localSc.close();
			}
		}
		if (!_contextServiceTrackers.isEmpty()) {
			// Context trackers are closed even when no context existed. Copy-on-write iteration
			// runs over a snapshot, so removals during closing do not disturb the loop.
			for (ServiceDependency.Tracker<?> tracker : _contextServiceTrackers) {
				tracker.close();
			}
		}
		if (!_contextServiceTrackers.isEmpty()) {
			_contextServiceTrackers.clear();
		}
	}

	/**
	 * Registers services which have no runtime dependencies. Those services are registered
	 * during {@link #start(BundleContext)}.
	 */
	private void registerStandaloneServices() {
		// Only factories at ActivationLevel.BUNDLE are registered here: each creates its object
		// with a null argument and registers it under the type name, with its ranking and an
		// optional name property, wrapped in a ProxyRegistration. Any Throwable becomes a
		// RuntimeException so start can undo partial work.
		if (_publishTypeMap.isEmpty()) {
			return;
		}
		_standaloneRegistrations = new ArrayList<>();
		/**
		 * Register standalone services.
		 */
		for (Class<?> serviceType : _publishTypeMap.keySet()) {
			final List<ServiceObjectFactory<?>> groupedFactories = _publishTypeMap.get(serviceType);
			for (ServiceObjectFactory<?> factory : groupedFactories) {
				if (factory.getRequiredActivationLevel() != ActivationLevel.BUNDLE) {
					/**
					 * Skip, has custom activation level.
					 */
					continue;
				}
				try {
					Object serviceObject = factory.createServiceObject(null);
					final java.util.Dictionary<String, Object> properties = ServiceContext.createServiceProperties(factory.getServiceRanking());
					ServiceContext.maybeAddNameProperty(properties, serviceObject);
					final ServiceRegistration<?> serviceRegistration = new ProxyRegistration<>(_bundleContext
							.registerService(serviceType.getName(), serviceObject, properties), serviceObject);
					_standaloneRegistrations.add(serviceRegistration);
				} catch (Throwable ex) {
					if (ex instanceof RuntimeException) {
						throw (RuntimeException) ex;
					}
					throw new RuntimeException(ex);
				}
			}
		}
		// An empty list is turned back to null so getDefaultRegistrations and
		// unregisterStandaloneServices see no registrations.
		if (_standaloneRegistrations.isEmpty()) {
			_standaloneRegistrations = null;
		}
	}

	private void unregisterStandaloneServices() {
		// Tolerates null so start's failure path and stop can both call it.
		if (_standaloneRegistrations == null) {
			return;
		}
		for (ServiceRegistration<?> reg : _standaloneRegistrations) {
			reg.unregister();
		}
		_standaloneRegistrations = null;
	}
	
	// A null key throws NullPointerException instead of being passed to the map.
	public final Object getDefaultContextAttribute(String key) {
		return _defaultContextAttributes.get(Objects.requireNonNull(key, "key"));
	}

	public final void putDefaultContextAttribute(String key, Object value) {
		Objects.requireNonNull(key, "key");
		// Null values are rejected because the concurrent map cannot store them; the message names
		// the key.
		if (value == null) {
			throw new NullPointerException("key:" + key);
		}
		_defaultContextAttributes.put(key, value);
	}

	public final void removeDefaultContextAttribute(String key) {
		_defaultContextAttributes.remove(Objects.requireNonNull(key, "key"));
	}
	
	/**
	 * Indicates if the delegate is started: set by {@link #start(BundleContext)}, cleared by
	 * {@link #stop(BundleContext)} or when the start fails.
	 * @return
	 */
	boolean isStarted() {
		return _started;
	}

}
