/*
 * Runs the configuration side of the host for plugin bundles: it holds the system configuration
 * store, the media type service and the named file stores, and it watches the host configuration
 * folder for external edits. File watcher callbacks go through processExternalUpdate or
 * processExternalDelete. These reload the matching store or fan resource events out to every
 * registered proxy, and postFileEvent mirrors each change on EventAdmin. Edits to the system store
 * re-derive the server endpoint and the signal call service, then post "jalvelix/config/update". A
 * shared lock guards the proxy set, the store map and the callback list, and dispose turns every
 * later entry point into a no-op through the volatile disposed flag.
 */
package vsh.system.config;

import fr.alnetix.jalvelix.api.config.ConfigException;
import fr.alnetix.jalvelix.api.config.IConfigResource;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.config.IConfigServiceEventListener;
import fr.alnetix.jalvelix.api.config.IConfigStore;
import fr.alnetix.jalvelix.api.config.IConfigStoreEventListener;
import fr.alnetix.jalvelix.api.config.ResourceType;
import fr.alnetix.jalvelix.api.fs.FileEventType;
import fr.alnetix.jalvelix.api.fs.IMediaType;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IHttpEndPoint;
import fr.alnetix.jalvelix.common.CommonIO;
import fr.alnetix.jalvelix.common.CommonServices;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;

import jalvelix.host.HostFileEvent;
import jalvelix.host.HostFileEventListener;
import jalvelix.host.IHostConnector;
import jalvelix.host.IHostFileWatcher;

/**
 * Configuration service implementation for plugin bundles running in
 * JalveLix.
 * <p>
 * <b>Proxies:</b><br/>Plugin bundles access configuration stores and resources
 * through {@link ProxyConfigService} instances: this service keeps track of
 * them and forwards configuration resource updates to them.
 *
 * @see ProxyConfigService
 * @see ConfigBundleActivator
 */
public final class ConfigService implements IConfigService {

    /**
     * Store names may contain only letters (either case), digits, '-', '_' and '.'. For example
     * "my-store.v2" matches, while "a/b" or a name with a space is rejected by
     * createConfigStoreImpl.
     */
    static final Pattern CONFIG_STORE_FILENAME_REGEX = Pattern.compile( "^[-_\\.a-z0-9]+$", Pattern.CASE_INSENSITIVE );

    /**
     * Resource extensions must be three or four lowercase letters; the constructor drops any
     * ResourceType whose extension fails this test.
     */
    private static final Pattern CONFIG_RESOURCE_FILE_EXTENSION_REGEX = Pattern.compile( "^[a-z]{3,4}$" );

    public static final String CONFIG_SERVER_PROTOCOL = "server.protocol";
    public static final String CONFIG_SERVER_HOSTNAME = "server.hostname";
    public static final String CONFIG_SERVER_PORT = "server.port";
    public static final String CONFIG_SERVER_PATH = "server.path";
    public static final String CONFIG_SERVER_USING_SESSION_COOKIES = "server.using-session-cookies";
    public static final String CONFIG_SERVER_SESSION_TIMEOUT = "server.session-timeout";

    /**
     * Read through isServerSignalUriEnabled; its value decides whether updateSignalCallService
     * keeps the SignalCallService registered.
     */
    public static final String CONFIG_SERVER_SIGNAL_URI_ENABLED = "server.signal.uri-enabled";

    static final String EVENT_TOPIC_CONFIG_WATCHER = "jalvelix/config/watch";

    /**
     * Guards _proxies, _cfgStoreMap and _cfgStoreCallbacks, and serialises dispose with store
     * creation and removal.
     */
    final Object/*!*/ _lock;

    private final BundleContext/*!*/ _ctx;
    private final IHostConnector/*!*/ _host;
    private final Map<String, FileConfigStore>/*!*/ _cfgStoreMap;

    private final IHostFileWatcher _cfgDirWatcher;

    private final FileConfigStore/*!*/ _appCfg;
    private final MediaTypeService/*!*/ _mediaTypesSvc;
    /**
     * Last-modified threshold for the system store: processSystemConfigUpdate posts only for
     * changes strictly later than this, so the constructor's own initial writes raise no update
     * event.
     */
    private volatile long _appCfgEventsAfter;

    private volatile ConfigServerEndPoint _serverEndPoint;

    private volatile boolean _disposed;

    /**
     * Only stored and returned in this class; nothing here reads it to change behaviour.
     */
    private volatile boolean _externalUpdatePriority;

    private final List<ConfigStoreNotificationCallback> _cfgStoreCallbacks;

    /**
     * Proxies that receive configuration resource events; getCurrentProxies copies it so events
     * are dispatched outside the lock.
     */
    private final THashSet<ProxyConfigService>/*!*/ _proxies;

    /**
     * Built once in the constructor and only read afterwards, which is why lookups in it take no
     * lock.
     */
    private final Map<String, ResourceType>/*!*/ _resourceTypes;

    private SignalHandler _signalHandlerSvcObj;
    private ServiceRegistration<EventHandler> _signalHandlerSvcReg;

    private SignalCallService _signalCallSvcObj;
    private ServiceRegistration<IAddressableService> _signalCallSvcReg;

    ConfigService(final IHostConnector/*!*/ hostConnector, final BundleContext/*!*/ bundleContext) {

        // Assertions only; with assertions disabled a null argument fails later, on first use.
        assert (hostConnector != null) : "required hostConnector:IHostConnector";
        assert (bundleContext != null) : "required bundleContext:BundleContext";

        _lock = new Object();
        _disposed = false;
        _externalUpdatePriority = false;

        _host = hostConnector;
        _ctx = bundleContext;
        _cfgStoreMap = new THashMap<>();
        _cfgStoreCallbacks = new ArrayList<>();
        _proxies = new THashSet<>( 19 );

        {
            // Maps each allowed file extension to its ResourceType so that watcher events can be
            // resolved by extension alone.
            final EnumSet<ResourceType> types = EnumSet.allOf( ResourceType.class );
            final THashMap<String, ResourceType> map = new THashMap<>( types.size() );
            for (ResourceType t : types) {
                final String extn = ProxyConfigResource.toExtension( t, false );
                // "xml" is kept out because .xml files are configuration stores; for example
                // "json" would be mapped, while "xml" or a two-letter extension is logged as an
                // error and skipped.
                if (!extn.equals( "xml" ) && CONFIG_RESOURCE_FILE_EXTENSION_REGEX.matcher( extn ).matches()) {
                    map.put( extn, t );
                }
                else {
                    getSystemLogger().error( "Filename extension \".{}\" not allowed for configuration resources.",
                    extn );
                }
            } //for
            _resourceTypes = map;
        }

        // Configuration directory watch:
        _cfgDirWatcher = this.createConfigDirWatcher( hostConnector );

        // System configuration:
        _appCfgEventsAfter = 0L;
        // The store must exist before the getServer* calls below, because they all read from
        // _appCfg.
        _appCfg = new FileConfigStore( this , "config-system" , event -> this.processSystemConfigUpdate() );
        // Each key is written back with the value read from the store (or its default), so
        // afterwards the store holds explicit values for all seven server keys.
        _appCfg.setString( CONFIG_SERVER_PROTOCOL , this.getServerProtocol() );
        _appCfg.setString( CONFIG_SERVER_HOSTNAME , this.getServerHostName() );
        _appCfg.setInt( CONFIG_SERVER_PORT , this.getServerHostPort() );
        _appCfg.setString( CONFIG_SERVER_PATH , this.getServerContextPath() );
        _appCfg.setInt( CONFIG_SERVER_SESSION_TIMEOUT , this.getServerSessionTimeout() );
        _appCfg.setBoolean( CONFIG_SERVER_USING_SESSION_COOKIES , this.isServerUsingSessionCookies() );
        _appCfg.setBoolean( CONFIG_SERVER_SIGNAL_URI_ENABLED , this.isServerSignalUriEnabled() );
        // Builds the endpoint from the values just written, before auto-store is switched on.
        this.updateServerEndPoint();
        _appCfg.setAutoStoreEnabled( true );
        // Takes the threshold after auto-store is enabled, so only later modifications count as
        // real updates in processSystemConfigUpdate.
        _appCfgEventsAfter = _appCfg.getLastModified();

        _mediaTypesSvc = new MediaTypeService( this );

        // Configuration service events:
        {
            // Subscribes a SignalHandler to every topic under "jalvelix/signal/".
            final Dictionary<String, Object> signalHandlerProperties = CommonServices.createServiceProperties( 0 );
            signalHandlerProperties.put( EventConstants.EVENT_TOPIC , "jalvelix/signal/*" );
            _signalHandlerSvcObj = new SignalHandler( this );
            _signalHandlerSvcReg = bundleContext.registerService( EventHandler.class , _signalHandlerSvcObj ,
            signalHandlerProperties );
        }

        // Runs last, since it depends on the signal URI flag that was just stored.
        this.updateSignalCallService();
    }

    /**
     * Calling this repeatedly has no extra effect: when enabled it registers only if nothing is
     * registered and the service is not disposed, and when disabled it unregisters only an
     * existing registration.
     */
    private void updateSignalCallService() {

        if (this.isServerSignalUriEnabled()) {
            if ((_signalCallSvcReg == null) && !_disposed) {
                _signalCallSvcObj = new SignalCallService( this );
                _signalCallSvcReg = _ctx.registerService( IAddressableService.class , _signalCallSvcObj , null );
            }
        }
        else if (_signalCallSvcReg != null) {
            ConfigBundleActivator.safeUnregister( _signalCallSvcReg );
            _signalCallSvcObj = null;
            _signalCallSvcReg = null;
        }
    }

    /**
     * A RuntimeException from ConfigServerEndPoint (rejected protocol, host, port or path) is
     * logged and leaves the endpoint null, so getServerEndPoint then returns null instead of stale
     * values.
     */
    private void updateServerEndPoint() {

        final Logger log = this.getSystemLogger();
        try {
            _serverEndPoint = new ConfigServerEndPoint( this.getServerProtocol() ,
            this.getServerHostName() , this.getServerHostPort() ,
            this.getServerContextPath() );
            log.trace( "Server endpoint configuration set as {}" , _serverEndPoint );
        }
        catch (RuntimeException e) {
            log.error( "Failed to validate server endpoint configuration, due to {}" , Objects.toString( e ) );
            _serverEndPoint = null;
        }
    }

    /**
     * Listener of the system store: it re-derives the endpoint and the signal call service, then
     * announces the change on EventAdmin.
     */
    private void processSystemConfigUpdate() {

        final Logger log = this.getSystemLogger();

        // Disposing this service means it should not send any notifications: discarding!
        if (_disposed) {
            log.trace( "Ignoring \"{}\" update, configuration store disposed." ,
            "config-system" );
            return;
        }

        // While the constructor has not yet assigned _appCfg, a listener call made during store
        // creation sees null here.
        final FileConfigStore appCfg = _appCfg;
        if (appCfg == null) {
            log.trace(
            "Not posting {} using EventAdmin service: configuration store is not ready yet." ,
            "jalvelix/config/update" );
            return;
        }

        // Only send update if the file was modified after what we see it as "last modified"
        if (_appCfgEventsAfter >= appCfg.getLastModified()) {
            if (log.isTraceEnabled()) {
                log.trace( String.format(
                "Not posting %s using EventAdmin service: updates must be later than \"last modified\" time of %s.%s (currently %tFT%<tT.%<tL)." ,
                "jalvelix/config/update" ,
                "config-system" , "xml" ,
                appCfg.getLastModified() ) );
            }
            return;
        }

        // Endpoint and signal service are refreshed before the event is posted, so listeners
        // reacting to it see the new values.
        this.updateServerEndPoint();
        this.updateSignalCallService();

        // EventAdmin is optional: when it is not registered, the update is applied locally but no
        // event is posted.
        final ServiceReference<EventAdmin> evtAdmSvcRef = _ctx.getServiceReference( EventAdmin.class );
        if (null != evtAdmSvcRef) {
            final EventAdmin evtAdm = _ctx.getService( evtAdmSvcRef );
            if (null != evtAdm) {
                try {
                    final Map<String, Object> properties = new THashMap<>( 4 );
                    properties.put( "time" , System.currentTimeMillis() );
                    // postEvent delivers asynchronously; the event carries only the posting time,
                    // so receivers must re-read the configuration.
                    evtAdm.postEvent( new org.osgi.service.event.Event( "jalvelix/config/update" ,
                    properties ) );

                    log.trace( "Posted {} using EventAdmin service." ,
                    "jalvelix/config/update" );
                }
                catch (Exception e) {
                    log.warn( "Failed to post {} using EventAdmin service: {}" ,
                    "jalvelix/config/update" , Objects.toString( e ) );
                }
                finally {
                    // Releases the service reference whether posting succeeded or not.
                    _ctx.ungetService( evtAdmSvcRef );
                }
            }
        }
    }

    // Handling externally updated configuration files
    //-------------------------------------------------------------

    private IHostFileWatcher createConfigDirWatcher(final IHostConnector/*!*/ hostConnector) {

        // Returns null when the host cannot supply a watcher or when setup throws; the service
        // then runs without reacting to external file changes.
        final Logger log = this.getSystemLogger();

        final String cfgDirPath = hostConnector.getConfigFolderPath();
        IHostFileWatcher cfgDirWatcher = null;

        try {
            final File cfgDir = new File( cfgDirPath );
            // A folder that cannot be created is only warned about; the watcher is still requested
            // for it.
            if (!cfgDir.isDirectory() && !cfgDir.mkdirs()) {
                log.warn( "Cannot access (or create) directory: {}" , cfgDir.getAbsolutePath() );
            }

            cfgDirWatcher = hostConnector.createFileWatcher( cfgDir );
            if (cfgDirWatcher != null) {
                // The listener is attached before watching starts, so no early event arrives
                // without a listener to handle it.
                cfgDirWatcher.addFileEventListener( new HostFileEventListener()
                {
                    @Override
                    public void fileCreated(final HostFileEvent evt) {
                        processExternalUpdate( evt , FileEventType.CREATED );
                        postFileEvent( evt , FileEventType.CREATED );
                    }

                    @Override
                    public void fileModified(final HostFileEvent evt) {
                        processExternalUpdate( evt , FileEventType.MODIFIED );
                        postFileEvent( evt , FileEventType.MODIFIED );
                    }

                    @Override
                    public void fileDeleted(final HostFileEvent evt) {
                        // Deletions of names ending in "xml" skip processExternalDelete: store
                        // files are not reloaded on deletion, only reported on EventAdmin.
                        if (!evt.getTargetFile().getName().endsWith( "xml" )) {
                            processExternalDelete( evt );
                        }
                        postFileEvent( evt , FileEventType.DELETED );
                    }

                } );

                // Only files accepted by isFileWatchable generate events.
                cfgDirWatcher.startWatching( (pathname) -> isFileWatchable( pathname.getName() ) );
                log.info( "Watching \"{}\" for runtime configuration file changes." ,
                    cfgDirPath );
            }
            else {
                log.warn( "FileWatcher disabled: cannot monitor runtime changes to configuration files in: {}" ,
                cfgDirPath );
            }
        }
        catch (Exception e) {
            log.error(
                "Cannot monitor runtime changes to configuration files in \"{}\": failed to set up FileWatcher: {}" ,
                cfgDirPath , Objects.toString( e ) );
        }

        // May be null; dispose checks for that before stopping.
        return cfgDirWatcher;
    }

    /**
     * Accepts non-hidden names whose extension is "xml" or a registered resource extension. For
     * example "theme.json" passes if "json" is registered, while ".theme.json" and "notes.txt"
     * (when "txt" is not registered) are rejected.
     */
    private boolean isFileWatchable(final String fileName) {

        if ((fileName == null) || fileName.isEmpty() || (fileName.charAt( 0 ) == '.'))
            return false;

        final String extn = CommonIO.toFileExtension( fileName );
        return (extn != null) && (("xml".equals( extn ))
            || _resourceTypes.containsKey( extn ));
    }

    /**
     * The flag is set before taking the lock, so proxyAdded, proxyRemoved and the external update
     * handlers start ignoring calls at once.
     */
    void dispose() {

        if (_disposed) return;
        _disposed = true;

        final Logger log = this.getSystemLogger();

        synchronized (_lock) {
            // Configuration directory watch
            if (_cfgDirWatcher != null && _cfgDirWatcher.isWatching()) {
                try {
                    // The watcher is stopped first so that no external update reaches stores while
                    // they are being disposed.
                    _cfgDirWatcher.stopWatching();
                    log.info( "Stopped watching \"{}\" for runtime configuration file changes." ,
                        _cfgDirWatcher.getWatchedDirectory().getAbsolutePath() );
                }
                catch (IOException | RuntimeException e) {
                    log.warn( "Failed to stop watching \"{}\" for runtime configuration file changes." ,
                    _cfgDirWatcher.getWatchedDirectory().getAbsolutePath() );
                    // Continue disposing
                }
                _proxies.clear();
            }

            // System configuration
            _appCfg.dispose( false );

            // Media type configuration
            _mediaTypesSvc.dispose();
        }

        // Signal services
        ConfigBundleActivator.safeUnregister( _signalCallSvcReg );
        _signalCallSvcReg = null;
        _signalCallSvcObj = null;

        ConfigBundleActivator.safeUnregister( _signalHandlerSvcReg );
        _signalHandlerSvcReg = null;
        _signalHandlerSvcObj = null;
    }

    // Proxies
    //-------------------------------------------------------------

    private ProxyConfigService/*!*/[]/*!*/ getCurrentProxies() {

        // Returns a snapshot, so callers can iterate while other threads add or remove proxies.
        synchronized (_lock) {
            return _proxies.isEmpty() ? ProxyConfigService.EMPTY_ARRAY
                : _proxies.toArray( new ProxyConfigService[_proxies.size()] );
        }
    }

    /**
     * Adding an already present proxy changes nothing, since the set keeps one entry per proxy.
     */
    void proxyAdded(final ProxyConfigService/*!*/ proxy) {
        Objects.requireNonNull( proxy );
        synchronized (_lock) {
            if (_disposed) return;
            _proxies.add( proxy );
        }
    }

    void proxyRemoved(final ProxyConfigService/*!*/ proxy) {
        Objects.requireNonNull( proxy );
        synchronized (_lock) {
            if (_disposed) return;
            _proxies.remove( proxy );
        }
    }

    // Proxy for interactions initiated by host
    //-------------------------------------------------------------

    public boolean isExternalUpdatePriority() {
        return _externalUpdatePriority;
    }

    public void setExternalUpdatePriority(final boolean externalUpdatePriority) {
        _externalUpdatePriority = externalUpdatePriority;
    }

    /**
     * Resource files are broadcast to every proxy with their CRC32 data; .xml files reload the
     * matching store or are handed to the host.
     */
    private void processExternalUpdate(final HostFileEvent/*!*/ event , final FileEventType/*!*/ eventType) {

        final Logger log = this.getSystemLogger();

        if (_disposed) {
            log.trace( "Ignoring external update, configuration service disposed." );
            return;
        }

        // The event is expected to carry a plain file name whose extension is known, for example
        // "theme.json" with extension "json".
        final String fileName = event.getTargetFile().getName();
        final String fileExtn = CommonIO.toFileExtension( fileName );

        // For example ".json" has length 5, not above 4 + 1, so it is ignored because there is no
        // base name.
        if (fileName.length() <= fileExtn.length() + 1) {
            // no file name before extension, ignore
            return;
        }

        final ResourceType resourceType = _resourceTypes.get( fileExtn );
        if (resourceType != null) {
            // "theme.json" gives the resource name "theme"; every proxy receives it with the true
            // flag and the watcher's CRC32.
            final String fileBaseName = fileName.substring( 0 , fileName.length() - fileExtn.length() - 1 );
            for (ProxyConfigService p : this.getCurrentProxies()) {
                p.processConfigResourceEvent( fileBaseName , resourceType , eventType , true , event.getCrc32Value() ,
                event.isCrc32Computed() );
            }
            return;
        }

        // if file extension is not xml: it's not a configuration store
        if (!"xml".equals( fileExtn )) {
            return;
        }

        // Reloading configuration store: try to find an instance of config store service (system, media type or other)

        // Expects simple file name (no path) without extension
        if (fileName.length() > fileExtn.length() + 1) {
            final String configName = fileName.substring( 0 , fileName.length() - fileExtn.length() - 1 );

            // These two stores belong to the host, so only the host is told to reload them.
            if ("config-logging".equals( configName ) || "active-bundles".equals(
            configName )) {
                // handled by the host
                _host.updateConfiguration( configName );
                return;
            }

            FileConfigStore store = null;
            IConfigStoreService storeSvc = null;

            switch (configName) {

                // The host is notified, and the local store is then reloaded as well.
                case "config-system":
                    _host.updateConfiguration( "config-system" );
                    store = _appCfg;
                    break;

                case "config-mediatypes":
                    storeSvc = _mediaTypesSvc;
                    break;

                default:
                    // Named stores are looked up under the lock, because creation and removal
                    // change the map concurrently.
                    synchronized (_lock) {
                        store = _cfgStoreMap.get( configName );
                    }
                    break;
            }

            if ((store != null) || (storeSvc != null)) {
                // Each reloaded store's own listeners react; for config-system that leads to
                // processSystemConfigUpdate.
                final boolean reloaded = (store != null) ? store.tryLoad() : storeSvc.tryStoreUpdate();
                if (reloaded)
                    log.debug( "File updated and reloaded for configuration \"{}\"." , configName );
            }
            else
                log.debug( "File \"{}\" updated (in \"{}\"), but no matching configuration store for \"{}\"." ,
                fileName , _host.getConfigFolderPath() , configName );
        }

        // IMPROVE ProxyConfigResource file configuration events are propagated to all proxies! Need a way to distinguish between interested parties!
    }

    /**
     * Deletions carry no checksum, so proxies receive 0L with the computed flag false.
     */
    private void processExternalDelete(final HostFileEvent/*!*/ event) {

        final String fileName = event.getTargetFile().getName();
        final String fileExtn = CommonIO.toFileExtension( fileName );

        if (fileName.length() > fileExtn.length() + 1) {
            final ResourceType resourceType = _resourceTypes.get( fileExtn );
            if (resourceType != null) {
                final String resourceName = fileName.substring( 0 , fileName.length() - fileExtn.length() - 1 );
                for (ProxyConfigService p : this.getCurrentProxies()) {
                    p.processConfigResourceEvent( resourceName , resourceType , FileEventType.DELETED , true , 0L , false );
                }
            }
        }
    }

    /**
     * Posts to "jalvelix/config/watch/<created|modified|deleted>". For an .xml file the "entry"
     * property is the base name ("config-system.xml" gives "config-system"). For any other file
     * the "resource" property is the full name ("theme.json").
     */
    private void postFileEvent(final HostFileEvent/*!*/ event , final FileEventType/*!*/ eventType) {

        // The host decides whether watcher changes are mirrored on EventAdmin at all.
        if (!_host.isFileWatcherEventAdminEnabled())
            return;

        String resource = event.getTargetFile().getName();
        final String extension = CommonIO.toFileExtension( resource );
        // At least one character must come before the dot: "a.xml" (5 >= 3 + 2) passes, while
        // ".xml" (4 < 5) is rejected.
        if ((extension == null) || (resource.length() < extension.length() + 2)) {
            assert false : "bad resource filename: " + resource;
            return;
        }

        final String entry;
        if ("xml".equals( extension )) {
            entry = resource.substring( 0 , resource.length() - "xml".length() - 1 );
            resource = null;
        }
        else {
            entry = null;
        }

        ServiceReference<EventAdmin> evtAdmSvcRef = null;
        EventAdmin evtAdm = null;
        try {
            evtAdmSvcRef = _ctx.getServiceReference( EventAdmin.class );
            if (null != evtAdmSvcRef) {
                evtAdm = _ctx.getService( evtAdmSvcRef );
                if (null != evtAdm) {
                    final Map<String, Object> properties = new THashMap<>( 4 );
                    properties.put( "time" , System.currentTimeMillis() );
                    if (null != entry)
                        properties.put( "entry" , entry );
                    if (null != resource)
                        properties.put( "resource" , resource );
                    // The topic suffix is the lowercased event type, for example MODIFIED gives
                    // "jalvelix/config/watch/modified".
                    evtAdm.postEvent( new org.osgi.service.event.Event(
                        EVENT_TOPIC_CONFIG_WATCHER + '/' + eventType.toString().toLowerCase( Locale.ROOT ) ,
                        properties ) );
                }
            }
        }
        catch (Exception e) {
            this.getSystemLogger().warn( "Failed to post filewatcher event using EventAdmin service: {}" ,
                Objects.toString( e ) );
        }
        finally {
            try {
                // The reference is released only when a service was obtained; an invalid bundle
                // context throws IllegalStateException here, and that is ignored.
                if (evtAdm != null) {
                    _ctx.ungetService( evtAdmSvcRef );
                }
            }
            catch (IllegalStateException e) {
                // Ignore
            }
        }
    }

    // Host specific features
    //-------------------------------------------------------------

    BundleContext/*!*/ getBundleContext() {
        return _ctx;
    }

    IHostConnector/*!*/ getHostConnector() {
        return _host;
    }

    /**
     * Host-related getters delegate to the host connector on every call; nothing is cached here.
     */
    public Version getHostVersion() {
        return _host.getHostVersion();
    }

    public String getHomePath() {
        return _host.getHomePath();
    }

    public String toHomeSubfolderPath(final String/*!*/ subfolderName) {
        return _host.toHomeSubfolderPath( subfolderName );
    }

    String toShortPath(final File/*!*/ file) {

        assert (file != null);
        return toShortPath( file.getAbsolutePath() );
    }

    /**
     * Removes the home path only where it ends at a path separator, and only when something
     * remains after it. For example, with home "/opt/vsh", "/opt/vsh/config/a.xml" becomes "/config/a.xml",
     * while "/opt/vsh" itself is returned unchanged.
     */
    String toShortPath(final String/*!*/ fileAbsPath) {

        assert (fileAbsPath != null);

        final String homePath = _host.getHomePath();
        String filePath = fileAbsPath;

        // With home "/opt/vsh/", "/opt/vsh/config/a.xml" becomes "config/a.xml"; with home
        // "/opt/vsh", "/opt/vshx/a.xml" is left alone because the character after the prefix is
        // 'x', not a separator.
        if (filePath.startsWith( homePath ) && (filePath.length() > homePath.length())
            && (homePath.endsWith( File.separator ) || (filePath.charAt( homePath.length() ) == File.separatorChar))) {
            filePath = filePath.substring( homePath.length() );
        }
        return filePath;
    }

    public String getPluginBundlePath() {
        return _host.getPluginBundlePath();
    }

    public String getAssetsPath() {
        return _host.getAssetsPath();
    }

    public String getConfigFolderPath() {
        return _host.getConfigFolderPath();
    }

    public String getLogFolderPath() {
        return _host.getLogFolderPath();
    }

    @Override
    public Logger getSystemLogger() {
        return _host.getSystemLogger();
    }

    public Logger getUserLogger() {
        return _host.getUserLogger();
    }

    public Logger getHttpLogger() {
        return _host.getHttpLogger();
    }

    /**
     * Null when the last endpoint validation failed.
     */
    public IHttpEndPoint getServerEndPoint() {
        return _serverEndPoint;
    }

    String getServerProtocol() {
        // TODO validate
        return _appCfg.getString( CONFIG_SERVER_PROTOCOL , "http" );
    }

    String getServerHostName() {
        // TODO validate!
        String hostName = _appCfg.getString( CONFIG_SERVER_HOSTNAME );

        if (hostName == null || (hostName = hostName.trim()).isEmpty()) {
            final String defaultHostNameProperty = System.getProperty( "VSH_LOCALHOST_DEFAULT" );
            if ("true".equalsIgnoreCase( defaultHostNameProperty )) {
                hostName = "localhost";
            }
            else {
                hostName = "0.0.0.0"; // listen on all interfaces (default)
            }
        }

        return hostName;
    }

    /**
     * Defaults to 8086 when the key is absent.
     */
    int getServerHostPort() {
        // TODO validate!
        return _appCfg.getInt( CONFIG_SERVER_PORT , 8086 );
    }

    String getServerContextPath() {
        // TODO validate!
        return _appCfg.getString( CONFIG_SERVER_PATH , "/front" );
    }

    /**
     * The default is 30 minutes, that is 1800 seconds; a stored -5 is raised to -1, while -1 and
     * higher pass unchanged.
     */
    public int getServerSessionTimeout() {
        // Must return >= -1
        return Math.max( _appCfg.getInt( CONFIG_SERVER_SESSION_TIMEOUT ,
        (int) TimeUnit.MINUTES.toSeconds( 30L ) ) , -1 );
    }

    public boolean isServerUsingSessionCookies() {
        return _appCfg.getBoolean( CONFIG_SERVER_USING_SESSION_COOKIES , false );
    }

    public boolean isServerSignalUriEnabled() {

        // The system property only supplies the default; a value in the store overrides it.
        final boolean defaultValue = "true".equalsIgnoreCase( System.getProperty( "VSH_SIGNAL_URI_DEFAULT" ) );
        return _appCfg.getBoolean( CONFIG_SERVER_SIGNAL_URI_ENABLED , defaultValue );
    }

    @Override
    public ConfigUnit/*!*/ createConfigUnit() {
        return new ConfigUnit();
    }

    @Override
    public ConfigUnit createConfigUnit(final Properties properties) {
        return new ConfigUnit( properties );
    }

    // Configuration stores
    //-------------------------------------------------------------

    /*
     * This implementation does not create or drop configuration stores: a
     * ProxyConfigService instance must be used instead.
     */

    @Override
    public IConfigStore createConfigStore(final IConfigStoreEventListener configStoreEventListener ,
                                          final IConfigServiceEventListener configServiceEventListener)
                                          throws ConfigException {
        throw new ConfigException( "This implementation cannot create a configuration store: use a proxy instead." );
    }

    @Override
    public IConfigStore createAuxiliaryConfigStore(final String/*!*/ auxiliaryId ,
                                                   final IConfigStoreEventListener configStoreEventListener ,
                                                   final IConfigServiceEventListener configServiceEventListener)
        throws ConfigException {
        throw new ConfigException(
            "This implementation cannot create a configuration store using auxiliary ID \""+auxiliaryId+"\": use a proxy instead." );
    }

    /**
     * This public overload always throws; the package-private overload taking a name and a delete
     * flag is the one that removes stores.
     */
    public void dropConfigStore()
        throws ConfigException {
        throw new ConfigException( "This implementation cannot drop a configuration store: use a proxy instead." );
    }

    public void dropAuxiliaryConfigStore(final String/*!*/ auxiliaryId , final boolean delete)
        throws ConfigException {
        throw new ConfigException(
            "This implementation cannot drop a configuration store using auxiliary ID \""+auxiliaryId+"\": use a proxy instead." );
    }

    public IConfigResource getConfigResource(final String/*!*/ resourceName , final ResourceType/*!*/ resourceType)
        throws ConfigException {
        throw new ConfigException(
            "This implementation cannot provide access to configuration resources: use a proxy instead." );
    }

    /**
     * Replaces any existing store with the same name: the old one is removed from the map and
     * disposed without deletion before the new one is registered, so one instance per name stays
     * in the map.
     */
    FileConfigStore createConfigStoreImpl(final String/*!*/ configName ,
                                      final IConfigStoreEventListener configStoreEventListener)
        throws ConfigException {

        final Logger log = _host.getSystemLogger();

        boolean nameValid = (configName != null);
        if (nameValid) {
            final Matcher matcher = CONFIG_STORE_FILENAME_REGEX.matcher( configName );
            nameValid = matcher.matches();
        }
        if (!nameValid) {
            throw new ConfigException(
                String.format( "Cannot create configuration store: name \"%s\" does not match pattern: %s" ,
                configName ,
                CONFIG_STORE_FILENAME_REGEX ) );
        }

        // These names are held by the system store and the media type service, which
        // processExternalUpdate resolves before the map.
        if ("config-system".equals( configName ) ||
            "config-mediatypes".equals( configName )) {
            throw new ConfigException(
                String.format( "Cannot create configuration store: name \"%s\" is reserved for internal use." ,
                configName ) );
        }

        log.debug( "Attempting to create configuration store: {}" , configName );

        synchronized (_lock) {
            FileConfigStore store = _cfgStoreMap.get( configName );
            if (store != null) {
                _cfgStoreMap.remove( configName );
                log.warn( "Forcing disposal of obsolete configuration store: {}" ,
                configName );
                store.dispose( false );
            }

            // Created and registered under the lock, so a concurrent lookup in
            // processExternalUpdate sees either the old store or the new one, never neither.
            store = new FileConfigStore( this , configName , configStoreEventListener );
            _cfgStoreMap.put( configName , store );
            return store;
        }
    }

    /**
     * Unknown names change nothing. With delete true the store is disposed with true; either way,
     * callbacks learn that the name is free again.
     */
    void dropConfigStore(final String/*!*/ configName , final boolean delete) {

        assert (configName != null) : "required configName:String";
        final Logger log = _host.getSystemLogger();

        synchronized (_lock) {
            final FileConfigStore store = _cfgStoreMap.get( configName );

            if (store != null) {
                _cfgStoreMap.remove( configName );

                if (delete) {
                    log.debug( "Deleting configuration store: {}" , configName );
                    store.dispose( true );
                }
                else {
                    log.debug( "Dropping configuration store: {}" , configName );
                    store.dispose( false );
                }

                // Runs while the lock is still held, so callbacks execute under _lock.
                this.sendConfigStoreUnlockedNotification( configName );
            }
        }
    }

    /**
     * After dispose, registration is silently ignored. Callbacks are compared by identity; a
     * duplicate trips an assertion, or is ignored when assertions are off.
     */
    void addConfigStoreNotificationCallback(final ConfigStoreNotificationCallback callback) {

        if (callback == null) {
            throw new NullPointerException( "callback" );
        }

        if (_disposed) {
            final Logger log = _host.getSystemLogger();
            if (log.isTraceEnabled()) {
                log.trace( "Ignoring notification callback registration, configuration store disposed." );
            }
            return;
        }

        synchronized (_lock) {
            for (ConfigStoreNotificationCallback c : _cfgStoreCallbacks) {
                if (callback == c) {
                    assert (false) : "callback should not be registered multiple times: "+callback;
                    return;
                }
            }
            _cfgStoreCallbacks.add( callback );
        } //synchronized
    }

    /**
     * Removes only the first entry identical to the callback; an unregistered callback is a no-op.
     */
    void removeConfigStoreNotificationCallback(final ConfigStoreNotificationCallback callback) {

        if (callback == null) {
            throw new NullPointerException( "callback" );
        }

        synchronized (_lock) {
            if (!_cfgStoreCallbacks.isEmpty()) {
                final Iterator<ConfigStoreNotificationCallback> it = _cfgStoreCallbacks.iterator();
                while (it.hasNext()) {
                    if (callback == it.next()) {
                        it.remove();
                        return;
                    }
                } //for each cb
            }
        } //synchronized
    }

    /**
     * A name is "locked" while a store for it is present in the map.
     */
    boolean isConfigStoreLocked(final String/*!*/ configName) {

        return _cfgStoreMap.containsKey( configName );
    }

    private void sendConfigStoreUnlockedNotification(final String/*!*/ configName) {

        if (_cfgStoreCallbacks.isEmpty()) return;

        final Logger log = _host.getSystemLogger();

        if (_disposed) {
            log.trace( "{} \"{}\" is unlocked; no notifications will be sent (service disposed)." ,
            IConfigStore.class.getSimpleName() , configName );
            return;
        }

        // The map is checked again before each callback, so a callback that re-creates the store
        // stops the remaining notifications.
        for (ConfigStoreNotificationCallback callback : _cfgStoreCallbacks) {
            // Don't continue if the store is locked again (further notifications would be void)
            if (_cfgStoreMap.containsKey( configName )) {
                log.debug( "{} \"{}\" has been locked, no more notifications will be sent at this time." ,
                IConfigStore.class.getSimpleName() , configName );
                return;
            }
            try {
                callback.configStoreUnlocked( configName );
            }
            catch (LinkageError | AssertionError | RuntimeException e) {
                log.error( "Callback {} failed." , callback , e );
            }
        } //for each cb
    }

    // Media types
    //-------------------------------------------------------------

    public IMediaType getMediaType(final String mediaType) {
        // Media type lookups delegate to MediaTypeService, which also handles reloads of
        // "config-mediatypes".
        return _mediaTypesSvc.forMediaType( mediaType );
    }

    public IMediaType getMediaTypeForFile(final String fileName) {
        return _mediaTypesSvc.forFileType( fileName );
    }

    public String getFileExtension(final IMediaType/*!*/ mediaType) {
        return _mediaTypesSvc.suggestExtension( mediaType );
    }

    // Presentation details
    //-------------------------------------------------------------

    @Override
    public String toString() {

        // Formats as "IConfigService[<symbolic name>; version=<version>]"; any exception, such as
        // an invalid bundle context, falls back to Object.toString.
        try {
            final Bundle b = _ctx.getBundle();
            return String.format( "%s[%s; version=%s]" , IConfigService.class.getSimpleName() ,
            b.getSymbolicName() ,
            b.getVersion() );
        }
        catch (Exception e) {
            // fail safe!
            return super.toString();
        }
    }
}
