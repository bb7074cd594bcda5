/*
 * Holds one design configuration as a Jackson ObjectNode and builds from it the page-size option,
 * page guards, dashboard/list/form designs and route nodes, then registers OSGi filtering and
 * addressable services for the guards and routes. The constructor runs these steps in a fixed
 * order, and publishServices comes last because it reads the guards and routes built before it.
 * Adding or removing a design edits the JSON tree under the write lock, marks the context dirty
 * through designChanged, and rebuilds the matching design list from the tree. store writes the
 * tree under the read lock, and isReadyToStore delays that until edits have paused. dispose
 * unregisters the services and either stores or discards pending edits; afterwards, or once the
 * service holds a different context, the context counts as obsolete.
 */
package vsh.system.design;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.config.ConfigException;
import fr.alnetix.jalvelix.api.design.IDashboardDesign;
import fr.alnetix.jalvelix.api.design.IFormDesign;
import fr.alnetix.jalvelix.api.design.IListDesign;
import fr.alnetix.jalvelix.api.design.IPageGuard;
import fr.alnetix.jalvelix.api.design.IPageRouter;
import fr.alnetix.jalvelix.api.design.IPasswordAuthnDesign;
import fr.alnetix.jalvelix.api.design.IThemedDesign;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IFilteringService;
import fr.alnetix.jalvelix.common.BundleActivatorBase;
import fr.alnetix.jalvelix.common.CommonIO;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;

import vsh.system.design.filters.PageGuardFilter;
import vsh.system.design.routes.ConnectCallService;
import vsh.system.design.routes.HttpPageDispatcher;
import vsh.system.design.routes.SignOffCallService;
import vsh.system.design.routes.SignOnCallService;

/**
 * Describes the current design configuration.
 */
public final class DesignContext {

  /**
   * Quiet period in milliseconds. isReadyToStore needs the clock to be strictly past the last
   * change time plus this value: a change at t=1000 is ready at t=1251 but not at t=1250.
   */
  static final long CHANGE_STORAGE_DELAY = 250L;

  /**
   * Owning service: it supplies the logger, clock, router, bundle context, shared JSON mapper and
   * config resource, and it names the current context that isObsolete compares against.
   */
  final DesignService _designService;
  /**
   * Taken from the service once in the constructor and used for the creation time, modification
   * stamps and the store delay.
   */
  private Clock _clock;
  private final long _ctime;
  /**
   * Millis of the last designChanged call, read by isReadyToStore. It starts at 0, but _dirty is
   * false until the first change, so that start value never makes a store ready.
   */
  private final AtomicLong _mtime;
  /**
   * Add and remove take the write lock while editing the tree, and store takes the read lock while
   * serializing it, so a write never overlaps an edit. Constructed non-fair.
   */
  private final ReadWriteLock _designConfigLock;
  /**
   * Configuration tree. The init methods call with/withArray, which create missing sub-nodes, so
   * construction can add empty nodes (and a default option) to the tree without setting _dirty.
   */
  private ObjectNode _designConfig;
  /**
   * Set by designChanged and cleared only by a successful store. It tells dispose and
   * isReadyToStore whether unsaved edits exist.
   */
  private boolean _dirty;
  /**
   * Set by the first store call. After that, store returns at once unless _dirty is set, so the
   * first call writes even an unchanged tree.
   */
  private boolean _storeInvoked;
  /**
   * _initialized stays false while the constructor runs, so isObsolete reports false during init.
   * _disposed makes dispose run only once.
   */
  private boolean _initialized, _disposed;
  /**
   * The list fields are replaced as a whole by the init methods with unmodifiable lists, so a
   * reader holding an old list is not affected by a later rebuild.
   */
  private List<IPageGuard> _guards;
  private List<IDashboardDesign> _dashboardDesigns;
  private List<IListDesign> _listDesigns;
  private List<IFormDesign> _formDesigns;
  /**
   * Keys are only "dashboard", "list" and "form", and only for routes that were configured as
   * objects and built without error.
   */
  private Map<String, RouteNode> _routes;
  /**
   * Defaults to 1000, raised to at least 50 by initOptions.
   */
  private int _optionPageItemCountUserMaximum;
  /**
   * Filled by publishServices and unregistered by dispose.
   */
  private List<ServiceRegistration<IFilteringService>> _filteringServiceRegistrations;
  private List<ServiceRegistration<IAddressableService>> _addressableServiceRegistrations;

  /**
   * Every collection field starts as an empty value before any init step runs. An init method that
   * returns early on a bad node therefore leaves a usable empty field, and publishServices and the
   * getters can iterate without null checks.
   */
  DesignContext(final DesignService designService, final ObjectNode configData) {
    assert null != designService : "designService";
    assert null != configData : "configData";
    _designService = designService;
    _designConfig = configData;
    _designConfigLock = new ReentrantReadWriteLock(false);
    _dirty = false;
    _storeInvoked = false;
    _disposed = false;
    _clock = designService.getClock();
    _ctime = _clock.millis();
    _mtime = new AtomicLong(0L);
    _guards = Collections.<IPageGuard>emptyList();
    _dashboardDesigns = Collections.<IDashboardDesign>emptyList();
    _listDesigns = Collections.<IListDesign>emptyList();
    _formDesigns = Collections.<IFormDesign>emptyList();
    _routes = Collections.<String, RouteNode>emptyMap();
    _optionPageItemCountUserMaximum = 1000;
    _filteringServiceRegistrations = Collections.<ServiceRegistration<IFilteringService>>emptyList();
    _addressableServiceRegistrations = Collections.<ServiceRegistration<IAddressableService>>emptyList();
    // Initialization
    _initialized = false;
    // Options come first so the page-size limit is set before designs are built.
    initOptions();
    initPageGuards();
    initDashboardDesigns();
    initListDesigns();
    initFormDesigns();
    initRoutes();
    // Must follow initPageGuards and initRoutes, because it registers services for _guards and
    // _routes.
    publishServices();
    _initialized = true;
  }

  Clock getClock() {
    return _clock;
  }

  long getCreationTime() {
    return _ctime;
  }

  /**
   * Reads options.pageItemCountUserMax. If the key is missing, the value becomes 1000 and is
   * written back into the tree. An explicit JSON null also gives 1000 but is left as null in the
   * tree. An int below 50 is raised to 50 with a warning (20 becomes 50). A non-int value, such as
   * the string "500", leaves the current value unchanged, which is 1000 at construction.
   */
  private void initOptions() {
    final Logger log = _designService.getLogger();
    // Retrieve options sub-node:
    final ObjectNode ndOptions = _designConfig.with("options");
    // Maximum allowed page size for user
    int oldOptionPageItemCountUserMax = _optionPageItemCountUserMaximum;
    {
      final JsonNode ndOptionPageItemCountUserMax = ndOptions.get("pageItemCountUserMax");
      if (null == ndOptionPageItemCountUserMax || ndOptionPageItemCountUserMax.isNull()) {
        _optionPageItemCountUserMaximum = 1000; // DEFAULT
        if (null == ndOptionPageItemCountUserMax) {
          ndOptions.put("pageItemCountUserMax", _optionPageItemCountUserMaximum);
        }
      } else {
        if (ndOptionPageItemCountUserMax.isInt()) {
          _optionPageItemCountUserMaximum = ndOptionPageItemCountUserMax.asInt();
          if (_optionPageItemCountUserMaximum < 50) {
            log.warn(String.format("Option \"%1$s\" defined too small (%2$d), must be at least %3$d.",
                "pageItemCountUserMax", _optionPageItemCountUserMaximum, 50));
            _optionPageItemCountUserMaximum = 50;
          }
        }
      }
    }
    // The info message only appears when the value differs from the one held before the call.
    // During construction that means only when the result is not 1000.
    if (log.isInfoEnabled() && (oldOptionPageItemCountUserMax != _optionPageItemCountUserMaximum)) {
      log.info(String.format("Option \"%1$s\" set to %2$d.", "pageItemCountUserMax", _optionPageItemCountUserMaximum));
    }
  }

  /**
   * Each field of the "authn" object names one guard. with(field) throws when the value is not an
   * object; that guard is then logged and skipped, and the remaining guards are still built in
   * field order.
   */
  private void initPageGuards() {
    final Logger log = _designService.getLogger();
    final ObjectNode ndAuth = _designConfig.with("authn");
    final List<IPageGuard> list = new ArrayList<IPageGuard>(ndAuth.size());
    final Iterator<String> it = ndAuth.fieldNames();
    while (it.hasNext()) {
      final String field = it.next();
      try {
        final ObjectNode node = ndAuth.with(field);
        list.add(new PageGuard(this, field, node));
      }
      catch (final RuntimeException e) {
        log.warn(String.format("Cannot initialize \"%s\" page guard, due to %s", field, e), e);
      }
    }
    // Replaces the guard list only after the loop, so a partial failure still yields the guards
    // that were built.
    _guards = Collections.<IPageGuard>unmodifiableList(list);
  }

  /**
   * Also serves as the dashboard list updater after an add or remove, so every edit rebuilds all
   * dashboard design objects from the tree. If designs or designs/dashboard exists with the wrong
   * JSON type, the exception is logged and the previous list is kept.
   */
  private void initDashboardDesigns() {
    final Logger log = _designService.getLogger();
    final ArrayNode ndDashboardDesigns;
    try {
      ndDashboardDesigns = _designConfig.with("designs").withArray("dashboard");
    }
    catch (final RuntimeException e) {
      log.warn(String.format("Cannot initialize designs defined by configuration node /%s/%s due to %s",
          "designs", "dashboard", e), e);
      return;
    }
    final List<IDashboardDesign> designs = new ArrayList<IDashboardDesign>(ndDashboardDesigns.size());
    // Starting at -1 and incrementing first keeps i equal to the array position, including for
    // entries that fail, so the logged path such as /designs/dashboard[2] points at the right
    // element.
    int i = -1;
    for (final JsonNode ndDesign : ndDashboardDesigns) {
      ++i;
      try {
        // A non-object element fails the cast with ClassCastException; the catch below logs it and
        // skips only that element.
        designs.add(new DashboardDesign(this, (ObjectNode)ndDesign));
      }
      catch (final RuntimeException e) {
        log.warn(String.format("Cannot initialize /%s/%s[%s] due to %s", "designs", "dashboard", i, e), e);
      }
    }
    _dashboardDesigns = Collections.<IDashboardDesign>unmodifiableList(designs);
  }

  /**
   * Same pattern as initDashboardDesigns for designs/list; also used as the list updater after
   * edits.
   */
  private void initListDesigns() throws ConfigException {
    final Logger log = _designService.getLogger();
    final ArrayNode ndListDesigns;
    try {
      ndListDesigns = _designConfig.with("designs").withArray("list");
    }
    catch (final RuntimeException e) {
      log.warn(String.format("Cannot initialize designs defined by configuration node /%s/%s due to %s",
          "designs", "list", e), e);
      return;
    }
    final List<IListDesign> designs = new ArrayList<IListDesign>(ndListDesigns.size());
    int i = -1;
    for (final JsonNode ndDesign : ndListDesigns) {
      ++i;
      try {
        designs.add(new ListDesign(this, (ObjectNode)ndDesign));
      }
      catch (final RuntimeException e) {
        log.warn(String.format("Cannot initialize /%s/%s[%s] due to %s", "designs", "list", i, e), e);
      }
    }
    _listDesigns = Collections.<IListDesign>unmodifiableList(designs);
  }

  /**
   * Same pattern for designs/form; also used as the form updater after edits.
   */
  private void initFormDesigns() throws ConfigException {
    final Logger log = _designService.getLogger();
    final ArrayNode ndFormDesigns;
    try {
      ndFormDesigns = _designConfig.with("designs").withArray("form");
    }
    catch (final RuntimeException e) {
      log.warn(String.format("Cannot initialize designs defined by configuration node /%s/%s due to %s",
          "designs", "form", e), e);
      return;
    }
    final List<IFormDesign> designs = new ArrayList<IFormDesign>(ndFormDesigns.size());
    int i = -1;
    for (final JsonNode ndDesign : ndFormDesigns) {
      ++i;
      try {
        designs.add(new FormDesign(this, (ObjectNode)ndDesign));
      }
      catch (final RuntimeException e) {
        log.warn(String.format("Cannot initialize /%s/%s[%s] due to %s", "designs", "form", i, e), e);
      }
    }
    _formDesigns = Collections.<IFormDesign>unmodifiableList(designs);
  }

  /**
   * Builds at most three route nodes. A name that is missing or not an object only logs a warning
   * and gets no map entry, so the route getters return null or an empty collection for it.
   */
  private void initRoutes() throws ConfigException {
    final Logger log = _designService.getLogger();
    final ObjectNode ndRoutes;
    try {
      ndRoutes = _designConfig.with("routes");
    }
    catch (final RuntimeException e) {
      log.warn(String.format("Cannot initialize routes defined by configuration node /%s due to %s", "routes", e), e);
      return;
    }
    final THashMap<String, RouteNode> map = new THashMap<String, RouteNode>(3);
    for (String routeName : new String[] { "dashboard", "list", "form" }) {
      final JsonNode nd = ndRoutes.get(routeName);
      if (null == nd || !nd.isObject()) {
        log.warn(String.format("No route URIs configured for \"%s\" pages.", routeName));
        continue;
      }
      try {
        // Only the dashboard route is built with allowBasePath set to true.
        final boolean allowBasePath = ("dashboard".equals(routeName));
        final RouteNode node = new RouteNode(this, routeName, (ObjectNode)nd, allowBasePath, false);
        // Success, we can add to final map.
        map.put(routeName, node);
      }
      catch (final RuntimeException e) {
        log.warn(String.format("Cannot initialize /%s/%s due to %s", "routes", routeName, e), e);
      }
    }
    _routes = Collections.<String, RouteNode>unmodifiableMap(map);
  }

  /**
   * When testing another bundle, this returns before registering anything, leaving both
   * registration lists empty. Otherwise, each enabled guard gets a PageGuardFilter, and each
   * password guard also gets sign-on, sign-off and connect services whose URIs pass router
   * validation. Every route URI then gets a dispatcher.
   */
  private void publishServices() {
    if (DesignServiceActivator.isTestingOtherBundle()) {
      // See DesignServiceActivator.
      return;
    }
    final Logger log = _designService.getLogger();
    final boolean debug = log.isDebugEnabled();
    final IPageRouter router = _designService.getRouter();
    final ArrayList<ServiceRegistration<IFilteringService>> filteringServiceRegistrations = new ArrayList<ServiceRegistration<IFilteringService>>();
    final ArrayList<ServiceRegistration<IAddressableService>> addressableServiceRegistrations = new ArrayList<ServiceRegistration<IAddressableService>>();
    try {
      // Guard runners
      for (IPageGuard guard : _guards) {
        if (!guard.isEnabled()) {
          // Page guard disabled
          continue;
        }
        // Every registration in this class uses the same property set built by
        // createServiceRegistrationProperties with the same argument.
        filteringServiceRegistrations.add(register(new PageGuardFilter(guard), DesignService
            .createServiceRegistrationProperties(38005)));
        if (guard.isPasswordAuthn()) {
          // Here, guard authenticates using a username/password.
          final IPasswordAuthnDesign design = guard.getPasswordAuthnDesign();
          // Sign-on service
          {
            final String signOnUri = design.getSignOnUri();
            if (router.isValidUri(signOnUri)) {
              // The root URI "/" is still registered as a sign-on URI, with only a warning.
              if ("/".equals(signOnUri)) {
                log.warn(String.format("Page guard \"%1$s\" defines \"%3$s\" as the %2$s URI; this is not recommended.",
                    guard.getName(), "sign-on", signOnUri));
              }
              addressableServiceRegistrations.add(register(new SignOnCallService(guard),
                  DesignService.createServiceRegistrationProperties(38005)));
            }
            else {
              log.warn(String.format("Page guard \"%1$s\" cannot register %2$s URI, invalid: %3$s", guard.getName(),
                  "sign-on", signOnUri));
            }
          }
          // Sign-off service
          {
            final String signOffUri = design.getSignOffUri();
            if (router.isValidUri(signOffUri)) {
              // The same root-URI rule applies to the sign-off URI.
              if ("/".equals(signOffUri)) {
                log.warn(String.format("Page guard \"%1$s\" defines \"%3$s\" as the %2$s URI; this is not recommended.",
                    guard.getName(), "sign-off", signOffUri));
              }
              addressableServiceRegistrations.add(register(new SignOffCallService(guard),
                  DesignService.createServiceRegistrationProperties(38005)));
            }
            else {
              log.warn(String.format("Page guard \"%1$s\" cannot register %2$s URI, invalid: %3$s", guard.getName(),
                  "sign-off", signOffUri));
            }
          }
          // Connect service
          {
            final String connectUri = design.getConnectUri();
            // The connect URI is checked with isValidConnectUri rather than isValidUri.
            if (router.isValidConnectUri(connectUri)) {
              addressableServiceRegistrations.add(register(new ConnectCallService(guard),
                  DesignService.createServiceRegistrationProperties(38005)));
            }
            else {
              log.warn(String.format("Page guard \"%s\" cannot register OTP connect URI, invalid: %s", guard.getName(),
                  connectUri));
            }
          }
        } // IF Password authentication guard
      } // FOR All guards
      // Entity services
      final THashSet<String> addressSpaces = debug ? new THashSet<String>() : null;
      for (String r : _routes.keySet()) {
        final RouteNode n = _routes.get(r);
        {
          // Default route, if any:
          final IRouteUri defaultRouteUri = n.getDefaultRouteUri();
          if (null != defaultRouteUri) {
            registerRouteUri(defaultRouteUri, addressableServiceRegistrations);
            if (null != addressSpaces) {
              addressSpaces.add(defaultRouteUri.getAddressSpace());
            }
          }
        }
        // Custom routes, if any:
        for (String routeName : n.getCustomRouteNames()) {
          final IRouteUri u = n.getCustomRouteUri(routeName);
          // RouteNode is expected to return a URI for each of its own custom names.
          assert null != u : routeName;
          registerRouteUri(u, addressableServiceRegistrations);
          if (null != addressSpaces) {
            final String addressSpace = u.getAddressSpace();
            if (addressSpaces.contains(addressSpace)) {
              log.warn(String.format("Route URI (\"%1$s\") maps to a conflicting address space: %2$s", u, addressSpace));
            } else {
              addressSpaces.add(u.getAddressSpace());
            }
          }
        }
      } // FOR All routes
    }
    finally {
      // Runs even if a registerService call throws, so the registrations made before the failure
      // are kept and dispose can unregister them.
      _addressableServiceRegistrations = addressableServiceRegistrations;
      _filteringServiceRegistrations = filteringServiceRegistrations;
    }
  }

  /**
   * A null URI registers nothing; otherwise the URI is wrapped in an HttpPageDispatcher and
   * registered as an addressable service.
   */
  private void registerRouteUri(IRouteUri routeUri, List<ServiceRegistration<IAddressableService>> registrations) {
    if (null == routeUri) {
      return;
    }
    final HttpPageDispatcher dispatcher = new HttpPageDispatcher(routeUri);
    registrations.add(register(dispatcher,
        DesignService.createServiceRegistrationProperties(38005)));
  }

  /**
   * The two register overloads are chosen by the static argument type, which decides the OSGi
   * interface the service is registered under.
   */
  private ServiceRegistration<IFilteringService> register(final IFilteringService service,
      final Dictionary<String, Object> properties) {
    return _designService.getBundleContext().registerService(IFilteringService.class, service, properties);
  }

  private ServiceRegistration<IAddressableService> register(final IAddressableService service,
      final Dictionary<String, Object> properties) {
    return _designService.getBundleContext().registerService(IAddressableService.class, service, properties);
  }

  /**
   * The first call unregisters the addressable services, then the filters, so no new requests
   * reach this context. Any pending edits are then either discarded (clobber, used when an
   * external update replaced the configuration) or stored. A store failure is logged, not thrown.
   * Later calls return immediately.
   */
  void dispose(boolean clobber) {
    if (_disposed) {
      // Dispose must be invoked only once.
      return;
    }
    _disposed = true;
    final Logger log = _designService.getLogger();
    // Unregister to prevent calls.
    BundleActivatorBase.safeUnregister(_addressableServiceRegistrations);
    BundleActivatorBase.safeUnregister(_filteringServiceRegistrations);
    // Store if buffered modifications exist:
    if (_dirty) {
      if (clobber) {
        log.warn("Discarding buffered modifications to user interface design, due to concurrent external update (cannot perform automatic merge).");
      } else {
        try {
          store();
        }
        catch (IOException | RuntimeException e) {
          log.error("Failed to store buffered modifications to user interface design, due to " + e, e);
        }
      }
    }
  }

  public DesignService getDesignService() {
    return _designService;
  }

  ReadWriteLock designReadWriteLock() {
    return _designConfigLock;
  }

  /**
   * Called by addDesign and removeDesign before they edit the tree. It stamps the change time for
   * the store delay and marks the tree as unsaved.
   */
  void designChanged() {
    _mtime.set(_clock.millis());
    _dirty = true;
  }

  boolean isInitialized() {
    return _initialized;
  }

  /**
   * Always false until the constructor finishes. After that, true once disposed or once the
   * service's current context is a different instance.
   */
  boolean isObsolete() {
    return _initialized &&
    // Previously:
        (_disposed ||
        // External configuration update:
        this != _designService.getCurrentDesignContext());
  }

  /**
   * Used inside add and remove after the tree edit. When it throws, the updater is skipped, so the
   * design list is not rebuilt.
   */
  void checkObsolete() throws ConcurrentModificationException {
    if (isObsolete()) {
      throw new ConcurrentModificationException("Design context is obsolete, due to concurrent external update.");
    }
  }

  /**
   * True only when there are unsaved edits, the context is not disposed, and more than
   * CHANGE_STORAGE_DELAY ms have passed since the last change. A burst of edits therefore yields
   * one store after the burst.
   */
  boolean isReadyToStore() {
    return _dirty && !_disposed && _clock.millis() > _mtime.get() + CHANGE_STORAGE_DELAY;
  }

  /**
   * Holds the read lock so no add or remove can edit the tree while it is serialized. The first
   * call always writes; later calls write only when _dirty is set.
   */
  void store() throws IOException {
    OutputStream stream = null;
    final Lock lock = _designConfigLock.readLock();
    lock.lock();
    try {
      if (_storeInvoked && !_dirty) {
        return;
      }
      _storeInvoked = true;
      stream = _designService.getDesignConfigResource().getOutputStream();
      final ObjectMapper m = _designService.getSharedJsonMapper();
      final ObjectWriter w = m.writerWithDefaultPrettyPrinter();
      // AUTO_CLOSE_TARGET is turned off on the shared mapper, and the stream is closed explicitly
      // just below.
      m.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
      w.writeValue(stream, _designConfig);
      CommonIO.close(stream);
      // Clearing the reference keeps the finally block from closing the stream a second time. If
      // writing fails, the finally block closes it instead and _dirty stays set, so a later store
      // retries.
      stream = null;
      _dirty = false;
    }
    finally {
      lock.unlock();
      if (null != stream) {
        CommonIO.close(stream);
      }
    }
  }

  int getOptionPageItemCountUserMaximum() {
    return _optionPageItemCountUserMaximum;
  }

  List<IPageGuard> getPageGuards() {
    return _guards;
  }

  /**
   * The route getters return null, or an empty collection, when initRoutes built no node for that
   * route name.
   */
  IRouteUri getDefaultDashboardRouteUri() {
    RouteNode routeNode = _routes.get("dashboard");
    return (null != routeNode) ? routeNode.getDefaultRouteUri() : null;
  }

  IRouteUri getDefaultListRouteUri() {
    RouteNode routeNode = _routes.get("list");
    return (null != routeNode) ? routeNode.getDefaultRouteUri() : null;
  }

  IRouteUri getCustomListRouteUri(String routeName) {
    RouteNode routeNode = _routes.get("list");
    return (null != routeNode) ? routeNode.getCustomRouteUri(routeName) : null;
  }

  Collection<IRouteUri> getCustomListRouteUris() {
    RouteNode routeNode = _routes.get("list");
    return (null != routeNode) ? routeNode.getCustomRouteUris() : Collections.<IRouteUri>emptyList();
  }

  IRouteUri getDefaultFormRouteUri() {
    RouteNode routeNode = _routes.get("form");
    return (null != routeNode) ? routeNode.getDefaultRouteUri() : null;
  }

  IRouteUri getCustomFormRouteUri(String routeName) {
    RouteNode routeNode = _routes.get("form");
    return (null != routeNode) ? routeNode.getCustomRouteUri(routeName) : null;
  }

  Collection<IRouteUri> getCustomFormRouteUris() {
    RouteNode routeNode = _routes.get("form");
    return (null != routeNode) ? routeNode.getCustomRouteUris() : Collections.<IRouteUri>emptyList();
  }

  /* Designs */

  private <D extends IThemedDesign> D findDesign(List<D> designs, final String designName) {
    // Linear search by exact design name that returns the first match, or null when there is none.
    // designName must be non-null because equals is called on it.
    if (!designs.isEmpty()) {
      for (D d : designs) {
        if (designName.equals(d.getDesignName())) {
          return d;
        }
      }
    }
    return null;
  }

  /**
   * Rejects an add whose name already names a design in the current list.
   */
  private <D extends IThemedDesign> void failIfDesignExists(List<D> designs, final String designName)
      throws IllegalArgumentException {
    if (findDesign(designs, designName) != null) {
      throw new IllegalArgumentException("Design \"" + designName + "\" already exists.");
    }
  }

  /**
   * Under the write lock, the method rejects a duplicate name, stamps the change, and appends a
   * prototype node to designs/<designNodeName> through DesignFactory. It then applies the
   * type-specific mixin, checks obsolescence, and rebuilds the list from the tree. The returned
   * object is looked up in the rebuilt list after unlocking. If the new node failed to build
   * during the rebuild, that lookup finds nothing.
   */
  private <D extends IThemedDesign> D addDesign(final String designNodeName, final String designName,
      final DesignListSupplier<D> designListSupplier, final DesignListUpdater<D> designListUpdater,
      final DesignPrototypeExtender<D> designPrototypeExtender) throws IllegalArgumentException,
      ConcurrentModificationException {
    Objects.requireNonNull(designName, "designName");
    final Logger log = _designService.getLogger();
    final Lock lock = designReadWriteLock().writeLock();
    lock.lock();
    try {
      failIfDesignExists(designListSupplier.getDesigns(), designName);
      designChanged();
      final ArrayNode array = _designConfig.with("designs").withArray(designNodeName);
      final ObjectNode node = DesignFactory.definePrototypeThemedDesign(array, designName);
      assert designName.equals(node.path("designName").asText()) : designListSupplier.toString() + ':' + "designName";
      if (null != designPrototypeExtender) {
        designPrototypeExtender.extendPrototypeDesign(node);
      }
      // The check runs after the tree edit, so on an obsolete context the edit and the dirty flag
      // stay in place while the exception propagates.
      checkObsolete();
      designListUpdater.updateDesigns();
      if (log.isDebugEnabled()) {
        log.debug(String.format("Added %1$s design %3$s: %2$s", designNodeName, node.path("designName").asText(),
            node.path("attachId").asText()));
      }
    }
    finally {
      lock.unlock();
    }
    final D design = findDesign(designListSupplier.getDesigns(), designName);
    assert null != design : designName;
    return design;
  }

  IDashboardDesign addDashboardDesign(final String designName) throws IllegalArgumentException,
      ConcurrentModificationException {
    // dashboards, dashboardDesignListUpdater and dashboardDesignExtender are instance fields that
    // are initialized before any of these methods can be called.
    return addDesign("dashboard", designName, dashboards, dashboardDesignListUpdater, dashboardDesignExtender);
  }

  IListDesign addListDesign(final String designName) throws IllegalArgumentException,
      ConcurrentModificationException {
    return addDesign("list", designName, lists, listDesignListUpdater, listDesignExtender);
  }

  IFormDesign addFormDesign(final String designName) throws IllegalArgumentException,
      ConcurrentModificationException {
    return addDesign("form", designName, forms, formDesignListUpdater, formDesignExtender);
  }

  /**
   * Deletes the first array entry whose designName is text equal to designName. A name that
   * matches nothing returns silently, without marking the context dirty. Otherwise the order is
   * the same as in addDesign: mark changed, edit, check obsolescence, rebuild.
   */
  private <D extends IThemedDesign> void removeDesign(final String designNodeName, final String designName,
      final DesignListUpdater<D> designListUpdater) throws IllegalArgumentException,
      ConcurrentModificationException {
    Objects.requireNonNull(designName, "designName");
    final Logger log = _designService.getLogger();
    final Lock lock = designReadWriteLock().writeLock();
    lock.lock();
    try {
      final ArrayNode array = _designConfig.with("designs").withArray(designNodeName);
      {
        String designAttachId = null;
        int deleteIndex = -1;
        {
          int nodeIndex = -1;
          for (final JsonNode node : array) {
            ++nodeIndex;
            final JsonNode ndDesignName = node.path("designName");
            if (ndDesignName.isTextual() && designName.equals(ndDesignName.asText())) {
              deleteIndex = nodeIndex;
              // The attach id is captured before removal, for the debug message only.
              designAttachId = node.path("attachId").asText();
              break;
            }
          }
        }
        if (deleteIndex == -1) {
          // Not found
          return;
        }
        designChanged();
        array.remove(deleteIndex);
        checkObsolete();
        designListUpdater.updateDesigns();
        if (log.isDebugEnabled()) {
          log.debug(String.format("Removed %1$s design %3$s: %2$s", designNodeName, designName, designAttachId));
        }
      }
    }
    finally {
      lock.unlock();
    }
  }

  void removeDashboardDesign(final String designName) throws ConcurrentModificationException {
    removeDesign("dashboard", designName, dashboardDesignListUpdater);
  }

  void removeListDesign(final String designName) throws ConcurrentModificationException {
    removeDesign("list", designName, listDesignListUpdater);
  }

  void removeFormDesign(final String designName) throws ConcurrentModificationException {
    removeDesign("form", designName, formDesignListUpdater);
  }

  /**
   * Each supplier reads the field on every call rather than capturing a list, so addDesign's final
   * lookup sees the list rebuilt by the updater.
   */
  final DesignListSupplier<IDashboardDesign> dashboards = new DesignListSupplier<IDashboardDesign>() {
    @Override
    public List<IDashboardDesign> getDesigns() {
      return _dashboardDesigns;
    }
  };
  final DesignListSupplier<IListDesign> lists = new DesignListSupplier<IListDesign>() {
    @Override
    public List<IListDesign> getDesigns() {
      return _listDesigns;
    }
  };
  final DesignListSupplier<IFormDesign> forms = new DesignListSupplier<IFormDesign>() {
    @Override
    public List<IFormDesign> getDesigns() {
      return _formDesigns;
    }
  };

  /**
   * Rebuilds one design list from the JSON tree. Its implementations below are the init methods
   * themselves.
   */
  @FunctionalInterface
  interface DesignListUpdater<D extends IThemedDesign> {

    void updateDesigns();

  } // interface

  /**
   * Method references to the init methods. A rebuild re-creates all designs of that type, and
   * designs that fail are logged and dropped as during construction.
   */
  private final DesignListUpdater<IDashboardDesign> dashboardDesignListUpdater = this::initDashboardDesigns;

  private final DesignListUpdater<IListDesign> listDesignListUpdater = this::initListDesigns;

  private final DesignListUpdater<IFormDesign> formDesignListUpdater = this::initFormDesigns;

  /**
   * Adds type-specific content to a freshly created prototype design node. It is optional in
   * addDesign, which skips a null extender.
   */
  @FunctionalInterface
  interface DesignPrototypeExtender<D extends IThemedDesign> {

    ObjectNode extendPrototypeDesign(final ObjectNode prototype);

  } // interface

  /**
   * Each extender is DesignFactory's mixin for its design type, applied after
   * definePrototypeThemedDesign has created the node.
   */
  private final DesignPrototypeExtender<IDashboardDesign> dashboardDesignExtender = DesignFactory::mixinPrototypeDashboardDesign;

  private final DesignPrototypeExtender<IListDesign> listDesignExtender = DesignFactory::mixinPrototypeListDesign;

  private final DesignPrototypeExtender<IFormDesign> formDesignExtender = DesignFactory::mixinPrototypeFormDesign;

  /**
   * Gives addDesign read access to the current list for one design type, used both for the
   * duplicate check and for the final lookup.
   */
  @FunctionalInterface
  interface DesignListSupplier<D extends IThemedDesign> {

    public List<D> getDesigns();

  }

}
