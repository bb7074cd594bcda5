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
 * Ranked service registry.
 * <p>
 * An instance of this class dynamically manages a set of OSGi services. Services are
 * <i>de facto</i> ordered using explicit <i>service-ranking</i> numbers and <i>implicit</i>
 * service <i>identifiers</i>.
 * <p>
 * <strong>Note:</strong> This class is thread-safe. It blocks for short periods of time.
 * 
 * @param <S> the service type
 */
public class RankedServiceRegistry<S> {

  // =============================================================================================

  private final ReadWriteLock _lock;
  private final BundleContext _ctx;
  private final ILogProvider _logProvider;
  private final Class<S> _serviceType;
  private final Filter _filter;
  private final ServiceTracker<S, RankedService<S>> _tracker;

  // ==================== //
  /**
   * Set used to manage "ordered ranked services".<br>
   * <strong>Note:</strong> Ranked services are sorted in descending order.
   */
  private final SortedSet<RankedService<S>> _rankedServices;
  /**
   * Cache for {@link #getRankedServices()}.
   */
  private volatile List<RankedService<S>> _cachedRankedServiceList;

  // =============================================================================================

  /**
   * Creates a new registry that tracks all services registered under the specified service
   * type.
   *
   * @param bundleContext the intended OSGi bundle context (must not be {@code null})
   * @param logProvider a system logger provider (must not be {@code null})
   * @param serviceType the type of OSGi service to be tracked (must not be {@code null})
   */
  public RankedServiceRegistry(BundleContext bundleContext, ILogProvider logProvider,
      Class<S> serviceType) {
    // A null filter makes the tracker select services by class name only.
    this(bundleContext, logProvider, serviceType, null);
  }

  /**
   * Creates a new registry that tracks all services registered under the specified service
   * type and filter.
   * <p>
   * <strong>Note:</strong> The OSGi service type <strong>must</strong> be included in the
   * <i>ANDed</i> form.<br>
   * If not explicitly included in {@code filter}, the service type is internally added.
   * 
   * @param bundleContext the intended OSGi bundle context (must not be {@code null})
   * @param logProvider a system logger provider (must not be {@code null})
   * @param serviceType the type of OSGi service to be tracked (must not be {@code null})
   * @param filter expression which must be <i>ANDed</i> in the form:
   *     {@code (&(objectClass=<class>)(...expr...))}, {@code null} indicates <i>no-more
   *     constraints</i>
   * @throws IllegalArgumentException if an invalid {@code filter} is specified
   */
  public RankedServiceRegistry(BundleContext bundleContext, ILogProvider logProvider,
      Class<S> serviceType, Filter filter) {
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
        String strFilter = filter.toString();
        // A valid filter starts with "(", so a found term is never at index 0. Any objectClass
        // term must be the service type itself, and only the first, case-sensitive occurrence is
        // checked. Example for type a.B: "(&(objectClass=a.B)(x=1))" is kept as is, while "(x=1)"
        // becomes "(&(objectClass=a.B)(x=1))".
        int indexOfObjectClass = strFilter.indexOf(Constants.OBJECTCLASS);
        if (indexOfObjectClass > 0) {
          // Rdn.escapeValue leaves a plain dotted class name unchanged.
          String objClsFilter =
              Constants.OBJECTCLASS + "=" + Rdn.escapeValue(serviceType.getName());
          if (indexOfObjectClass != strFilter.indexOf(objClsFilter)) {
            throw new IllegalArgumentException(String.format(
                "Invalid filter (expected substring \"%s\"): %s", objClsFilter, strFilter));
          }
          _filter = filter;
        } else {
          _filter = FrameworkUtil.createFilter(String.format("(&(%s=%s)%s)", Constants.OBJECTCLASS,
              Rdn.escapeValue(serviceType.getName()), strFilter));
        }
      } catch (InvalidSyntaxException e) {
        // Syntax errors from the rebuilt filter surface as IllegalArgumentException, as
        // documented.
        throw new IllegalArgumentException("filter: " + filter, e);
      }
    }
    // The tracker is only created here. _rankedServices is assigned afterwards, which is fine
    // because callbacks start only once open() is called.
    _tracker = createTracker();
    // Reverse order puts the highest ranking first. Among equal rankings it puts the higher attach
    // version first, then the higher service id.
    _rankedServices = new TreeSet<>(Collections.reverseOrder());
    _cachedRankedServiceList = null;
  }

  @Override
  public String toString() {
    return String.format("%s<%s>[size:=%s]", getClass().getSimpleName(),
        _serviceType.getSimpleName(), _rankedServices.size());
  }

  /**
   * Opens this registry.
   */
  public void open() {
    // No lock needed
    _tracker.open();
  }

  /**
   * Closes this registry.
   */
  public void close() {
    // No lock needed
    _tracker.close();

    // The cache is dropped together with the set, so the next getRankedServices returns an empty
    // list until services are added again.
    Lock lock = _lock.writeLock();
    lock.lock();
    try {
      _rankedServices.clear();
      _cachedRankedServiceList = null;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Returns an unmodifiable list of ranked services which preserves the "implicit ranking" of
   * services.
   * 
   * @return an empty list if there are no services currently available
   */
  public List<RankedService<S>> getRankedServices() {
    // Read local copy
    List<RankedService<S>> list = _cachedRankedServiceList;
    // This fast path takes no lock. Every change resets the volatile field to null under the write
    // lock.
    if (list != null) {
      return list;
    }

    Lock lock = _lock.readLock();
    lock.lock();

    try {
      // Built under the read lock, so no add or remove can run between copying the set and
      // publishing the cache. Concurrent readers may each build an equal copy.
      list = (_rankedServices.isEmpty()) ? Collections.emptyList()
          : Collections.unmodifiableList(new ArrayList<>(_rankedServices));
      _cachedRankedServiceList = list;
    } finally {
      lock.unlock();
    }
    return list;
  }

  /**
   * Indicates an added service.<br>
   * The reference-set was updated at the time this method is called.
   * 
   * @param rankedService the added service
   */
  protected void serviceAdded(RankedService<S> rankedService) {
    assert null != rankedService : "rankedService";
    // By default, do nothing
  }

  /**
   * Indicates a removed service.<br>
   * The reference-set was updated at the time this method is called.
   * 
   * @param rankedService the removed service
   */
  protected void serviceRemoved(RankedService<S> rankedService) {
    assert null != rankedService : "rankedService";
    // By default, do nothing
  }

  // ====================================================================

  /**
   * Creates/configures the underlying {@code ServiceTracker}.
   * 
   * @return the configured service tracker
   */
  private ServiceTracker<S, RankedService<S>> createTracker() {
    ServiceTrackerCustomizer<S, RankedService<S>> customizer =
        new ServiceTrackerCustomizer<S, RankedService<S>>() {

          @Override
          public RankedService<S> addingService(ServiceReference<S> serviceReference) {
            S svc = _ctx.getService(serviceReference);
            // Returning null tells the tracker not to track this reference, so no entry is
            // created.
            if (svc == null) {
              // Service may have been unregistered already.
              return null;
            }

            Bundle provider = serviceReference.getBundle();

            // Missing or mistyped ranking and identifier default to 0
            Object propRanking = serviceReference.getProperty(Constants.SERVICE_RANKING);
            int ranking = (propRanking instanceof Integer) ? (Integer) propRanking : 0;

            Object propId = serviceReference.getProperty(Constants.SERVICE_ID);
            long id = (propId instanceof Long) ? (Long) propId : 0L;

            RankedService<S> rs = new RankedService<>(ranking, id, svc);

            // Get a logger - may return null
            Logger log = _logProvider.tryGetLogger();

            // Log
            if ((log != null) && (log.isTraceEnabled())) {
              log.trace("[{}] Adding {} [id={}; ranking={}; {}; version={}]: {}",
                  new Object[] {_ctx.getBundle().getSymbolicName(), _serviceType.getSimpleName(),
                      rs.getId(), rs.getRanking(), provider.getSymbolicName(),
                      provider.getVersion(), rs.getService()});
            }

            // Acquire the registry lock
            Lock lock = _lock.writeLock();
            lock.lock();
            try {
              // Add to the "rank-sorted" set
              _rankedServices.add(rs);
              // Reset cache
              _cachedRankedServiceList = null;
            } finally {
              lock.unlock();
            }

            // The notification runs after the lock is released, so an override can read the
            // registry and a slow override blocks no one. A failure is logged and the service
            // stays tracked.
            try {
              serviceAdded(rs);
            } catch (RuntimeException | LinkageError | AssertionError e) {
              if (log != null) {
                log.error(
                    "[{}] Added service {} ({}); a fault occurred when sending notification.",
                    new Object[] {_ctx.getBundle().getSymbolicName(), _serviceType.getSimpleName(),
                        rs.getService(), e});
              }
            }

            // Return the ranked service
            return rs;
          }

          // A ranking change after registration does not reorder the set. The entry keeps the
          // ranking read when it was added.
          @Override
          public void modifiedService(ServiceReference<S> serviceReference,
              RankedService<S> object) {
              // Property changes are not tracked
          }

          @Override
          public void removedService(ServiceReference<S> serviceReference,
              RankedService<S> rs) {
            // Failures releasing the service are swallowed, so the entry is still removed and the
            // subclass still notified.
            try {
              // Release the service
              _ctx.ungetService(serviceReference);
            } catch (RuntimeException e) {
              // Ignored
            }

            // Get a logger - may return null
            Logger log = _logProvider.tryGetLogger();

            // Log
            if ((log != null) && (log.isTraceEnabled())) {
              log.trace("[{}] Removing {} [id={}; ranking={}]: {}",
                  new Object[] {_ctx.getBundle().getSymbolicName(), _serviceType.getSimpleName(),
                      rs.getId(), rs.getRanking(), rs.getService()});
            }

            // Acquire the registry lock
            Lock lock = _lock.writeLock();
            // Removal finds the entry through compareTo. The tracker passes back the object
            // returned by addingService, so its ranking and id match.
            lock.lock();
            try {
              // Remove from the "rank-sorted" set
              _rankedServices.remove(rs);
              // Reset cache
              _cachedRankedServiceList = null;
            } finally {
              lock.unlock();
            }

            // As for additions, the notification runs outside the lock and its failures are only
            // logged.
            try {
              serviceRemoved(rs);
            } catch (RuntimeException | LinkageError | AssertionError e) {
              if (log != null) {
                log.error(
                    "[{}] Removed service {} ({}); a fault occurred when sending notification: {}",
                    new Object[] {_ctx.getBundle().getSymbolicName(), _serviceType.getSimpleName(),
                        rs.getService(), e});
              }
            }
          }
        };

    // With a filter the tracker matches on the filter alone, which is why the constructor makes
    // sure it contains the objectClass term.
    return (_filter != null) ? new ServiceTracker<>(_ctx, _filter, customizer)
        : new ServiceTracker<>(_ctx, _serviceType.getName(), customizer);
  }
}
