/*
 * Runs an embedded Jetty server whose single catch-all servlet dispatches HTTP calls, and keeps
 * the OSGi addressable and filtering services it routes to in two selectors that share one address
 * parser. The constructor loads options and builds the service trackers. start() builds server
 * settings, registers the JMX bean, opens the trackers and creates and starts the server.
 * configUpdated() either adjusts the live context in place or queues stop(true) and start() on a
 * single-thread executor. stop() marks the instance disposed, unregisters the bean and shuts the
 * executor down. Option setters persist to the option store and mirror each value to the JMX bean,
 * and EventAdmin events announce start, stop, update and service mapping changes.
 */
package vsh.system.http;

import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.config.IConfigStore;
import fr.alnetix.jalvelix.api.fs.IMediaType;
import fr.alnetix.jalvelix.api.http.IAddress;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IFilteringService;
import fr.alnetix.jalvelix.api.http.IHttpAttributes;
import fr.alnetix.jalvelix.api.http.IHttpEndPoint;
import fr.alnetix.jalvelix.api.http.IHttpService;
import fr.alnetix.jalvelix.common.CommonIO;

import gnu.trove.map.hash.THashMap;

import java.io.Console;
import java.io.IOException;
import java.net.IDN;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.management.JMException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;

/**
 * HTTP microservice core class. Represents the HTTP server (with a single
 * Servlet/Endpoint for dispatching HTTP calls).
 */
public final class HttpService implements IHttpService {

    /**
     * Option key for the redirect status; both updateOptions() and setHttpRedirectCode() accept
     * only values that pass isValidRedirectCode().
     */
    public static final String OPTION_HTTP_REDIRECT_CODE = "redirect.code";

    /**
     * 303 (See Other) is used when the option is absent, and also when the configured value is not
     * 302, 303 or 307.
     */
    static final int DEFAULT_HTTP_REDIRECT_CODE = 303;

    /**
     * Option key for the serializable-session flag; when absent, updateOptions() treats it as
     * true.
     */
    public static final String OPTION_HTTP_SESSION_SERIALIZABLE = "session.serializable";

    /**
     * Option key for the request-debug flag; when absent, updateOptions() treats it as true.
     */
    public static final String OPTION_HTTP_REQUEST_DEBUG_ENABLED = "request.debug.enabled";

    /**
     * Option key for the remote-address mode; its stored value is a RemoteAddrOption constant
     * name.
     */
    public static final String OPTION_HTTP_REQUEST_REMOTE_ADDR = "request.remote_addr";

    /**
     * Values are parsed with valueOf, so a configured string must match a constant name exactly,
     * in lower case; getRemoteAddrOption() falls back to auto while none is set.
     */
    public enum RemoteAddrOption {
        auto, accept, reject
    }

    /**
     * Returns the literal form of the address, with IPv6 zero runs shortened; null input gives
     * null.
     */
    static public String compressAddress(InetAddress address) {
        if (address == null) {
            return null;
        }
        String textual = address.getHostAddress();
        if (address instanceof Inet6Address) {
            // Replaces the first run of two or more all-zero groups with "::", e.g.
            // "0:0:0:0:0:0:0:1" becomes "::1" and "1:0:0:2:0:0:0:3" becomes "1::2:0:0:0:3"; a
            // single zero group is left as it is.
            textual = textual.replaceFirst("(^|:)(0+(:|$)){2,8}", "::");
        }
        return textual;
    }

    // Maximum form content size, unless set by system property:
    public static final int DEFAULT_MAX_FORM_CONTENT_SIZE = 4 * 1024 * 1024;

    // System property supported by Jetty:
    static final String SYS_PROPERTY_MAX_FORM_CONTENT_SIZE = "org.eclipse.jetty.server.Request.maxFormContentSize";

    /**
     * Property keys carried by the addressable/filtering service mapping events that
     * postServiceMappingEvent() posts.
     */
    public static final String EVT_PROPERTY_IMPL_CLASSNAME = "implClassName";
    public static final String EVT_PROPERTY_IDENTITY_HASHCODE = "identityHashCode";
    public static final String EVT_PROPERTY_ADDRESS_SPACE = "addressSpace";

    /**
     * Internet host name pattern.
     */
    private static final Pattern CLASSIC_HOSTNAME_PATTERN = Pattern.compile("^(([-a-z0-9]+\\.)*)?([-a-z0-9]+)$");

    /**
     * Set once in the constructor with whole-second precision; getLastModifiedMinValue() hands it
     * out as the earliest last-modified time.
     */
    private final long _creationTime;

    /**
     * Source of the logger, media types, file extensions, the server end point and the session
     * settings; getLogger() asks it on every call.
     */
    private IConfigService _cfgSvc;

    /**
     * Null until start() runs; each start() replaces it with a new Server, and the context helpers
     * read its handler.
     */
    private Server _server;
    /**
     * Volatile because configUpdatedImpl() may replace it on the executor thread while request
     * threads read it through the getters.
     */
    private volatile HttpServerSettings _settings;

    /**
     * Null until maybeRegisterMBean() succeeds, and again after stop() unregisters it; readers
     * copy it to a local before the null check so that a concurrent clear cannot slip in between.
     */
    private JmxHttpService _jmxHttpService;

    /** HTTP service configuration options. */
    private final IConfigStore _options;

    /**
     * The redirect code, together with the three flags below, is loaded by updateOptions() and
     * changed by the setters, which also write the new value back to _options.
     */
    private int _redirectCode;
    private boolean _sessionSerializable;
    private boolean _requestDebugEnabled;
    /**
     * Stays null until getRemoteAddrOption() sets it to auto lazily or updateOptions() sets it
     * from the option string.
     */
    private RemoteAddrOption _remoteAddrOption;

    /**
     * A single parser instance is shared by both selectors, so addressable and filtering services
     * parse address spaces the same way.
     */
    private final IAddressParser _addressParser;
    private final IAddressableServiceSelector _addressableServiceSelector;
    private final IFilteringServiceSelector _filteringServiceSelector;
    /**
     * Called by encodeSessionId() to put the session id into a URI.
     */
    private final JSessionUrlEncodeFunction _jSessIdFnObj;
    private final BundleContext _ctx;
    /**
     * Both trackers are created in the constructor but only feed the selectors between open() in
     * start() and close() in stop(boolean).
     */
    private final ServiceTracker<IAddressableService, TrackedAddressableService> _addrSvcTracker;
    private final ServiceTracker<IFilteringService, TrackedFilteringService> _filtSvcTracker;
    /**
     * The executor is single-threaded, so tasks run one at a time in submit order;
     * configUpdatedImpl() relies on this to run its stop task before its start task.
     */
    private volatile ExecutorService _execSvc; // queued tasks, e.g. server-restart
    /**
     * Only stop() sets this, and nothing clears it; a restart goes through stop(true), which
     * leaves it false.
     */
    private volatile boolean _disposed; // true--don't allow start() again
    /**
     * Built once with the bundle version; that means construction fails with IllegalStateException
     * when the bundle version can't be read.
     */
    private final HttpHeaderItem _httpServerHeader;
    /**
     * Added to each HashSessionManager that start() creates, so every server generation reports
     * session changes to the same listener.
     */
    private final HttpSessionListener _sessionListener;

    /**
     * Field order matters here: _cfgSvc must be set before updateOptions() and getVersion(), since
     * both log through it, and _options before updateOptions(). The trackers are only built here;
     * start() opens them.
     */
    HttpService(IConfigService configService, BundleContext bundleContext, JSessionUrlEncodeFunction jSessionIdFunction, IConfigStore options) {
        assert null != configService : "configService";
        assert null != bundleContext : "bundleContext";
        assert null != jSessionIdFunction : "jSessionIdFunction";
        assert null != options : "options";
        _creationTime = CommonIO.currentTimeRoundedToSeconds();
        _execSvc = null;
        _disposed = false;
        _cfgSvc = configService;
        _server = null;
        _settings = null;
        _addressParser = new AddressParser();
        _addressableServiceSelector = new AddressableServiceSelector(_addressParser);
        _filteringServiceSelector = new FilteringServiceSelector(_addressParser);
        _jSessIdFnObj = jSessionIdFunction;
        _ctx = bundleContext;
        _options = options;
        // _jmxHttpService is still null at this point, so only the fields are loaded and no bean
        // attributes are pushed.
        updateOptions();
        _httpServerHeader = new HttpHeaderItem("Server", "JalveLix/" + getVersion(), false);

        // Tracks each IAddressableService: it registers the service in the selector under its
        // service id and ranking, posts an add event, and returns a holder that removedService
        // later uses to undo both.
        _addrSvcTracker = new ServiceTracker<IAddressableService, TrackedAddressableService>(bundleContext, IAddressableService.class, new ServiceTrackerCustomizer<IAddressableService, TrackedAddressableService>() {
            @Override
            public TrackedAddressableService addingService(ServiceReference<IAddressableService> reference) {
                Logger log = getLogger();
                IAddressableService svc = _ctx.getService(reference);
                // The framework sets SERVICE_ID as a Long on every registration, so this unboxing
                // cast holds.
                long id = (Long) reference.getProperty(Constants.SERVICE_ID);
                Object propRanking = reference.getProperty(Constants.SERVICE_RANKING);
                // A missing or non-Integer ranking counts as 0, as the OSGi default is.
                int ranking = propRanking instanceof Integer ? (Integer) propRanking : 0;
                Bundle provider = reference.getBundle();
                TrackedAddressableService tas = new TrackedAddressableService(id, svc);
                // If the selector rejects the service, the service is released and null is
                // returned, so the tracker doesn't track it and removedService is never called for
                // it.
                try {
                    _addressableServiceSelector.addAddressableService(id, ranking, svc);
                    if (log.isDebugEnabled()) {
                        log.debug("Added addressable service ({}:{}): {}", new Object[] { provider.getSymbolicName(), provider.getVersion(), svc });
                    }
                    // The event is posted only after the selector accepted the service, so
                    // listeners never hear about a mapping that failed.
                    postServiceMappingEvent(svc, null, true);
                    return tas;
                } catch (RuntimeException e) {
                    log.error("Failed to add addressable service: {}", svc, e);
                    _ctx.ungetService(reference);
                    return null;
                }
            }

            @Override
            public void modifiedService(ServiceReference<IAddressableService> reference, TrackedAddressableService tas) {
                // Nothing to do.
            }

            // The release comes first and its errors are swallowed, so the selector entry is still
            // removed even when the framework is shutting down.
            @Override
            public void removedService(ServiceReference<IAddressableService> reference, TrackedAddressableService tas) {
                try {
                    _ctx.ungetService(reference);
                } catch (RuntimeException ignored) {
                }
                Logger log = getLogger();
                try {
                    // Removal uses the service id captured in addingService, because the
                    // reference's properties may no longer be readable.
                    _addressableServiceSelector.removeAddressableService(tas._id);
                    if (log.isDebugEnabled()) {
                        log.debug("Removed addressable service: {}", tas._service);
                    }
                    postServiceMappingEvent(tas._service, null, false);
                } catch (RuntimeException e) {
                    log.error("Failed to remove addressable service: {}", tas._service, e);
                }
            }
        });

        // Mirrors the addressable tracker for IFilteringService: the filtering selector is updated
        // by service id and ranking, and an add or remove filtering event is posted.
        _filtSvcTracker = new ServiceTracker<IFilteringService, TrackedFilteringService>(bundleContext, IFilteringService.class, new ServiceTrackerCustomizer<IFilteringService, TrackedFilteringService>() {
            @Override
            public TrackedFilteringService addingService(ServiceReference<IFilteringService> reference) {
                Logger log = getLogger();
                IFilteringService svc = _ctx.getService(reference);
                long id = (Long) reference.getProperty(Constants.SERVICE_ID);
                Object propRanking = reference.getProperty(Constants.SERVICE_RANKING);
                int ranking = propRanking instanceof Integer ? (Integer) propRanking : 0;
                Bundle provider = reference.getBundle();
                TrackedFilteringService tfs = new TrackedFilteringService(id, svc);
                // As above, a rejected filtering service is released and left untracked by
                // returning null.
                try {
                    _filteringServiceSelector.addFilteringService(id, ranking, svc);
                    if (log.isDebugEnabled()) {
                        log.debug("Added filtering service ({}:{}): {}", new Object[] { provider.getSymbolicName(), provider.getVersion(), svc });
                    }
                    postServiceMappingEvent(null, svc, true);
                    return tfs;
                } catch (RuntimeException e) {
                    log.error("Failed to add filtering service: {}", svc, e);
                    _ctx.ungetService(reference);
                    return null;
                }
            }

            @Override
            public void modifiedService(ServiceReference<IFilteringService> reference, TrackedFilteringService tfs) {
                // Nothing to do.
            }

            @Override
            public void removedService(ServiceReference<IFilteringService> reference, TrackedFilteringService tfs) {
                try {
                    _ctx.ungetService(reference);
                } catch (RuntimeException ignored) {
                }
                Logger log = getLogger();
                try {
                    // Uses the id saved in the holder, the same way the addressable tracker does.
                    _filteringServiceSelector.removeFilteringService(tfs._id);
                    if (log.isDebugEnabled()) {
                        log.debug("Removed filtering service: {}", tfs._service);
                    }
                    postServiceMappingEvent(null, tfs._service, false);
                } catch (RuntimeException e) {
                    log.error("Failed to remove filtering service: {}", tfs._service, e);
                }
            }
        });

        // Stamps each new session with its creation time, logs create, replace, destroy and expire
        // at debug level, and keeps the JMX session count current.
        _sessionListener = new HttpSessionListener() {

            @Override
            public void sessionCreated(HttpSessionEvent se) {
                HttpSession session = se.getSession();
                // Stored as a Long holding epoch milliseconds under the shared creation-time
                // attribute key.
                session.setAttribute(IHttpAttributes.KEY_SESSION_CREATED, System.currentTimeMillis());
                Logger log = getLogger();
                if (log.isDebugEnabled()) {
                    // During a session id replacement the new session shows up as a creation; the
                    // thread flag in HttpAttributes tells the two apart so the log is accurate.
                    if (!HttpAttributes.isReplacingSession()) {
                        log.debug("Session created: {}{}", session.getId(), isUsingSessionCookies() ? "" : " (without cookies)");
                    } else {
                        log.debug("Session replaced; new ID: {}", session.getId());
                    }
                }
                updateJmxSessionCount();
            }

            @Override
            public void sessionDestroyed(HttpSessionEvent se) {
                Logger log = getLogger();
                if (log.isDebugEnabled()) {
                    HttpSession session = se.getSession();
                    // The checks run in order: an explicit destroy, then a replacement, and
                    // anything else is logged as an expiry.
                    if (HttpAttributes.isDestroyingSession()) {
                        log.debug("Session destroyed: {}", session.getId());
                    } else if (HttpAttributes.isReplacingSession()) {
                        log.debug("Session replaced; old ID: {}", session.getId());
                    } else {
                        // %tF, 'T', %<tT, '.', %<tL print the last-accessed millis as date, time
                        // and milliseconds; each %< reuses that same argument.
                        log.debug(String.format("Session expired: %s (last accessed %tFT%<tT.%<tL)", session.getId(), session.getLastAccessedTime()));
                    }
                }
                updateJmxSessionCount();
            }

            // Reads the live session count from the current context's manager. The cast holds
            // because start() always installs a HashSessionManager.
            private void updateJmxSessionCount() {
                JmxHttpService jmxHttpService = _jmxHttpService;
                if (jmxHttpService == null) {
                    return;
                }
                ServletContextHandler context = getCallDispatcherContext();
                HashSessionManager sm = (HashSessionManager) context.getSessionHandler().getSessionManager();
                jmxHttpService.updateSessionCount(sm.getSessions());
            }

        };

        // Explicit for clarity; updateOptions() above already ran against this null value.
        _jmxHttpService = null;

        // Logged once per instance, at construction.
        echoNetworkEnvironment();
    }

    /**
     * Reports network status in regard to InetAddress properties, using 'info'
     * or 'debug' level.
     */
    private void echoNetworkEnvironment() {
        // Returns right away while bundle tests run, so no host lookup or interface scan happens
        // then.
        if (HttpBundleActivator.isTestingHttpBundle() || HttpBundleActivator.isTestingOtherBundle()) {
            // No reporting while running tests.
            return;
        }
        Logger log = getLogger();
        try {
            // The local host lookup can be slow, so it only runs when the info message will
            // actually be written.
            if (log.isInfoEnabled()) {
                InetAddress host = InetAddress.getLocalHost();
                log.info("Detected hostname \"{}\" ({}).", host.getHostName(), host.getCanonicalHostName());
            }
        } catch (UnknownHostException e) {
            log.warn("Hostname detection failed, due to " + e);
        }
        try {
            if (log.isDebugEnabled()) {
                // getNetworkInterfaces() may return null when the host has no interfaces, hence
                // the null check in the loop condition.
                Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
                while (nifs != null && nifs.hasMoreElements()) {
                    NetworkInterface nif = nifs.nextElement();
                    byte[] mac = nif.getHardwareAddress();
                    List<InetAddress> inetAddresses = Collections.list(nif.getInetAddresses());
                    String ifName = nif.getName();
                    StringBuilder message = new StringBuilder(64);
                    message.append("Detected interface ").append('\"').append(ifName).append('\"').append(':');
                    if (mac != null && mac.length > 0) {
                        message.append(' ');
                        for (int i = 0; i < mac.length; ++i) {
                            // Prints each MAC byte as two uppercase hex digits joined by '-', e.g.
                            // bytes 0x0A, 0x1B give "0A-1B"; the last byte gets no trailing dash.
                            message.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
                        }
                    }
                    List<String> notes = new ArrayList<String>(4);
                    if (nif.isLoopback()) {
                        notes.add("loopback");
                    }
                    if (nif.isVirtual()) {
                        notes.add("virtual");
                    }
                    if (nif.isUp()) {
                        notes.add("up");
                    }
                    // With notes the line reads like: Detected interface "lo": (loopback, up),
                    // MTU: ...; with no notes, "MTU" follows the colon or MAC directly.
                    if (!notes.isEmpty()) {
                        message.append(' ').append('(');
                        for (Iterator<String> it = notes.iterator(); it.hasNext();) {
                            String n = it.next();
                            message.append(n);
                            if (it.hasNext()) {
                                message.append(',').append(' ');
                            }
                        }
                        message.append(')').append(',').append(' ');
                    }
                    message.append("MTU: ").append(nif.getMTU());
                    if (!inetAddresses.isEmpty()) {
                        message.append(", IP: ");
                        for (Iterator<InetAddress> it = inetAddresses.iterator(); it.hasNext();) {
                            InetAddress addr = it.next();
                            // InetAddress.toString() gives "hostname/literal", with an empty host
                            // name part when no name was resolved.
                            message.append(addr);
                            if (it.hasNext()) {
                                message.append(',').append(' ');
                            }
                        }
                    }
                    message.append('.');
                    log.debug(message.toString());
                }
            }
        } catch (IOException e) {
            log.warn("Network interface query failed, due to " + e);
        }
    }

    /**
     * Only the temporary redirect codes 302, 303 and 307 are accepted; 301, 308 and any other
     * number return false.
     */
    private boolean isValidRedirectCode(int code) {
        switch (code) {
        case 302:
        case 303:
        case 307:
            return true;
        default:
            return false;
        }
    }

    /**
     * Updates internal service configuration fields that are loaded from the
     * configuration options.
     */
    void updateOptions() {
        // Each value is read from _options, checked or defaulted, stored in a field, and pushed to
        // the JMX bean only if one is registered; the constructor calls this while no bean exists
        // yet.
        Logger log = getLogger();
        JmxHttpService jmxHttpService = _jmxHttpService;
        // A configured 301, for example, fails the check, gets a warning, and 303 is used in its
        // place; the option store itself keeps 301.
        int configuredRedirectCode = _options.getInt(OPTION_HTTP_REDIRECT_CODE, DEFAULT_HTTP_REDIRECT_CODE);
        if (isValidRedirectCode(configuredRedirectCode)) {
            if (log.isInfoEnabled() && configuredRedirectCode != DEFAULT_HTTP_REDIRECT_CODE) {
                log.info("Using non-default HTTP redirect code: {}", configuredRedirectCode);
            }
        } else {
            log.warn("Rejected option \"{}\": using {} instead of configuration value ({}).", OPTION_HTTP_REDIRECT_CODE, DEFAULT_HTTP_REDIRECT_CODE, configuredRedirectCode);
            configuredRedirectCode = DEFAULT_HTTP_REDIRECT_CODE;
        }
        _redirectCode = configuredRedirectCode;
        if (jmxHttpService != null) {
            jmxHttpService.updateHttpRedirectCode(_redirectCode);
        }

        _requestDebugEnabled = _options.getBoolean(OPTION_HTTP_REQUEST_DEBUG_ENABLED, true);
        if (jmxHttpService != null) {
            jmxHttpService.updateRequestDebugEnabled(_requestDebugEnabled);
        }

        // Starts from the current mode (auto if unset) and only replaces it when the option string
        // exists; the bean is only told about an actual change.
        RemoteAddrOption selected = getRemoteAddrOption();
        String specified = _options.getString(OPTION_HTTP_REQUEST_REMOTE_ADDR);
        if (specified != null) {
            selected = RemoteAddrOption.valueOf(specified);
        }
        if (_remoteAddrOption != selected) {
            _remoteAddrOption = selected;
            if (jmxHttpService != null) {
                jmxHttpService.updateHttpRemoteAddr(selected);
            }
        }

        _sessionSerializable = _options.getBoolean(OPTION_HTTP_SESSION_SERIALIZABLE, true);
        if (jmxHttpService != null) {
            jmxHttpService.updateSerializableSession(_sessionSerializable);
        }
    }

    /**
     * Callers can use it as a floor for last-modified values, e.g. content served before this
     * instance was created still reports this time.
     */
    public long getLastModifiedMinValue() {
        return _creationTime;
    }

    final BundleContext getServiceBundleContext() {
        return _ctx;
    }

    /**
     * Not cached: each call asks the config service, so a logger swapped there takes effect at
     * once.
     */
    final Logger getLogger() {
        return _cfgSvc.getHttpLogger();
    }

    public final IMediaType getFileMediaType(CharSequence fileName) {
        if (fileName == null) {
            throw new NullPointerException("fileName");
        }
        // The media type is resolved from the file name by the config service; no charset is
        // involved.
        return _cfgSvc.getMediaTypeForFile(fileName.toString());
    }

    @Override
    public final HttpContentType getFileContentType(CharSequence fileName) {
        if (fileName == null) {
            throw new NullPointerException("fileName");
        }
        // The cast selects the Charset constructor; unlike the String overload below, no default
        // charset is added for text types.
        return new HttpContentType(_cfgSvc.getMediaTypeForFile(fileName.toString()), (Charset) null);
    }

    @Override
    public final HttpContentType getFileContentType(CharSequence fileName, String charset) {
        if (fileName == null) {
            throw new NullPointerException("fileName");
        }
        // Text media types without a charset get HttpServiceCall.DEFAULT_RESPONSE_CHARSET by name.
        return createContentTypeImpl(_cfgSvc.getMediaTypeForFile(fileName.toString()), charset);
    }

    final HttpContentType createContentType(String mediaType, String charset) {
        // Looks the media type up by name, then applies the same text-charset default as
        // createContentTypeImpl().
        return createContentTypeImpl(_cfgSvc.getMediaType(mediaType), charset);
    }

    /**
     * Same rule in Charset form: null plus a text type gives DEFAULT_RESPONSE_CHARSET; a non-text
     * type keeps a null charset.
     */
    final HttpContentType createContentType(IMediaType mediaType, Charset charset) {
        if (charset == null && mediaType.isText()) {
            charset = HttpServiceCall.DEFAULT_RESPONSE_CHARSET;
        }
        return new HttpContentType(mediaType, charset);
    }

    private HttpContentType createContentTypeImpl(IMediaType mediaType, String charset) {
        assert mediaType != null : "required mediaType:IMediaType";
        if (charset == null && mediaType.isText()) {
            charset = HttpServiceCall.DEFAULT_RESPONSE_CHARSET.name();
        }
        return new HttpContentType(mediaType, charset);
    }

    final IMediaType createMediaType(String mediaType) {
        return _cfgSvc.getMediaType(mediaType);
    }

    /**
     * The address is parsed from the string form; a null argument is rejected up front.
     */
    public IAddress createAddress(CharSequence relativeUri) {
        if (relativeUri == null) {
            throw new NullPointerException("relativeUri");
        }
        return HttpCallAddress.createAddress(relativeUri.toString());
    }

    /**
     * Splits off the query, runs the path through address parsing, appends it to the base path and
     * re-attaches the query. Example with base "/vsh/": "a/b?x=1" gives qs "?x=1" and path "a/b";
     * if the address string is "/a/b", the base's last character is dropped so there is a single
     * slash, giving "/vsh/a/b?x=1".
     */
    public URI createUri(CharSequence relativeUri) {
        final String base = getBasePath();
        assert base != null && base.length() >= 1 : "basePath too short";
        if (relativeUri == null) {
            throw new NullPointerException("relativeUri");
        }
        String qs;
        String arg = relativeUri.toString();
        int qsAt = arg.indexOf('?');
        // "?x=1" has no path, so it is rejected; a '?' later in the string marks where the query
        // starts.
        if (qsAt == 0) {
            throw new IllegalArgumentException("Relative URI cannot start with \"?\" query separator");
        } else if (qsAt > 0) {
            qs = arg.substring(qsAt);
            arg = arg.substring(0, qsAt);
        } else {
            qs = null;
        }
        String addr = HttpCallAddress.toString(createAddress(arg));
        assert addr != null && addr.length() >= 1 : "address too short";
        StringBuilder uri = new StringBuilder(base.length() + addr.length());
        uri.append(base);
        if (addr.length() > 0) {
            if ('/' == addr.charAt(0)) {
                uri.deleteCharAt(uri.length() - 1);
            }
            uri.append(addr);
            if (qs != null) {
                uri.append(qs);
            }
        }
        // Characters that java.net.URI rejects surface as IllegalArgumentException with the
        // assembled string in the message.
        try {
            return new URI(uri.toString());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URI: " + uri, e);
        }
    }

    /**
     * The millisecond clock keeps names distinct over time, e.g. 1000 ms and extension "txt" give
     * "file1000.txt"; two calls within the same millisecond yield the same name.
     */
    final String createFileName(IMediaType forMediaType) {
        return String.format("file%s.%s", System.currentTimeMillis(), _cfgSvc.getFileExtension(forMediaType));
    }

    /**
     * Holds what removedService needs: the selector key and the service instance for the event.
     */
    private static final class TrackedAddressableService {
        private final long _id;
        private final IAddressableService _service;

        private TrackedAddressableService(long id, IAddressableService service) {
            _id = id;
            _service = service;
        }
    }

    /**
     * Same role as TrackedAddressableService, for filtering services.
     */
    private static final class TrackedFilteringService {
        private final long _id;
        private final IFilteringService _service;

        private TrackedFilteringService(long id, IFilteringService service) {
            _id = id;
            _service = service;
        }
    }

    /**
     * Turns the configured end point into HttpServerSettings, substituting safe values for a
     * missing end point, an unsupported protocol, a bad host name or an out-of-range port, and
     * logging each substitution.
     */
    HttpServerSettings buildSettings() {
        Logger log = getLogger();
        if (log.isDebugEnabled()) {
            log.debug("Reading server configuration...");
        }
        final IHttpEndPoint endPoint = _cfgSvc.getServerEndPoint();
        String protocol;
        final String hostName, contextPath;
        final int hostPort;
        // Without an end point the server falls back to http on localhost:8080 with context path
        // "/vsh/".
        if (endPoint == null) {
            log.warn("Attempting to use fallback server settings (no valid configuration available).");
            protocol = "http";
            hostName = "localhost";
            hostPort = 8080;
            contextPath = "/vsh/";
        } else {
            protocol = endPoint.getProtocol();
            // Every protocol other than "http" is logged and replaced with "http".
            if (!"http".equals(protocol)) {
                log.warn("Support for \"{}\" not yet implemented.", protocol);
                protocol = "http";
            }
            String cfgHostName = endPoint.getHostName();
            try {
                // An internationalised name comes back in punycode, and the change is logged; if
                // verifyHostName() throws, the host falls back to "localhost".
                String verifiedHostName = verifyHostName(cfgHostName);
                if (!verifiedHostName.equals(cfgHostName)) {
                    if (log.isInfoEnabled()) {
                        log.info("Configured host name (\"{}\") converted to \"{}\": using ASCII-Compatible Encoding for IDN (\"punycode\" International Domain Name).", cfgHostName,
                                verifiedHostName);
                    }
                    cfgHostName = verifiedHostName;
                }
            } catch (IllegalArgumentException e) {
                String rejectedHostName = cfgHostName;
                cfgHostName = "localhost";
                log.error("Defaulting to host name \"{}\", due to invalid host name (\"{}\") in configuration. Reason: {}", cfgHostName, rejectedHostName, e.getMessage());
            }
            hostName = cfgHostName;
            int cfgHostPort = endPoint.getHostPort();
            // Port 0 passes through (any free port); values such as -1 or 70000 are replaced by a
            // default port and a warning is logged.
            if (cfgHostPort < 0 || cfgHostPort > 0xFFFF) {
                // Note: 0 = any TCP port not already in use.
                final int badValue = cfgHostPort;
                cfgHostPort = "https".equals(protocol) ? 8443 : 8080;
                log.warn("HTTP port must be in range 0-65535 and not conflict with any in-use TCP ports. Will attempt to use {} instead of {}.", cfgHostPort, badValue);
            }
            hostPort = cfgHostPort;
            contextPath = endPoint.getBasePath();
        }
        // The InetSocketAddress(String, int) constructor tries to resolve the host name; if that
        // fails the address is marked unresolved, which start() reports.
        return new HttpServerSettings(protocol, new InetSocketAddress(hostName, hostPort), contextPath, _cfgSvc.getServerSessionTimeout(), _cfgSvc.isServerUsingSessionCookies());
    }

    /**
     * Call order: the executor, settings, the JMX bean and the trackers come before the server, so
     * dispatching never meets empty selectors or missing settings. Also used by the restart task,
     * after stop(true) has closed the trackers.
     */
    void start() {
        Logger log = getLogger();
        assert log != null;

        // Once stop() has run, this instance can't be started again; the owner must create a new
        // one.
        if (_disposed) {
            log.warn("Cannot start HTTP service, this instance has been disposed of.");
            return;
        }

        // In case we've been stopped, create another ExecutorService:
        final ExecutorService oldExecSvc = _execSvc;
        // After stop() the executor is null or shut down and gets replaced; during a restart it is
        // still live and is kept.
        if (oldExecSvc == null || oldExecSvc.isShutdown()) {
            _execSvc = Executors.newSingleThreadExecutor();
        }

        // In case this is a start from scratch (and not simply restart),
        // settings and jmx MBeans haven't been setup yet:
        _settings = buildSettings();
        // Has to come after the settings are built, because the bean's initial end point and
        // session values come from them; it does nothing once a bean exists.
        maybeRegisterMBean();

        // Open addressable and filtering service trackers:
        _addrSvcTracker.open();
        // Opening a tracker calls addingService for services already registered; after a restart
        // they were closed by stop(true) and are reopened here.
        _filtSvcTracker.open();

        // Inform on service's web availability status:
        if (_settings.isHostUnresolved()) {
            // The server is still started; only reachability is in doubt.
            log.warn("Hostname \"{}\" is unresolved, server may be unreachable!", _settings.getHostName());
        }

        if (log.isInfoEnabled()) {
            log.info("Attempting to start server at {}://{}:{}{}", new Object[] { _settings.getProtocol(), _settings.getHostName(), _settings.getPort(), _settings.getContextPath() });
        }
        // Binds to the settings' socket address; port 0 lets the OS pick a free port.
        _server = new Server(_settings.getHostAddress());

        ServletContextHandler context;
        // The SESSIONS flag enables session support; the default session handler is then replaced
        // by one backed by the HashSessionManager configured below.
        context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        HashSessionManager sm = new HashSessionManager();
        // HttpOnly session cookies can't be read by page scripts.
        sm.setHttpOnly(true);
        sm.setUsingCookies(_settings.isUsingSessionCookies());
        // Timeout in seconds; timeoutInfo() reports a negative value as no timeout.
        sm.setMaxInactiveInterval(_settings.getSessionTimeout());
        sm.addEventListener(_sessionListener);
        context.setContextPath(_settings.getContextPath());
        context.setSessionHandler(new SessionHandler(sm));
        context.setResourceBase(".");
        // Uses the starting thread's context class loader, so classes are resolved as that thread
        // resolves them.
        context.setClassLoader(Thread.currentThread().getContextClassLoader());
        if (null == System.getProperty(SYS_PROPERTY_MAX_FORM_CONTENT_SIZE)) {
            // Apply default unless configured by system property:
            context.setMaxFormContentSize(DEFAULT_MAX_FORM_CONTENT_SIZE);
        }
        // Stored under the IHttpService class name, so servlet-side code can get this service from
        // the context attributes by that key.
        context.setAttribute(IHttpService.class.getName(), this);
        context.setErrorHandler(new HttpErrorDispatcher());

        // Setup call dispatcher(s):
        context.addServlet(new ServletHolder(new HttpCallDispatcher()), "/*");
        // Must come after _server is created, since it installs the handler on it.
        setCallDispatcherContext(context);

        // Attempt to start the service:
        Throwable fault = null;
        try {
            // Any exception or AssertionError from startup is logged, not thrown, so the caller
            // sees no failure; the start event is only posted on success.
            _server.start();
            String httpEndPoint = getHttpEndPoint();
            if (log.isInfoEnabled()) {
                log.info("Started server, with session settings: {} cookies, timeout: {}", _settings.isUsingSessionCookies() ? "using" : "no", timeoutInfo(_settings.getSessionTimeout()));
                // The console line needs both info logging and an attached console.
                console("HTTP service started on %s%n", httpEndPoint);
            }
            postHttpServerStartStopEvent(true);
        } catch (final Exception e) {
            fault = e;
        } catch (final AssertionError e) {
            fault = e;
        }
        if (fault != null) {
            log.error("Failed to start server.", fault);
        }
    }

    /**
     * A root context needs only the dispatcher context; any other context path also needs the root
     * dispatcher next to it, and the dispatcher context is always placed at index 0.
     */
    private void setCallDispatcherContext(ServletContextHandler context) {
        if (_settings.isRootContext()) {
            _server.setHandler(context);
        } else {
            HandlerCollection handlerCollection = new HandlerCollection();
            handlerCollection.setHandlers(new Handler[] { context, HttpRootDispatcher.createRootContext(this) });
            _server.setHandler(handlerCollection);
        }
    }

    /**
     * Relies on the layout chosen in setCallDispatcherContext(): a bare context, or a collection
     * whose first handler is the dispatcher context.
     */
    private ServletContextHandler getCallDispatcherContext() {
        Handler handler = _server.getHandler();
        return (handler instanceof HandlerCollection) ? (ServletContextHandler) ((HandlerCollection) handler).getHandlers()[0] : (ServletContextHandler) handler;
    }

    /**
     * Also requires the executor, so it reports false once stop() has cleared it, even during the
     * stop itself.
     */
    boolean isStarted() {
        final Server server = _server;
        return server != null && server.isStarted() && _execSvc != null;
    }

    /**
     * Permanent shutdown: the dispose flag is set before anything else, then the bean is
     * unregistered, then stop(false) releases the server, trackers and executor.
     */
    void stop() {
        _disposed = true;
        JmxHttpService jmxHttpService = _jmxHttpService;
        if (jmxHttpService != null) {
            try {
                jmxHttpService.tryStopService();
                // The reference is only cleared when unregistering worked; after a JMException it
                // stays set.
                _jmxHttpService = null;
            } catch (JMException e) {
                Logger log = getLogger();
                if (log != null) {
                    log.error("Failed to unregister JMX MBean for HttpService, due to " + e);
                }
            }
        }
        stop(false);
    }

    /**
     * With restarting true, the executor is kept, because the restart's own stop and start tasks
     * run on it. Otherwise it is detached and shut down first so no new tasks are accepted, and
     * awaited only after the server and trackers are closed.
     */
    private void stop(boolean restarting) {
        Logger log = getLogger();
        ExecutorService execSvc = _execSvc;
        if (!restarting && execSvc != null) {
            _execSvc = null;
            execSvc.shutdown();
        }
        if (_server != null) {
            try {
                _server.stop();
                if (log.isInfoEnabled()) {
                    log.info("Stopped server.");
                }
                // The stop event is posted only after a clean stop; on failure only an error is
                // logged.
                postHttpServerStartStopEvent(false);
            } catch (Exception e) {
                log.error("Failed to stop server.", e);
            }
        }
        // Closing calls removedService for each tracked service, which empties the selectors and
        // posts remove events before the next start().
        _filtSvcTracker.close();
        _addrSvcTracker.close();
        if (!restarting && execSvc != null) {
            try {
                // Waits at most one second for queued tasks; an interrupt ends the wait and
                // restores the thread's interrupt flag.
                execSvc.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Registers at most once per instance, so repeated start() calls during restarts reuse the
     * same bean.
     */
    private void maybeRegisterMBean() {
        if (_jmxHttpService != null) {
            // Already registered:
            return;
        }
        try {
            // The bean starts from the current options and settings; a JMException is logged and
            // leaves _jmxHttpService null.
            _jmxHttpService = new JmxHttpService(this, getHttpEndPoint(), _redirectCode, _settings.isUsingSessionCookies(), _sessionSerializable, _requestDebugEnabled, getRemoteAddrOption());
            _jmxHttpService.resetSessions(_settings.getSessionTimeout());
        } catch (JMException e) {
            getLogger().error("Failed to register JMX MBean for HttpService, due to " + e);
        }
    }

    /**
     * The end point is refreshed even while the settings are null, in which case it reads
     * "?://?:??"; the session attributes need actual settings.
     */
    private void maybeUpdateMBeanConfigAttributes() {
        JmxHttpService jmxHttpService = _jmxHttpService;
        if (jmxHttpService == null) {
            return;
        }
        jmxHttpService.updateHttpEndPoint(getHttpEndPoint());
        HttpServerSettings settings = _settings;
        if (settings == null) {
            return;
        }
        jmxHttpService.updateUsingSessionCookies(settings.isUsingSessionCookies());
        jmxHttpService.updateSessionTimeout(settings.getSessionTimeout());
    }

    @Override
    public String getProtocol() {
        // Like the other end point getters, this reads _settings and needs start() to have run
        // first.
        return _settings.getProtocol();
    }

    @Override
    public String getHostName() {
        return _settings.getHostName();
    }

    @Override
    public int getHostPort() {
        return _settings.getPort();
    }

    @Override
    public String getBasePath() {
        return _settings.getBasePath();
    }

    @Override
    public boolean isUsingSessionCookies() {
        // Reports the configured mode; a change made through configUpdated() also reaches the live
        // session manager.
        return _settings.isUsingSessionCookies();
    }

    boolean isSessionSerializable() {
        return _sessionSerializable;
    }

    /**
     * Each setter works the same way: no-op when unchanged, otherwise update the field, persist to
     * the option store and mirror to the bean if one exists.
     */
    void setSessionSerializable(boolean sessionSerializable) {
        if (sessionSerializable == _sessionSerializable) {
            return;
        }
        _sessionSerializable = sessionSerializable;
        _options.setBoolean(OPTION_HTTP_SESSION_SERIALIZABLE, sessionSerializable);
        JmxHttpService jmxHttpService = _jmxHttpService;
        if (jmxHttpService != null) {
            jmxHttpService.updateSerializableSession(sessionSerializable);
        }
    }

    boolean isRequestDebugEnabled() {
        return _requestDebugEnabled;
    }

    void setRequestDebugEnabled(boolean requestDebugEnabled) {
        if (requestDebugEnabled == _requestDebugEnabled) {
            return;
        }
        _requestDebugEnabled = requestDebugEnabled;
        _options.setBoolean(OPTION_HTTP_REQUEST_DEBUG_ENABLED, requestDebugEnabled);
        JmxHttpService jmxHttpService = _jmxHttpService;
        if (jmxHttpService != null) {
            jmxHttpService.updateRequestDebugEnabled(requestDebugEnabled);
        }
    }

    /**
     * Initialises lazily, so callers never get null, even before updateOptions() has set a value.
     */
    RemoteAddrOption getRemoteAddrOption() {
        if (_remoteAddrOption == null) {
            _remoteAddrOption = RemoteAddrOption.auto;
        }
        return _remoteAddrOption;
    }

    /**
     * An unknown name is rethrown with the allowed values listed, e.g. "expected one of: [auto,
     * accept, reject]".
     */
    void setRemoteAddrOption(String value) {
        RemoteAddrOption option;
        try {
            option = RemoteAddrOption.valueOf(value);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("expected one of: " + EnumSet.allOf(RemoteAddrOption.class));
        }
        if (getRemoteAddrOption() == option) {
            return;
        }
        _remoteAddrOption = option;
        _options.setString(OPTION_HTTP_REQUEST_REMOTE_ADDR, option.name());
        JmxHttpService jmxHttpService = _jmxHttpService;
        if (jmxHttpService != null) {
            jmxHttpService.updateHttpRemoteAddr(option);
        }
    }

    int getHttpRedirectCode() {
        return _redirectCode;
    }

    /**
     * An invalid code such as 301 throws IllegalArgumentException with message "301"; the field is
     * left unchanged.
     */
    void setHttpRedirectCode(int redirectCode) {
        if (!isValidRedirectCode(redirectCode)) {
            throw new IllegalArgumentException(Integer.toString(redirectCode, 10));
        }
        if (redirectCode == _redirectCode) {
            return;
        }
        _redirectCode = redirectCode;
        _options.setInt(OPTION_HTTP_REDIRECT_CODE, redirectCode);
        JmxHttpService jmxHttpService = _jmxHttpService;
        if (jmxHttpService != null) {
            jmxHttpService.updateHttpRedirectCode(redirectCode);
        }
    }

    /**
     * Responds by sending an HTTP redirect response. The redirect code is
     * determined by configuration option {@link #OPTION_HTTP_REDIRECT_CODE}.
     * A location starting with "/" is made absolute using the current request
     * URL.
     *
     * @param request Source servlet request.
     * @param response Sink servlet response.
     * @param location The location of page that the browser should be
     * redirected to; either starting with "/" or containing "://".
     * @return Redirect HTTP code.
     */
    int sendRedirect(HttpServletRequest request, HttpServletResponse response, String location) throws IOException {
        // The code is read before validation, so a concurrent change can't make the status set and
        // the value returned differ.
        int redirectCode = getHttpRedirectCode();
        if (location == null) {
            throw new NullPointerException("location");
        }
        // Accepted: "/x" or any string with "://" after its first character; rejected: "", "x" and
        // "://x".
        if (location.isEmpty() || (location.charAt(0) != '/' && location.indexOf("://") <= 0)) {
            throw new IllegalArgumentException("location: " + location);
        }
        final Logger log = getLogger();
        if (location.charAt(0) == '/') {
            // Prepend protocol, host and port of the current request:
            URL rqUrl = new URL(request.getRequestURL().toString());
            final int port = rqUrl.getPort();
            if (port > -1) {
                location = rqUrl.getProtocol() + "://" + rqUrl.getHost() + ':' + port + location;
            } else {
                location = rqUrl.getProtocol() + "://" + rqUrl.getHost() + location;
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Sending HTTP redirect ({}): {}", redirectCode, location);
        }
        // Only the status and the Location header are set; the body and the commit are left to the
        // caller.
        response.setStatus(redirectCode);
        response.setHeader("Location", location);
        return redirectCode;
    }

    /**
     * Verifies user-entered hostname, then converts it to punycode using
     * {@code IDN.toASCII(String,int)}. Input is first converted using
     * {@link IDN#USE_STD3_ASCII_RULES USE_STD3_ASCII_RULES} option, and if that
     * fails, it will convert it to punycode without the
     * {@code USE_STD3_ASCII_RULES} option.
     *
     * @param hostName Non-null, non-zero-length hostname.
     * @return A punycode-compatible ASCII char hostName to be used in HTTP
     * requests.
     * @throws IllegalArgumentException If {@code hostName} is null,
     * zero-length, longer than 253 chars, or if conversion of
     * {@code hostName} to punycode fails.
     */
    public String verifyHostName(String hostName) throws IllegalArgumentException {
        // Example: "bücher.example" becomes "xn--bcher-kva.example". A name the STD3 rules reject,
        // such as one with an underscore, is retried without those rules.
        if (hostName != null && !hostName.isEmpty()) {
            if (hostName.length() > 253) {
                throw new IllegalArgumentException("Hostname is too long");
            }
        } else {
            throw new IllegalArgumentException("Hostname must not be null or empty");
        }
        String verified;
        try {
            verified = IDN.toASCII(hostName, IDN.USE_STD3_ASCII_RULES);
        } catch (IllegalArgumentException ignored) {
            verified = IDN.toASCII(hostName);
        }
        // Equal length means no label was punycode-converted, so the plain-ASCII pattern check
        // only runs on unconverted names, e.g. "my_host" gets a warning but is still returned.
        if (verified.length() == hostName.length() && !CLASSIC_HOSTNAME_PATTERN.matcher(verified).matches()) {
            // Only warn; the converted hostName may still be usable.
            getLogger().warn("Hostname \"{}\" appears to be invalid.", verified);
        }
        return verified;
    }

    /**
     * Handles HTTP service settings change, asynchronously if an executor is
     * available. May perform disruptive operations such as restarting the server.
     */
    void configUpdated() {
        // The executor is only present between start() and stop(); outside that window the update
        // runs inline on the caller's thread.
        final Runnable task = this::configUpdatedImpl;
        final ExecutorService execSvc = _execSvc;
        if (execSvc != null) {
            execSvc.submit(task);
        } else {
            task.run();
        }
    }

    private void configUpdatedImpl() {
        Logger log = getLogger();
        HttpServerSettings oldSettings = _settings;
        HttpServerSettings newSettings = buildSettings();
        // Equal settings mean nothing changed, so no event is posted either.
        if (oldSettings.equals(newSettings)) {
            if (log.isDebugEnabled()) {
                log.debug("Configuration change detected, but no server settings were changed.");
            }
            return;
        }
        boolean restart = false;
        // A socket can't be rebound in place, so a new host or port means a full restart.
        if (!newSettings.isSameHost(oldSettings)) {
            // Host and/or port changed:
            if (log.isInfoEnabled()) {
                log.info("Configuration change detected, will attempt to bind server to a new internet address.");
            }
            restart = true;
        }
        // Example: "/vsh/" to "/app/" is applied in place, but "/vsh/" to "/" or back needs a
        // restart because the handler layout changes.
        if (!newSettings.isSameContextPath(oldSettings) && (newSettings.isRootContext() || oldSettings.isRootContext())) {
            // Changing to/from / context requires a special handler:
            if (log.isInfoEnabled()) {
                log.info("Configuration change detected, server restart required to change context path from \"{}\" to \"{}\".", oldSettings.getContextPath(), newSettings.getContextPath());
            }
            restart = true;
        }
        if (restart) {
            // Both tasks go onto the same single-thread executor behind the running update, so the
            // stop finishes before the start; start() then rebuilds the settings from the current
            // configuration.
            final Runnable taskStop = () -> {
                stop(true);
                _settings = newSettings;
            };
            final Runnable taskStart = () -> {
                start();
                postHttpServiceUpdateEvent();
            };
            final ExecutorService execSvc = _execSvc;
            if (execSvc != null) {
                execSvc.submit(taskStop);
                execSvc.submit(taskStart);
            } else {
                taskStop.run();
                taskStart.run();
            }
            return;
        }
        // In-place path: the settings and bean attributes are updated first, then the live context
        // and session manager are adjusted.
        _settings = newSettings;
        maybeUpdateMBeanConfigAttributes();
        ServletContextHandler context = getCallDispatcherContext();
        HashSessionManager sm = (HashSessionManager) context.getSessionHandler().getSessionManager();
        // A protocol change can't be applied in place; when run inline the exception reaches the
        // caller, otherwise it is held in the submitted task's Future.
        if (!newSettings.isSameProtocol(oldSettings)) {
            String errMsg = String.format("Cannot change protocol in this version from \"%s\" to \"%s\".", oldSettings.getProtocol(), newSettings.getProtocol());
            log.error(errMsg);
            throw new UnsupportedOperationException(errMsg);
        }
        if (!newSettings.isSameContextPath(oldSettings)) {
            // Changes the path on the running context, which works only between two non-root
            // paths, as checked above.
            context.setContextPath(newSettings.getContextPath());
            if (log.isInfoEnabled()) {
                log.info("Changed settings for context path from \"{}\" to \"{}\".", oldSettings.getContextPath(), newSettings.getContextPath());
            }
        }
        if (!newSettings.isSameSessionTimeout(oldSettings)) {
            int ttl = newSettings.getSessionTimeout();
            // Applied to the live session manager, which start() configured with the old timeout.
            sm.setMaxInactiveInterval(ttl);
            if (log.isInfoEnabled()) {
                log.info("Changed settings for session timeout to: {}", timeoutInfo(ttl));
            }
        }
        if (!newSettings.isSameSessionCookieMode(oldSettings)) {
            boolean use = newSettings.isUsingSessionCookies();
            sm.setUsingCookies(use);
            if (log.isInfoEnabled()) {
                log.info("Changed settings for session cookies to: {}", use ? "enabled" : "disabled");
            }
        }
        postHttpServiceUpdateEvent();
    }

    /**
     * Picks the largest whole unit: -1 → "(no timeout)", 7200 → "2 hours.", 3600 → "1 hour.", 1800
     * → "30 minutes.", 90 → "90 seconds.", and 0 → "0 hours." since 0 divides evenly.
     */
    private static String timeoutInfo(int timeoutInSeconds) {
        if (timeoutInSeconds < 0) {
            return "(no timeout)";
        }
        if (0 == (timeoutInSeconds % 60)) {
            int timeoutInMinutes = (timeoutInSeconds / 60);
            if (0 == (timeoutInMinutes % 60)) {
                int timeoutInHours = (timeoutInMinutes / 60);
                return String.format("%d hour%s.", timeoutInHours, timeoutInHours == 1 ? "" : "s");
            } else {
                return String.format("%d minute%s.", timeoutInMinutes, timeoutInMinutes == 1 ? "" : "s");
            }
        }
        return String.format("%d second%s.", timeoutInSeconds, timeoutInSeconds == 1 ? "" : "s");
    }

    private void postHttpServiceUpdateEvent() {
        final Logger log = getLogger();

        // The bean is refreshed even when no EventAdmin is available, so JMX always reflects the
        // update.
        maybeUpdateMBeanConfigAttributes();

        // EventAdmin is looked up on every post and released in the finally block, so no reference
        // is held between events; when it is absent the event is simply skipped.
        final ServiceReference<EventAdmin> evtAdmSvcRef = _ctx.getServiceReference(EventAdmin.class);
        if (evtAdmSvcRef == null) {
            return;
        }
        final EventAdmin evtAdm = _ctx.getService(evtAdmSvcRef);
        if (evtAdm == null) {
            return;
        }
        try {
            Event evt;
            Map<String, Object> properties = new THashMap<String, Object>(4);
            properties.put("time", System.currentTimeMillis());
            evt = new Event("jalvelix/http/update", properties);
            evtAdm.postEvent(evt);
            if (log.isTraceEnabled()) {
                log.trace("Posted {} using EventAdmin service.", "jalvelix/http/update");
            }
        } catch (final Exception e) {
            log.warn("Failed to post {} using EventAdmin service: {}", "jalvelix/http/update", Objects.toString(e));
        } finally {
            _ctx.ungetService(evtAdmSvcRef);
        }
    }

    /**
     * Posts the start or stop topic, looking up and releasing EventAdmin the same way as the
     * update event.
     */
    private void postHttpServerStartStopEvent(final boolean started) {
        final String topic = started ? "jalvelix/http/server/start" : "jalvelix/http/server/stop";
        final Logger log = getLogger();
        final ServiceReference<EventAdmin> evtAdmSvcRef = _ctx.getServiceReference(EventAdmin.class);
        if (evtAdmSvcRef == null) {
            return;
        }
        final EventAdmin evtAdm = _ctx.getService(evtAdmSvcRef);
        if (evtAdm == null) {
            return;
        }
        try {
            Event evt;
            Map<String, Object> properties = new THashMap<String, Object>(4);
            properties.put("time", System.currentTimeMillis());
            if (started) {
                // Only start events carry the end point, as this service's toString(), keyed by
                // the IHttpEndPoint class name.
                properties.put(IHttpEndPoint.class.getName(), this.toString());
            }
            evt = new Event(topic, properties);
            evtAdm.postEvent(evt);
            if (log.isTraceEnabled()) {
                log.trace("Posted {} using EventAdmin service.", topic);
            }
        } catch (final Exception e) {
            log.warn("Failed to post {} using EventAdmin service: {}", topic, Objects.toString(e));
        } finally {
            _ctx.ungetService(evtAdmSvcRef);
        }
    }

    /**
     * Callers pass exactly one non-null service; that service decides the topic family, and the
     * adding flag picks add or remove.
     */
    private void postServiceMappingEvent(final IAddressableService addrSvc, final IFilteringService filtSvc, final boolean adding) {
        assert addrSvc != null || filtSvc != null : "required: either IAddressableService or IFilteringService";
        final Logger log = getLogger();
        final ServiceReference<EventAdmin> evtAdmSvcRef = _ctx.getServiceReference(EventAdmin.class);
        if (evtAdmSvcRef == null) {
            return;
        }
        final EventAdmin evtAdm = _ctx.getService(evtAdmSvcRef);
        if (evtAdm == null) {
            return;
        }
        Object svc = ((addrSvc != null) ? addrSvc : filtSvc);
        String addrSpace = (addrSvc != null ? addrSvc.getAddressSpace() : filtSvc.getAddressSpace());
        final String eventTopic;
        if (adding) {
            eventTopic = (addrSvc != null) ? "jalvelix/http/addressableService/add" : "jalvelix/http/filteringService/add";
        } else {
            eventTopic = (addrSvc != null) ? "jalvelix/http/addressableService/remove" : "jalvelix/http/filteringService/remove";
        }
        try {
            Event evt;
            Map<String, Object> properties = new THashMap<String, Object>(4);
            properties.put("time", System.currentTimeMillis());
            // The identity hash and class name let listeners match an add event with its remove
            // for the same instance.
            properties.put(EVT_PROPERTY_IDENTITY_HASHCODE, System.identityHashCode(svc));
            properties.put(EVT_PROPERTY_IMPL_CLASSNAME, svc.getClass().getName());
            properties.put(EVT_PROPERTY_ADDRESS_SPACE, addrSpace);
            evt = new Event(eventTopic, properties);
            evtAdm.postEvent(evt);
            if (log.isTraceEnabled()) {
                log.trace("Posted {} using EventAdmin service.", eventTopic);
            }
        } catch (final Exception e) {
            log.warn("Failed to post {} using EventAdmin service: {}", eventTopic, Objects.toString(e));
        } finally {
            _ctx.ungetService(evtAdmSvcRef);
        }
    }

    /**
     * The parser and selectors are the shared instances that the trackers update, not copies.
     */
    public IAddressParser getAddressParser() {
        return _addressParser;
    }

    public IAddressableServiceSelector getAddressableServiceSelector() {
        return _addressableServiceSelector;
    }

    public IFilteringServiceSelector getFilteringServiceSelector() {
        return _filteringServiceSelector;
    }

    /**
     * Bundle errors, e.g. when the context is no longer valid, become IllegalStateException.
     */
    final Version getVersion() {
        try {
            return _ctx.getBundle().getVersion();
        } catch (Exception e) {
            throw new IllegalStateException("HttpService not initialized. Call again later.", e);
        }
    }

    final HttpHeaderItem getHttpServerHeader() {
        return _httpServerHeader;
    }

    /**
     * The URI string is passed as a one-element argument list, and the function's result is cast
     * to String.
     */
    String encodeSessionId(HttpServiceCall call, URI uri) {
        return (String) _jSessIdFnObj.execute(call, Arrays.asList(uri.toString()));
    }

    /**
     * Prints formatted output onto system console if one is available.
     */
    private void console(String format, Object... args) {
        // System.console() is null when the JVM has no interactive console, e.g. when it runs as a
        // service, so nothing is printed then.
        Console console = System.console();
        if (console == null) {
            return;
        }
        console.printf("[jalvelix] " + format, args);
    }

    /**
     * Each part falls back to "?" when no settings exist, giving "?://?:??".
     */
    String getHttpEndPoint() {
        HttpServerSettings settings = _settings;
        return String.format("%s://%s:%s%s", settings != null ? settings.getProtocol() : "?", settings != null ? settings.getHostName() : "?", settings != null ? settings.getPort() : "?",
                settings != null ? settings.getBasePath() : "?");
    }

    @Override
    public String toString() {
        Bundle bundle;
        try {
            bundle = _ctx.getBundle();
        } catch (RuntimeException e) {
            bundle = null;
        }
        HttpServerSettings settings = _settings;
        return String.format("%s[%s; version=%s; %s://%s:%s%s]", IHttpService.class.getSimpleName(), bundle != null ? bundle.getSymbolicName() : "?",
                bundle != null ? bundle.getVersion() : "?", settings != null ? settings.getProtocol() : "?", settings != null ? settings.getHostName() : "?",
                settings != null ? settings.getPort() : "?", settings != null ? settings.getBasePath() : "?");
    }

}
