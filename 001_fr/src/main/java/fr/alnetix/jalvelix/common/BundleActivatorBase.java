package fr.alnetix.jalvelix.common;

import fr.alnetix.jalvelix.api.config.IConfigService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;

/**
 * Class to readily define custom OSGi activator implementations.
 */
public abstract class BundleActivatorBase implements BundleActivator {
	/**
	 * Guards _context and _registries for start, dispose and the update threads, which all take it
	 * before touching them.
	 */
	private final Object _lock = new Object();
	private BundleContext _context = null;
	/**
	 * Keyed by declared service interface. A null value means no filter, and the map is immutable
	 * and empty when no interfaces were declared.
	 */
	private final Map<Class, Filter> _serviceInterfaces;
	private final Map<Class, RankedServiceRegistry<?>> _registries;
	private final List<ConfigStoreRegistry.Dependency> _reqConfigStores;

	/**
	 * Initializes a new instance.
	 * <p>
	 * Client code should always invoke the superclass constructor and declare the
	 * services upon whom the subclass depends.
	 * <p>
	 * <b>If a subclass needs to get lists of service providers at runtime, it
	 * <em>must</em> pass each service interface of interest to each respective
	 * array element of the argument.</b>
	 * 
	 * @param serviceInterfaces An optional array of OSGi service interface types
	 *                          to simplify implementation of per-bundle
	 *                          dependencies.
	 */
	protected BundleActivatorBase(final Class... serviceInterfaces) {
		_serviceInterfaces = createServiceMap(serviceInterfaces);
		_registries = new HashMap<>(_serviceInterfaces.size());

		_reqConfigStores = new ArrayList<>(4);
	}

	/**
	 * Conveyance method to specify dependencies upon one or more named
	 * configuration stores. Must be invoked from a subclass constructor, when the
	 * dependencies are known.
	 * 
	 * @param auxiliaryId Zero or more string identifiers to be registered as
	 *                    required configuration store dependencies.
	 * @throws IllegalStateException         The auxiliary ID is already specified,
	 *                                       or process state does not allow adding
	 *                                       the specified dependency.
	 * @throws UnsupportedOperationException A configuration store dependency has
	 *                                       been specified but no service
	 *                                       dependency was created for
	 *                                       {@link IConfigService}.
	 */
	protected final void requireConfigStore(String... auxiliaryId) {
		// _context is non-null only from start until dispose, so dependencies can only be added
		// before activation or after disposal.
		if (null != _context) {
			throw new IllegalStateException("Required configuration stores must be specified before the bundle"
					+ " is activated: " + getClass().getName());
		}

		if (!_serviceInterfaces.containsKey(IConfigService.class)) {
			throw new UnsupportedOperationException("Specifying a configuration store dependency requires specifying a"
					+ " dependency (in call to superclass constructor) upon \"" + IConfigService.class.getName() + "\";"
					+ " this must be fixed in the source code for \"" + getClass().getName() + "\".");
		}

		// Calling with no arguments declares one dependency on the default store.
		if (null == auxiliaryId || 0 == auxiliaryId.length) {
			auxiliaryId = new String[] { null };
		}

		for (String auxId : auxiliaryId) {
			// null and "" both stand for the default store, so passing both in one call, or over
			// two calls, fails as a duplicate.
			if (null == auxId) {
				auxId = "";
			}

			if (ConfigStoreRegistry.isDependencyDefined(auxId, _reqConfigStores)) {
				throw new IllegalStateException("Configuration store dependency already specified: "
						+ (auxId.isEmpty() ? "<default>" : ("\"" + auxId + '"')));
			}

			_reqConfigStores.add(new ConfigStoreRegistry.Dependency(auxId));
		}
	}

	protected final ConfigStoreRegistry createConfigStoreRegistry(final IConfigService forConfigServiceImpl) {
		if (null == forConfigServiceImpl) {
			throw new IllegalArgumentException("IConfigService parameter must not be null.");
		}

		// requireConfigStore must have been called first, from the subclass constructor.
		if (_reqConfigStores.isEmpty()) {
			throw new IllegalStateException("No configuration store requirements have been specified.");
		}

		return new ConfigStoreRegistry(this, forConfigServiceImpl, _reqConfigStores);
	}

	/** Returns the list of services implementors for a given service interface. */
	protected final <T> List<T> getServiceImplementations(final Class<T> serviceInterface) {
		final List<RankedService<T>> rankedServices = requireRankedServiceList(serviceInterface);

		if (rankedServices.isEmpty()) {
			return Collections.emptyList();
		}

		// Copies the tracker's ranked list in its order. The caller gets an unmodifiable snapshot
		// that later service changes do not alter.
		final List<T> services = new ArrayList<>(rankedServices.size());

		for (final RankedService<T> rankedService : rankedServices) {
			services.add(rankedService.getService());
		}

		return Collections.unmodifiableList(services);
	}

	/** Returns the tracked service implementation for a given service interface. */
	protected final <T> T getServiceImplementation(final Class<T> serviceInterface) {
		final List<RankedService<T>> rankedServices = requireRankedServiceList(serviceInterface);

		// Yields the first entry of the ranked list, or null when nothing is tracked.
		return rankedServices.isEmpty() ? (null) : rankedServices.get(0).getService();
	}

	@SuppressWarnings("unchecked")
	private <T> List<RankedService<T>> requireRankedServiceList(final Class<T> serviceInterface) {
		// The unchecked cast holds because createServiceTrackers stores each registry under the
		// interface it tracks.
		final RankedServiceRegistry<T> registry = (RankedServiceRegistry<T>) _registries
				.get(Objects.requireNonNull(serviceInterface, "serviceInterface"));

		// Also reached before start and after dispose, since the registry map is empty then, even
		// for declared interfaces.
		if (null == registry) {
			throw new IllegalStateException(String.format(
					"%s is not tracking services implementing %s (was not specified in constructor);"
							+ " cannot return list of implementations.",
					getClass().getName(), serviceInterface.getName()));
		}

		return registry.getRankedServices();
	}

	/** Imposes a service filter upon a given tracked service. */
	protected final void setServiceFilter(final Class serviceInterface, final String serviceFilter) {
		// Filters are read only when start builds the trackers, so they must be set before that.
		if (!_registries.isEmpty()) {
			throw new IllegalStateException("Too late to add filter to tracked service: " + serviceInterface.getName());
		}

		if (!_serviceInterfaces.containsKey(Objects.requireNonNull(serviceInterface, "serviceInterface"))) {
			throw new IllegalArgumentException(
					"Cannot add a filter to an untracked service: " + serviceInterface.getName());
		}

		try {
			// containsKey passed, so the map is the mutable HashMap and this only replaces the
			// null or earlier filter.
			_serviceInterfaces.put(serviceInterface,
					FrameworkUtil.createFilter(Objects.requireNonNull(serviceFilter, "serviceFilter")));
		} catch (final InvalidSyntaxException e) {
			throw new IllegalArgumentException(String.format("Invalid service filter for %s: %s",
					serviceInterface.getName(), serviceFilter), e);
		}
	}

	/**
	 * Abstract method that implementors can utilize to react to changes on tracked
	 * OSGi services.
	 * <p>
	 * <b>The implementation MUST take care to invoke
	 * {@link #dispose(Callable)} within this method, in order to make sure
	 * that the disposal of service registries and removal of the underlying
	 * <em>bundle context</em> is performed within proper circumstances.</b>
	 */
	protected abstract void updateServicesImpl(final BundleContext bundleContext);

	/**
	 * Clears the service registries and the bundle context, then invokes the
	 * optional callback and returns its result (or <code>null</code> if no
	 * callback is given), all while holding the internal lock.
	 * <p>
	 * Should be invoked from an implementation of
	 * {@link #updateServicesImpl(BundleContext)}.
	 */
	protected final <T> T dispose(final Callable<T> callback) throws Exception {
		// Runs under the same lock as the update threads. Once _context is null, any update thread
		// still waiting finds no context and skips updateServicesImpl.
		synchronized (_lock) {
			for (final RankedServiceRegistry<?> registry : _registries.values()) {
				registry.close();
			}
			_registries.clear();
			_context = null;

			return (null != callback) ? callback.call() : null;
		}
	}

	/**
	 * Safely unregisters a service, bypassing {@link RuntimeException} exceptions
	 * that may arise from unregistering a service that has already been
	 * unregistered.
	 */
	public static void safeUnregister(final ServiceRegistration<?> registration) {
		if (null == registration) {
			return;
		}

		// Unregistering twice raises an IllegalStateException, a RuntimeException, which is
		// dropped here.
		try {
			registration.unregister();
		} catch (final RuntimeException e) {
			// ignored
		}
	}

	/**
	 * Safely unregisters a set of services, bypassing {@link RuntimeException}
	 * exceptions that may arise from unregistering a service that has already been
	 * unregistered.
	 */
	public static void safeUnregister(final Iterable<ServiceRegistration<?>> registrations) {
		for (final ServiceRegistration sr : Objects.requireNonNull(registrations, "registrations")) {
			// Null entries are skipped, but a null collection throws.
			if (null != sr) {
				safeUnregister(sr);
			}
		}
	}

	/**
	 * Safely unregisters a set of services, bypassing {@link RuntimeException}
	 * exceptions that may arise from unregistering a service that has already been
	 * unregistered.
	 */
	public static <S> void safeUnregister(final Collection<ServiceRegistration<S>> registrations) {
		for (final ServiceRegistration<S> sr : Objects.requireNonNull(registrations, "registrations")) {
			if (null != sr) {
				safeUnregister(sr);
			}
		}
	}

	protected final BundleContext getBundleContext() {
		return _context;
	}

	@Override
	public void start(final BundleContext bundleContext) throws Exception {
		// _context is set before the trackers exist, so an update thread started by a service
		// event always sees a context.
		synchronized (_lock) {
			_context = bundleContext;
			createServiceTrackers();

			// Opening can fire serviceAdded, which spawns an update thread that waits for the lock.
			for (final RankedServiceRegistry<?> registry : _registries.values()) {
				registry.open();
			}
		}
	}

	@Override
	public void stop(final BundleContext bundleContext) throws Exception {
		// Only closes the trackers. _context and the registry map stay set until dispose runs.
		synchronized (_lock) {
			for (final RankedServiceRegistry<?> registry : _registries.values()) {
				registry.close();
			}
		}
	}

	/**
	 * Converts the optional list of service types of interest into a map with a
	 * {@link Filter} mapped to each service type.
	 * 
	 * @param serviceInterfaces An optional list of Java interface types for which
	 *                          service dependencies are declared.
	 * @return An empty structure, if no service dependencies are declared;
	 *         otherwise, a map with a {@link Filter} object mapped to each service
	 *         interface type.
	 */
	private static Map<Class, Filter> createServiceMap(final Class... serviceInterfaces) {
		// Immutable empty map, so no filter can be added later.
		if (null == serviceInterfaces || 0 == serviceInterfaces.length) {
			return Collections.emptyMap();
		}

		final Map<Class, Filter> map = new HashMap<>();

		for (final Class svcIf : serviceInterfaces) {
			// These checks run only with assertions enabled. Without them a null key is stored and
			// duplicates collapse into one entry.
			assert (null != svcIf) : "null found in " + Arrays.toString(serviceInterfaces);

			assert (svcIf.isInterface()) : "expect Java interface type, was " + svcIf;
			assert (!map.containsKey(svcIf)) : "duplicate [" + svcIf.getName() + "] found in "
					+ Arrays.toString(serviceInterfaces);

			map.put(svcIf, null);
		}

		return map;
	}

	/** Creates a set of OSGi service trackers for each declared service type. */
	private void createServiceTrackers() {
		// Drops trackers left from an earlier start so that a restart builds fresh ones.
		if (!_registries.isEmpty()) {
			_registries.clear();
		}

		// Activators that are not ILogProvider get a provider that returns a null logger.
		final ILogProvider logProvider = ((this instanceof ILogProvider) ? (ILogProvider) this : () -> null);

		for (final Class svcIf : _serviceInterfaces.keySet()) {
			assert (null != svcIf) : "null found in " + _serviceInterfaces;

			final Filter filter = _serviceInterfaces.get(svcIf);
			// Every addition or removal of a matching service schedules one asynchronous update.
			final RankedServiceRegistry registry = new RankedServiceRegistry(_context, logProvider, svcIf, filter) {
				@Override
				protected void serviceAdded(final RankedService rankedService) {
					updateServices();
				}

				@Override
				protected void serviceRemoved(final RankedService rankedService) {
					updateServices();
				}
			};

			_registries.put(svcIf, registry);
		}
	}

	/**
	 * Asynchronously updates the service registrations to allow the underlying
	 * services to be replaced with their new instances.
	 * <p>
	 * <b>This method will asynchronously invoke
	 * {@link #updateServicesImpl(BundleContext)} in order to make sure that the
	 * disposal of service registries and re-creation of the those are performed
	 * within proper circumstances.</b>
	 */
	final void updateServices() {
		// Each service change starts its own thread. The threads run one at a time under _lock,
		// each calling updateServicesImpl while a context is set.
		final Thread t = new Thread(() -> {
			synchronized (_lock) {
				final BundleContext bundleContext = _context;

				if (null != bundleContext) {
					updateServicesImpl(bundleContext);
				}
			}
		}, "JalveLix:Async:" + getClass().getPackage().getName() + ":ServiceUpdater:"
				+ Long.toHexString(System.currentTimeMillis()));

		// A non-daemon thread keeps the JVM running until the pending update finishes.
		t.setDaemon(false);
		t.start();
	}
}
