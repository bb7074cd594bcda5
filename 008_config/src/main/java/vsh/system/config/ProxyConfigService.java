package vsh.system.config;

import fr.alnetix.jalvelix.api.Event;
import fr.alnetix.jalvelix.api.config.ConfigException;
import fr.alnetix.jalvelix.api.config.IConfigResource;
import fr.alnetix.jalvelix.api.config.IConfigResourceEventContext;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.config.IConfigServiceEventContext;
import fr.alnetix.jalvelix.api.config.IConfigServiceEventListener;
import fr.alnetix.jalvelix.api.config.IConfigStore;
import fr.alnetix.jalvelix.api.config.IConfigStoreEventContext;
import fr.alnetix.jalvelix.api.config.IConfigStoreEventListener;
import fr.alnetix.jalvelix.api.config.IConfigUnit;
import fr.alnetix.jalvelix.api.config.ResourceType;
import fr.alnetix.jalvelix.api.fs.FileEventType;
import fr.alnetix.jalvelix.api.fs.IMediaType;
import fr.alnetix.jalvelix.api.http.IHttpEndPoint;

import gnu.trove.set.hash.THashSet;

import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.slf4j.Logger;

/**
 * Primary {@link IConfigService} implementation for proxying host services to client bundles.
 * Instances of this type track client bundle configuration persistence needs, producing
 * {@link IConfigStore configuration stores} and {@link IConfigResource resources} in a
 * namespace represented by the client bundle's symbolic name.
 */
public final class ProxyConfigService implements IConfigService {

    private static final AtomicInteger IDENTITY_SEQUENCE = new AtomicInteger(0);

    static final ProxyConfigService[] EMPTY_ARRAY = new ProxyConfigService[0];

    /**
     * Internal counter useful (for example) for generating unique identity hashcode values.
     */
    private final int _id;
    /**
     * Non-null reference to owning {@link ConfigService}.
     */
    private final ConfigService _cfgSvc;
    /**
     * Weak reference to the bundle represented by this {@link IConfigService} implementation;
     * {@link #toString()} copes with the bundle having been collected.
     */
    private final WeakReference<Bundle> _bundle;
    /**
     * Default name is defined to be serviced bundle symbolic name; this is the default name of
     * all configuration store local persistence files (both primary and auxiliary ones), and
     * the prefix for resource file names on the local filesystem.
     */
    private final String _defaultName;
    /**
     * Map of configuration store instances on the filesystem. Use {@link #deriveConfigName(String)}
     * to map a logical configuration store identifier to a map key; {@link #deriveConfigName(String)}
     * ensures consistent lookups between primary (no ID) and auxiliary (with ID) configuration
     * stores, and supports derivation of resource names (i.e. local filesystem storage for resources).
     */
    private final ConcurrentMap<String, FileConfigStore> _cfgStoreMap;
    /**
     * Non-null map of configuration store client listeners, keyed by configuration store name.
     * Clients are notified through a proxy listener which looks up the delegate in this map.
     */
    private final ConcurrentMap<String, IConfigStoreEventListener> _cfgStoreEventListenerMap;
    /**
     * Map of configuration service-level listeners enrolled by bundles for notification
     * when a configuration store is unlocked.
     */
    private final ConcurrentMap<String, CopyOnWriteArrayList<IConfigServiceEventListener>> _cfgServiceEventListenerMap;
    /**
     * Exclusive-access set of open resources.
     */
    private final THashSet<ProxyConfigResource> _resources;
    /**
     * Non-null callback for configuration store state-change.
     */
    private final ConfigStoreNotificationCallback _cfgStoreNotificationCallback;
    /**
     * Flag indicating at runtime this instance is no longer usable.
     */
    private volatile boolean _disposed;

    ProxyConfigService(ConfigService configService, Bundle forBundle) {

        assert null != configService : "required configService";
        assert null != forBundle : "required bundle";

        _id = IDENTITY_SEQUENCE.incrementAndGet();
        _cfgSvc = configService;
        _bundle = new WeakReference<Bundle>(forBundle);
        _cfgStoreMap = new ConcurrentHashMap<>(8, 0.75f, 4);
        _cfgStoreEventListenerMap = new ConcurrentHashMap<>(4, 0.75f, 4);
        _cfgServiceEventListenerMap = new ConcurrentHashMap<>(4, 0.75f, 4);
        _resources = new THashSet<>(4);
        _defaultName = forBundle.getSymbolicName();
        _disposed = false;

        _cfgStoreNotificationCallback = createConfigStoreNotificationCallback();
        // Register ourselves after initialization.
        configService.addConfigStoreNotificationCallback(_cfgStoreNotificationCallback);
        configService.proxyAdded(this);
    }

    /**
     * Method {@link #hashCode()} is implemented for trivial ID equivalence.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return _id;
    }

    /**
     * Method {@link #equals(Object)} is implemented for trivial ID equivalence.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        return (obj == this) || ((obj instanceof ProxyConfigService) && (((ProxyConfigService) obj)._id == this._id));
    }

    /**
     * Method {@link #toString()} is implemented to display debug-friendly information about
     * this proxy configuration service instance, displaying the serviced bundle symbolic name
     * and version.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        try {
            Bundle b = _bundle.get();
            Version v = (b != null) ? b.getVersion() : null;
            return String.format("proxy:(for:%s; version=%s):%s", (b != null) ? b.getSymbolicName() : null, v, _cfgSvc);
        } catch (RuntimeException ignore) {
            return super.toString();
        }
    }

    /**
     * Returns the {@link ConfigService} associated with this proxy instance. This is available
     * for testing use only.
     * 
     * @return non-{@code null} {@link ConfigService} instance.
     * @throws UnsupportedOperationException when not testing the configuration bundle.
     */
    ConfigService unwrap() {
        if (ConfigBundleActivator.isTestingConfigBundle()) {
            return _cfgSvc;
        } else {
            throw new UnsupportedOperationException("Proxy bypass not supported in this environment.");
        }
    }

    /**
     * Returns {@code true} if and only if this instance has been disposed of.
     * 
     * @return {@code true} if and only if {@link #dispose()} was previously called on this instance.
     */
    boolean isDisposed() {
        return _disposed;
    }

    /**
     * Discard system resources allocated by this service proxy: remove any traced
     * {@link IConfigStore} instances from the owning {@link ConfigService},
     * dispose contained {@code IConfigStore} instances and open resources.
     */
    void dispose() {

        if (_disposed) {
            return;
        } else {
            _disposed = true;
        }

        Logger log = _cfgSvc.getSystemLogger();

        synchronized (_cfgSvc._lock) {

            // Drop any lingering cfg store's, and update cfg service state.
            _cfgSvc.proxyRemoved(this);
            _cfgSvc.removeConfigStoreNotificationCallback(_cfgStoreNotificationCallback);

            for (String cfgStoreName : _cfgStoreMap.keySet()) {
                FileConfigStore store = _cfgStoreMap.get(cfgStoreName);
                if (null != store) {
                    try {
                        store.dispose(false);
                    } catch (RuntimeException re) {
                        log.warn("Proxy failed to drop {} \"{}\".", IConfigStore.class.getSimpleName(), cfgStoreName, re);
                    }
                }
                _cfgStoreMap.remove(cfgStoreName);
                _cfgStoreEventListenerMap.remove(cfgStoreName);
                _cfgSvc.dropConfigStore(cfgStoreName, false);
            }
            // Release external resources.
            for (Iterator<ProxyConfigResource> i = _resources.iterator(); i.hasNext();) {
                ProxyConfigResource r = i.next();
                r.dispose();
            }
        }
    }

    /**
     * Verifies whether this instance {@link #_disposed is still in use},
     * throwing a {@link ConfigException} if it is not.
     */
    private void checkDisposed() {
        if (_disposed) {
            throw new ConfigException("This configuration service instance has been disposed of.");
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public IConfigUnit createConfigUnit() {
        return _cfgSvc.createConfigUnit();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public IConfigUnit createConfigUnit(Properties properties) {
        return _cfgSvc.createConfigUnit(properties);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Proxied:</b> {@inheritDoc}
     */
    @Override
    public IConfigStore createConfigStore(IConfigStoreEventListener configStoreEventListener, IConfigServiceEventListener configServiceEventListener) throws ConfigException {
        return createProxyConfigStoreImpl(null, configStoreEventListener, configServiceEventListener);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Proxied:</b> {@inheritDoc}
     */
    @Override
    public IConfigStore createAuxiliaryConfigStore(String auxiliaryId, IConfigStoreEventListener configStoreEventListener, IConfigServiceEventListener configServiceEventListener) throws ConfigException {
        checkAuxiliaryId(auxiliaryId);
        return createProxyConfigStoreImpl(auxiliaryId, configStoreEventListener, configServiceEventListener);
    }

    /**
     * Verifies that the specified {@code auxiliaryId} is valid against expected pattern,
     * throwing a {@link ConfigException} in case of validation failure.
     * 
     * @param auxiliaryId the auxiliary ID to validate.
     */
    private void checkAuxiliaryId(String auxiliaryId) {
        boolean idValid = auxiliaryId != null;
        if (idValid) {
            Matcher matcher = ConfigService.CONFIG_STORE_FILENAME_REGEX.matcher(auxiliaryId);
            idValid = matcher.matches();
        }
        if (!idValid) {
            throw new ConfigException(String.format("Cannot create configuration store: auxiliary ID \"%s\" does not match pattern: %s", auxiliaryId, ConfigService.CONFIG_STORE_FILENAME_REGEX));
        }
    }

    /**
     * Constructs an internal name for the specified {@code auxiliaryId}. If {@code auxiliaryId}
     * is {@code null} then the bundle default name is returned, otherwise the return value is
     * a combination of both default name and {@code auxiliaryId} values.
     * 
     * @param auxiliaryId a {@code null} auxiliary ID denotes use of the primary configuration
     *            store for the serviced bundle. Specifying auxiliary ID string different than
     *            {@code null} enables creation of one more configuration stores for the same
     *            bundle.
     * @return High-level name for the specified configuration distinction expressed by the
     *         {@code auxiliaryId} argument value.
     */
    String deriveConfigName(String auxiliaryId) {
        return (auxiliaryId != null) ? (_defaultName + '_' + auxiliaryId) : _defaultName;
    }

    /**
     * Provides concrete low-level implementation for {@link #createConfigStore(IConfigStoreEventListener, IConfigServiceEventListener)}
     * and {@link #createAuxiliaryConfigStore(String, IConfigStoreEventListener, IConfigServiceEventListener)} methods.
     * This method creates new instances of {@link IConfigStore} suitable for a client serviced bundle;
     * a serviced bundle may create more than one configuration store by using <i>auxiliary configuration identities</i>.
     * <p/>
     * <b>Threading:</b> the method synchronizes on root {@link ConfigService#_lock} instance.
     * 
     * @param auxiliaryId an optional auxiliary identifier; if {@code null} then the created configuration
     *            refers to the primary unit of configuration data for the bundle serviced by this configuration service
     *            instance.
     * @param cfgStoreListener an optional configuration event listener; the added listener will be later notified
     *            of configuration change events.
     * @param cfgServiceListener an optional configuration service event listener; it is registered for
     *            notification when a configuration store already exists for the derived name.
     * @return A non-{@code null} properties-configuration store for the specified configuration unit name.
     * @throws ConfigException if this instance has been disposed of, or if there already is a configuration store
     *             created for the same auxiliary identifier.
     */
    private IConfigStore createProxyConfigStoreImpl(String auxiliaryId, IConfigStoreEventListener cfgStoreListener, IConfigServiceEventListener cfgServiceListener) throws ConfigException {

        final Logger log = _cfgSvc.getSystemLogger();
        final String cfgName = deriveConfigName(auxiliaryId);

        synchronized (_cfgSvc._lock) {

            checkDisposed();

            FileConfigStore cfgStore = _cfgStoreMap.get(cfgName);
            if (null != cfgStore) {
                // Always allow the service event listener to update regardless.
                maybeAddConfigServiceEventListener(cfgName, cfgServiceListener);
                // Do not allow errors related to service event listener to shadow primary error.
                throw new ConfigException(String.format("Configuration store already created for \"%s\".", cfgName));
            }

            IConfigStoreEventListener cfgStoreEventListener = _cfgStoreEventListenerMap.get(cfgName);
            if (null == cfgStoreEventListener && cfgStoreListener != null) {
                cfgStoreEventListener = new IConfigStoreEventListener() {

                    @Override
                    public void configurationChanged(Event<IConfigStoreEventContext> event) {
                        final IConfigStoreEventListener listener;
                        synchronized (_cfgSvc._lock) {
                            listener = _cfgStoreEventListenerMap.get(cfgName);
                        }
                        if (null != listener) {
                            listener.configurationChanged(event);
                        }
                    }

                    @Override
                    public String toString() {
                        return String.format("ProxyConfigStoreEventListener[%s]", cfgName);
                    }
                };
                _cfgStoreEventListenerMap.put(cfgName, cfgStoreListener);
            }

            cfgStore = _cfgSvc.createConfigStoreImpl(cfgName, cfgStoreEventListener);
            _cfgStoreMap.put(cfgName, cfgStore);
            log.debug("Created configuration store for \"{}\".", cfgName);

            return cfgStore;
        }
    }

    /**
     * Drops a previously created configuration store at the specified {@code auxiliaryId}.
     * See {@link #dropAuxiliaryConfigStore(String, boolean)} for more information.
     * 
     * @param auxiliaryId see {@link #dropAuxiliaryConfigStore(String, boolean)}
     * @param delete see {@link #dropAuxiliaryConfigStore(String, boolean)}
     * @throws ConfigException if this instance has been disposed of, or if there is no
     *             configuration store to drop.
     */
    private void dropProxyConfigStoreImpl(String auxiliaryId, boolean delete) throws ConfigException {

        final String cfgName = deriveConfigName(auxiliaryId);

        synchronized (_cfgSvc._lock) {

            checkDisposed();
            _cfgStoreEventListenerMap.remove(cfgName);

            FileConfigStore cfgStore = _cfgStoreMap.get(cfgName);
            if (null == cfgStore) {
                throw new ConfigException(String.format("No configuration store to drop for \"%s\".", cfgName));
            }

            _cfgStoreMap.remove(cfgName);
            _cfgSvc.dropConfigStore(cfgName, delete);
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Proxied:</b> {@inheritDoc}
     */
    @Override
    public void dropConfigStore() throws ConfigException {
        dropProxyConfigStoreImpl(null, true);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Proxied:</b> {@inheritDoc}
     */
    @Override
    public void dropAuxiliaryConfigStore(String auxiliaryId, boolean delete) throws ConfigException {
        dropProxyConfigStoreImpl(auxiliaryId, delete);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public Version getHostVersion() {
        return _cfgSvc.getHostVersion();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public String getHomePath() {
        return _cfgSvc.getHomePath();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public String toHomeSubfolderPath(String subfolderName) {
        return _cfgSvc.toHomeSubfolderPath(subfolderName);
    }

    /**
     * Delegates short path computation to the owning {@link ConfigService}.
     */
    String toShortPath(String fileAbsPath) {
        return _cfgSvc.toShortPath(fileAbsPath);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public String getPluginBundlePath() {
        return _cfgSvc.getPluginBundlePath();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public String getAssetsPath() {
        return _cfgSvc.getAssetsPath();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public String getConfigFolderPath() {
        return _cfgSvc.getConfigFolderPath();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public String getLogFolderPath() {
        return _cfgSvc.getLogFolderPath();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public Logger getSystemLogger() {
        return _cfgSvc.getSystemLogger();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public Logger getUserLogger() {
        return _cfgSvc.getUserLogger();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public Logger getHttpLogger() {
        return _cfgSvc.getHttpLogger();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public IHttpEndPoint getServerEndPoint() {
        return _cfgSvc.getServerEndPoint();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public boolean isServerUsingSessionCookies() {
        return _cfgSvc.isServerUsingSessionCookies();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public int getServerSessionTimeout() {
        return _cfgSvc.getServerSessionTimeout();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public IMediaType getMediaType(String mediaType) {
        return _cfgSvc.getMediaType(mediaType);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public IMediaType getMediaTypeForFile(String fileName) {
        return _cfgSvc.getMediaTypeForFile(fileName);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    @Override
    public String getFileExtension(IMediaType mediaType) {
        return _cfgSvc.getFileExtension(mediaType);
    }

    private void maybeAddConfigServiceEventListener(String cfgName, IConfigServiceEventListener cfgServiceListener) {

        if (null == cfgServiceListener) {
            return;
        }

        assert null != cfgName : "required cfgName:String";

        CopyOnWriteArrayList<IConfigServiceEventListener> listeners = _cfgServiceEventListenerMap.get(cfgName);
        if (null == listeners) {
            listeners = new CopyOnWriteArrayList<IConfigServiceEventListener>();
            _cfgServiceEventListenerMap.putIfAbsent(cfgName, listeners);
        }
        listeners.addIfAbsent(cfgServiceListener);
    }

    private ConfigStoreNotificationCallback createConfigStoreNotificationCallback() {
        return new ConfigStoreNotificationCallback() {

            @Override
            public void configStoreUnlocked(final String configName) {

                final CopyOnWriteArrayList<IConfigServiceEventListener> listeners = _cfgServiceEventListenerMap.get(configName);
                if (null == listeners) {
                    // No one 'snooping' on this service socket.
                    // NOTE: that does not avoid race condition, but it's an optimization.
                    return;
                }

                final Logger log = _cfgSvc.getSystemLogger();
                final Event<IConfigServiceEventContext> event = new Event<IConfigServiceEventContext>(ProxyConfigService.this, new IConfigServiceEventContext() {

                    @Override
                    public IConfigService getConfigService() {
                        return ProxyConfigService.this;
                    }

                    @Override
                    public String toString() {
                        return String.format("IConfigServiceEventContext[%s]:%s", configName, getConfigService());
                    }
                });

                for (IConfigServiceEventListener l : listeners) {

                    try {
                        l.configurationUnlocked(event);
                    } catch (RuntimeException | LinkageError | AssertionError e) {
                        log.error("[{}] Listener failed to process event: {}", event, l, e);
                        listeners.remove(l); // do not involve failing listener again.
                        continue;
                    }

                    if (_cfgSvc.isConfigStoreLocked(configName)) {
                        // If the store is locked during a notification, drop the current listener
                        // and stop notifying the remaining listeners for now.
                        listeners.remove(l);
                        log.debug("[{}] After notifying listener, configuration store is locked."
                                + " No more notifications will be delivered at this time ({} pending).", event, listeners.size());
                        break;
                    }
                }

                if (listeners.isEmpty()) {
                    // Drop the empty listener list.
                    _cfgServiceEventListenerMap.remove(configName);
                }
            }

            @Override
            public String toString() {
                return "callback:" + ProxyConfigService.this.toString();
            }
        };
    }

    /**
     * Indicates if host services process updates from external (asset, scripting) sources with
     * a higher priority.
     * <p/>
     * <b>Delegated:</b> {@inheritDoc}
     */
    public boolean isExternalUpdatePriority() {
        return _cfgSvc.isExternalUpdatePriority();
    }

    /**
     * Sets whether host services process updates from external sources with a higher priority.
     * <p/>
     * See {@link #isExternalUpdatePriority()}.
     * 
     * <b>Delegated:</b> {@inheritDoc}
     */
    public void setExternalUpdatePriority(boolean externalUpdatePriority) {
        _cfgSvc.setExternalUpdatePriority(externalUpdatePriority);
    }

    @Override
    public IConfigResource getConfigResource(String resourceName, ResourceType resourceType) throws ConfigException {

        Objects.requireNonNull(resourceName, "resourceName");
        Objects.requireNonNull(resourceType, "resourceType");
        if (resourceName.endsWith(ProxyConfigResource.toExtension(resourceType, true))) {
            throw new ConfigException(String.format("Resource name must not include filename extension for %1$s type, was: %2$s", resourceType, resourceName));
        }

        if (!ConfigService.CONFIG_STORE_FILENAME_REGEX.matcher(resourceName).matches()) {
            throw new ConfigException("Resource name contains invalid characters: " + resourceName);
        }

        ProxyConfigResource resource;

        synchronized (_cfgSvc._lock) {

            checkDisposed();
            resource = findExistingProxyConfigResource(resourceName, resourceType);

            if (resource == null) {
                Path path = Paths.get(_cfgSvc.getConfigFolderPath());
                path = path.resolve(deriveConfigName(resourceName) + ProxyConfigResource.toExtension(resourceType, true));
                resource = new ProxyConfigResource(this, path, resourceName, resourceType);
                _resources.add(resource);
            }
        }

        return resource;
    }

    private ProxyConfigResource findExistingProxyConfigResource(String resourceName, ResourceType resourceType) {
        // Linear scan over the open resources.
        for (Iterator<ProxyConfigResource> i = _resources.iterator(); i.hasNext();) {
            ProxyConfigResource r = i.next();
            if (r._type.equals(resourceType) && r._name.equals(resourceName)) {
                return r;
            }
        }

        return null;
    }

    void processConfigResourceEvent(String fileBaseName, ResourceType resourceType, FileEventType fileEventType, boolean complete, long crc32Value, boolean crc32Computed) {

        // Here we expect the following: "<app-name>_<resource-base-name>.<ext>" See getConfigResource().
        //
        if (fileBaseName.length() < _defaultName.length() + 3 || !fileBaseName.startsWith(_defaultName) || '_' != fileBaseName.charAt(_defaultName.length())) {
            // Skip any file which name does not match this service fully-qualified default name.
            return;
        }

        final String resourceName = fileBaseName.substring(_defaultName.length() + 1);
        final ProxyConfigResource resource;

        synchronized (_cfgSvc._lock) {
            resource = findExistingProxyConfigResource(resourceName, resourceType);
        }

        if (null != resource && !_disposed) {
            Event<IConfigResourceEventContext> event = new Event<>(this, new ConfigResourceEventContext(this, resource, fileEventType, complete, crc32Value, crc32Computed));
            resource.processConfigResourceEvent(event);
        }
    }
}
