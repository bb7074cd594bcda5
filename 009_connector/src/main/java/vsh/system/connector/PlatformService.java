/*
 * Runs the connector subsystem inside an OSGi container. It reads three configuration stores:
 * general options, endpoint entries keyed by attachment UUID, and aliases that map a replaceable
 * endpoint URL to a preferred one. It keeps the endpoint and alias stores in canonical,
 * single-level form and registers one PlatformConnector plus its authentication service for each
 * distinct valid endpoint. The constructor, the endpoint and alias store listeners, and the add,
 * remove, alias and dispose methods all end in updatePlatformConnectors, which compares configured
 * endpoints with registered connectors under _lock. A daemon thread runs connector maintenance
 * until dispose sets _disposed, and option values are mirrored to a JMX bean and can switch debug
 * HTTP services on or off.
 */
package vsh.system.connector;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fasterxml.jackson.dataformat.smile.SmileGenerator;

import fr.alnetix.jalvelix.api.Event;
import fr.alnetix.jalvelix.api.activation.IRankedService;
import fr.alnetix.jalvelix.api.activation.IRankedServiceTracker;
import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.auth.AuthnException;
import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.config.IConfigStore;
import fr.alnetix.jalvelix.api.config.IConfigStoreEventContext;
import fr.alnetix.jalvelix.api.connector.IConnector;
import fr.alnetix.jalvelix.api.connector.IPlatformConnector;
import fr.alnetix.jalvelix.api.connector.IPlatformService;
import fr.alnetix.jalvelix.api.data.IAutoFillProvider;
import fr.alnetix.jalvelix.api.data.ILabelProvider;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IHttpEndPoint;
import fr.alnetix.jalvelix.common.CommonServices;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.management.JMException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;

/**
 * Package-private construction does all the registering work, and dispose undoes it. Callers
 * outside the package reach the instance through the IPlatformService registration made at the end
 * of the constructor.
 */
public final class PlatformService implements IPlatformService {

    /**
     * Topic of the OSGi event posted after every options change and after each setup-interface
     * toggle; its only property is "time", the posting time in milliseconds.
     */
    static final String EVENT_TOPIC_CONNECTOR_CONFIG_UPDATE = "jalvelix/connector/config/update";

    public static final String OPTION_SETUP_INTERFACE_ENABLE = "setup.interface.enable";

    public static final String OPTION_NETWORK_DATA_AUTO_COMPRESS = "network.data.compress.auto";

    public static final String OPTION_NETWORK_DATA_FORMAT_BINARY = "network.data.format.binary";

    /**
     * The stored value is rounded down to a multiple of 4096 by processOptionsUpdate, and values
     * at or below 4096 become 4096.
     */
    public static final String OPTION_NETWORK_DATA_DISK_CACHE_THRESHOLD = "network.data.cache.diskThreshold";

    public static final String OPTION_NETWORK_POOL_SIZE = "network.connector.pool.size";

    public static final String OPTION_NETWORK_CONNECTION_TIMEOUT = "network.connector.connectionTimeout";

    public static final String OPTION_NETWORK_SOCKET_TIMEOUT = "network.connector.socketTimeout";

    public static final String OPTION_NETWORK_CLOCK_DRIFT_LIMIT = "network.connector.clock.driftLimit";

    public static final String OPTION_NETWORK_DEBUG_CONNECTOR = "network.debug.connector";

    /**
     * Holds the raw encoded bytes of an AES key; processOptionsUpdate rebuilds the in-memory key
     * from these bytes.
     */
    public static final String OPTION_TRUST_KEYSPEC = "authn.trust.keySpec";

    /**
     * Value must be the exact name of a ConnectorIO.LogLevel constant; anything else makes
     * getAuthnFailLogLevel fall back to WARN.
     */
    public static final String OPTION_AUTHN_FAIL_LOG_LEVEL = "authn.fail.logLevel";

    /**
     * Ids of the two named configuration stores, passed to getConfigStore and to the listener
     * registration; the unnamed store holds the options.
     */
    static final String CONFIG_ENDPOINT = "endpoint";

    static final String CONFIG_ALIAS = "alias";

    /**
     * Property names set on each connector's service registration so consumers can filter
     * connectors by endpoint, attachment id or URL parts.
     */
    static final String SERVICE_ENDPOINT = "endPoint";

    static final String SERVICE_ATTACHID = "attachId";

    static final String SERVICE_PROTOCOL = "protocol";

    static final String SERVICE_HOST = "host";

    static final String SERVICE_PORT = "port";

    static final String SERVICE_PATH = "path";

    /**
     * Guards _registeredConnectors, _registeredAuthnServices and the multi-step rewrites of the
     * endpoint and alias stores, so a listener callback and a public call cannot interleave their
     * edits.
     */
    private final Object _lock = new Object();

    /**
     * Volatile so the maintenance thread and the store listeners see dispose without taking _lock;
     * it is set once and never cleared.
     */
    private volatile boolean _disposed;

    /**
     * Set by the constructor, cleared by dispose before the thread is possibly interrupted.
     */
    private Thread /* @Nullable */ _maintenanceThread;

    /**
     * Stays null when the JMX bean could not be registered and is cleared when dispose stops it;
     * updateJmxAttributes does nothing while it is null.
     */
    private JmxPlatformService /* @Nullable */ _jmxPlatformService;

    /**
     * Maps a locale code string to its Locale, pre-seeded with five common locales and extended by
     * getCachedLocale with each code it parses.
     */
    private final ConcurrentMap<String, Locale> _localeCache;

    /**
     * Text JSON mapper shared by all callers; the other mapper below uses the binary Smile format
     * with the same parser setting.
     */
    private final ObjectMapper _sharedJsonMapper;

    private final ObjectMapper _sharedBsonMapper;

    /* @Nullable */
    private SecretKey _authnTrustKeySpec;

    /**
     * The OSGi-side context used for config stores, service registration and the bundle context;
     * it outlives this instance.
     */
    private final IServiceContext _context;

    private final IConfigService _configService;

    /* @Nullable */
    private IRankedServiceTracker<IAutoFillProvider> _cellAutoFillProviders;

    /* @Nullable */
    private IRankedServiceTracker<ILabelProvider> _cellLabelProviders;

    /* @Nullable */
    private ServiceRegistration<IPlatformService> _psSvcReg;

    /**
     * Maps each live connector to its OSGi registration under the two connector interfaces; a
     * TreeMap with natural ordering, so PlatformConnector keys must be mutually comparable.
     */
    private SortedMap<PlatformConnector, ServiceRegistration> _registeredConnectors;

    /**
     * Authentication service registrations, keyed by the same connector objects as
     * _registeredConnectors; disposeOf removes a connector from both maps.
     */
    private Map<PlatformConnector, ServiceRegistration> _registeredAuthnServices;

    /* @Nullable */
    private ServiceRegistration<IAutoFillProvider> _cellAutoFillProviderReg;

    /* @Nullable */
    private ServiceRegistration<ILabelProvider> _cellLabelProviderReg;

    /* @Nullable */
    private ServiceRegistration<IAddressableService> _debugAuthSvcReg;

    /* @Nullable */
    private ServiceRegistration<IAddressableService> _debugInvSvcReg;

    /**
     * General option store; assigned in the constructor and, unlike the other two stores, not
     * nulled by dispose.
     */
    private IConfigStore _options;

    /**
     * Effective disk cache threshold after rounding; only processOptionsUpdate assigns it.
     */
    private int _optionDiskCacheThreshold;

    /* @Nullable */
    private IConfigStore _endPointConfig;

    /* @Nullable */
    private IConfigStore _aliasConfig;

    /**
     * Wall-clock milliseconds of the last change event on each store, starting at construction
     * time and exposed by the get*ChangeTime methods.
     */
    private final AtomicLong _optionsChanged;

    private final AtomicLong _endPointConfigChanged;

    private final AtomicLong _aliasConfigChanged;

    /**
     * Setup order matters: the stores and their listeners first, then alias repair before endpoint
     * rewriting, then connector registration, and only then auto-store and public service
     * registration. A RuntimeException in that block undoes the registrations made so far and is
     * rethrown, while a JMX failure after it is only logged.
     */
    PlatformService(final IServiceContext context) {
        this._context = context;
        this._configService = context.getService(IConfigService.class);
        this._disposed = false;
        final Logger log = getLogger();

        // The ObjectMappers are thread-safe.
        this._sharedJsonMapper = new ObjectMapper();
        // With AUTO_CLOSE_SOURCE off, parsing from a caller's stream leaves that stream open, so
        // the caller keeps ownership of it.
        this._sharedJsonMapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);

        final SmileFactory sf = new SmileFactory();
        // Binary values are written as raw 8-bit bytes instead of being spread over 7-bit units,
        // which keeps Smile output smaller.
        sf.configure(SmileGenerator.Feature.ENCODE_BINARY_AS_7BIT, false);

        this._sharedBsonMapper = new ObjectMapper(sf);
        this._sharedBsonMapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);

        // Keys come from Locale.toString(), giving "en", "fr", "fr_FR", "en_GB" and "en_US", so
        // these codes are answered without running the locale pattern.
        final Map<String, Locale> initialLocaleCache = new THashMap<>(5);
        for (final Locale locale : Arrays.asList(Locale.ENGLISH, Locale.FRENCH, Locale.FRANCE, Locale.UK, Locale.US)) {
            initialLocaleCache.put(locale.toString(), locale);
        }

        // Small initial size with concurrency level 4: the cache is read often and written only
        // when a new locale code is first parsed.
        this._localeCache = new ConcurrentHashMap<>(8 /* init */, 0.75f /* loadFactor */, 4 /* concurrencyLevel */);
        this._localeCache.putAll(initialLocaleCache);

        // Ranked trackers for provider services; their lists are handed out by
        // getRankedAutoFillProviders and getRankedLabelProviders and closed by
        // disposeOfServiceRegistries.
        this._cellAutoFillProviders = context.createRankedServiceTracker(IAutoFillProvider.class, null, null);
        this._cellLabelProviders = context.createRankedServiceTracker(ILabelProvider.class, null, null);

        this._registeredConnectors = new TreeMap<>();
        this._registeredAuthnServices = new THashMap<>(4);

        // All three change timestamps start from the same construction time.
        final long ctime = System.currentTimeMillis();
        this._optionsChanged = new AtomicLong(ctime);
        this._endPointConfigChanged = new AtomicLong(ctime);
        this._aliasConfigChanged = new AtomicLong(ctime);

        // on failure, everything registered so far is released again
        try {
            // Get/update configuration stores
            this._options = context.getConfigStore();
            // On each options change this re-reads the options, which also refreshes driver
            // settings, the trust key, the debug services and JMX, then posts the config-update
            // event and records the time; it does not re-run connector registration.
            context.setConfigStoreEventListener(event -> {
                processOptionsUpdate();
                postConnectorConfigUpdate();
                this._optionsChanged.set(System.currentTimeMillis());
            });

            // First run happens here, before the endpoint store exists: no connectors are
            // registered yet, so driver options reach none, and _jmxPlatformService is still null,
            // so the JMX update is skipped.
            processOptionsUpdate();

            // Endpoint store: keys are attachment UUID strings and values are endpoint URLs.
            this._endPointConfig = context.getConfigStore(CONFIG_ENDPOINT);
            // The callback returns at once after dispose, because endPointConfigChanged checks
            // _disposed first, but the timestamp is still updated.
            context.setConfigStoreEventListener(CONFIG_ENDPOINT, (final Event<IConfigStoreEventContext> event) -> {
                endPointConfigChanged(event);

                this._endPointConfigChanged.set(System.currentTimeMillis());
            });

            // Alias store: each key is a replaceable endpoint URL and its value is the preferred
            // URL to use instead.
            this._aliasConfig = context.getConfigStore(CONFIG_ALIAS);
            context.setConfigStoreEventListener(CONFIG_ALIAS, (final Event<IConfigStoreEventContext> event) -> {
                aliasConfigChanged(event);

                this._aliasConfigChanged.set(System.currentTimeMillis());
            });

            // Initialize settings
            aliasConfigIntegrityCheck();

            // Initial platform service endpoint update
            aliasConfigUpdateAll();

            // Registration must follow the alias repair and rewrite above so that connectors are
            // created for preferred URLs only, and with no endpoints configured it registers
            // nothing.
            updatePlatformConnectors();

            // we might not have connectors in the configuration; that's okay!

            // enable default/asynchronous storage strategies
            this._options.setAutoStoreEnabled(true);
            // Auto-store is switched on only after the start-up rewrites, so those rewrites are
            // not each written out as they happen.
            this._endPointConfig.setAutoStoreEnabled(true);
            this._aliasConfig.setAutoStoreEnabled(true);

            // Register service providers
            this._cellAutoFillProviderReg = context.register(IAutoFillProvider.class,
                    new PlatformAutoFillProvider(this));

            // Both providers receive this instance and are registered before IPlatformService, so
            // they exist by the time the platform service becomes visible.
            this._cellLabelProviderReg = context.register(ILabelProvider.class, new PlatformLabelProvider(this));

            // IPlatformService is published only after connectors and providers are in place.
            this._psSvcReg = context.register(IPlatformService.class, this);
            if (log.isDebugEnabled()) {
                log.debug("Registered {}", IPlatformService.class.getSimpleName());
            }

            // The hex timestamp suffix tells apart the threads of successive instances in thread
            // dumps.
            this._maintenanceThread = new Thread(this::runMaintenance, "JalveLix:Async:"
                    + "PlatformConnectorMaintenance:" + Long.toHexString(System.currentTimeMillis()));

            this._maintenanceThread.setDaemon(true); // ensure we don't survive the parent!
            this._maintenanceThread.start();

        } catch (final RuntimeException e) {
            // Undo everything registered so far, connectors first, then services, then trackers,
            // before rethrowing the original exception.
            unregisterAllPlatformConnectors();
            unregisterPlatformServices();
            disposeOfServiceRegistries();

            // preserve the exception
            throw e;
        }

        try {
            // The bean receives the current option values directly, because the earlier
            // processOptionsUpdate ran before it existed; if registration fails the field stays
            // null and later JMX updates are skipped.
            this._jmxPlatformService = new JmxPlatformService(this,
                    isDebugInterfaceEnabled(), isSetupInterfaceEnabled(),
                    isDefaultDataAutoCompress(), isDefaultDataFormatBinary(),
                    isTrustKeyInstalled(), getNetworkPoolSize(), getNetworkConnectionTimeout(),
                    getNetworkSocketTimeout(), getNetworkClockDriftLimit());

        } catch (final JMException | RuntimeException e) {
            log.error("Failed to register JMX MBean for PlatformService, due to " + e);
        }
    }

    /**
     * The null checks and nulling make repeated calls harmless, as happens when the constructor
     * cleanup and dispose both run.
     */
    private void disposeOfServiceRegistries() {
        if (this._cellLabelProviders != null) {
            this._cellLabelProviders.close();
            this._cellLabelProviders = null;
        }

        if (this._cellAutoFillProviders != null) {
            this._cellAutoFillProviders.close();
            this._cellAutoFillProviders = null;
        }
    }

    /**
     * Each field is nulled after unregistering, so a later updateDebugInterfaceAvailability would
     * register fresh debug services instead of assuming they exist.
     */
    private void unregisterPlatformServices() {
        this._context.unregister(this._psSvcReg);
        this._psSvcReg = null;

        this._context.unregister(this._cellLabelProviderReg);
        this._cellLabelProviderReg = null;

        this._context.unregister(this._cellAutoFillProviderReg);
        this._cellAutoFillProviderReg = null;

        this._context.unregister(this._debugInvSvcReg);
        this._debugInvSvcReg = null;

        this._context.unregister(this._debugAuthSvcReg);
        this._debugAuthSvcReg = null;
    }

    /**
     * The _disposed flag makes this idempotent and is set first, so the maintenance loop and the
     * store listeners stop acting while teardown proceeds.
     */
    void dispose() {
        if (this._disposed) {
            return; // nothing to do
        }
        this._disposed = true;

        final Logger log = getLogger();

        final Thread maintenanceThread = this._maintenanceThread;
        if (maintenanceThread != null) {
            this._maintenanceThread = null;
            // Only a thread in BLOCKED, WAITING or TIMED_WAITING (such as sleeping in
            // runMaintenance) is interrupted. A RUNNABLE thread sees _disposed at its next loop
            // test, and a NEW or TERMINATED thread needs nothing.
            switch (maintenanceThread.getState()) {
                case NEW:
                case RUNNABLE:
                case TERMINATED:
                    break;
                default:
                    maintenanceThread.interrupt();
                    break;
            }
        }

        final JmxPlatformService jmxPlatformService = this._jmxPlatformService;
        if (jmxPlatformService != null) {
            try {
                // The field is cleared only when stopping succeeds; on failure the error is logged
                // and the reference kept.
                jmxPlatformService.tryStopService();
                this._jmxPlatformService = null;

            } catch (final JMException | RuntimeException e) {
                log.error("Failed to unregister JMX MBean for PlatformService, due to " + e);
            }
        }

        // Release service registries and connectors
        // Configuration stores are *NOT* disposed.
        updatePlatformConnectors(); // will unregister connectors
        // Runs after updatePlatformConnectors, which, with _disposed already true, disposed every
        // connector and its authentication registration.
        unregisterPlatformServices();
        disposeOfServiceRegistries();

        // Null commonly-held declared fields
        this._aliasConfig = null;
        this._endPointConfig = null;
    }

    /**
     * Resetting is allowed only when ConnectorServiceActivator reports the connector bundle's own
     * test setup; the assertion also rejects a disposed instance when assertions are on.
     */
    private void checkResetEnabled() {
        if (!ConnectorServiceActivator.isTestingConnectorBundle()) {
            throw new UnsupportedOperationException("Reset not supported in this environment.");
        }
        assert !this._disposed : "disposed";
    }

    /* @NotNull */
    Set<String> resetConnectorConfig() {
        // Empties the endpoint and alias stores and drops all connectors, returning the ids of the
        // stores that actually held keys; for example, with only aliases defined it returns a set
        // containing just "alias".
        checkResetEnabled();

        final Logger log = getLogger();
        log.warn("Resetting configuration of " + toString());

        // Store id to store; entries for stores that were already empty are removed by the
        // iterator, so the map's remaining keys form the result.
        final Map<String, IConfigStore> cfgStoreMap = new THashMap<>(2);
        cfgStoreMap.put(CONFIG_ENDPOINT, this._endPointConfig);
        cfgStoreMap.put(CONFIG_ALIAS, this._aliasConfig);

        synchronized (this._lock) {
            for (final Iterator<String> it = cfgStoreMap.keySet().iterator(); it.hasNext();) {
                final String cfgId = it.next();
                final IConfigStore cfgStore = cfgStoreMap.get(cfgId);
                if (cfgStore.getPropertyCount() == 0) {
                    // nothing to reset in this store
                    it.remove();

                } else {
                    // remove all keys
                    final boolean oldAutoStore = cfgStore.isAutoStoreEnabled();

                    // Auto-store is off during the removals so that store() below writes the
                    // emptied store once, and the previous setting is restored afterwards.
                    cfgStore.setAutoStoreEnabled(false);
                    for (final String key : cfgStore.getPropertyNames()) {
                        cfgStore.remove(key);
                    }

                    cfgStore.store();

                    if (oldAutoStore) {
                        cfgStore.setAutoStoreEnabled(true);
                    }
                }
            }

            // Connectors are dropped directly instead of through updatePlatformConnectors, inside
            // the same lock as the store clearing.
            unregisterAllPlatformConnectors();
        }

        // The result is either an empty set or the key view of the local map.
        return (cfgStoreMap.isEmpty() ? Collections.emptySet() : cfgStoreMap.keySet());
    }

    /**
     * Recomputes every option-derived setting in a fixed order: the disk threshold, driver pool
     * and timeouts, the trust key, the debug services, and finally the JMX attributes, which read
     * the results of the earlier steps.
     */
    private void processOptionsUpdate() {
        final Logger log = getLogger();
        // Disk caching option: always defined; validate for multiples of 4096
        int diskCacheThreshold = this._options.getInt(
                OPTION_NETWORK_DATA_DISK_CACHE_THRESHOLD, 32768);
        // The default 32768 is already a multiple of 4096 and skips the rounding. For example,
        // 10000 becomes 10000 - 1808 = 8192, while 3000, 4096, 0 or any negative value become
        // 4096.
        if (diskCacheThreshold != 32768) {
            final int oldValue = diskCacheThreshold;
            diskCacheThreshold = (diskCacheThreshold > 4096)
                    ? diskCacheThreshold - (diskCacheThreshold % 4096) : 4096;
            if (oldValue != diskCacheThreshold) {
                // The rounded value is written back only when it differs, so the store shows the
                // threshold actually in use.
                this._options.setInt(OPTION_NETWORK_DATA_DISK_CACHE_THRESHOLD, diskCacheThreshold);
            }
        }
        this._optionDiskCacheThreshold = diskCacheThreshold;

        // Connection pool options
        processConnectorDriverOptions();

        // Trust key spec: might be undefined
        final byte[] authnTrustKeySpecData = this._options.getBinary(OPTION_TRUST_KEYSPEC);
        // Three cases: option absent (uninstall a key that was installed), present but empty (warn
        // and drop the key), or bytes present (build an AES key from them).
        if (authnTrustKeySpecData != null) {
            if (authnTrustKeySpecData.length > 0) {
                try {
                    // The key length is not checked here; any non-empty byte array is accepted as
                    // AES key material, and a construction failure leaves no key installed.
                    this._authnTrustKeySpec = new SecretKeySpec(authnTrustKeySpecData,
                            0 /* offset */, authnTrustKeySpecData.length, "AES");

                } catch (final Exception e) {
                    log.warn("Cannot initialize authentication trust key, due to " + e, e);
                    this._authnTrustKeySpec = null;
                }

            } else {
                log.warn(String.format("Cannot initialize authentication trust key, option \"%s\" is undefined.",
                        PlatformService.OPTION_TRUST_KEYSPEC));
                this._authnTrustKeySpec = null;
            }

        } else {
            // Update trust key when previously defined, but now undefined
            if (isTrustKeyInstalled()) {
                // Removes the stored option and clears the key; JMX is refreshed inside
                // setTrustKey.
                uninstallTrustKey(); // updateJmxAttributes()
            }
        }

        // Option updates may affect the debugInterface fields:
        // process this here
        updateDebugInterfaceAvailability(); // for "network.debug.connector" change

        // Update the JMX view of the options
        updateJmxAttributes();
    }

    /**
     * Takes a snapshot of the connectors under _lock and then applies the pool size and timeouts
     * to each driver outside the lock, so driver calls never hold _lock.
     */
    private void processConnectorDriverOptions() {

        final int networkPoolSize = getNetworkPoolSize();
        final int connectTimeout = getNetworkConnectionTimeout();
        final int socketTimeout = getNetworkSocketTimeout();

        final List<PlatformConnector> connectors;
        synchronized (this._lock) {
            connectors = new ArrayList<>(this._registeredConnectors.keySet());
        }

        for (final PlatformConnector connector : connectors) {
            final NetworkDriver driver = connector.getConnectorDriver();
            driver.setNetworkPoolSize(networkPoolSize);
            driver.setNetworkTimeouts(connectTimeout, socketTimeout);
        }
    }

    /**
     * Publishes EVENT_TOPIC_CONNECTOR_CONFIG_UPDATE through EventAdmin.postEvent, which delivers
     * asynchronously; if no EventAdmin is registered it returns without doing anything.
     */
    private void postConnectorConfigUpdate() {
        final BundleContext bundleContext = this._context.getBundleContext();
        final ServiceReference<EventAdmin> evtAdmSvcRef = bundleContext.getServiceReference(EventAdmin.class);
        if (evtAdmSvcRef == null) {
            // EventAdmin service not available
            return;
        }
        final Logger log = getLogger();

        try {
            final EventAdmin evtAdm = bundleContext.getService(evtAdmSvcRef);
            // getService can return null when the service went away after its reference was
            // obtained; nothing is posted then.
            if (evtAdm != null) {
                try {
                    final Map<String, Object> properties = new THashMap<>();
                    properties.put("time", Long.valueOf(System.currentTimeMillis()));

                    evtAdm.postEvent(new org.osgi.service.event.Event(
                            EVENT_TOPIC_CONNECTOR_CONFIG_UPDATE, properties));

                    if (log.isTraceEnabled()) {
                        log.trace(String.format("Posted %s using EventAdmin service.",
                                EVENT_TOPIC_CONNECTOR_CONFIG_UPDATE));
                    }

                } catch (final Exception e) {
                    log.warn(String.format("Failed to post %s using EventAdmin service: %s",
                            EVENT_TOPIC_CONNECTOR_CONFIG_UPDATE, e));
                }
            }

        } finally {
            // Releases the service in every path, matching the getService call above.
            bundleContext.ungetService(evtAdmSvcRef);
        }
    }

    /**
     * Endpoint store listener. It checks each entry, skipping keys that are not UUIDs and values
     * that are not valid endpoint URLs (they are only logged and stay in the store), rewrites
     * valid entries to their preferred endpoint, and then re-syncs connectors.
     */
    private void endPointConfigChanged(final /* @NotNull */ Event<IConfigStoreEventContext> event) {
        if (this._disposed) {
            return;
        }

        final IConfigStore config = this._endPointConfig;
        // The event must come from the same store object held in _endPointConfig; this is checked
        // only when assertions are enabled.
        assert config == event.getContext().getConfigStore() : "expected same instance: _endPointConfig";
        final Logger log = getLogger();

        synchronized (this._lock) {

            // Auto-store is paused so the rewrites below are batched, and it is restored before
            // updatePlatformConnectors reads the store.
            final boolean oldAutoStoreEnabled = config.isAutoStoreEnabled();
            config.setAutoStoreEnabled(false);

            for (final String key : config.getPropertyNames()) {
                // validate UUID key
                try {
                    UUID.fromString(key);
                } catch (final RuntimeException e) {
                    // Referential integrity issue; just log/ignore
                    if (log.isDebugEnabled()) {
                        log.debug("Invalid endpoint attachment UUID detected after external change: " + (key != null ? '"' + key + '"' : null));
                    }
                    continue;
                }

                // validate Connector Endpoint URL value
                final String value = config.getString(key);
                final IHttpEndPoint endPoint;
                try {
                    endPoint = new ConnectorEndPoint(value);
                } catch (final RuntimeException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Invalid endpoint URL format detected after external change: " + key + ": "
                                + (value != null ? '"' + value + '"' : null));
                    }
                    continue;
                }

                // Ensure endpoint is a "preferred" value
                final IHttpEndPoint preferred = getPreferredEndPoint(endPoint);
                // A value is rewritten only when an alias gives a different endpoint;
                // getPreferredEndPoint returns its argument when no alias applies, so unaliased
                // entries are left alone.
                if (!endPoint.equals(preferred)) {
                    config.setString(key, preferred.toString());

                    if (log.isInfoEnabled()) {
                        log.info(String.format("Replaced endpoint URL \"%s\" with preferred endpoint \"%s\" after detecting external change.", value, preferred));
                    }
                }
            }

            if (oldAutoStoreEnabled) {
                config.setAutoStoreEnabled(true);
            }

            // Actually apply the changes.
            updatePlatformConnectors();
        }
    }

    /**
     * Alias store listener: it first brings alias keys and values into canonical, single-level
     * form, then rewrites endpoint entries that now have a preferred endpoint, then re-syncs
     * connectors, all under one lock.
     */
    private void aliasConfigChanged(final /* @NotNull */ Event<IConfigStoreEventContext> event) {
        if (this._disposed) {
            return;
        }
        assert this._aliasConfig == event.getContext().getConfigStore() : "expected same instance: _aliasConfig";

        synchronized (this._lock) {
            // switch to canonical representations for the configured strings.
            aliasConfigIntegrityCheck();

            // Replaces obsolete/replaceable endpoints in the endPointConfig.
            aliasConfigUpdateAll();

            updatePlatformConnectors();
        }
    }

    /**
     * Rewrites each endpoint entry with a UUID key and a parsable URL to its preferred endpoint,
     * with auto-store paused so the changes are stored together.
     */
    private void aliasConfigUpdateAll() {
        final Logger log = getLogger();
        final boolean oldAutoStoreEnabled = this._endPointConfig.isAutoStoreEnabled();

        this._endPointConfig.setAutoStoreEnabled(false);
        for (final String cfgEndPointAttachId : this._endPointConfig.getPropertyNames()) {
            // Ignore invalid endpoint keys (endpoint keys are UUIDs)
            if (!checkConnectorKeyForAliasConfig(cfgEndPointAttachId)) {
                continue;
            }

            final String cfgEndPointUrl = this._endPointConfig.getString(cfgEndPointAttachId);

            final ConnectorEndPoint endPoint;
            try {
                endPoint = new ConnectorEndPoint(cfgEndPointUrl);
            } catch (final RuntimeException e) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Cannot check alias configuration for connector endpoint %s: invalid value: %s",
                            cfgEndPointAttachId, (cfgEndPointUrl != null ? '"' + cfgEndPointUrl + '"' : null)));
                }
                continue;
            }

            final IHttpEndPoint preferred = getPreferredEndPoint(endPoint);
            // getPreferredEndPoint returns the very same object when no alias exists, so the
            // identity test settles the common case before matches is called.
            if (preferred == endPoint || endPoint.matches(preferred)) {
                // NOP: no replacement. The reference equality check is just 'fastpath'.
                continue;
            }

            this._endPointConfig.setString(cfgEndPointAttachId, preferred.toString());

            log.warn(String.format("Redefined platform connector %s after external update: "
                    + "replaced endpoint \"%s\" with \"%s\".",
                    cfgEndPointAttachId, cfgEndPointUrl, preferred));
        }
        if (oldAutoStoreEnabled) {
            this._endPointConfig.setAutoStoreEnabled(true);
        }
    }

    /**
     * Repairs the alias store in two passes. The first deletes entries whose key or value is not a
     * valid endpoint and rewrites the rest into canonical form. The second deletes any key that is
     * also some entry's preferred value, so lookups never need to follow a chain.
     */
    private void aliasConfigIntegrityCheck() {
        final Logger log = getLogger();
        final IConfigStore config = this._aliasConfig;
        final boolean oldAutoStoreEnabled = config.isAutoStoreEnabled();

        config.setAutoStoreEnabled(false);

        // switch to canonical representations for the configured strings.
        for (final String key : config.getPropertyNames()) {
            // check key
            final ConnectorEndPoint wep;
            try {
                // Unlike in the endpoint store, unusable alias entries are deleted, because a
                // broken alias could not be applied anyway.
                wep = new ConnectorEndPoint(key);
            } catch (final RuntimeException e) {
                log.warn(String.format("Cannot convert alias key [%s] to canonical form "
                        + "after detecting external change, deleting entry. Rejected due to %s", key, e));
                config.remove(key);
                continue;
            }

            // check value
            final String value = config.getString(key);
            final ConnectorEndPoint uep;
            try {
                uep = new ConnectorEndPoint(value);
            } catch (final RuntimeException e) {
                log.warn(String.format("Cannot convert alias value [%s] to canonical form "
                        + "after detecting external change, deleting entry. Rejected due to %s", value, e));

                config.remove(key);
                continue;
            }

            final String wstr = wep.toString();
            final String ustr = uep.toString();

            // A non-canonical key is moved: the old entry is removed and the canonical key is
            // written with the canonical value, which covers a value that also needed conversion.
            if (!key.equals(wstr)) {
                // redefine key and say why we did it
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Converting alias key \"%s\" to canonical form \"%s\" after detecting external change.", key, wstr));
                }
                config.remove(key);
                config.setString(wstr, ustr);

            } else if (!value.equals(ustr)) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Converting alias value \"%s\" to canonical form \"%s\" after detecting external change, for alias key \"%s\".", value, ustr, key));
                }
                config.setString(key, ustr);
            }
        }

        // Example: with A→B and B→C, visiting A finds that B is itself a key and deletes B→C,
        // leaving only A→B; B's own visit then reads a null value and skips. Sorting, when the
        // names come as an ArrayList, fixes which entries survive.
        if (config.getPropertyCount() > 0) {
            final List<String> keys = config.getPropertyNames();
            if (keys instanceof ArrayList) {
                Collections.sort(keys);
            }

            // A preferred endpoint cannot also be defined as a replaceable one
            for (final String key : keys) {
                final String value = config.getString(key);
                if (value == null || !config.hasProperty(value)) {
                    continue;
                }
                // replaceable endpoints (keys, i.e. "when")
                // preferred endpoints (values, i.e. "use")
                // Cannot both be defined in the configuration file.
                log.warn(String.format("Deleting alias key \"%s\" after detecting external change: "
                        + "this is defined as the *preferred* endpoint for \"%s\", so cannot also be defined as *replaceable*.", value, key));
                config.remove(value);
            }
        }

        if (oldAutoStoreEnabled) {
            config.setAutoStoreEnabled(true);
        }
    }

    /**
     * Iterates over a copy because disposeOf removes entries from _registeredConnectors; an
     * exception escaping disposeOf ends the loop and is logged.
     */
    private void unregisterAllPlatformConnectors() {
        try {
            for (final PlatformConnector connector : new ArrayList<PlatformConnector>(this._registeredConnectors.keySet())) {
                disposeOf(connector);
            }

        } catch (final RuntimeException e) {
            final Logger log = getLogger();
            final String msg = "Failed to unregister platform connectors: " + e;
            log.error(msg, e);
        }
    }

    /**
     * Loops until dispose, sleeping until about 3 seconds after NetworkCache's next slot shift and
     * then running maintenance on a snapshot of the connectors.
     */
    private void runMaintenance() {
        while (!this._disposed) {
            final long runAt = NetworkCache.nextSlotShiftTime() + 3000L;
            // Example: if the next slot shift is 10,000 ms away, runAt is 13,000 ms ahead and the
            // thread sleeps 13,000 ms; if that time has already passed, the sleep falls back to
            // the 3,000 ms floor.
            final long sleepDuration = Math.max(3000L /* minWaitTime checkTime */, runAt - System.currentTimeMillis());
            try {
                if (!this._disposed) {
                    Thread.sleep(sleepDuration);
                }

            } catch (final InterruptedException e) {
                // Clears the interrupt status. If the instance is not disposed, the loop goes on
                // to run maintenance early instead of stopping.
                Thread.interrupted();

                if (this._disposed) {
                    final Logger log = getLogger();
                    if (log.isDebugEnabled()) {
                        log.debug("Stopping background task " + Thread.currentThread().getName());
                    }
                    return;
                }
            }

            try {
                final List<PlatformConnector> connectors;
                // Maintenance runs on a copy outside _lock, so slow connector work cannot block
                // configuration changes.
                synchronized (this._lock) {
                    connectors = new ArrayList<>(this._registeredConnectors.keySet());
                }

                for (final PlatformConnector connector : connectors) {
                    connector.runMaintenance();
                }

            } catch (final RuntimeException | LinkageError | AssertionError e) {
                // Basically catching all non-fatal throwables here!
                final Logger log = getLogger();
                log.error("Connector maintenance failure in background task.", e);
            }
        }
    }

    /**
     * Finds the registered connector whose driver equals the given one and calls updateRequired on
     * it outside _lock; an unknown driver is ignored.
     */
    void inventoryUpdated(/* @NotNull */ final NetworkDriver driver) {
        assert driver != null : "driver";

        PlatformConnector connector = null;
        synchronized (this._lock) {
            for (final PlatformConnector c : this._registeredConnectors.keySet()) {
                if (driver.equals(c.getConnectorDriver())) {
                    connector = c;
                    break;
                }
            }
        }

        if (connector != null) {
            connector.updateRequired();
        }
    }

    /**
     * Returns null for a null code, Locale.ROOT for an empty one, a cached instance when known,
     * and otherwise parses the code with ConnectorIO.LOCALE_PATTERN.
     */
    public Locale getCachedLocale(/* @Nullable */ final String localeCode) {
        if (localeCode == null) {
            return null;

        } else if (localeCode.isEmpty()) {
            return Locale.ROOT;
        }

        Locale locale = this._localeCache.get(localeCode);
        if (locale != null) {
            return locale;
        }

        // A code that does not match returns null and is not cached, so it is matched again on the
        // next call.
        final Matcher matcher = ConnectorIO.LOCALE_PATTERN.matcher(localeCode);
        if (!matcher.matches()) {
            return null;
        }

        final String la = matcher.group(1); // language
        final String co = matcher.group(2); // region

        // Group 1 gives the language and group 2 the optional region; a missing region yields a
        // language-only locale.
        locale = new Locale(la, (co != null ? co : ""));
        // When two threads parse the same code at once, putIfAbsent keeps the first instance
        // cached, although each caller gets its own.
        this._localeCache.putIfAbsent(localeCode, locale);

        return locale;
    }

    /**
     * The list is taken from the ranked tracker created in the constructor.
     */
    public List<IRankedService<IAutoFillProvider>> getRankedAutoFillProviders() {
        return this._cellAutoFillProviders.getRankedServices();
    }

    public List<IRankedService<ILabelProvider>> getRankedLabelProviders() {
        return this._cellLabelProviders.getRankedServices();
    }

    /**
     * Brings registrations in line with the endpoint store in three phases: parse the configured
     * entries, dispose registered connectors whose URL is gone or now belongs to another
     * attachment id, then register every configured URL that has no connector left. After dispose,
     * it only unregisters everything.
     */
    private void updatePlatformConnectors() {
        final Logger log = getLogger();

        synchronized (this._lock) {
            if (this._disposed) {
                unregisterAllPlatformConnectors();
                return;
            }
            // Register or unregister the requisite endpoints

            /* A connector is registered for each valid, distinct configured endpoint. */
            final Map<String, PlatformConnector> registeredEndPointMap;
            // With nothing registered an empty map is used; the dispose loop below then has
            // nothing to iterate, so its remove call never reaches the immutable map.
            if (this._registeredConnectors.isEmpty()) {
                registeredEndPointMap = Collections.<String, PlatformConnector>emptyMap();

            } else {
                registeredEndPointMap = new THashMap<>(this._registeredConnectors.size());
                for (final PlatformConnector connector : this._registeredConnectors.keySet()) {
                    // Connectors are keyed by toString(); retention below compares these keys with
                    // ConnectorEndPoint.toString() of configured values, so a connector survives
                    // only when the two strings are equal.
                    registeredEndPointMap.put(connector.toString(), connector);
                }
            }

            // A TreeMap, so new connectors are registered in UUID order.
            final Map<UUID, String> configuredEndPointMap = new TreeMap<>();

            // Keeps the parsed endpoint objects for registration; it also receives entries that
            // the duplicate check below then drops, but those are never looked up.
            final Map<UUID, ConnectorEndPoint> attachableEndPointMap = new THashMap<>
                    /* initialCapacity */(this._endPointConfig.getPropertyCount());

            for (final String key : this._endPointConfig.getPropertyNames()) {

                final UUID endPointUuid;
                try {
                    endPointUuid = UUID.fromString(key);
                } catch (final IllegalArgumentException e) {
                    log.warn("Ignoring endpoint configuration key (not a UUID): " + (key != null ? '"' + key + '"' : null));
                    continue;
                }

                String value = this._endPointConfig.getString(key);
                final ConnectorEndPoint endPoint;
                try {
                    endPoint = new ConnectorEndPoint(/* throws */value);
                    attachableEndPointMap.put(endPointUuid, endPoint);

                } catch (final IllegalArgumentException e) {
                    log.warn("Ignoring connector endpoint configuration value for " + endPointUuid + " (not valid): "
                            + (value != null ? '"' + value + '"' : null));
                    continue;
                }

                // Disallow duplicate endpoint URIs
                value = endPoint.toString();
                // Duplicates are detected on the canonical string. If two UUID keys hold the same
                // URL, the one met first in the store's property-name order keeps it and the later
                // one is logged and skipped.
                if (configuredEndPointMap.containsValue(value)) {
                    log.warn(String.format("Ignoring duplicate platform connector endpoint configuration %s for \"%s\".",
                            endPointUuid, value));
                    continue;
                }

                configuredEndPointMap.put(endPointUuid, endPoint.toString());
            }

            // Loop through all the previously registered connectors:
            // unregister all that are not configured (or configured with another attachId)

            for (final Iterator<String> it = registeredEndPointMap.keySet().iterator(); it.hasNext();) {
                final String registeredEndPointUrl = it.next();
                final PlatformConnector connector = registeredEndPointMap.get(registeredEndPointUrl);

                // A connector is kept only when its URL is still configured and under the same
                // attachment id. When the id changed, it is disposed and re-created under the new
                // id in the registration loop.
                if (configuredEndPointMap.containsValue(registeredEndPointUrl)) {
                    final UUID configuredAttachId = keyForValue(configuredEndPointMap, registeredEndPointUrl);

                    if (connector.getAttachId().equals(configuredAttachId)) {
                        // Retain the registered connector
                        continue;
                    }

                    if (log.isInfoEnabled()) {
                        log.info(String.format("Platform connector endpoint \"%s\" redefined, "
                                + "using %s (instead of %s).",
                                registeredEndPointUrl,
                                configuredAttachId,
                                connector.getAttachId()));
                    }
                }

                // UNREGISTER existing version
                if (log.isInfoEnabled()) {
                    log.info(String.format("Unregistering platform connector %s for \"%s\".",
                            connector.getAttachId(), registeredEndPointUrl));
                }

                disposeOf(connector);
                it.remove();
            }

            // Register any new connectors.
            for (final UUID attachId : configuredEndPointMap.keySet()) {
                final String configuredEndPointUrl = configuredEndPointMap.get(attachId);
                // A non-null result is a connector that survived the loop above, since disposed
                // connectors were removed from this map.
                final PlatformConnector registered = registeredEndPointMap.get(configuredEndPointUrl);

                if (registered != null) {
                    // NOP, unless for logging: already registered
                    if (!attachId.equals(registered.getAttachId()) && this._registeredConnectors.containsKey(registered)) {
                        log.warn(String.format("Cannot register platform connector %s, "
                                + "endpoint \"%s\" already registered as %s.",
                                attachId, configuredEndPointUrl, registered.getAttachId()));
                    }
                    continue;
                }

                if (registeredEndPointMap.containsKey(configuredEndPointUrl)) {
                    continue;
                }

                // REGISTRATION
                final ConnectorEndPoint endPoint = attachableEndPointMap.get(attachId);

                // Build the connector
                final PlatformConnector connector = new PlatformConnector(this, endPoint, attachId);

                if (log.isInfoEnabled()) {
                    log.info(String.format("Registering platform connector %s for \"%s\".",
                            attachId, configuredEndPointUrl));
                }

                // Service properties let consumers select a connector by full URL, attachment id,
                // or protocol, host, port and base path.
                Dictionary<String, Object> properties = CommonServices.createServiceProperties(0);
                properties.put(SERVICE_ENDPOINT, configuredEndPointUrl);
                properties.put(SERVICE_ATTACHID, attachId.toString());
                properties.put(SERVICE_PROTOCOL, endPoint.getProtocol());
                properties.put(SERVICE_HOST, endPoint.getHostName());
                properties.put(SERVICE_PORT, endPoint.getHostPort());
                properties.put(SERVICE_PATH, endPoint.getBasePath());

                // The connector is registered under both connector interfaces.
                ServiceRegistration registration = this._context.getBundleContext().registerService(
                        new String[]{
                            IConnector.class.getName(),
                            IPlatformConnector.class.getName()
                        },
                        connector, properties);

                this._registeredConnectors.put(connector, registration);

                // Note: AuthnService service registration properties.endPoint must match
                // the properties.endPoint of the associated IPlatformConnector
                properties = CommonServices.createServiceProperties(0);
                properties.put("endPoint", configuredEndPointUrl);

                registration = this._context.getBundleContext().registerService(IAuthnService.class,
                        connector.getAuthenticationService(), properties);

                this._registeredAuthnServices.put(connector, registration);
            }
        }
    }

    /**
     * Removes and unregisters the authentication service, then the connector registration, then
     * disposes the connector. Each step has its own try, so a failure in one does not skip the
     * rest; a connector missing from a map makes remove return null, and the resulting exception
     * is swallowed.
     */
    private void disposeOf(final /* @Nullable */ PlatformConnector connector) {
        if (connector == null) {
            return;
        }
        try {
            this._registeredAuthnServices.remove(connector).unregister();
        } catch (final RuntimeException e) {
            // ignored
        }
        try {
            this._registeredConnectors.remove(connector).unregister();
        } catch (final RuntimeException e) {
            // ignored
        }
        try {
            connector.dispose();
        } catch (final RuntimeException e) {
            final Logger log = getLogger();
            log.error("Connector failed to clean up all resources: {}", connector, e);
        }
    }

    /* @NotNull */
    BundleContext getBundleContext() {
        return this._context.getBundleContext();
    }

    /* @NotNull */
    SecretKey requireTrustKey() throws AuthnException {

        // Reads the field once into a local, so a concurrent uninstall cannot null it between the
        // check and the return.
        final SecretKey authnTrustKeySpec = this._authnTrustKeySpec;
        if (authnTrustKeySpec == null) {
            throw new AuthnException("No trusted authentication key configured.");
        }
        return authnTrustKeySpec;
    }

    private boolean isTrustKeyInstalled() {
        return this._authnTrustKeySpec != null;
    }

    /**
     * Stores the encoded key bytes in the options, or removes them for null; processOptionsUpdate
     * rebuilds the in-memory key from those bytes when it runs.
     */
    private void setTrustKey(/* @Nullable */ final SecretKey trustKey) {
        if (trustKey == null) {
            this._options.remove(OPTION_TRUST_KEYSPEC);
            this._authnTrustKeySpec = null;

        } else {
            // Any non-AES key, whatever its algorithm name, is rejected before the option store is
            // touched.
            if (!"AES".equalsIgnoreCase(trustKey.getAlgorithm())) {
                throw new IllegalArgumentException(String.format("Expected %s key, not: %s",
                        "AES", trustKey.getAlgorithm()));
            }

            this._options.setBinary(OPTION_TRUST_KEYSPEC, trustKey.getEncoded());
            this._authnTrustKeySpec = trustKey;
        }

        updateJmxAttributes();
    }

    /**
     * Generates a fresh AES key with the provider's default key size and installs it, replacing
     * any existing key.
     */
    public void installTrustKey() throws GeneralSecurityException {

        final KeyGenerator kg = KeyGenerator.getInstance("AES");
        final SecretKey trustKey = kg.generateKey();

        setTrustKey(trustKey);
    }

    public void uninstallTrustKey() {
        setTrustKey(null);
    }

    /* @NotNull */
    IConfigService getConfigService() {
        return this._configService;
    }

    public Logger getLogger() {
        return this._configService.getSystemLogger();
    }

    /* @NotNull */
    ConnectorIO.LogLevel getAuthnFailLogLevel() {
        // valueOf needs the exact constant name, so "warn" in lower case, like a missing option,
        // gives WARN.
        ConnectorIO.LogLevel logLevel = null;
        try {
            final String option = this._options.getString(OPTION_AUTHN_FAIL_LOG_LEVEL);
            if (option != null) {
                logLevel = ConnectorIO.LogLevel.valueOf(option);
            }
        } catch (final RuntimeException e) {
            // ignore option errors...
        }
        return logLevel != null ? logLevel : ConnectorIO.LogLevel.WARN;
    }

    /**
     * Pushes all nine option-derived values to the JMX bean at once, so each caller can use it
     * after changing any single option.
     */
    private void updateJmxAttributes() {
        final JmxPlatformService jmxPlatformService = this._jmxPlatformService;
        if (jmxPlatformService != null) {
            jmxPlatformService.updateSetupInterfaceEnabled(isSetupInterfaceEnabled());
            jmxPlatformService.updateDebugInterfaceEnabled(isDebugInterfaceEnabled());
            jmxPlatformService.updateNetworkDataAutoCompressed(isDefaultDataAutoCompress());
            jmxPlatformService.updateNetworkDataFormatBinary(isDefaultDataFormatBinary());
            jmxPlatformService.updateTrustKeyInstalled(isTrustKeyInstalled());
            jmxPlatformService.updateNetworkConnectionPoolSize(getNetworkPoolSize());
            jmxPlatformService.updateNetworkConnectionTimeoutMsec(getNetworkConnectionTimeout());
            jmxPlatformService.updateNetworkSocketTimeoutMsec(getNetworkSocketTimeout());
            jmxPlatformService.updateNetworkClockDriftLimitMsec(getNetworkClockDriftLimit());
        }
    }

    /**
     * Registers the two debug HTTP services when the debug option is on and unregisters them when
     * it is off. A failed registration leaves its field null, so the next options update retries
     * it.
     */
    private void updateDebugInterfaceAvailability() {
        final Logger log = getLogger();

        final boolean enableDebugServices = isDebugInterfaceEnabled();

        // Register exported services
        if (enableDebugServices) {
            if (this._debugInvSvcReg == null) {
                final DebugInventoryCallService callSvc = new DebugInventoryCallService(this);
                try {
                    this._debugInvSvcReg = this._context.register(IAddressableService.class, callSvc);
                } catch (final RuntimeException e) {
                    // registration will be attempted again on option update.
                    log.error(String.format("Option \"%s\" enabled, but failed to register associated service (%s), due to %s",
                            OPTION_NETWORK_DEBUG_CONNECTOR, callSvc, e));
                }
            }

            if (this._debugAuthSvcReg == null) {
                final DebugAuthCallService callSvc = new DebugAuthCallService(this);
                try {
                    this._debugAuthSvcReg = this._context.register(IAddressableService.class, callSvc);
                } catch (final RuntimeException e) {
                    // registration will be attempted again on option update.
                    log.error(String.format("Option \"%s\" enabled, but failed to register associated service (%s), due to %s",
                            OPTION_NETWORK_DEBUG_CONNECTOR, callSvc, e));
                }
            }

        } else {
            if (this._debugInvSvcReg != null) {
                this._context.unregister(this._debugInvSvcReg);
                this._debugInvSvcReg = null;
            }

            if (this._debugAuthSvcReg != null) {
                this._context.unregister(this._debugAuthSvcReg);
                this._debugAuthSvcReg = null;
            }
        }

        // Change update flag, that reflects the effect of the configuration change.

        if (this._debugInvSvcReg != null) {
            // Get the non-null inventories
            final List<Inventory> inventories;
            // Only when the inventory debug service is present: each connector's current inventory
            // is collected under _lock and then flagged for update outside it, with connectors
            // lacking an inventory skipped.
            synchronized (this._lock) {
                inventories = new ArrayList<Inventory>(this._registeredConnectors.size());
                for (final PlatformConnector connector : this._registeredConnectors.keySet()) {
                    final Inventory inventory = connector.currentInventory();
                    if (inventory != null) {
                        inventories.add(inventory);
                    }
                }
            }

            for (final Inventory inventory : inventories) {
                if (inventory != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("After configuration change, update required for " + inventory);
                    }

                    inventory.setUpdatedRequired(true);
                }
            }
        }
    }

    /**
     * Always false while ConnectorServiceActivator reports another bundle's test setup, whatever
     * the option says; otherwise it defaults to false.
     */
    boolean isDebugInterfaceEnabled() {
        return !ConnectorServiceActivator.isTestingOtherBundle()
                && this._options.getBoolean(OPTION_NETWORK_DEBUG_CONNECTOR, /* default */false);
    }

    /**
     * The compare-and-write happens under _lock. Debug services and JMX are refreshed only after
     * the lock is released and only when the value actually changed.
     */
    void setDebugInterfaceEnabled(final boolean enabled) {
        if (ConnectorServiceActivator.isTestingOtherBundle()) {
            throw new UnsupportedOperationException(
                    "Connector setup interface is disabled for integration tests.");
        }
        final Logger log = getLogger();

        boolean doUpdate = false;
        synchronized (this._lock) {
            if (enabled != isDebugInterfaceEnabled()) {
                this._options.setBoolean(OPTION_NETWORK_DEBUG_CONNECTOR, enabled);
                doUpdate = true;

                if (log.isDebugEnabled()) {
                    log.debug((enabled ? "Enabled" : "Disabled") + " connector debug interface.");
                }
            }
        }

        if (doUpdate) { // notify outside the lock
            updateDebugInterfaceAvailability();
            updateJmxAttributes();
        }
    }

    /**
     * Defaults to true; forced to false in another bundle's test setup.
     */
    public boolean isSetupInterfaceEnabled() {
        return !ConnectorServiceActivator.isTestingOtherBundle()
                && this._options.getBoolean(OPTION_SETUP_INTERFACE_ENABLE, /* default */true);
    }

    /**
     * Writes only on a real change; the event is posted and JMX refreshed while _lock is held, and
     * postEvent returns without waiting for delivery.
     */
    public void setSetupInterfaceEnabled(final boolean enabled) {
        if (ConnectorServiceActivator.isTestingOtherBundle()) {
            throw new UnsupportedOperationException(
                    "Connector setup interface is disabled for integration tests.");
        }
        final Logger log = getLogger();
        synchronized (this._lock) {
            if (enabled != isSetupInterfaceEnabled()) {
                this._options.setBoolean(OPTION_SETUP_INTERFACE_ENABLE, enabled);
                if (log.isDebugEnabled()) {
                    log.debug((enabled ? "Enabled connector setup interface (available when no connector is configured)."
                            : "Disabled connector setup interface."));
                }

                postConnectorConfigUpdate();
                updateJmxAttributes();
            }
        }
    }

    public boolean isDefaultDataAutoCompress() {
        return this._options.getBoolean(OPTION_NETWORK_DATA_AUTO_COMPRESS, /* default */true);
    }

    /**
     * No validation here: the flag is stored and JMX refreshed; connectors are not notified
     * directly.
     */
    public void setDefaultDataAutoCompress(final boolean enabled) {
        this._options.setBoolean(OPTION_NETWORK_DATA_AUTO_COMPRESS, enabled);
        updateJmxAttributes();
    }

    public boolean isDefaultDataFormatBinary() {
        return this._options.getBoolean(OPTION_NETWORK_DATA_FORMAT_BINARY, /* default */true);
    }

    public void setDefaultDataFormatBinary(final boolean enabled) {
        this._options.setBoolean(OPTION_NETWORK_DATA_FORMAT_BINARY, enabled);
        updateJmxAttributes();
    }

    /**
     * A stored 0 or negative value reads as 1, and an absent option as 16.
     */
    public int getNetworkPoolSize() {
        // values below 1 are invalid
        return Math.max(1, this._options.getInt(OPTION_NETWORK_POOL_SIZE, 16));
    }

    /**
     * Rejects sizes below 1, then stores the size and applies it to every registered driver before
     * refreshing JMX.
     */
    public void setNetworkPoolSize(final int poolSize) {
        if (poolSize < 1) {
            throw new IllegalArgumentException(String.format("Option \"%s\" must be >= 1, cannot set to %d.",
                    OPTION_NETWORK_POOL_SIZE, poolSize));
        }

        this._options.setInt(OPTION_NETWORK_POOL_SIZE, poolSize);
        processConnectorDriverOptions(); // update network pool
        updateJmxAttributes();
    }

    /**
     * Stored values below 20 read as 20, and an absent option as 250.
     */
    public int getNetworkConnectionTimeout() {
        // values below 20 are invalid
        return Math.max(20, this._options.getInt(
                OPTION_NETWORK_CONNECTION_TIMEOUT, 250));
    }

    /**
     * Same lower bound as the getter; the new value is pushed to every driver together with the
     * current socket timeout.
     */
    public void setNetworkConnectionTimeout(final int connectionTimeout) {
        if (connectionTimeout < 20) {
            throw new IllegalArgumentException(String.format("Option \"%s\" must be >= %d, cannot set to %d.",
                    OPTION_NETWORK_CONNECTION_TIMEOUT, 20, connectionTimeout));
        }

        this._options.setInt(OPTION_NETWORK_CONNECTION_TIMEOUT, connectionTimeout);
        processConnectorDriverOptions(); // update network pool
        updateJmxAttributes();
    }

    /**
     * Stored values below 20 read as 20, and an absent option as 5000.
     */
    public int getNetworkSocketTimeout() {
        // values below 20 are invalid
        return Math.max(20, this._options.getInt(
                OPTION_NETWORK_SOCKET_TIMEOUT, 5000));
    }

    public void setNetworkSocketTimeout(final int socketTimeout) {
        if (socketTimeout < 20) {
            throw new IllegalArgumentException(String.format("Option \"%s\" must be >= %d, cannot set to %d.",
                    OPTION_NETWORK_SOCKET_TIMEOUT, 20, socketTimeout));
        }

        this._options.setInt(OPTION_NETWORK_SOCKET_TIMEOUT, socketTimeout);
        processConnectorDriverOptions(); // update network pool
        updateJmxAttributes();
    }

    /**
     * A stored -5 reads as 0, and an absent option as 20; the setter below changes no drivers.
     */
    public int getNetworkClockDriftLimit() {
        // negative values are invalid
        return Math.max(0, this._options.getInt(OPTION_NETWORK_CLOCK_DRIFT_LIMIT, 20));
    }

    public void setNetworkClockDriftLimit(final int clockDriftLimit) {
        if (clockDriftLimit < 0) {
            throw new IllegalArgumentException(String.format("Option \"%s\" must be >= 0, cannot set to %d.",
                    OPTION_NETWORK_CLOCK_DRIFT_LIMIT, clockDriftLimit));
        }

        this._options.setInt(OPTION_NETWORK_CLOCK_DRIFT_LIMIT, clockDriftLimit);
        updateJmxAttributes();
    }

    /**
     * Returns the value cached by processOptionsUpdate, so a value written by
     * setDataDiskCacheThreshold shows here only after that method has run.
     */
    public int getDataDiskCacheThreshold() {
        return this._optionDiskCacheThreshold;
    }

    /**
     * Accepts only positive multiples of 4096, such as 4096 or 8192; 0, negative values and 5000
     * are rejected.
     */
    public void setDataDiskCacheThreshold(final int diskCacheThreshold) {
        if (diskCacheThreshold <= 0 || (diskCacheThreshold % 4096) != 0) {
            throw new IllegalArgumentException(String.format("Option \"%s\" must be a positive multiple of %d, was %d.",
                    OPTION_NETWORK_DATA_DISK_CACHE_THRESHOLD, 4096, diskCacheThreshold));
        }

        this._options.setInt(OPTION_NETWORK_DATA_DISK_CACHE_THRESHOLD, diskCacheThreshold);
    }

    public ObjectMapper getSharedJsonMapper() {
        return this._sharedJsonMapper;
    }

    public ObjectMapper getSharedBsonMapper() {
        return this._sharedBsonMapper;
    }

    /**
     * Counts and change times of the three stores, read without _lock.
     */
    int getOptionsKeyCount() {
        return this._options.getPropertyCount();
    }

    long getOptionsChangeTime() {
        return this._optionsChanged.get();
    }

    int getEndPointConfigKeyCount() {
        return this._endPointConfig.getPropertyCount();
    }

    long getEndPointConfigChangeTime() {
        return this._endPointConfigChanged.get();
    }

    int getAliasConfigKeyCount() {
        return this._aliasConfig.getPropertyCount();
    }

    long getAliasConfigChangeTime() {
        return this._aliasConfigChanged.get();
    }

    /**
     * Read without _lock, so it may be taken during an update.
     */
    int getRegisteredConnectorCount() {
        return this._registeredConnectors.size();
    }

    /**
     * Matches by connector.toString(), the same string that keys registeredEndPointMap in
     * updatePlatformConnectors.
     */
    PlatformConnector getRegisteredConnector(/* @NotNull */ final String endPointUrl) {
        if (endPointUrl == null) {
            throw new NullPointerException("endPointUrl");
        }

        synchronized (this._lock) {
            for (final PlatformConnector connector : this._registeredConnectors.keySet()) {
                if (endPointUrl.equals(connector.toString())) {
                    return connector;
                }
            }

            return null;
        }
    }

    /**
     * updatePlatformConnectors registers at most one connector per attachment id; the assertion
     * checks this when assertions are on.
     */
    PlatformConnector getRegisteredConnector(/* @NotNull */ final UUID attachId) {
        if (attachId == null) {
            throw new NullPointerException("attachId");
        }

        PlatformConnector match = null;
        synchronized (this._lock) {
            for (final PlatformConnector connector : this._registeredConnectors.keySet()) {
                if (attachId.equals(connector.getAttachId())) {
                    assert match == null : "attachID conflict for {" + attachId + "} in registered connectors";
                    match = connector;
                }
            }

            return match;
        }
    }

    /**
     * Only warns: a connector pointing at this server's own HTTP endpoint is still added.
     */
    private void warnIfReflexiveConnector(/* @NotNull */ ConnectorEndPoint endPoint) {
        final Logger log = getLogger();

        if (endPoint.matches(this._configService.getServerEndPoint())) {
            log.warn("Adding a connector referring to the embedded HTTP server is not recommended: " + endPoint);
        }
    }

    /**
     * Resolves the URL through the aliases, ignores it if a registered connector already has that
     * endpoint, and otherwise stores it under a new random attachment id and re-syncs connectors.
     */
    public void addConnector(/* @NotNull */ final String connectorEndPoint) {
        final Logger log = getLogger();

        synchronized (this._lock) {
            // A null argument reaches the IHttpEndPoint overload as null and fails there with
            // IllegalArgumentException; an invalid URL fails in the ConnectorEndPoint constructor.
            final IHttpEndPoint endPoint = getPreferredEndPoint(connectorEndPoint);
            assert endPoint instanceof ConnectorEndPoint : "expected instanceof ConnectorEndPoint, got "
                    + (endPoint != null ? endPoint.getClass() : "null");

            warnIfReflexiveConnector((ConnectorEndPoint) endPoint);

            for (final PlatformConnector connector : this._registeredConnectors.keySet()) {
                // Duplicates are detected by endpoint equality with registered connectors only, so
                // an endpoint present in the store but not registered is not caught here.
                if (connector.toEndPoint().equals(endPoint)) {
                    log.warn(String.format("Connector endpoint \"%s\" already added (as \"%s\"), ignoring.",
                            connectorEndPoint, connector));
                    return;
                }
            }

            final UUID attachId = UUID.randomUUID();
            final String configuredEndPointUrl = endPoint.toString();

            // add the endpoint to the config store
            if (log.isInfoEnabled()) {
                if (configuredEndPointUrl.equals(connectorEndPoint)) {
                    log.info(String.format("Adding platform connector: \"%s\".",
                            configuredEndPointUrl));

                } else {
                    log.info(String.format("Adding platform connector: \"%s\" (alias for \"%s\").",
                            configuredEndPointUrl, connectorEndPoint));
                }
            }

            // The new id is written before re-syncing, so updatePlatformConnectors sees it as a
            // configured entry with no connector and registers it.
            this._endPointConfig.setString(attachId.toString(), configuredEndPointUrl);
            updatePlatformConnectors(); // also updated in platformService cfgListener callback
        }
    }

    /**
     * Imports a connector descriptor from the stream. An explicit non-empty URL overrides the
     * descriptor's endpoint, the descriptor's version is checked against its compatibility bounds,
     * and the alias-resolved endpoint is stored under the descriptor's attachment id.
     */
    public void addConnector(/* @Nullable */ final String connectorEndPoint,
            /* @NotNull */ final InputStream stream) throws IOException {

        final Logger log = getLogger();
        if (this._disposed) {
            throw new IOException("Obsolete PlatformService instance cannot add connector.");
        }

        // Allow null/empty endpoint value to be ignored
        final String endPointUrl = ("".equals(connectorEndPoint) ? null : connectorEndPoint);
        // An invalid explicit URL throws here, before the stream is read.
        ConnectorEndPoint specifiedEndPoint = (endPointUrl != null
                ? new ConnectorEndPoint(endPointUrl) : null);

        //
        // Import the descriptor
        final ConnectorDescriptor descriptor = new ConnectorDescriptor(this, stream);

        //
        // Determine the endpoint
        if (specifiedEndPoint == null) {
            specifiedEndPoint = descriptor.getEndPoint();

        } else if (log.isInfoEnabled()) {
            log.info(String.format("Importing connector %s; "
                    + "overriding imported endpoint \"%s\" with \"%s\".",
                    descriptor.getAttachId(),
                    descriptor.getEndPoint(),
                    specifiedEndPoint));
        }

        //
        // Connector version compatibility check
        final Version importedVersion = descriptor.getAttachVersion();
        final Version minInc = descriptor.getCompatibilityInclusiveLowerBound();
        final Version maxExc = descriptor.getCompatibilityExclusiveUpperBound();

        // The accepted range is lower bound inclusive and upper bound exclusive. Example: with
        // bounds 1.0.0 and 2.0.0, version 1.5.0 passes, while 0.9.0 and 2.0.0 are rejected.
        if (minInc == null || maxExc == null) {
            throw new IOException("Cannot determine compatibility with imported connector version "
                    + descriptor.getAttachVersion());

        } else if (minInc.compareTo(importedVersion) > 0) {
            throw new IOException(String.format("Imported connector version was %s, "
                    + "minimum supported version for import is: %s", importedVersion, minInc));

        } else if (maxExc.compareTo(importedVersion) <= 0) { // i.e., if importedVersion >= maxVersion
            throw new IOException(String.format("Imported connector version was %s, "
                    + "cannot import version %s or later.", importedVersion, maxExc));
        }

        synchronized (this._lock) {
            final ConnectorEndPoint preferredEndPoint
                    = (ConnectorEndPoint) getPreferredEndPoint(specifiedEndPoint);

            warnIfReflexiveConnector(preferredEndPoint);

            if (log.isInfoEnabled()) {
                if (preferredEndPoint.equals(specifiedEndPoint)) {
                    log.info(String.format("Importing platform connector %s: \"%s\".",
                            descriptor.getAttachId(), preferredEndPoint));

                } else {
                    log.info(String.format("Importing platform connector %s: \"%s\" (alias for \"%s\").",
                            descriptor.getAttachId(), preferredEndPoint, specifiedEndPoint));
                }
            }

            // Keyed by the descriptor's attachment id, so importing the same descriptor again
            // overwrites its entry; the same URL under another id is later dropped by the
            // duplicate rule in updatePlatformConnectors.
            this._endPointConfig.setString(descriptor.getAttachId().toString(), preferredEndPoint.toString());
            updatePlatformConnectors(); // also updated in platformService cfgListener callback
        }
    }

    /**
     * The string is parsed first, so an invalid URL throws before any store is touched.
     */
    public void removeConnector(final /* @NotNull */ String connectorEndPoint) {
        removeConnector(new ConnectorEndPoint(connectorEndPoint));
    }

    /**
     * Accepts any IHttpEndPoint: a ConnectorEndPoint directly, a PlatformConnector through its
     * endpoint, and anything else through its string form; the result is then resolved through the
     * aliases.
     */
    public void removeConnector(final /* @NotNull */ IHttpEndPoint connectorEndPoint) {
        if (connectorEndPoint == null) {
            throw new IllegalArgumentException("Cannot remove connector (specified endpoint cannot be null).");
        }
        final Logger log = getLogger();

        ConnectorEndPoint endPointImpl = (connectorEndPoint instanceof ConnectorEndPoint
                ? (ConnectorEndPoint) connectorEndPoint : null);

        if (endPointImpl == null) {
            if (connectorEndPoint instanceof PlatformConnector) {
                endPointImpl = ((PlatformConnector) connectorEndPoint).toEndPoint();

            } else {
                endPointImpl = new ConnectorEndPoint(ConnectorEndPoint.toString(connectorEndPoint));
            }
        }

        // Remove all the configured endpoints matching the
        // (preferred) endpoint URL.
        endPointImpl = (ConnectorEndPoint) getPreferredEndPoint(endPointImpl);
        // Entries are matched by exact string against stored values, which are in canonical form
        // when written by this class, and every attachment id holding that URL is removed.
        final String endPointUrl = endPointImpl.toString();

        int count = 0;
        synchronized (this._lock) {
            for (final String itemAttachId : this._endPointConfig.getPropertyNames()) {
                final String itemUrl = this._endPointConfig.getString(itemAttachId);
                if (endPointUrl.equals(itemUrl)) {
                    this._endPointConfig.remove(itemAttachId);
                    ++count;

                    if (log.isInfoEnabled()) {
                        log.info(String.format("Removed platform connector %s: %s",
                                itemAttachId, itemUrl));
                    }
                }
            }
        }

        // Connectors are re-synced only when something was removed.
        if (count > 0) {
            // Update connectors and services.
            updatePlatformConnectors();
        }
    }

    /**
     * Defines, replaces or removes the alias whenEndPoint to useEndPoint. Defining an alias also
     * rewrites matching endpoint entries and re-syncs connectors at once, while removing one
     * touches only the alias store, so entries already rewritten keep the preferred URL.
     */
    public void setPreferredEndPoint(/* @NotNull */ String whenEndPoint, /* @Nullable */ String useEndPoint) {
        final Logger log = getLogger();

        // Canonicalize the parameter
        final ConnectorEndPoint wep = new ConnectorEndPoint(whenEndPoint);
        whenEndPoint = wep.toString();

        if (useEndPoint == null) {
            // Remove the alias and log
            boolean removed = false;
            synchronized (this._lock) {
                if (this._aliasConfig.hasProperty(whenEndPoint)) {
                    this._aliasConfig.remove(whenEndPoint);

                    assert !this._aliasConfig.hasProperty(whenEndPoint)
                            : "failed to remove connector endpoint " + whenEndPoint;
                    removed = true;
                }
            }

            if (log.isInfoEnabled()) {
                if (removed) {
                    log.info("Removed connector endpoint alias; de-activating automatic replacement of "
                            + whenEndPoint);

                } else {
                    log.info("No connector endpoint alias to de-activate for " + whenEndPoint);
                }
            }

        } else {
            final ConnectorEndPoint uep = new ConnectorEndPoint(useEndPoint);
            if (wep.equals(uep)) {
                throw new IllegalArgumentException("Cannot use \"" + whenEndPoint
                        + "\" as an alias for itself.");
            }
            useEndPoint = uep.toString();

            // Check against replacement-loop conditions
            synchronized (this._lock) {
                // (1) the preferred endpoint must not itself be replaceable
                final List<IHttpEndPoint> replaceableEndPoints = getReplaceableEndPoints();
                // Rule (1) example: with A→B defined, setPreferredEndPoint(C, A) fails because A
                // is already replaceable. Rule (2): setPreferredEndPoint(B, C) fails because B is
                // already a preferred value. Together they keep aliases one level deep, matching
                // aliasConfigIntegrityCheck.
                if (replaceableEndPoints.contains(uep)) {
                    final String uepIsAliasFor = this._aliasConfig.getString(useEndPoint);
                    throw new IllegalStateException(String.format("Cannot use \"%s\" as an alias for \"%s\", "
                            + "is already the preferred connector endpoint for \"%s\".",
                            useEndPoint, whenEndPoint, uepIsAliasFor));
                }

                // (2) the replaceable endpoint must not already be a preferred endpoint
                for (final String replaceableEndPointUrl : this._aliasConfig.getPropertyNames()) {
                    if (whenEndPoint.equals(this._aliasConfig.getString(replaceableEndPointUrl))) {
                        throw new IllegalStateException(String.format("Cannot use \"%s\" as an alias for \"%s\", "
                                + "is already the preferred connector endpoint for \"%s\".",
                                useEndPoint, whenEndPoint, replaceableEndPointUrl));
                    }
                }

                this._aliasConfig.setString(whenEndPoint, useEndPoint);
                if (log.isInfoEnabled()) {
                    log.info(String.format("Defined \"%s\" as replaceable connector endpoint alias for \"%s\".",
                            whenEndPoint, useEndPoint));
                }

                // Apply the relocation immediately:
                for (final String cfgEndPointAttachId : this._endPointConfig.getPropertyNames()) {
                    // Ignore invalid endpoint keys (endpoint keys are UUIDs)
                    if (!checkConnectorKeyForAliasConfig(cfgEndPointAttachId)) {
                        continue;
                    }

                    // Exact string comparison with the canonical whenEndPoint; entries stored in
                    // another spelling of the same URL are not rewritten here.
                    final String cfgEndPointUrl = this._endPointConfig.getString(cfgEndPointAttachId);
                    if (whenEndPoint.equals(cfgEndPointUrl)) {
                        this._endPointConfig.setString(cfgEndPointAttachId, useEndPoint);

                        log.warn(String.format("Redefined platform connector %s: "
                                + "replaced endpoint \"%s\" with \"%s\".",
                                cfgEndPointAttachId, cfgEndPointUrl, useEndPoint));
                    }
                }

                updatePlatformConnectors();
            }
        }
    }

    /**
     * Returns whether the key parses as a UUID, logging at debug level when it does not; both
     * endpoint rewrite loops use it to skip foreign keys.
     */
    private boolean checkConnectorKeyForAliasConfig(final String cfgEndPointAttachId) {
        final Logger log = getLogger();

        try {
            UUID.fromString(cfgEndPointAttachId);
            return true;

        } catch (final IllegalArgumentException e) {
            if (log.isDebugEnabled()) {
                log.debug("Cannot check alias configuration for invalid connector endpoint key: "
                        + cfgEndPointAttachId);
            }
            return false;
        }
    }

    /**
     * A null argument is passed on as null, so the other overload throws IllegalArgumentException.
     */
    public IHttpEndPoint getPreferredEndPoint(final /* @Nullable */ String whenEndPoint) {
        return getPreferredEndPoint(whenEndPoint != null ? new ConnectorEndPoint(whenEndPoint) : null);
    }

    /**
     * Looks up one alias level only. Without an alias it returns the argument itself, which
     * callers rely on for an identity check. With an alias it returns the registered connector's
     * endpoint object when one has that URL, and otherwise a new endpoint parsed from the
     * preferred URL.
     */
    public IHttpEndPoint getPreferredEndPoint(final /* @NotNull */ IHttpEndPoint whenEndPoint) {
        if (whenEndPoint == null) {
            throw new IllegalArgumentException("Cannot get preferred connector endpoint for null");
        }
        // Lookup from replaceable-type endpoint key
        final String replaceableUrl = ConnectorEndPoint.toString(whenEndPoint);
        final String preferredUrl = this._aliasConfig.getString(replaceableUrl);

        if (preferredUrl == null) {
            // not set -> same as specified!
            return whenEndPoint;
        }

        try {
            // The map is read without _lock; if it changes mid-iteration, the search is abandoned
            // and a new endpoint is built instead.
            for (final PlatformConnector connector : this._registeredConnectors.keySet()) {
                final ConnectorEndPoint endPoint = connector.toEndPoint();
                if (preferredUrl.equals(endPoint.toString())) {
                    return endPoint;
                }
            }

        } catch (final ConcurrentModificationException e) {
            // ignore concurrent updates of the registered connectors
        }

        // preferred endpoint is not registered
        return new ConnectorEndPoint(preferredUrl);
    }

    /**
     * Returns the alias keys as endpoints; keys that no longer parse are logged and left out.
     */
    public List<IHttpEndPoint> getReplaceableEndPoints() {
        final List<String> replaceableUrls = this._aliasConfig.getPropertyNames();

        if (replaceableUrls.isEmpty()) {
            return Collections.<IHttpEndPoint>emptyList();
        }

        final Logger log = getLogger();
        final List<IHttpEndPoint> endPoints = new ArrayList<IHttpEndPoint>(replaceableUrls.size());

        for (final String url : replaceableUrls) {
            try {
                endPoints.add(new ConnectorEndPoint(url));

            } catch (final RuntimeException e) {
                log.error(String.format(
                        "Failed to deserialize replaceable endpoint \"%s\", due to %s",
                        url, e));
            }
        }

        return endPoints;
    }

    /**
     * Linear scan that returns the first key, in the map's iteration order, whose value equals the
     * given value, or null if none; with a TreeMap that is the lowest matching key.
     */
    static <K, V> K keyForValue(final /* @NotNull */ Map<K, V> map,
            final /* @NotNull */ V value) {

        if (map == null) {
            throw new IllegalArgumentException("map required");
        }
        if (value == null) {
            throw new IllegalArgumentException("value required");
        }

        for (final K k : map.keySet()) {
            final V v = map.get(k);
            if (value.equals(v)) {
                return k;
            }
        }

        return null;
    }

    /**
     * Summarizes the bundle and the three counts. Any RuntimeException, such as reading a store
     * nulled by dispose, falls back to Object.toString().
     */
    @Override
    public String toString() {
        try {
            Bundle bundle = this._context.getBundleContext().getBundle();
            return String.format("%s[%s;version=%s;registeredConnectorCount:=%s;endPointCount:=%s;aliasCount:=%s]",
                    IPlatformService.class.getSimpleName(),
                    bundle.getSymbolicName(),
                    bundle.getVersion(),
                    this._registeredConnectors.size(),
                    this._endPointConfig.getPropertyCount(),
                    this._aliasConfig.getPropertyCount());

        } catch (final RuntimeException e) {
            return super.toString();
        }
    }
}
