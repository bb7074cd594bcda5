/*
 * Decides when a connector setup web interface should be exposed, and serves it. While setup is
 * enabled and no IConnector services are tracked, it makes sure the "platform-setup" template
 * package and dictionary are loaded and registers three HTTP services: a redirect from "/", a page
 * renderer under /setup/connector/, and a POST handler. A ServiceTracker keeps a running connector
 * count, and a handler for connector config-update events re-runs
 * updateSetupInterfaceAvailability. That method installs or removes the services under _svcLock.
 * The POST handler first takes a multipart form (an endpoint URL and/or an uploaded descriptor),
 * pings the endpoint and renders a confirmation page; a confirmed non-multipart request then adds
 * the connector to the PlatformService and answers in JSON.
 */
package vsh.system.connector;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.connector.IConnector;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IFormConstraints;
import fr.alnetix.jalvelix.api.http.IFormPart;
import fr.alnetix.jalvelix.api.http.IHttpEndPoint;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.locale.DictionaryType;
import fr.alnetix.jalvelix.api.locale.FormatType;
import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.locale.ILocaleService;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;
import fr.alnetix.jalvelix.api.themes.ITemplateData;
import fr.alnetix.jalvelix.api.themes.ITemplateFile;
import fr.alnetix.jalvelix.api.themes.ITemplatePackage;
import fr.alnetix.jalvelix.api.themes.ITemplateSystem;
import fr.alnetix.jalvelix.api.themes.IThemeService;
import fr.alnetix.jalvelix.api.themes.UnsupportedThemeOperationException;
import fr.alnetix.jalvelix.api.themes.UnsupportedThemePackageException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;

/**
 * This class manages the recognition, setup and content service for a {@link PlatformService platform connection}.
 */
public final class PlatformSetup
{
    /**
     * Used as the template package name, the dictionary name, the prefix of the bundle entries
     * packed into the theme pack, and part of the "/theme/platform-setup/" media URI handed to
     * both templates.
     */
    static final String TEMPLATE_PACKAGE = "platform-setup";

    /**
     * Template rendered by SetupCallService for the GET setup form.
     */
    static final String TEMPLATE_FILE_SETUP = "setup.ftl";

    /**
     * Template rendered by processMultipart to ask the user to confirm the submitted endpoint
     * before processXhr performs the setup.
     */
    static final String TEMPLATE_FILE_CONFIRM = "confirm.ftl";

    /**
     * Serialises install and uninstall of the HTTP registrations and the template package, which
     * can be triggered at once from the constructor, tracker callbacks and event handler threads.
     */
    private final Object _svcLock;

    /**
     * Set once by dispose; tryInstallSetupInterface rechecks it inside the lock, so a late event
     * or tracker callback cannot reinstall the services after disposal.
     */
    private volatile boolean _disposed;

    private final PlatformService _platformService;

    private final ILocaleService _localeService;

    private final IThemeService _themeService;

    private final ITemplateSystem _templateSystem;

    /**
     * Filled lazily by tryGetDictionary; it stays null while loading fails, and every later call
     * tries again.
     */
    private IDictionary _dictionary;

    private ServiceTracker<IConnector, IConnector> _connectorTracker;

    /**
     * Number of connectors the tracker currently holds. Only a value of zero calls for the setup
     * interface. dispose sets it to null, and updateSetupInterfaceAvailability treats null as
     * meaning setup is not required.
     */
    private AtomicInteger _connectorCounter;

    private ServiceRegistration<EventHandler> _psConfigEvtHandlerReg;

    /**
     * Each registration and its service object are set together on install and cleared together on
     * uninstall, under _svcLock; a non-null registration means that service is currently
     * registered.
     */
    private volatile ServiceRegistration<IAddressableService> _redirSvcReg;

    private volatile SetupRedirectCallService _redirSvcObj;

    private volatile ServiceRegistration<IAddressableService> _setupCallSvcReg;

    private volatile SetupCallService _setupCallSvcObj;

    private volatile ServiceRegistration<IAddressableService> _setupPostSvcReg;

    private volatile SetupPostService _setupPostSvcObj;

    /**
     * Installs the setup interface right away when setup is enabled and the platform service
     * reports no registered connectors, then starts counting IConnector services and listening for
     * config updates, both of which can later reverse that choice.
     */
    PlatformSetup(PlatformService platformService, ILocaleService localeService, IThemeService themeService, ITemplateSystem templateSystem)
    {
        assert (null != platformService) : "platformService";
        assert (null != localeService) : "localeService";
        assert (null != themeService) : "themeService";
        assert (null != templateSystem) : "templateSystem";
        // The setup and confirm templates are .ftl files, so the template system passed in must be
        // the one named "ftl".
        assert ("ftl".equals(templateSystem.getName())) : "ftl";

        final Logger log = platformService.getLogger();
        final BundleContext bundleContext = platformService.getBundleContext();

        _platformService = platformService;
        _localeService = localeService;
        _themeService = themeService;
        _templateSystem = templateSystem;

        _dictionary = null;
        _disposed = false;
        _svcLock = new Object();

        _redirSvcReg = null;
        _redirSvcObj = null;
        _setupCallSvcReg = null;
        _setupCallSvcObj = null;
        _setupPostSvcReg = null;
        _setupPostSvcObj = null;

        if (platformService.isSetupInterfaceEnabled())
        {
            // The count comes from the platform service here, because the tracker is not open yet
            // and _connectorCounter does not exist at this point.
            final int connectorCount = platformService.getRegisteredConnectorCount();

            if (connectorCount == 0)
            {
                log.trace("Using connector setup interface, as this platform service has no configured connectors.");

                tryInstallSetupInterface();
            }
        }

        // The counter must exist before the tracker opens, because ServiceTracker.open hands
        // already-registered connectors to addingService on this thread. Each such call increments
        // the counter and may remove what tryInstallSetupInterface just installed.
        _connectorCounter = new AtomicInteger(0);

        _connectorTracker = new ServiceTracker(bundleContext, IConnector.class, new ServiceTrackerCustomizer<IConnector, IConnector>()
        {
            @Override
            public IConnector addingService(ServiceReference<IConnector> reference)
            {
                // Incrementing before re-evaluating means the first connector takes the count from
                // 0 to 1, and the update then uninstalls the setup interface.
                _connectorCounter.incrementAndGet();

                updateSetupInterfaceAvailability();

                // Returning the service object makes the tracker keep tracking this reference; the
                // matching ungetService happens in removedService.
                return _platformService.getBundleContext().getService(reference);
            }

            @Override
            public void modifiedService(ServiceReference<IConnector> reference, IConnector service)
            {
            }

            @Override
            public void removedService(ServiceReference<IConnector> reference, IConnector service)
            {
                try
                {
                    // Releases the service taken in addingService. A failure here is ignored so
                    // that the counter still drops and availability is still re-evaluated.
                    _platformService.getBundleContext().ungetService(reference);
                }
                catch (final RuntimeException rt_ignore)
                {
                }

                // When the last connector leaves, the count returns to 0, and the update below
                // reinstalls the setup interface if setup is still enabled.
                _connectorCounter.decrementAndGet();

                updateSetupInterfaceAvailability();
            }
        });

        _connectorTracker.open();

        EventHandler eventHandler = (Event event) ->
        {
            // Each config update event starts a fresh non-daemon thread to re-check availability,
            // so template installation and service registration run off the event delivery thread.
            // The thread name carries the current time in hex.
            final Thread t = new Thread(PlatformSetup.this::updateSetupInterfaceAvailability, "JalveLix:Async:PlatformSetupEventHandler:"
                    + Long.toHexString(System.currentTimeMillis()));

            t.setDaemon(false);
            t.start();
        };

        final Dictionary<String, Object> properties = new Hashtable<>(8);

        // Uses the standard EventAdmin "event.topics" property, so this handler only receives
        // connector config update events.
        properties.put("event.topics", "jalvelix/connector/config/update");

        _psConfigEvtHandlerReg = bundleContext.registerService(EventHandler.class, eventHandler, properties);
    }

    /**
     * Calling this a second time does nothing. It marks the instance disposed before closing the
     * tracker. Closing the tracker calls removedService for each tracked connector, and the
     * re-evaluations that follow can then only uninstall. After that it unregisters the event
     * handler and removes the HTTP services.
     */
    void dispose()
    {
        if (_disposed)
        {
            return;
        }

        _disposed = true;

        if (_connectorTracker != null)
        {
            _connectorTracker.close();

            _connectorTracker = null;
            _connectorCounter = null;
        }

        if (_psConfigEvtHandlerReg != null)
        {
            try
            {
                _psConfigEvtHandlerReg.unregister();
            }
            catch (final Exception ex_ignore)
            {
            }

            _psConfigEvtHandlerReg = null;
        }

        tryUninstallSetupInterface();

        _redirSvcReg = null;
        _redirSvcObj = null;
        _setupCallSvcReg = null;
        _setupCallSvcObj = null;
    }

    /**
     * Uninstalls the setup interface when setup is disabled, or when the connector count is
     * unknown or above zero. It installs the interface only when the count is exactly zero and the
     * instance is not disposed. Example: enabled with count 0 installs; one connector arriving
     * makes the count 1 and uninstalls.
     */
    private void updateSetupInterfaceAvailability()
    {
        final PlatformService ps = _platformService;
        final Logger log = ps.getLogger();

        if (!ps.isSetupInterfaceEnabled())
        {
            if (log.isTraceEnabled())
            {
                log.trace("Connector setup interface not currently enabled, after configuration change.");
            }

            tryUninstallSetupInterface();

            return;
        }

        final AtomicInteger count = _connectorCounter;

        if ((count == null) || (count.get() > 0))
        {
            if (log.isTraceEnabled())
            {
                log.trace("After configuration change, " + ((count != null) ? "connector setup interface is not required."
                        : "current connector count unknown, assuming that setup interface is not required."));
            }

            tryUninstallSetupInterface();

            return;
        }

        if (!_disposed)
        {
            if (log.isTraceEnabled())
            {
                log.trace("After configuration change, no connectors detected. Setup interface required.");
            }

            tryInstallSetupInterface();
        }
    }

    /**
     * Can be repeated without effect: each of the three services is registered only while its
     * registration field is null. The template package is built from bundle content only when
     * neither the template system nor the theme service already has it.
     */
    private void tryInstallSetupInterface()
    {
        final Logger log = _platformService.getLogger();
        final BundleContext context = _platformService.getBundleContext();

        synchronized (_svcLock)
        {
            if (_disposed)
            {
                return;
            }

            // A null result means the template system holds no package by this name, so the theme
            // service is asked next whether the asset exists elsewhere.
            final ITemplatePackage tp = _templateSystem.getTemplatePackage(TEMPLATE_PACKAGE);

            if (tp == null)
            {
                if (!_themeService.isAssetDefined(TEMPLATE_PACKAGE))
                {
                  if(log.isDebugEnabled()) {
                    log.debug("[{}] Trying to install theme pack...", TEMPLATE_PACKAGE);
                  }

                    final ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);

                    try
                    {
                      // The bundle content is written into the in-memory buffer. Only a positive
                      // count returned by the call leads to adding the package; a count of zero
                      // just logs a warning.
                      final int zipFileCount = ConnectorIO.zipBundleEntries(context.getBundle(), TEMPLATE_PACKAGE + "/", baos);
                      if (zipFileCount > 0)
                      {
                        final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                        _templateSystem.addTemplatePackage(TEMPLATE_PACKAGE, bais);
                      }
                      else
                      {
                        log.warn("[{}] Cannot extract theme pack, no embedded files found.", TEMPLATE_PACKAGE);
                      }
                    }
                    catch (final UnsupportedThemeOperationException utox)
                    {
                      // An unsupported operation is logged as a warning with its message only; IO
                      // and package errors below are logged with the full stack trace.
                      log.warn("[{}] Failed to install theme, due to {}: {}", TEMPLATE_PACKAGE, utox.getClass().getSimpleName(), utox.getMessage());
                    }
                    catch (final IOException | UnsupportedThemePackageException x)
                    {
                      log.error("[{}] Failed to install theme.", TEMPLATE_PACKAGE, x);
                    }
                    finally
                    {
                      // The buffer is reset and closed whether or not the package was added.
                      baos.reset();
                      ConnectorIO.close(baos);
                    }
                }
                else if (log.isDebugEnabled())
                {
                    log.debug("[{}] Not attempting to install theme pack, this asset is apparently already available.", TEMPLATE_PACKAGE);
                }
            }

            // This will ensure that the dictionary is installed if not already
            tryGetDictionary();

            // A dictionary that failed to load does not block registration either;
            // SetupCallService answers 503 while _dictionary is null.
            if (_redirSvcReg == null)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Adding HTTP redirection from base path to setup interface.");
                }

                _redirSvcObj = new SetupRedirectCallService();
                // The redirect for "/" gets service ranking 38005 while the other two use 0. Under
                // OSGi ranking rules, the higher value is preferred when several services match
                // the same lookup.
                _redirSvcReg = context.registerService(IAddressableService.class, _redirSvcObj, deriveProperties(_redirSvcObj, 38005));
            }

            if (_setupCallSvcReg == null)
            {
                _setupCallSvcObj = new SetupCallService();
                _setupCallSvcReg = context.registerService(IAddressableService.class, _setupCallSvcObj, deriveProperties(_setupCallSvcObj, 0));
            }

            if (_setupPostSvcReg == null)
            {
                _setupPostSvcObj = new SetupPostService();
                _setupPostSvcReg = context.registerService(IAddressableService.class, _setupPostSvcObj, deriveProperties(_setupPostSvcObj, 0));
            }
        }
    }

    private Dictionary<String, Object> deriveProperties(IAddressableService addrSvc, int serviceRanking)
    {
        final Dictionary<String, Object> properties = new Hashtable<>(8);

        properties.put(org.osgi.framework.Constants.SERVICE_RANKING, serviceRanking);
        properties.put("addressSpace", addrSvc.getAddressSpace());
        properties.put("provider", "PlatformSetup");

        return properties;
    }

    /**
     * Unregisters whichever of the three services are present. Each unregister failure is ignored
     * so the fields are still cleared, which lets a later install register fresh services.
     */
    private void tryUninstallSetupInterface()
    {
        final Logger log = _platformService.getLogger();

        synchronized (_svcLock)
        {
            if (_redirSvcReg != null)
            {
                try
                {
                    _redirSvcReg.unregister();
                }
                catch (final RuntimeException rt_ignore)
                {
                }

                _redirSvcReg = null;
                _redirSvcObj = null;
            }

            if (_setupCallSvcReg != null)
            {
                try
                {
                    _setupCallSvcReg.unregister();
                }
                catch (final RuntimeException rt_ignore)
                {
                }

                _setupCallSvcReg = null;
                _setupCallSvcObj = null;
            }

            if (_setupPostSvcReg != null)
            {
                try
                {
                    _setupPostSvcReg.unregister();
                }
                catch (final RuntimeException rt_ignore)
                {
                }

                _setupPostSvcReg = null;
                _setupPostSvcObj = null;
            }

            final ITemplatePackage tp = _templateSystem.getTemplatePackage(TEMPLATE_PACKAGE);

            // Only a template package that reports itself as not modifiable is dropped through the
            // theme service; a modifiable one is left in place.
            if ((tp != null) && !tp.isModifiable())
            {
                try
                {
                    _themeService.dropTemplatePackage(TEMPLATE_PACKAGE);
                }
                catch (final IOException x)
                {
                    log.error("[{}] When uninstalling connector setup interface, failed to remove associated theme pack.", TEMPLATE_PACKAGE, x);
                }
            }
        }
    }

    /**
     * Returns the cached dictionary, or loads it as XML properties with Formatter-style
     * formatting. It returns null after logging an IOException, and the next call retries.
     */
    IDictionary tryGetDictionary()
    {
        if (_dictionary != null)
        {
            return _dictionary;
        }

        String dictName = TEMPLATE_PACKAGE;

        try
        {
            _dictionary = _localeService.getDictionary(TEMPLATE_PACKAGE, DictionaryType.XmlProperties, FormatType.Formatter);
        }
        catch (final IOException ioex)
        {
            _platformService.getLogger().error("[{}] Failed to install dictionary.", TEMPLATE_PACKAGE, ioex);
        }

        return _dictionary;
    }

    /**
     * Walks the client's acceptable locales in order and keeps the first one the locale service
     * can match to a locale the dictionary has text for. Example: with acceptable locales fr-CA
     * then en and available {en}, if fr-CA matches nothing, en is chosen. It falls back to
     * Locale.ROOT when nothing matches or there is no dictionary.
     */
    Locale selectLocale(IHttpServiceCall call)
    {
        Locale selected = null;
        final IDictionary dictionary = tryGetDictionary();

        if (dictionary != null)
        {
            final Set<Locale> available = dictionary.getTextLocales();

            for (final Locale locale : call.getRequestHeaders().getAcceptableLocales())
            {
                selected = _localeService.negotiateLocale(locale, available);

                if (selected != null)
                {
                    break;
                }
            }
        }

        return (selected != null) ? selected : Locale.ROOT;
    }

    /**
     * Serves the "/" address space and sends GET and HEAD requests to the setup form at
     * /setup/connector/.
     */
    final static class SetupRedirectCallService implements IAddressableService
    {
        @Override
        public String getAddressSpace()
        {
            return "/";
        }

        public void serviceCall(IHttpServiceCall call) throws IOException
        {
            // When allowMethods returns false, the handler writes nothing more.
            if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_GET, IHttpServiceCall.HTTP_METHOD_HEAD))
            {
                return;
            }

            // Marked not cacheable, so a stored redirect does not keep sending clients to setup
            // once this service is removed.
            call.noCache();
            call.sendRedirect(call.createAddress(SetupCallService.BASE_ADDRESS_SPACE));
        }

        @Override
        public String toString()
        {
            return getAddressSpace();
        }
    }

    /**
     * Its address space ends in "*", so every path under /setup/connector/ arrives here. Only the
     * export path and the exact base path are served; any other path gets 404.
     */
    final class SetupCallService implements IAddressableService
    {
        public static final String BASE_ADDRESS_SPACE = "/setup/connector/";

        public static final String CUSTOMIZATION_EXPORT_ADDRESS_SPACE = "/setup/connector/customization/export";

        /**
         * Query parameter carrying an error key back to the setup form. The key values below are
         * also dictionary keys for the message text.
         */
        static final String PARAM_SETUP_ERR = "setupError";

        static final String UI_ERR_INVALID_ENDPOINT = "errInvalidEndpoint";

        static final String UI_ERR_INVALID_CONFIG_FILE = "errInvalidConfFile";

        static final String UI_ERR_SETUP_FAIL = "errSetupFail";

        @Override
        public String getAddressSpace()
        {
            return BASE_ADDRESS_SPACE + "*";
        }

        public void serviceCall(IHttpServiceCall call) throws IOException
        {
            if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_GET, IHttpServiceCall.HTTP_METHOD_HEAD))
            {
                return;
            }

            call.noCache();

            final IConfigService cfgSvc = _platformService.getConfigService();
            final Logger log = cfgSvc.getHttpLogger();
            final String contextAddress = call.getContextAddress();

            // Answers 503 until tryGetDictionary has loaded the dictionary at least once.
            if (_dictionary == null)
            {
                log.warn("{} - dictionary unavailable.", contextAddress);
                call.sendError(503);
                return;
            }

            final ITemplatePackage tp = _templateSystem.getTemplatePackage(TEMPLATE_PACKAGE);
            final ITemplateFile tf = (tp != null) ? tp.getTemplate(TEMPLATE_FILE_SETUP) : null;

            if (tf == null)
            {
                call.sendError(503);
                log.error("{} - cannot find template \"{}/{}\".", contextAddress, TEMPLATE_PACKAGE, TEMPLATE_FILE_SETUP);
                return;
            }

            if (CUSTOMIZATION_EXPORT_ADDRESS_SPACE.equals(contextAddress))
            {
                // The export requires the package to be both exportable and modifiable; otherwise
                // the request gets 404.
                if (!tp.isExportable() || !tp.isModifiable())
                {
                    log.warn("[{}] Theme pack export request reject.", TEMPLATE_PACKAGE);
                    call.sendError(404);
                }
                else
                {
                    if (log.isInfoEnabled())
                        log.info("[{}] Theme pack exported.", TEMPLATE_PACKAGE);
                    // Streams the template package to the client as a download named
                    // platform-setup.zip.
                    tp.exportPackage(call.getResponseStream(TEMPLATE_PACKAGE + ".zip", null));
                }
                return;
            }

            // Exact match only. Example: "/setup/connector/other" gets 404, while
            // "/setup/connector/" renders the form.
            if (!BASE_ADDRESS_SPACE.equals(contextAddress))
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Rejecting request to address space: " + contextAddress);
                }

                call.sendError(404);
                return;
            }

            final IDictionary dict = tryGetDictionary();

            if (dict == null)
            {
                call.sendError(500);
                return;
            }

            final Locale locale = selectLocale(call);
            String setupError = call.getParameter(PARAM_SETUP_ERR);

            // A missing parameter becomes an empty string, because a Java switch on a null String
            // throws NullPointerException.
            if (setupError == null)
            {
                setupError = "";
            }

            String setupEndpoint = "";

            switch (setupError)
            {
                case UI_ERR_INVALID_ENDPOINT:
                    setupEndpoint = call.getParameter("connector-endpoint");

                    if (Convert.isNullOrEmpty(setupEndpoint))
                    {
                        // With no submitted endpoint, the localized "undefinedEndpoint" text is
                        // put into the error message instead.
                        setupEndpoint = _localeService.getText(locale, dict, "undefinedEndpoint");
                    }

                    setupError = _localeService.getText(locale, dict, setupError, setupEndpoint);

                    if (!(setupEndpoint.startsWith("http://") || setupEndpoint.startsWith("https://")))
                    {
                        setupEndpoint = "";
                    }
                    break;

                case UI_ERR_INVALID_CONFIG_FILE:
                    setupError = _localeService.getText(locale, dict, setupError);
                    break;

                // Only the two keys above produce a message. Any other value, including
                // errSetupFail, shows no error.
                default:
                    setupError = "";
                    break;
            }

            final ITemplateData data = tf.createDataContext();

            data.put(IHttpTemplateFunction.KEY_HTTP_SERVICE_CALL, call);
            data.put("themeMediaUri", call.createUri("/theme/" + TEMPLATE_PACKAGE + "/"));
            data.put("hostVersion", cfgSvc.getHostVersion());
            // The setup form posts to SetupPostService.
            data.put("actionUri", call.createUri(SetupPostService.PLATFORM_DEFAULT_ADDRESS_SPACE));
            data.put("dict", dict);
            data.put(PARAM_SETUP_ERR, setupError);
            data.put("setupEndpoint", setupEndpoint);

            call.setContentType(call.createContentType("text/html", "UTF-8"));

            try
            {
                // The call is closed even when merging the template throws.
                tf.merge(data, call.getResponseWriter());
            }
            finally
            {
                call.close();
            }
        }

        @Override
        public String toString()
        {
            return getAddressSpace();
        }
    }

    /**
     * Accepts only POST. A multipart upload goes to processMultipart, which validates and pings
     * the endpoint and renders the confirm page. Any other POST goes to processXhr, which performs
     * the setup and answers in JSON.
     */
    final class SetupPostService implements IAddressableService
    {
        public static final String PLATFORM_DEFAULT_ADDRESS_SPACE = "/setup/connector/platform/default";

        @Override
        public String getAddressSpace()
        {
            return PLATFORM_DEFAULT_ADDRESS_SPACE;
        }

        public void serviceCall(IHttpServiceCall call) throws IOException
        {
            if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_POST))
            {
                return;
            }

            call.noCache();

            final PlatformService ps;
            final IConfigService cfgSvc;
            final Logger log;

            // Any runtime failure while reaching the platform's config service or HTTP logger is
            // answered with 503.
            try
            {
                ps = _platformService;
                cfgSvc = ps.getConfigService();
                log = cfgSvc.getHttpLogger();
            }
            catch (final RuntimeException rt_svcfail)
            {
                call.sendError(503);
                return;
            }

            final IFormConstraints fileUploadConstraints = call.getFileUploadConstraints();

            // At most one uploaded file of 4096 bytes; the limits are set before isFileUpload and
            // listFileUploadItems are called.
            fileUploadConstraints.setFileUploadQuantityLimit(1);
            fileUploadConstraints.setFileUploadSizeLimit(4096L);

            if (call.isFileUpload())
            {
                processMultipart(call, ps, cfgSvc, log);
            }
            else
            {
                processXhr(call, ps, log);
            }
        }

        /**
         * Reads the form parts: "connector-endpoint" text, the "using-js" flag and an optional
         * "connector-import" file. An endpoint typed in wins over the one inside the imported
         * descriptor. The method then switches to the preferred endpoint form, pings it and fills
         * the confirm template.
         */
        private void processMultipart(IHttpServiceCall call, PlatformService ps, IConfigService cfgSvc, Logger log)
                throws IOException
        {
            boolean usingJS = false;
            ConnectorEndPoint endpoint = null;
            ConnectorDescriptor descriptor = null;
            List<IFormPart> parts = call.listFileUploadItems();

            for (IFormPart part : parts)
            {
                final String fieldName = part.getFieldName();

                if (part.isFormField())
                {
                    final String value = part.getString();

                    // Empty fields are skipped, so a blank endpoint is not parsed and a blank
                    // using-js leaves usingJS false.
                    if (value.isEmpty())
                    {
                        continue;
                    }

                    if ("connector-endpoint".equals(fieldName))
                    {
                        try
                        {
                            endpoint = new ConnectorEndPoint(value);

                            if (log.isTraceEnabled())
                            {
                                log.trace("Submitted {}: {}", fieldName, endpoint);
                            }
                        }
                        catch (final IllegalArgumentException iax_URLException)
                        {
                            log.warn(fieldName + ": " + iax_URLException.getMessage());
                            call.sendRedirect(call.createUri(String.format("%s?%s=%s&%s=%s",
                                    SetupCallService.BASE_ADDRESS_SPACE, SetupCallService.PARAM_SETUP_ERR, SetupCallService.UI_ERR_INVALID_ENDPOINT, fieldName, java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8))));
                            return;
                        }
                    }
                    else if ("using-js".equals(fieldName))
                    {
                        // Only the exact value "1" sets the flag.
                        usingJS = "1".equals(value);
                    }

                    continue;
                }

                // A file part is read only when it is non-empty and named connector-import; other
                // files are ignored. A descriptor that fails to load redirects back with
                // errInvalidConfFile.
                if (part.getSize() > 0 && "connector-import".equals(fieldName))
                {
                    try
                    {
                        descriptor = new ConnectorDescriptor(ps, part.getInputStream());

                        if (log.isTraceEnabled())
                        {
                            log.trace("Submitted {}: {}", fieldName, descriptor);
                        }
                    }
                    catch (final IOException iox_loadEx)
                    {
                        log.warn(fieldName + ": " + iox_loadEx.getMessage());
                        call.sendRedirect(call.createUri(String.format("%s?%s=%s",
                                SetupCallService.BASE_ADDRESS_SPACE, SetupCallService.PARAM_SETUP_ERR, SetupCallService.UI_ERR_INVALID_CONFIG_FILE)));
                        return;
                    }
                }
            }

            // With neither an endpoint nor a descriptor, the redirect carries errInvalidEndpoint
            // without a connector-endpoint value, so the form shows the "undefinedEndpoint" text.
            if (endpoint == null && descriptor == null)
            {
                log.warn("No useful data submitted.");
                call.sendRedirect(call.createUri(String.format("%s?%s=%s",
                        SetupCallService.BASE_ADDRESS_SPACE, SetupCallService.PARAM_SETUP_ERR, SetupCallService.UI_ERR_INVALID_ENDPOINT)));
                return;
            }

            // The check above guarantees descriptor is non-null here.
            if (endpoint == null)
            {
                endpoint = descriptor.getEndPoint();

                if (log.isTraceEnabled())
                {
                    log.trace("Using endpoint from imported configuration: {}", endpoint);
                }
            }

            boolean usingPreferred = false;
            // Compared by identity: the same object means no change. When a different object comes
            // back, usingPreferred becomes true only if its string form differs from the original.
            final IHttpEndPoint preferred = ps.getPreferredEndPoint(endpoint);

            if (endpoint != preferred)
            {
                try
                {
                    final String oldEndpoint = endpoint.toString();

                    endpoint = preferred instanceof ConnectorEndPoint ? (ConnectorEndPoint) preferred : new ConnectorEndPoint(preferred.toString());
                    usingPreferred = !oldEndpoint.equals(endpoint.toString());
                }
                catch (final IllegalArgumentException iax)
                {
                    // If the conversion fails, the original endpoint is kept.
                    log.error("Failed to convert endpoint \"{}\" to preferred form, due to: {}", endpoint, Objects.toString(iax));
                }
            }

            boolean usingRootPath = false;
            Version endpointVersion = null;
            boolean sslCertVerificationFail = false;

            // Guards against a descriptor that supplied no endpoint; in that case there is no
            // ping, and the page reports a ping failure.
            if (endpoint != null)
            {
                // True when the endpoint's base path is exactly "/".
                usingRootPath = "/".equals(endpoint.getBasePath());

                // A separate network driver is created for this single ping and is disposed in the
                // finally block whether or not the ping succeeds.
                final NetworkDriver net = new NetworkDriver(ps, endpoint, false);

                try
                {
                    net.ping();
                    endpointVersion = net.getVersion();
                }
                catch (final IOException | RuntimeException perror)
                {
                    log.error("Failed to ping endpoint, due to: {}", Objects.toString(perror));

                    // A certificate verification failure is noted separately, so that the page
                    // uses the HTTPS-specific message that also names this server's endpoint.
                    if (perror instanceof SSLPeerUnverifiedException)
                    {
                        sslCertVerificationFail = true;

                        if (log.isDebugEnabled())
                        {
                            log.debug("Try running the application with the option " + "-Djavax.net.debug=all for additional information.");
                        }
                    }
                }
                finally
                {
                    net.dispose();
                }
            }

            final ITemplatePackage tp = _templateSystem.getTemplatePackage(TEMPLATE_PACKAGE);
            final ITemplateFile tf = (tp != null) ? tp.getTemplate(TEMPLATE_FILE_CONFIRM) : null;

            if (tf == null)
            {
                call.sendError(503);
                log.error("Cannot find template \"{}/{}\".", TEMPLATE_PACKAGE, TEMPLATE_FILE_CONFIRM);
                return;
            }

            final IDictionary dict = tryGetDictionary();

            if (dict == null)
            {
                call.sendError(500);
                return;
            }

            final Locale locale = selectLocale(call);

            final ITemplateData data = tf.createDataContext();

            data.put(IHttpTemplateFunction.KEY_HTTP_SERVICE_CALL, call);
            data.put("themeMediaUri", call.createUri("/theme/" + TEMPLATE_PACKAGE + "/"));
            data.put("hostVersion", cfgSvc.getHostVersion());
            data.put("actionUri", call.createUri(SetupPostService.PLATFORM_DEFAULT_ADDRESS_SPACE));
            data.put("cancelUri", call.createUri(SetupCallService.BASE_ADDRESS_SPACE));
            data.put("homeUri", call.createUri("/"));
            data.put("usingJS", usingJS);
            data.put("usingPreferred", usingPreferred);
            data.put("usingRootPath", usingRootPath);
            data.put("setupEndpoint", endpoint);
            // The descriptor is carried as Base64 text, or "" when no file was uploaded; attachId
            // is null in that case.
            data.put("setupDescriptor", toBase64(descriptor));
            data.put("attachId", (descriptor != null) ? (descriptor.getAttachId()) : null);

            // Becomes true when the ping failed or reported a version below
            // PlatformConnector.MIN_PLATFORM_VERSION. Example: any version lower than the minimum
            // adds the infoMinCompat text and sets it to true, while a successful ping at or above
            // the minimum leaves it false.
            boolean conditional = false;

            if (endpointVersion != null)
            {
                data.put("infoPing", _localeService.getText(locale, dict, "setupPingDone", endpoint, endpointVersion));

                if (endpointVersion.compareTo(PlatformConnector.MIN_PLATFORM_VERSION) < 0)
                {
                    conditional = true;

                    data.put("infoMinCompat",
                            _localeService.getText(locale, dict, "setupMinCompat", PlatformConnector.MIN_PLATFORM_VERSION));
                }
            }
            else
            {
                conditional = true;

                if (sslCertVerificationFail)
                {
                    data.put("infoPing",
                            _localeService.getText(locale, dict, "setupPingHttpsFail", endpoint, cfgSvc.getServerEndPoint()));
                }
                else
                {
                    data.put("infoPing", _localeService.getText(locale, dict, "setupPingFail", endpoint));
                }
            }

            data.put("conditional", conditional);
            call.setContentType(call.createContentType("text/html", "UTF-8"));

            // try-with-resources closes the response writer after merging.
            try (final Writer out = call.getResponseWriter())
            {
                tf.merge(data, out);
            }
        }

        /**
         * Performs the setup after confirmation. Without confirm=1 it answers 403. An imported
         * descriptor takes precedence, with the optional endpoint URL passed alongside it;
         * otherwise the endpoint URL alone is added. The result code and localized text are
         * returned as JSON.
         */
        private void processXhr(IHttpServiceCall call, PlatformService ps, Logger log) throws IOException
        {
            if (!"1".equals(call.getParameter("confirm")))
            {
                log.warn("Connector setup request did not include confirmation parameter.");
                call.sendError(403);
                return;
            }

            final IDictionary dict = tryGetDictionary();

            if (dict == null)
            {
                call.sendError(500);
                return;
            }

            final Locale locale = selectLocale(call);

            call.setContentType(ConnectorIO.MEDIATYPE_JSON);

            final ObjectMapper jsonMapper = new ObjectMapper();
            final ObjectNode jsonObject = jsonMapper.createObjectNode();
            final String paramEndpoint = call.getParameter("connector-endpoint");
            final String paramImport = call.getParameter("connector-import");

            ConnectorEndPoint endpoint = null;

            // The endpoint is optional when an import is supplied; an unparsable one answers a
            // JSON 400 with the errSetupFail text.
            if (paramEndpoint != null && !paramEndpoint.isEmpty())
            {
                try
                {
                    endpoint = new ConnectorEndPoint(paramEndpoint);
                }
                catch (final RuntimeException rt_addrEx)
                {
                    log.warn("Invalid connector endpoint address: {}", Objects.toString(rt_addrEx));
                    call.setHttpStatusCode(400);
                    jsonObject.put("resultCode", 400);
                    jsonObject.put("resultText", _localeService.getText(locale, dict, "errSetupFail"));
                    jsonMapper.writerWithDefaultPrettyPrinter().writeValue(call.getResponseStream(), jsonObject);
                    return;
                }
            }

            if (paramImport != null && !paramImport.isEmpty())
            {
                ByteArrayInputStream descriptorStream = null;

                try
                {
                    // The parameter is decoded with Base64 and passed to addConnector as a stream.
                    // url stays null when only the import is given.
                    descriptorStream = new ByteArrayInputStream(Base64.decodeBase64(paramImport));

                    final String url = (endpoint != null) ? endpoint.toString() : null;
                    ps.addConnector(url, descriptorStream);

                    assert (null != ps.getRegisteredConnector(url)) : "connector added but not retrievable";

                    jsonObject.put("resultCode", 200);
                    jsonObject.put("resultText", _localeService.getText(locale, dict, "notifySetupDone", url));
                }
                catch (final IOException iox_imp)
                {
                    log.warn("Failed to setup connector using imported configuration: {}", Objects.toString(iox_imp));
                    call.setHttpStatusCode(400);
                    jsonObject.put("resultCode", 400);
                    jsonObject.put("resultText", _localeService.getText(locale, dict, "errSetupFail"));
                }
                finally
                {
                    ConnectorIO.close(descriptorStream);
                }
            }
            else if (endpoint == null)
            {
                log.warn("Cannot setup connector, no valid parameters supplied.");
                call.sendError(400);
                return;
            }
            else
            {
                try
                {
                    final String url = endpoint.toString();
                    ps.addConnector(url);

                    assert (null != ps.getRegisteredConnector(url)) : "connector added but not retrievable";

                    jsonObject.put("resultCode", 200);
                    jsonObject.put("resultText", _localeService.getText(locale, dict, "notifySetupDone", url));
                }
                catch (final RuntimeException rt)
                {
                    log.warn("Failed to setup connector using specified URL: {}", Objects.toString(rt));
                    call.setHttpStatusCode(500);
                    return;
                }
            }

            // Reached on success and after an import failure; the JSON object is written
            // pretty-printed to the response stream.
            final ObjectWriter jsonWriter = jsonMapper.writerWithDefaultPrettyPrinter();
            jsonWriter.writeValue(call.getResponseStream(), jsonObject);
        }

        @Override
        public String toString()
        {
            return getAddressSpace();
        }
    }

    /**
     * Returns "" for a null descriptor. Otherwise it exports the descriptor into a buffer and
     * encodes it with a line length of 0, which in commons-codec means no line breaks, so the
     * value stays on one line. This matches the Base64 decoding of connector-import in processXhr.
     */
    static String toBase64(ConnectorDescriptor descriptor) throws IOException
    {
        if (descriptor == null)
        {
            return "";
        }

        final ByteArrayOutputStream baos = new ByteArrayOutputStream(256);

        descriptor.export(baos);

        final byte[] data = baos.toByteArray();
        final Base64 base64 = new Base64(0);

        return base64.encodeToString(data);
    }

    /**
     * Summarises bundle name, version, tracked connector count, whether setup is enabled and
     * whether the setup page is registered. After dispose the counter is null, so the get() call
     * throws and the plain Object string is returned instead.
     */
    @Override
    public String toString()
    {
        try
        {
            final PlatformService ps = _platformService;
            final Bundle bundle = ps.getBundleContext().getBundle();

            return String.format("PlatformSetup[%s;version=%s;trackedConnectorCount:=%s;required:=%b;registered:=%b]",
                    bundle.getSymbolicName(), bundle.getVersion(), _connectorCounter.get(), ps.isSetupInterfaceEnabled(), (_setupCallSvcReg != null));
        }
        catch (final RuntimeException rt_disposed)
        {
            return super.toString();
        }
    }
}
