/*
 * Builds one configuration holder per declared dependency, keyed by config name (the empty string
 * for the default store, otherwise the auxiliary id). The constructor asks the config service for
 * each store at once and passes a deferral listener along. A store that fails with a
 * ConfigException is acquired later, when the service fires that listener. The callback retries,
 * registers the holder, and calls the activator's updateServices once the holder count matches the
 * dependency count. Each dependency's event proxy is pointed at its holder only when that holder
 * is registered, so external updates reach the holder that was kept.
 */
package fr.alnetix.jalvelix.common;

import fr.alnetix.jalvelix.api.config.ConfigException;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.config.IConfigServiceEventListener;
import fr.alnetix.jalvelix.api.config.IConfigStore;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Configuration store registry.
 *
 * <p>
 * For internal use only.
 */
public final class ConfigStoreRegistry {

  private final BundleActivatorBase _activator;
  private final IConfigService _configService;
  private final List<Dependency> _dependencies;
  private final ConcurrentHashMap<String, ConfigHolder> _configHolders;

  ConfigStoreRegistry(BundleActivatorBase activator,
      IConfigService configService, List<Dependency> dependencies) {
    _activator = activator;
    _configService = configService;
    _dependencies = dependencies;
    // A concurrent map, because deferral callbacks also insert holders. Initial capacity is the
    // dependency count, so a full set needs no resize.
    _configHolders = new ConcurrentHashMap<>(dependencies.size(), 0.75f, 4);
    /*
     * Acquire configuration stores.
     * A store which is not available yet is acquired later through its
     * deferral callback.
     */
    for (Dependency d : dependencies) {
      // The default store is keyed by "", and getAuxiliaryId must not be called on it because it
      // throws for the default dependency.
      String configName = d.isDefault() ? "" : d.getAuxiliaryId();
      IConfigServiceEventListener deferralListener =
          createDeferredAcquisitionCallback(d);
      ConfigHolder.EventProxy externalUpdateListener =
          d.getExternalUpdateListener();
      try {
        IConfigStore configStore =
            (d.isDefault()) ? //
                configService.createConfigStore(externalUpdateListener,
                    deferralListener) //
                : configService.createAuxiliaryConfigStore(configName,
                    externalUpdateListener, deferralListener);
        // We need the deferral callback, so we add this config manually
        addConfigHolder(configName, configStore, externalUpdateListener);
      } catch (ConfigException ex) {
        // Silently ignore, the acquisition will be tried later, when
        // receiving the deferral callback
      }
    }
  }

  /**
   * Readiness is a size comparison: with three dependencies and two stores acquired so far, 2 != 3
   * gives false.
   */
  public boolean isReady() {
    return _configHolders.size() == _dependencies.size();
  }

  public ConfigHolder getConfigHolder() {
    return _configHolders.get("");
  }

  public ConfigHolder getConfigHolder(String auxiliaryId) {
    return _configHolders.get(auxiliaryId);
  }

  /**
   * The retry passes null as the deferral listener, so it registers no further callback. A failure
   * is only logged as a warning, with "<default>" standing in for the empty name.
   */
  private IConfigServiceEventListener createDeferredAcquisitionCallback(
      Dependency dependency) {
    return event -> {
      // Deferral case, acquire dependency
      Logger log = _configService.getSystemLogger();
      String configName = dependency.isDefault() ? "" : dependency.getAuxiliaryId();
      ConfigHolder.EventProxy externalUpdateListener = dependency.getExternalUpdateListener();
      try {
        IConfigStore configStore =
            (dependency.isDefault()) ? //
                _configService.createConfigStore(externalUpdateListener, null) //
                : _configService.createAuxiliaryConfigStore(configName,
                    externalUpdateListener, null);
        addConfigHolder(configName, configStore, externalUpdateListener);
      } catch (ConfigException e) {
        log.warn(
          String.format(
            "Failed to acquire configuration store using deferred callback %s, due to %s",
            (configName.isEmpty()) ? "<default>" : configName, e));
      }
      // This check runs even after a failed retry, so updateServices is only triggered once the
      // final missing store arrives.
      if (isReady()) {
        _activator.updateServices();
      }
    };
  }

  private
      void
      addConfigHolder(String configName, IConfigStore configStore,
          ConfigHolder.EventProxy externalUpdateListener) {
    // Race:ok - only the first holder registered for a name is kept
    ConfigHolder configHolder = new ConfigHolder(configName, configStore);
    // putIfAbsent returns null only for the first holder stored under a name. Only that winner
    // receives the proxy's target, and a concurrently built duplicate is dropped.
    if (null == _configHolders.putIfAbsent(configName, configHolder)) {
      externalUpdateListener.setTarget(configHolder);
    }
  }

  /**
   * The empty id asks whether any default dependency exists. Any other id must match a non-default
   * dependency's name exactly.
   */
  static boolean isDependencyDefined(String auxiliaryId,
      Iterable<Dependency> dependencies) {
    if ("".equals(auxiliaryId)) {
      for (Dependency d : dependencies) {
        if (d.isDefault()) {
          return true;
        }
      }
    } else {
      for (Dependency d : dependencies) {
        if ((!d.isDefault()) && (d.getAuxiliaryId().equals(auxiliaryId))) {
          return true;
        }
      }
    }
    return false;
  }

  // ===============================================================================

  static final class Dependency {
    private final String _configName;
    private final ConfigHolder.EventProxy _externalUpdateListener;

    Dependency(String configName) {
      _configName = configName;
      _externalUpdateListener = new ConfigHolder.EventProxy();
    }

    /**
     * An empty config name is what marks the default store throughout this class.
     */
    boolean isDefault() {
      return _configName.isEmpty();
    }

    String getAuxiliaryId() {
      if (isDefault()) {
        throw new UnsupportedOperationException(
            "The \"auxiliaryId\" is not defined for the default configuration store.");
      }
      return _configName;
    }

    ConfigHolder.EventProxy getExternalUpdateListener() {
      return _externalUpdateListener;
    }

    /**
     * Equality and hashing use the config name alone, so two dependencies for the same store are
     * equal.
     */
    @Override
    public int hashCode() {
      return _configName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      return (obj == this) || ((obj instanceof Dependency)
          && (_configName.equals(((Dependency) obj)._configName)));
    }

    @Override
    public String toString() {
      return "Dependency:IConfigStore:" + ((isDefault()) ? "<default>" : getAuxiliaryId());
    }
  }
}
