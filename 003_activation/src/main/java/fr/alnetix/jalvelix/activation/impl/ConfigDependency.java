package fr.alnetix.jalvelix.activation.impl;

import fr.alnetix.jalvelix.api.activation.Configuration;
import fr.alnetix.jalvelix.api.config.ConfigException;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.config.IConfigServiceEventListener;
import fr.alnetix.jalvelix.api.config.IConfigStore;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Names one configuration store by id, where the empty id means the default store. Equality,
 * hashing and ordering use the id alone.
 */
public final class ConfigDependency
implements Comparable<ConfigDependency> {

	/**
	 * The JMX notification type sent when adding a {@link Configuration}, defined as
	 * <code>jalvelix.activation.tracker.addingConfiguration</code> .
	 */
	public static final String JMX_NOTIFICATION_TYPE_ADDING_CONFIGURATION
		= "jalvelix.activation.tracker.addingConfiguration"; //$NON-NLS-1$

	/**
	 * The JMX notification type sent when removing a {@link Configuration}, defined as
	 * <code>jalvelix.activation.tracker.removingConfiguration</code> .
	 */
	public static final String JMX_NOTIFICATION_TYPE_REMOVING_CONFIGURATION
		= "jalvelix.activation.tracker.removingConfiguration"; //$NON-NLS-1$

	/**
	 * The regex used by the accepted config files names.
	 */
	public static final Pattern CONFIG_STORE_FILENAME_REGEX
		= Pattern.compile("^[-_\\.a-z0-9]+$", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	private final String _id;

	private final ConfigHolder.EventProxy _externalUpdateListener;

	ConfigDependency(final String id) {
		assert null != id : "id"; //$NON-NLS-1$

		// The empty id is accepted as the default. Any other id must match
		// CONFIG_STORE_FILENAME_REGEX: "app-main.v2" passes, "a/b" and "a b" fail.
		if (!id.isEmpty() && !CONFIG_STORE_FILENAME_REGEX.matcher(id).matches()) {
			throw new IllegalArgumentException(String.format("@%s.id: %s", //$NON-NLS-1$
				Configuration.class.getSimpleName(), id));
		}

		_id = id;
		// The proxy exists before any store so it can be handed to the config service. It gets a
		// target only once the store's holder is added.
		_externalUpdateListener = new ConfigHolder.EventProxy();
	}

	boolean isDefault() {
		return _id.isEmpty();
	}

	/**
	 * Returns the auxiliary identifier of the corresponding {@link Configuration}.
	 * <p>
	 * This method must not be called on the default configuration.
	 */
	String getAuxiliaryId() {

		if (isDefault()) {
			throw new UnsupportedOperationException("The \"auxiliaryId\" is not defined for the default configuration store."); //$NON-NLS-1$
		}

		return _id;
	}

	ConfigHolder.EventProxy getExternalUpdateListener(){
		return _externalUpdateListener;
	}

	@Override
	public int hashCode() {
		return _id.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj == this || (obj instanceof ConfigDependency && _id.equals(((ConfigDependency) obj)._id));
	}

	@Override
	public int compareTo(final ConfigDependency o) {
		return _id.compareTo(o._id);
	}

	@Override
	public String toString() {
		return String.format("@%s( id = %s )", //$NON-NLS-1$
			Configuration.class.getSimpleName(),
			ConfigHolder.normalizeId(_id));
	}

	/**
	 * Acquires one store per dependency, either at once or through a deferred callback. It is
	 * ready when every dependency holds a store.
	 */
	static final class Tracker {

		// The activator delegate.
		private final ActivatorDelegate _delegate;

		// The configuration service.
		private final IConfigService _configService;

		private final List<ConfigDependency> _dependencies;

		/**
		 * Hold the active configuration stores, indexed by their associated id.
		 * <p>
		 * The default configuration store has the id <code>""</code> (empty string).
		 */
		private final ConcurrentHashMap<String, ConfigHolder> _configHolders;

		/**
		 * Create a new dependency tracker.
		 *
		 * @param configService the configuration service.
		 * @param dependencies the required dependencies.
		 * @param delegate the activator's delegate.
		 */
		Tracker(final ActivatorDelegate delegate, final IConfigService configService, final List<ConfigDependency> dependencies) {

			_delegate = delegate;
			_configService = configService;
			_dependencies = dependencies;

			// A concurrent map, because deferred callbacks add holders after construction.
			_configHolders = new ConcurrentHashMap<>(dependencies.size(), 0.75f, 4);

			// populate the ConfigHolders
			for (final ConfigDependency d : dependencies) {
				final String configName = d.isDefault() ? ConfigHolder.DEFAULT_CONFIG_ID : d.getAuxiliaryId();
				final IConfigServiceEventListener deferralListener = createDeferredAcquisitionCallback(d);
				final ConfigHolder.EventProxy externalUpdateListener = d.getExternalUpdateListener();

				// Eager acquisition. On ConfigException the deferral listener passed with the
				// request is expected to acquire the store later.
				try {

					final IConfigStore configStore;

					if (d.isDefault()) {
						configStore = configService.createConfigStore(externalUpdateListener, deferralListener);
					} else {
						configStore = configService.createAuxiliaryConfigStore(configName, externalUpdateListener, deferralListener);
					}

					addConfigHolder(configName, configStore, externalUpdateListener);

				} catch (final ConfigException e) {
					// does nothing, we expect the deferral callback to be called
				}
			}
		}

		@Override
		public String toString() {
			final StringBuilder s = new StringBuilder(128).append("ConfigDependency.Tracker("); //$NON-NLS-1$
			final Iterator<ConfigDependency> it = _dependencies.iterator();
			while (it.hasNext()) {
				final ConfigDependency d = it.next();
				if (d.isDefault()) {
					s.append(ConfigHolder.normalizeId(null));
				} else {
					s.append('"').append(d.getAuxiliaryId()).append('"');
				}
				if (it.hasNext()) {
					s.append(',');
				}
			}
			s.append(')').trimToSize();
			return s.toString();
		}

		/**
		 * Tells whether every dependency has a configuration store.
		 *
		 * @return a flag indicating whether all configurations have been acquired or not.
		 */
		public boolean isReady() {
			// Compares counts only. Duplicate ids in the list share one key, so the sizes would
			// then never match.
			return _configHolders.size() == _dependencies.size();
		}

		/**
		 * The default store is keyed by DEFAULT_CONFIG_ID, the empty string.
		 */
		boolean isDependencyReady(final String auxiliaryId) {
			return _configHolders.containsKey(auxiliaryId);
		}

		boolean isDependencyDefined(final String auxiliaryId) {
			return isDependencyDefined(auxiliaryId, _dependencies);
		}

		boolean isAutoStoreEnabled(final String auxiliaryId) {
			final IConfigStore store = getConfigStore(auxiliaryId);
			return store != null && store.isAutoStoreEnabled();
		}

		private IConfigStore getConfigStore(final String auxiliaryId) {
			final ConfigHolder holder = _configHolders.get(auxiliaryId);
			return holder != null ? holder.getConfigStore() : null;
		}

		public ConfigHolder getConfigHolder() {
			return _configHolders.get(ConfigHolder.DEFAULT_CONFIG_ID);
		}

		public ConfigHolder getConfigHolder(final String auxiliaryId) {
			return _configHolders.get(auxiliaryId);
		}

		private IConfigServiceEventListener createDeferredAcquisitionCallback(final ConfigDependency dependency) {

			return event -> {
				final Logger log = _configService.getSystemLogger();

				final String configName = dependency.isDefault() ? ConfigHolder.DEFAULT_CONFIG_ID : dependency.getAuxiliaryId();
				final ConfigHolder.EventProxy externalUpdateListener = dependency.getExternalUpdateListener();

				try {

					final IConfigStore configStore;

					if (dependency.isDefault()) {
						// The retry passes no deferral listener, so a failure here is only logged
						// and not rescheduled.
						configStore = _configService.createConfigStore(externalUpdateListener, null);
					} else {
						configStore = _configService.createAuxiliaryConfigStore(configName, externalUpdateListener, null);
					}

					addConfigHolder(configName, configStore, externalUpdateListener);

				} catch (final ConfigException e) {
					log.warn("Failed to acquire configuration store using deferred callback {}, due to {}", //$NON-NLS-1$
						ConfigHolder.normalizeId(configName), Objects.toString(e));
				}

				// Services are updated only once every dependency holds a store. The check also
				// runs after a failed retry.
				if (isReady()) {
					// invoke the ServiceActivator callback
					_delegate.updateServices();
				}
			};
		}

		private void addConfigHolder(final String configName, final IConfigStore configStore, final ConfigHolder.EventProxy externalUpdateListener) {
			final ConfigHolder configHolder = new ConfigHolder(configName, configStore);
			// The first holder for an id wins. A later store for the same id is dropped without a
			// notification or a retarget of the proxy.
			if (null == _configHolders.putIfAbsent(configName, configHolder)) {
				// send JMX config added notification
				_delegate.sendJmxConfigAddedNotification(configHolder);
				externalUpdateListener.setTarget(configHolder);
			}
		}

		/**
		 * Sends a removed notification for each holder before emptying the map.
		 */
		void close() {

			// send JMX config removed notification on every config holder.
			_configHolders.values().forEach(_delegate::sendJmxConfigRemovedNotification);

			_configHolders.clear();
		}

		/**
		 * The empty id matches the default dependency. Other ids are compared only against
		 * non-default dependencies, since getAuxiliaryId throws for the default.
		 */
		static boolean isDependencyDefined(final String auxiliaryId, final Iterable<ConfigDependency> dependencies) {
			if (ConfigHolder.DEFAULT_CONFIG_ID.equals(auxiliaryId)) {
				for (final ConfigDependency d : dependencies) {
					if (d.isDefault()) {
						return true;
					}
				}
			} else {
				for (final ConfigDependency d : dependencies) {
					if (!d.isDefault() && d.getAuxiliaryId().equals(auxiliaryId)) {
						return true;
					}
				}
			}
			return false;
		}

	}

}
