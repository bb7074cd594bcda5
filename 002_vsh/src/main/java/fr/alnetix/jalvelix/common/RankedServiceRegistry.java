/*
 * Tracks OSGi services of one interface type, optionally narrowed by an LDAP filter, and keeps
 * them as RankedService wrappers in a sorted set that callers read as an immutable list. The
 * constructor builds an internal ServiceTracker whose addingService and removedService callbacks
 * change the set under a write lock, reset the cached list, and then call the overridable
 * serviceAdded or serviceRemoved hooks. getRankedServices rebuilds the list lazily under a read
 * lock. Nothing is tracked until open is called, and close stops tracking and empties the set.
 */
package fr.alnetix.jalvelix.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.ldap.Rdn;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;

/**
 * Provides functionality to track registered services ordered by their rank. <br/>
 * <br/>
 * Instances of this type are thread-safe.
 * 
 * @param <S>
 *            Service interface type.
 */
public class RankedServiceRegistry<S> {

  private final ReadWriteLock _lock;
  private final BundleContext _ctx;
  private final ILogProvider _logProvider;
  private final Class<S> _serviceType;
  /**
   * Null when no filter was given; otherwise either the caller's filter, kept because its first
   * objectClass term names serviceType, or that filter ANDed with an objectClass term for
   * serviceType.
   */
  private final Filter _filter;
  private final ServiceTracker<S, RankedService<S>> _tracker;
  /**
   * Ordered by the reverse of RankedService's natural ordering; as a TreeSet it never holds two
   * wrappers that compare equal, and it is read or changed only under _lock.
   */
  private final SortedSet<RankedService<S>> _rankedServices;
  /** Cached read-only list of the ranked services; reset to null whenever the set changes. */
  private volatile List<RankedService<S>> _cachedRankedServiceList;

  /**
   * Creates new ranked services registry with specified service type.
   */
  public RankedServiceRegistry(BundleContext bundleContext,
          ILogProvider logProvider, Class<S> serviceType) {
    this(bundleContext, logProvider, serviceType, null);
  }

  /**
   * Creates new ranked services registry with specified service type.
   * 
   * @param filter
   *          An optional filter on services properties.
   */
  public RankedServiceRegistry(BundleContext bundleContext,
          ILogProvider logProvider, Class<S> serviceType, Filter filter) {
    super();

    assert null != bundleContext : "required bundleContext";
    assert null != logProvider : "required logProvider";
    assert null != serviceType : "required serviceType";

    _lock = new ReentrantReadWriteLock();
    _ctx = bundleContext;
    _logProvider = logProvider;
    _serviceType = serviceType;
    if (filter == null) {
      _filter = null;
    } else {
      try {
        final String strFilter = filter.toString();
        // Position of the first objectClass key in the filter text; a value above zero is taken to
        // mean the caller already constrained the object class.
        final int indexOfObjectClass = strFilter.indexOf(Constants.OBJECTCLASS);
        if (indexOfObjectClass > 0) {
          final String objClsFilter = "objectClass="
                  + Rdn.escapeValue(serviceType.getName());
          // That first objectClass term must read exactly objectClass=<escaped service type name>,
          // so a filter naming another interface is rejected with IllegalArgumentException.
          if (indexOfObjectClass != strFilter.indexOf(objClsFilter)) {
            throw new IllegalArgumentException(String.format(
                    "Invalid filter (expected substring \"%s\"): %s",
                    objClsFilter, strFilter));
          }
          _filter = filter;
        } else {
          // With no objectClass term the filter is ANDed with one: for type a.b.IFoo, "(vendor=x)"
          // becomes "(&(objectClass=a.b.IFoo)(vendor=x))".
          _filter = FrameworkUtil.createFilter(String.format("(&(%s=%s)%s)",
                  Constants.OBJECTCLASS, Rdn.escapeValue(serviceType.getName()),
                  strFilter));
        }

      } catch (final InvalidSyntaxException e) {
        throw new IllegalArgumentException("filter: " + filter, e);
      }
    }
    _tracker = createTracker();
    _rankedServices = new TreeSet<>(Collections.reverseOrder());
    _cachedRankedServiceList = null;
  }

  @Override
  public String toString() {
    return String.format("%s<%s>[size:=%s]", this.getClass().getSimpleName(),
            _serviceType.getSimpleName(), _rankedServices.size());
  }

  /**
   * Starts tracking services.
   */
  public void open() {
    _tracker.open();
  }

  /**
   * Stop tracking services and clear services table.
   */
  public void close() {
    // Closing the tracker first makes it call removedService for each tracked service, which
    // ungets it and runs serviceRemoved; the clear then drops anything left.
    _tracker.close();
    final Lock lock = _lock.writeLock();
    lock.lock();
    try {
      _rankedServices.clear();
      _cachedRankedServiceList = null;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Gets services (a read-only ordered list of ranked service wrappers).
   */
  public List<RankedService<S>> getRankedServices() {
    // Lock-free fast path: the volatile field is either null or a list matching the set, because
    // every change to the set resets it to null under the write lock.
    List<RankedService<S>> list = _cachedRankedServiceList;
    if (list != null) {
      return list;
    }

    final Lock lock = _lock.readLock();
    lock.lock();
    try {
      // Building under the read lock keeps writers out, so the snapshot and the cache store
      // reflect one state of the set; concurrent readers may each build an equal list. An empty
      // set yields the shared empty list.
      list = _rankedServices.isEmpty() ? Collections.emptyList()
              : Collections.unmodifiableList(new ArrayList<>(_rankedServices));
      _cachedRankedServiceList = list;
    } finally {
      lock.unlock();
    }

    return list;
  }

  /**
   * Called after a new ranked service has been added.
   */
  protected void serviceAdded(RankedService<S> rankedService) {
    // Subclass hook, called after the write lock is released; a RuntimeException, LinkageError or
    // AssertionError it throws is logged and the service stays tracked.
    assert null != rankedService : "rankedService";
  }

  /**
   * Called after a ranked service has been removed.
   */
  protected void serviceRemoved(RankedService<S> rankedService) {
    assert null != rankedService : "rankedService";
  }

  private ServiceTracker<S, RankedService<S>> createTracker() {
    ServiceTrackerCustomizer<S, RankedService<S>> customizer = new ServiceTrackerCustomizer<S, RankedService<S>>() {

      @Override
      public RankedService<S> addingService(ServiceReference<S> serviceReference) {
        // If no service object is obtained, returning null tells the ServiceTracker not to track
        // this reference.
        final S svc = _ctx.getService(serviceReference);
        if (svc == null) {
          return null;
        }
        final Bundle provider = serviceReference.getBundle();
        final Object propRanking = serviceReference
                .getProperty(Constants.SERVICE_RANKING);
        // A missing or non-Integer service.ranking counts as 0, and a missing service.id as 0L.
        final int ranking = (propRanking instanceof Integer ? (Integer) propRanking
                : 0);
        final Object propId = serviceReference.getProperty(Constants.SERVICE_ID);
        final long id = (propId instanceof Long ? (Long) propId : 0L);
        final RankedService<S> rs = new RankedService<S>(ranking, id, svc);

        final Logger log = _logProvider.tryGetLogger();
        if ((log != null) && log.isTraceEnabled()) {
          log.trace("[{}] Adding {} [id={}; ranking={}; {}; version={}]: {}",
                  _ctx.getBundle().getSymbolicName(), _serviceType.getSimpleName(),
                  rs.getId(), rs.getRanking(), provider.getSymbolicName(),
                  provider.getVersion(), rs.getService());
        }

        final Lock lock = _lock.writeLock();
        lock.lock();
        try {
          _rankedServices.add(rs);
          _cachedRankedServiceList = null;
        } finally {
          lock.unlock();
        }

        try {
          serviceAdded(rs);
        } catch (RuntimeException | LinkageError | AssertionError e) {
          if (log != null) {
            log.error(
                    "[{}] Added service {} ({}); a fault occurred when sending notification.",
                    _ctx.getBundle().getSymbolicName(), _serviceType.getSimpleName(),
                    rs.getService(), e);
          }
        }

        return rs;
      }

      // Property changes, including service.ranking, are not applied, so a tracked wrapper keeps
      // the ranking and position it was added with.
      @Override
      public void modifiedService(ServiceReference<S> serviceReference,
              RankedService<S> rankedService) {
        // Modification not expected here ... ignoring.

      }

      @Override
      public void removedService(ServiceReference<S> serviceReference,
              RankedService<S> rs) {
        try {
          // Balances the getService call in addingService; a failure is swallowed so the wrapper
          // is still removed and the hook still runs.
          _ctx.ungetService(serviceReference);
        } catch (final RuntimeException e) {
          // ignored
        }

        final Logger log = _logProvider.tryGetLogger();
        if ((log != null) && log.isTraceEnabled()) {
          log.trace("[{}] Removing {} [id={}; ranking={}]: {}",
                  _ctx.getBundle().getSymbolicName(), _serviceType.getSimpleName(),
                  rs.getId(), rs.getRanking(), rs.getService());
        }

        final Lock lock = _lock.writeLock();
        lock.lock();
        try {
          _rankedServices.remove(rs);
          _cachedRankedServiceList = null;
        } finally {
          lock.unlock();
        }

        try {
          serviceRemoved(rs);
        } catch (RuntimeException | LinkageError | AssertionError e) {
          if (log != null) {
            log.error(
                    "[{}] Removed service {} ({}); a fault occurred when sending notification: {}",
                    _ctx.getBundle().getSymbolicName(), _serviceType.getSimpleName(),
                    rs.getService(), e);
          }
        }
      }

    };

    // Without a filter the tracker matches by service class name alone.
    return _filter != null
            ? new ServiceTracker<>(_ctx, _filter, customizer)
            : new ServiceTracker<>(_ctx, _serviceType.getName(), customizer);
  }
}
