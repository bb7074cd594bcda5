/*
 * Loads the user interface design from the "site" JSON configuration resource into a
 * DesignContext, keeps it in step with changes to that resource, and answers page and design
 * lookups from it. start() opens optional dependencies, builds the first context, subscribes to
 * configuration events and starts a writer thread that stores the context whenever it reports
 * buffered changes; stop() undoes these steps, and after it nothing runs again. A configuration
 * event either rebuilds the context at once or, for a resource still being written, hands off to a
 * reader thread that rebuilds once the resource is complete. Page lookups start from the default
 * selector's choice and let each registered IPageSelector override it in turn. When no
 * configuration resource exists, a default design is created and stored, either when a connector
 * registers or when a design is first added or removed.
 */
package vsh.system.design;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.Event;
import fr.alnetix.jalvelix.api.IAsyncTask;
import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.config.IConfigResource;
import fr.alnetix.jalvelix.api.config.IConfigResourceEventContext;
import fr.alnetix.jalvelix.api.config.IConfigResourceEventListener;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.config.ResourceType;
import fr.alnetix.jalvelix.api.connector.IPlatformConnector;
import fr.alnetix.jalvelix.api.data.IKey;
import fr.alnetix.jalvelix.api.data.ISource;
import fr.alnetix.jalvelix.api.data.views.IDataViewService;
import fr.alnetix.jalvelix.api.data.views.IListView;
import fr.alnetix.jalvelix.api.design.IDashboardDesign;
import fr.alnetix.jalvelix.api.design.IDashboardPage;
import fr.alnetix.jalvelix.api.design.IDesignService;
import fr.alnetix.jalvelix.api.design.IFormDesign;
import fr.alnetix.jalvelix.api.design.IFormPage;
import fr.alnetix.jalvelix.api.design.IListDesign;
import fr.alnetix.jalvelix.api.design.IListPage;
import fr.alnetix.jalvelix.api.design.IPageGuard;
import fr.alnetix.jalvelix.api.design.IPageSelector;
import fr.alnetix.jalvelix.api.design.IThemedDesign;
import fr.alnetix.jalvelix.api.locale.ILocaleService;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;
import fr.alnetix.jalvelix.api.themes.IThemeService;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;

/**
 * Primary implementation of {@link IDesignService}.
 */
public final class DesignService implements IDesignService, IConfigResourceEventListener, ConnectorEventListener {

  /**
   * Topic of the event posted through EventAdmin right after a default design has been created and
   * stored; its only property is "time" in epoch milliseconds.
   */
  static final String EVENT_TOPIC_INIT_DEFAULT_DESIGN = "jalvelix/design/default/init";
  
  /** User interface configuration resource name. */
  public static final String DESIGN_CONFIG_RESOURCE = "site"; //$NON-NLS-1$

  private final BundleContext _bundleContext;
  private final ILocaleService _localeService;
  private final IDataViewService _dataViewService;
  private final IThemeService _themeService;
  private final IHttpTemplateFunction _udictFunction;
  private final OptionalDependencyRegistry _optionalDependencyRegistry;
  /**
   * Both flags are volatile because the writer thread, the deferred reader thread and event
   * callbacks read them; once _stopped is set, start(), initDesignContext() and
   * initDefaultDesignContext() return at once, so an instance cannot be restarted.
   */
  private volatile boolean _started;
  private volatile boolean _stopped;
  /**
   * Set to the UTC system clock in the constructor and handed out by getClock().
   */
  private Clock _clock;
  /**
   * Non-null only while a deferred read of an incomplete configuration resource is pending; while
   * set, configResourceEvent ignores further CREATED and MODIFIED events, and stop() cancels it.
   */
  private volatile IAsyncTask _deferredConfigUpdate;
  private final IConfigResource _config;
  private final ObjectMapper _sharedJsonMapper;
  /**
   * Current design context, or null when none is loaded; it is swapped as a whole, and readers
   * copy it to a local first so a concurrent swap cannot turn it null between the check and the
   * use.
   */
  private volatile DesignContext _design;
  /**
   * Version of this bundle, captured once at construction.
   */
  private final Version _attachVersion;
  private final PageRouter _router;
  private final DefaultPageSelector _defaultPageSelector;
  private final Logger _log;
  private final Logger _logHttp;

  /**
   * Creates a new instance using the shared {@link IServiceContext} instance.
   * @param serviceContext Service context.
   */
  DesignService(final IServiceContext serviceContext) {
    _bundleContext = serviceContext.getBundleContext();
    _attachVersion = _bundleContext.getBundle().getVersion();

    // Each required service is fetched through the service context and fails fast with a
    // NullPointerException naming the service when it is not available.
    final IConfigService configService = Objects.requireNonNull(
      serviceContext.getService(serviceContext.getDeclaredService(IConfigService.class)), "configService"); //$NON-NLS-1$

    _log = configService.getSystemLogger();
    _logHttp = configService.getHttpLogger();
    _localeService = Objects.requireNonNull(
      serviceContext.getService(serviceContext.getDeclaredService(ILocaleService.class)), "localeService"); //$NON-NLS-1$
    _dataViewService = Objects.requireNonNull(
      serviceContext.getService(serviceContext.getDeclaredService(IDataViewService.class)), "dataViewService"); //$NON-NLS-1$
    _themeService = Objects.requireNonNull(
      serviceContext.getService(serviceContext.getDeclaredService(IThemeService.class)), "themeService"); //$NON-NLS-1$
    // The udict template function is matched by its "name" service property as well as by type.
    _udictFunction = Objects.requireNonNull(
      serviceContext.getService(serviceContext.defineService(IHttpTemplateFunction.class).with(
        "name", "udict")), //$NON-NLS-1$ //$NON-NLS-2$
      "udictFunction"); //$NON-NLS-1$
    
    // This instance is the connector listener, which is how connectorRegistered() gets the chance
    // to create a default design.
    _optionalDependencyRegistry = new OptionalDependencyRegistry(serviceContext, new ConnectorRegistry(serviceContext, this));
    _started = false;
    _stopped = false;
    _clock = Clock.systemUTC();

    _sharedJsonMapper = new ObjectMapper();

    _deferredConfigUpdate = null;

    // Only a handle; whether the resource exists is checked again on every rebuild.
    _config =  configService.getConfigResource(DESIGN_CONFIG_RESOURCE, ResourceType.JSON);
    _design = null;
    _router = new PageRouter(this);
    _defaultPageSelector = new DefaultPageSelector(this);
  }

  /**
   * Attach to all dependencies and finalize startup process.
   */
  void start() {
    // Makes start() idempotent and refuses to start an instance that has already been stopped.
    if (_started || _stopped) return;

    // Must be set before initDesignContext(), which only assigns a context while _started is true.
    _started = true;

    // Opened before the first build and before events are subscribed, and closed again in stop().
    _optionalDependencyRegistry.open();

    initDesignContext();

    // Subscribed after the initial build, so the first context comes from this call rather than
    // from an event.
    _config.addConfigResourceListener(this);

    // Non-daemon writer thread that keeps running until stop() sets _stopped; the hex millisecond
    // suffix only makes the thread name distinct.
    final Thread t = new Thread(this::awaitDesignChanges, "JalveLix:Async:DesignUpdateWriter:" + Long.toHexString(System.currentTimeMillis()));
    t.setDaemon(false);
    t.start();
  }

  /**
   * Detach from all dependencies and suspend activity.
   * <p>
   * Release configuration resource and teardown the active configuration context.
   */
  void stop() {
    // Only the first call does anything; clearing _started as well keeps a rebuild already in
    // flight from assigning a new context.
    if (_stopped) return;

    _stopped = true;
    _started = false;

    // Unsubscribed first so no new event can start a rebuild or a deferred read during teardown.
    _config.removeConfigResourceListener(this);
    
    _optionalDependencyRegistry.close();

    // Copied to a local so the null check and the cancel act on the same task even if the reader
    // thread clears the field meanwhile.
    IAsyncTask deferredConfigUpdate = _deferredConfigUpdate;
    if (deferredConfigUpdate != null) {
      _deferredConfigUpdate = null;
      deferredConfigUpdate.cancel(true);
    }

    // Passes clobber=false, whereas rebuilds in initDesignContext() pass true.
    dropDesignContext(false);
  }

  /**
   * Returns the clock in use.
   * @return Clock object.
   */
  Clock getClock() {
    return _clock;
  }

  /**
   * Respond to a change in the design configuration.
   * @param evt Event object.
   * @see #start()
   * @see #stop()
   */
  @Override
  public void configResourceEvent(final Event<IConfigResourceEventContext> evt) {
    final IConfigResourceEventContext eventContext = evt.getContext();

    // Only CREATED and MODIFIED can be deferred; any other event type falls through to an
    // immediate rebuild, which leaves _design null when the resource no longer exists.
    switch (eventContext.getFileEventType()) {
    case CREATED:
    case MODIFIED:
      // At most one deferred read runs at a time; events arriving meanwhile are dropped, and the
      // pending read rebuilds from whatever the resource holds when it finishes.
      if (_deferredConfigUpdate != null) {

        if (_log.isTraceEnabled()) {
          _log.trace("Asynchronous configuration update task in progress, ignoring event: " + evt); //$NON-NLS-1$
        }

        return;
      }

      // A complete resource is rebuilt immediately below; an incomplete one is handed to the task
      // returned by eventContext.ready(...) and read on a separate thread.
      if (!eventContext.isComplete()) {
        try {
          _deferredConfigUpdate = eventContext.ready(1000L, 15000L);

          final Thread t = new Thread(() -> {
            try {
              // The field is read again because stop() may have cleared and cancelled the task
              // before this thread ran.
              final IAsyncTask task = _deferredConfigUpdate;
              if ((task == null) || _stopped) return;

              task.run();

              // Rebuilds only when the task finished without being cancelled.
              if (task.isDone() && !task.isCancelled()) {
                initDesignContext();
              }
            } finally {
              // Cleared in finally so the next event can schedule a new read even if run() or the
              // rebuild throws.
              _deferredConfigUpdate = null;
            }
          }, "JalveLix:Async:DesignUpdateReader:" + Long.toHexString(System.currentTimeMillis())); //$NON-NLS-1$
          // Daemon thread, so a pending read never keeps the process alive.
          t.setDaemon(true);
          t.start();
          return;
        } catch (final IOException | RuntimeException e) {
          // When scheduling fails the error is logged and control falls through to an immediate
          // rebuild instead of returning.
          _log.error("Failed to initialize deferred configuration resource event, due to " + e, e); //$NON-NLS-1$
        }
      }
      break;

    default:
      break;
    }

    // Runs for every event type except an event that just scheduled a deferred read; that read
    // reloads once the resource is complete.
    initDesignContext();
  }

  @Override
  public void connectorRegistered(final ConnectorEvent evt) {
    // A default design is created only while running, when no configuration resource exists and no
    // context is loaded.
    if (!_started || _stopped || _config.exists() || (_design != null)) return;

    initDefaultDesignContext();
  }

  /**
   * Intentionally empty.
   */
  @Override
  public void connectorUnregistered(ConnectorEvent evt) {
  }

  /**
   * Returns the bundle context of the design service.
   * @return Bundle context.
   */
  public BundleContext getBundleContext() {
    return _bundleContext;
  }

  /**
   * Builds OSGi registration properties holding only the service ranking; for example 10 yields
   * {service.ranking=10}.
   */
  public static Dictionary<String, Object> createServiceRegistrationProperties(int serviceRanking) {
    final Dictionary<String, Object> result = new Hashtable<>(4);
    result.put(Constants.SERVICE_RANKING, Integer.valueOf(serviceRanking));

    return result;
  }

  /**
   * Builds a default design in memory, tries to persist it, then announces it through EventAdmin
   * when that service is present.
   */
  private void initDefaultDesignContext() {
    if (_stopped) return;

    if (_design != null) {
      // Callers check for a missing context first; reaching this line means a context appeared in
      // between.
      throw new IllegalStateException("Cannot initialize default design configuration, already initialized."); //$NON-NLS-1$
    }

    // Assigned before storing, so the default design stays in use even when store() fails; that
    // failure is only logged.
    _design = DesignFactory.defineDefaultUserInterface(this);

    try {
      _design.store();
      _log.info("Created default user interface configuration."); //$NON-NLS-1$
    } catch (final IOException | RuntimeException e) {
      _log.error("Created default user interface configuration, but failed to store it, due to " + e, e); //$NON-NLS-1$
    }

    final ServiceReference<EventAdmin> evtAdmSvcRef = _bundleContext.getServiceReference(EventAdmin.class);
    // Without an EventAdmin service the announcement is skipped silently.
    if (evtAdmSvcRef == null) return;

    final Logger log = getLogger();

    try {
      final EventAdmin evtAdm = _bundleContext.getService(evtAdmSvcRef);
      if (evtAdm != null) try {
        final Map<String, Object> properties = new THashMap<>();
        properties.put("time", Long.valueOf(System.currentTimeMillis())); //$NON-NLS-1$

        // postEvent delivers asynchronously, so listeners never run on this thread.
        evtAdm.postEvent(new org.osgi.service.event.Event(
          EVENT_TOPIC_INIT_DEFAULT_DESIGN,
          properties));

        if (log.isTraceEnabled()) {
          log.trace(String.format("Posted %s using EventAdmin service.", EVENT_TOPIC_INIT_DEFAULT_DESIGN)); //$NON-NLS-1$
        }
      } catch (Exception e) {
        log.warn(String.format("Failed to post %s using EventAdmin service: %s", EVENT_TOPIC_INIT_DEFAULT_DESIGN, e)); //$NON-NLS-1$
      }
    } finally {
      // Released in finally, even when getService returned null or posting threw.
      _bundleContext.ungetService(evtAdmSvcRef);
    }
  }

  /**
   * Synchronized with dropDesignContext, so rebuilds triggered by start(), config events and the
   * deferred reader never interleave.
   */
  private synchronized void initDesignContext() {
    if (_stopped) return;

    // The old context is disposed before parsing, so a parse failure leaves _design null rather
    // than stale.
    dropDesignContext(true);

    if (_config.exists()) {
      try {
        // Assumes the JSON root is an object; any other root raises ClassCastException, which the
        // RuntimeException branch logs.
        final ObjectNode config = (ObjectNode) _config.as(JsonNode.class);

        // After stop() has cleared _started, a rebuild already under way parses the resource but
        // assigns nothing.
        if (_started) {
          _design = new DesignContext(this, config);
        }
      } catch (final IOException | RuntimeException e) {
        _log.error("Failed to configure user interface, due to " + e, e); //$NON-NLS-1$
      }
    }
  }

  /**
   * The flag is passed straight to DesignContext.dispose; rebuilds use true and stop() uses false.
   */
  private synchronized void dropDesignContext(boolean clobber) {
    final DesignContext designContext = _design;

    if (designContext != null) {
      // The field is cleared before disposing, so readers stop seeing a context that is being torn
      // down.
      _design = null;
      designContext.dispose(clobber);
    }
  }

  /**
   * Get the current {@link DesignContext}. May return {@code null}.
   * @return Design context, or {@code null} if not available.
   */
  DesignContext getCurrentDesignContext() {
    return _design;
  }
  
  /**
   * Lazily creates and stores a default design when no context is loaded; after stop() nothing is
   * created and the result stays null.
   */
  private DesignContext requireDesignContext() {
    if (_design == null) {
      initDefaultDesignContext();
    }

    return _design;
  }

  /**
   * Returns the version this service was attached against.
   * @return Version instance.
   */
  Version getAttachVersion() {
    return _attachVersion;
  }

  /**
   * Returns the default {@link Logger log facility} for this instance.
   * @return Logger facility.
   */
  public Logger getLogger() {
    return _log;
  }

  /**
   * Returns the default {@link Logger log facility} for HTTP requests this instance.
   * @return Logger facility.
   */
  public Logger getHttpLogger() {
    return _logHttp;
  }

  /**
   * Returns the {@link ILocaleService}.
   * @return Locale service.
   */
  ILocaleService getLocaleService() {
    return _localeService;
  }

  /**
   * Returns the {@link IThemeService}.
   * @return Theme service.
   */
  IThemeService getThemeService() {
    return _themeService;
  }

  /**
   * Returns the {@link OptionalDependencyRegistry}.
   * @return Optional dependency registry.
   */
  OptionalDependencyRegistry getOptionalDependencyRegistry() {
    return _optionalDependencyRegistry;
  }

  /**
   * Returns the {@link IConfigResource} for accessing user interface configuration data.
   * @return Configuration resource.
   */
  IConfigResource getDesignConfigResource() {
    return _config;
  }

  /**
   * Returns the shared instance of the JSON mapper ({@link ObjectMapper}).
   * @return Shared JSON mapper.
   */
  ObjectMapper getSharedJsonMapper() {
    return _sharedJsonMapper;
  }

  /**
   * Writer loop: waits 250 ms, then polls every 50 ms and stores the current context whenever it
   * reports buffered changes ready.
   */
  private void awaitDesignChanges() {
    try {
      Thread.sleep(250L);
      // Only the first failure in a run of failures is logged; the flag is reset once a poll finds
      // nothing to store, so fail, fail, idle, fail logs two errors.
      boolean enableErrorLogging = true;

      for (; !_stopped; Thread.sleep(50L)) {
        final DesignContext ui = _design;
        // continue jumps to the loop update, so the 50 ms sleep still happens while no context is
        // loaded.
        if (ui == null) continue;

        if (ui.isReadyToStore()) {
          try {
            ui.store();           
          } catch (final IOException | RuntimeException | AssertionError e) {
            if (enableErrorLogging) {
              _log.error("Failed to store buffered user interface design changes, due to " + e, e); //$NON-NLS-1$
              enableErrorLogging = false;
            }
          }
        }

        else if (!enableErrorLogging) {
          enableErrorLogging = true;
        }
      }
    } catch (final InterruptedException e) {
      // Clears the interrupt flag; the warning is logged only when the interruption did not
      // coincide with stop().
      Thread.interrupted();

      if (!_stopped) {
        _log.warn("Interrupted, stopping " + Thread.currentThread().getName()); //$NON-NLS-1$
      }
    }
  }

  /**
   * Returns the data view service.
   * @return Data view service.
   */
  IDataViewService getDataViewService() {
    return _dataViewService;
  }

  /**
   * Returns the {@link IHttpTemplateFunction} instance used by
   * the {@code udict} directive.
   * @return Template function.
   */
  IHttpTemplateFunction getUDictFunction() {
    return _udictFunction;
  }

  @Override
  public PageRouter getRouter() {
    return _router;
  }

  @Override
  public int getMaximumUserDefinedPageItemCount() {
    final DesignContext design = _design;
    // Falls back to 1000 when no design context is loaded.
    return (design != null) ? design.getOptionPageItemCountUserMaximum() : 1000;
  }

  public List<IPageGuard> getPageGuards() {
    final DesignContext design = _design;
    return (design != null) ? design.getPageGuards() : Collections.emptyList();
  }

  @Override
  public IDashboardPage getDashboard(final ITicket usingTicket) {
    Objects.requireNonNull(usingTicket, "ticket"); //$NON-NLS-1$

    // The default selector supplies the starting page; each selector sees the current choice, and
    // a non-null result that differs from it replaces it, so with A returning P1 and B returning
    // null the answer is P1.
    IDashboardPage page = _defaultPageSelector.selectDashboardPage(usingTicket);

    final List<IPageSelector> selectors = _optionalDependencyRegistry.getPageSelectors();
    if (!selectors.isEmpty()) {
      boolean trace = _log.isTraceEnabled();

      for (final IPageSelector selector : selectors) {
        final IDashboardPage result = selector.selectDashboardPage(page, usingTicket);
        if ((result != null) && (result != page)) {

          page = result;

          if (trace) {
            _log.trace(String.format(
              "Dashboard page selection overridden by %1$s; for %3$s set to: %2$s", //$NON-NLS-1$
              selector,
              page,
              usingTicket.getAuthenticatedUser()));
          }
        }
      }
    }

    return page;
  }

  public List<IListPage> getListPages(final ITicket usingTicket) {
    List<IListPage> pages = _defaultPageSelector.selectListPages(usingTicket, null);

    return interceptListPages(pages, usingTicket);
  }

  public List<IListPage> getListPages(final ITicket usingTicket, final IPlatformConnector connector) {
    List<IListPage> pages = _defaultPageSelector.selectListPages(usingTicket, Objects.requireNonNull(connector, "connector")); //$NON-NLS-1$

    return interceptListPages(pages, usingTicket);
  }

  /**
   * Each selector receives the current list, and any non-null result replaces it, even when equal
   * to it; the copy taken for tracing lets the log say whether the list really changed.
   */
  private List<IListPage> interceptListPages(List<IListPage> pages, final ITicket usingTicket) {
    final List<IPageSelector> selectors = _optionalDependencyRegistry.getPageSelectors();
    if (!selectors.isEmpty()) {
      boolean trace = _log.isTraceEnabled();

      for (final IPageSelector selector : selectors) {
        List<IListPage> listBeforeOverride = null;
        if (trace) {
          listBeforeOverride = new ArrayList<>(pages);
        }

        final List<IListPage> result = selector.selectListPages(pages, usingTicket);
        if (result != null) {
          pages = result;

          if (trace && isDifferent(listBeforeOverride, result)) {
            _log.trace(String.format(
              "List page selection overridden by %1$s; for %3$s set to: %2$s", //$NON-NLS-1$
              selector,
              result,
              usingTicket.getAuthenticatedUser()));
          }
        }
      }
    }

    return pages;
  }

  /**
   * Returns false only when both lists hold equal elements in the same order, so [a,b] against
   * [b,a] counts as different; it empties before, which is always the throwaway trace copy.
   */
  private <T> boolean isDifferent(List<T> before, List<T> after) {
    if (Objects.equals(before, after) && (before.size() == after.size())) {
      before.removeAll(after);
      return !before.isEmpty();
    }

    return true;
  }

  @Override
  public IListPage getListPage(final IListView forListView) {
    // Same override chain as getDashboard, keyed by the list view instead of a ticket.
    IListPage page = _defaultPageSelector.selectListPage(Objects.requireNonNull(forListView, "listView")); //$NON-NLS-1$

    final List<IPageSelector> selectors = _optionalDependencyRegistry.getPageSelectors();
    if (!selectors.isEmpty()) {
      boolean trace = _log.isTraceEnabled();

      for (final IPageSelector selector : selectors) {
        final IListPage result = selector.selectListPage(page, forListView);
        if ((result != null) && (result != page)) {

          page = result;

          if (trace) {
            _log.trace(String.format(
              "Form page selection overridden by %1$s; for %3$s set to: %2$s", //$NON-NLS-1$
              selector,
              page,
              forListView));
          }
        }
      }
    }

    return page;
  }

  @Override
  public IFormPage getCreateFormPage(final ITicket usingTicket, final ISource forSource) {
    // Starts from the default form page for the source, then each selector may replace it with a
    // different non-null page.
    IFormPage page = _defaultPageSelector.selectFormPage(usingTicket, forSource);

    final List<IPageSelector> selectors = _optionalDependencyRegistry.getPageSelectors();
    if (!selectors.isEmpty()) {
      boolean trace = _log.isTraceEnabled();

      for (final IPageSelector selector : selectors) {
        final IFormPage result = selector.selectCreateFormPage(page, usingTicket, forSource);
        if ((result != null) && (result != page)) {

          page = result;

          if (trace) {
            _log.trace(String.format(
              "Form page selection overridden by %1$s; for %3$s set to: %2$s", //$NON-NLS-1$
              selector,
              page,
              forSource));
          }
        }
      }
    }

    return page;
  }

  @Override
  public IFormPage getUpdateFormPage(final ITicket usingTicket, final IKey forKey) {
    // Same chain as getCreateFormPage, keyed by the record key through selectUpdateFormPage.
    IFormPage page = _defaultPageSelector.selectFormPage(usingTicket, forKey);

    final List<IPageSelector> selectors = _optionalDependencyRegistry.getPageSelectors();
    if (!selectors.isEmpty()) {
      boolean trace = _log.isTraceEnabled();

      for (final IPageSelector selector : selectors) {
        final IFormPage result = selector.selectUpdateFormPage(page, usingTicket, forKey);
        if ((result != null) && (result != page)) {

          page = result;

          if (trace) {
            _log.trace(String.format(
              "Form page selection overridden by %1$s; for %3$s set to: %2$s", //$NON-NLS-1$
              selector,
              page,
              forKey));
          }
        }
      }
    }

    return page;
  }

  public List<IDashboardDesign> getDashboardDesigns() {
    final DesignContext design = _design;
    // Returns an empty list when no design context is loaded, so the lookups below then return
    // null.
    return (design != null) ? design.dashboards.getDesigns() : Collections.emptyList();
  }

  public List<IListDesign> getListDesigns() {
    final DesignContext design = _design;
    return (design != null) ? design.lists.getDesigns() : Collections.emptyList();
  }

  public List<IFormDesign> getFormDesigns() {
    final DesignContext design = _design;
    return (design != null) ? design.forms.getDesigns() : Collections.emptyList();
  }

  public IDashboardDesign getDashboardDesign(final String designName) {
    return findDesign(getDashboardDesigns(), designName);
  }

  public IListDesign getListDesign(final String designName) {
    return findDesign(getListDesigns(), designName);
  }

  public IFormDesign getFormDesign(final String designName) {
    return findDesign(getFormDesigns(), designName);
  }

  /**
   * Linear scan comparing names exactly with equals; the first match wins, null means none, and a
   * null name is rejected even for an empty list.
   */
  private <D extends IThemedDesign> D findDesign(final List<D> designs, final String designName) {
    Objects.requireNonNull(designName, "designName"); //$NON-NLS-1$

    if (!designs.isEmpty()) {
      for (final D d : designs) {
        if (designName.equals(d.getDesignName())) {
          return d;
        }
      }
    }

    return null;
  }

  public IDashboardDesign addDashboardDesign(final String designName) throws IllegalArgumentException, ConcurrentModificationException {
    // Each add and remove first creates and stores a default design when no context is loaded.
    return requireDesignContext().addDashboardDesign(designName);
  }

  public IListDesign addListDesign(final String designName) throws IllegalArgumentException, ConcurrentModificationException {
    return requireDesignContext().addListDesign(designName);
  }

  public IFormDesign addFormDesign(final String designName) throws IllegalArgumentException, ConcurrentModificationException {
    return requireDesignContext().addFormDesign(designName);
  }

  public void removeDashboardDesign(final String designName) throws ConcurrentModificationException {
    requireDesignContext().removeDashboardDesign(designName);
  }

  public void removeListDesign(final String designName) throws ConcurrentModificationException {
    requireDesignContext().removeListDesign(designName);
  }

  public void removeFormDesign(final String designName) throws ConcurrentModificationException {
    requireDesignContext().removeFormDesign(designName);
  }
}
