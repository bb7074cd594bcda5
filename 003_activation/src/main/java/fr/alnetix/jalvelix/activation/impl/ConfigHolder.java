package fr.alnetix.jalvelix.activation.impl;

import fr.alnetix.jalvelix.api.Event;
import fr.alnetix.jalvelix.api.config.IConfigStore;
import fr.alnetix.jalvelix.api.config.IConfigStoreEventContext;
import fr.alnetix.jalvelix.api.config.IConfigStoreEventListener;

/**
 * Pairs a config store with its id and at most one store event listener.
 */
public final class ConfigHolder {

	/**
	 * The default config id, the empty string "", internalized.
	 */
	public static final String DEFAULT_CONFIG_ID = "".intern(); //$NON-NLS-1$

	/**
	 * Null and empty ids both render as "<default>".
	 */
	static String normalizeId(final String id) {
		return (id == null || id.isEmpty()) ? "<default>" : id; //$NON-NLS-1$
	}

	private final String _auxiliaryId;

	private final IConfigStore _configStore;

	// Only a single event listener is supported.
	private IConfigStoreEventListener _listener;

	ConfigHolder(final String auxiliaryId, final IConfigStore configStore) {
		_auxiliaryId = auxiliaryId;
		_configStore = configStore;
	}

	@Override
	public String toString() {
		return "ConfigHolder:" + getNormalizedId(); //$NON-NLS-1$
	}

	String getNormalizedId() {
		return normalizeId(_auxiliaryId);
	}

	/**
	 * Gets the config store.
	 *
	 * @return The config store.
	 */
	public IConfigStore getConfigStore() {
		return _configStore;
	}

	/**
	 * Set the configuration store event listener.
	 *
	 * @param listener the event listener to set.
	 */
	public void setConfigStoreEventListener(final IConfigStoreEventListener listener) {
		// Replaces any earlier listener.
		_listener = listener;
	}

	/**
	 * Registered with the config service before the holder exists. Events that arrive before
	 * setTarget, or while no listener is set, are dropped.
	 */
	static final class EventProxy implements IConfigStoreEventListener {

		private ConfigHolder _target = null;

		void setTarget(final ConfigHolder target){
			_target = target;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void configurationChanged(final Event<IConfigStoreEventContext> event) {

			final ConfigHolder target = _target;

			if( null == target ){
				return;
			}

			final IConfigStoreEventListener listener = _target._listener;

			if( null == listener ){
				return;
			}

			listener.configurationChanged(event);
		}
	}

}
