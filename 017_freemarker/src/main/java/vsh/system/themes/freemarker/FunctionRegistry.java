/*
 * Tracks two kinds of OSGi services, `ITemplateFunction` and `IHttpTemplateFunction`, and keeps
 * each kind in its own sorted set, wrapped with its service ranking and id. Tracker callbacks add
 * or remove entries under the write side of one shared read-write lock. The getters copy a set
 * under the read side and return an unmodifiable snapshot, so a render iterates without holding
 * the lock and is unaffected by later changes. `open` must be called before any service is seen,
 * and `close` stops both trackers and empties the sets. Property changes on a registered service
 * are ignored, so its ranking is fixed when it is added.
 */
package vsh.system.themes.freemarker;

import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;
import fr.alnetix.jalvelix.api.themes.ITemplateFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;

/**
 * Registry of available instances of {@link ITemplateFunction}
 * and {@link IHttpTemplateFunction}
 */
public class FunctionRegistry {
    /**
     * One lock guards both sets; writers are the tracker callbacks and close, readers are the two
     * getters.
     */
    private final ReadWriteLock _lock;
    private final BundleContext _ctx;
    private final FmBundleActivator _activator;

    private final ServiceTracker<ITemplateFunction, RankedFunction> _functionSvcTracker;
    /**
     * Ordered by RankedFunction's natural order; two entries that compare equal collapse into one,
     * as TreeSet treats them as duplicates.
     */
    private final SortedSet<RankedFunction> _functions;

    private final ServiceTracker<IHttpTemplateFunction, RankedHttpFunction> _httpFunctionSvcTracker;
    private final SortedSet<RankedHttpFunction> _httpFunctions;

    /**
     * Trackers are only created here; nothing is tracked until open() is called.
     */
    FunctionRegistry(BundleContext bundleContext, FmBundleActivator activator) {
        assert bundleContext != null;
        assert activator != null;

        _lock = new ReentrantReadWriteLock();
        _ctx = bundleContext;
        _activator = activator;
        _functions = new TreeSet<>();
        _httpFunctions = new TreeSet<>();
        _functionSvcTracker = createTemplateFunctionTracker();
        _httpFunctionSvcTracker = createHttpTemplateFunctionTracker();
    }

    /** Sets up underlying service tracker. */
    void open() {
        // ServiceTracker.open also calls addingService for services already registered, so both
        // sets are filled with existing functions before it returns.
        _functionSvcTracker.open();
        _httpFunctionSvcTracker.open();
    }

    /** Disposes of underlying service tracker and registered functions. */
    void close() {
        // Closing a tracker calls removedService for each tracked service, which already removes
        // those entries; the clear afterwards empties whatever is left.
        _httpFunctionSvcTracker.close();
        _functionSvcTracker.close();

        Lock lock = _lock.writeLock();
        lock.lock();
        try {
            _httpFunctions.clear();
            _functions.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gets a collection of available registered functins.
     *
     * @return an unmodifiable, non-null list of a snapshot of the list of
     *         currently available functions.
     */
    List<RankedFunction> getRankedTemplateFunctions() {
        final List<RankedFunction> list;
        Lock lock = _lock.readLock();
        lock.lock();
        try {
            // The copy keeps the set's sort order, which FmTemplateFile.merge relies on to choose
            // among same-named functions.
            list = new ArrayList<>(_functions);
        } finally {
            lock.unlock();
        }

        // Wrapping a private copy means later registrations or removals never change a list a
        // caller is iterating.
        return Collections.unmodifiableList(list);
    }

    /**
     * Gets a collection of available registered HTTP functins.
     *
     * @return an unmodifiable, non-null list of a snapshot of the list of
     *         currently available functions..
     */
    List<RankedHttpFunction> getRankedHttpTemplateFunctions() {
        final List<RankedHttpFunction> list;
        Lock lock = _lock.readLock();
        lock.lock();
        try {
            list = new ArrayList<>(_httpFunctions);
        } finally {
            lock.unlock();
        }

        return Collections.unmodifiableList(list);
    }

    /**
     * Creates a OSGi service tracker that will track all instances of
     * {@link ITemplateFunction} in current container.
     *
     * @return a non-null service tracker.
     */
    @SuppressWarnings("unchecked")
    private ServiceTracker<ITemplateFunction, RankedFunction> createTemplateFunctionTracker() {
        // Customizer callbacks can run on framework threads concurrently with template rendering,
        // hence the write lock around each set change.
        return new ServiceTracker<>(_ctx, ITemplateFunction.class,
                new ServiceTrackerCustomizer<ITemplateFunction, RankedFunction>() {
                    /** {@inheritDoc} */
                    @Override
                    public RankedFunction addingService(ServiceReference<ITemplateFunction> reference) {
                        // getService returns null when the service is already gone; returning null
                        // tells the tracker to skip this reference, so removedService is never
                        // called for it.
                        ITemplateFunction function = _ctx.getService(reference);
                        if (function == null) return null;

                        // Used only for the debug message below.
                        Bundle provider = reference.getBundle();

                        Object propRanking = reference.getProperty(Constants.SERVICE_RANKING);
                        // Only an Integer ranking counts; a missing property or another type, such
                        // as the String "10", gives 0.
                        int ranking = (propRanking instanceof Integer) ? (Integer) propRanking : 0;

                        Object propId = reference.getProperty(Constants.SERVICE_ID);
                        // Framework service ids are Long; any other value falls back to 0.
                        long id = (propId instanceof Long) ? (Long) propId : 0;

                        RankedFunction rf = new RankedFunction(function,
                                ranking, id);

                        // The logger may not be available yet or any more, so a null result just
                        // skips logging.
                        Logger log = _activator.tryGetLogger();
                        if (log != null && log.isDebugEnabled()) {
                            // Log additional information about added service
                            log.debug("[{}] Adding {} \"{}\" [id={}; ranking={}; {}; version={}]: {}",
                                    new Object[] {
                                            "ftl",
                                            ITemplateFunction.class.getSimpleName(),
                                            rf.getName(),
                                            rf.getServiceId(),
                                            rf.getServiceRanking(),
                                            provider.getSymbolicName(),
                                            provider.getVersion(),
                                            function });
                        }

                        // Insertion under the write lock, so a reader never copies a half-updated
                        // set.
                        Lock lock = _lock.writeLock();
                        lock.lock();
                        try {
                            _functions.add(rf);
                        } finally {
                            lock.unlock();
                        }

                        // The returned wrapper becomes the tracked object and is handed back as rf
                        // in removedService.
                        return rf;
                    }

                    /** {@inheritDoc} */
                    @Override
                    public void modifiedService(ServiceReference<ITemplateFunction> reference,
                            RankedFunction service) {
                        // Not managed by current version
                    }

                    /** {@inheritDoc} */
                    @Override
                    public void removedService(ServiceReference<ITemplateFunction> reference,
                            RankedFunction rf) {
                        // Releases the use obtained by getService in addingService; a failure here
                        // is ignored so that the set entry is still removed.
                        try {
                            _ctx.ungetService(reference);
                        } catch (RuntimeException e) {
                            // Ignore, just in case the service may have been
                            // already unregistered.
                        }

                        // Logs from the stored wrapper, since the service itself may already be
                        // unusable.
                        Logger log = _activator.tryGetLogger();
                        if (log != null && log.isDebugEnabled()) {
                            // Log additional information about removed service
                            log.debug("[{}] Removing {} \"{}\" [id={}; ranking={}]: {}",
                                    new Object[] {
                                            "ftl",
                                            ITemplateFunction.class.getSimpleName(),
                                            rf.getName(),
                                            rf.getServiceId(),
                                            rf.getServiceRanking(),
                                            rf.getService() });
                        }

                        Lock lock = _lock.writeLock();
                        lock.lock();
                        try {
                            // TreeSet removal locates the entry by comparison, so this finds the
                            // wrapper added in addingService for the same reference.
                            _functions.remove(rf);
                        } finally {
                            lock.unlock();
                        }
                    }
                });
    }

    /**
     * Creates a OSGi service tracker that will track all instances of
     * {@link IHttpTemplateFunction} in current container.
     *
     * @return a non-null service tracker.
     */
    @SuppressWarnings("unchecked")
    private ServiceTracker<IHttpTemplateFunction, RankedHttpFunction> createHttpTemplateFunctionTracker() {
        // Same lifecycle as the plain-function tracker, but fills the HTTP set.
        return new ServiceTracker<>(_ctx, IHttpTemplateFunction.class,
                new ServiceTrackerCustomizer<IHttpTemplateFunction, RankedHttpFunction>() {
                    /** {@inheritDoc} */
                    @Override
                    public RankedHttpFunction addingService(ServiceReference<IHttpTemplateFunction> reference) {
                        // A null service means this reference is not tracked and never reaches
                        // removedService.
                        IHttpTemplateFunction function = _ctx
                                .getService(reference);
                        if (function == null) return null;

                        Bundle provider = reference.getBundle();

                        Object propRanking = reference.getProperty(Constants.SERVICE_RANKING);
                        // As above, a non-Integer or missing ranking becomes 0.
                        int ranking = (propRanking instanceof Integer) ? (Integer) propRanking : 0;

                        Object propId = reference.getProperty(Constants.SERVICE_ID);
                        long id = (propId instanceof Long) ? (Long) propId : 0;

                        RankedHttpFunction rf = new RankedHttpFunction(function,
                                ranking, id);

                        Logger log = _activator.tryGetLogger();
                        if (log != null && log.isDebugEnabled()) {
                            // Log additional information about added service
                            log.debug("[{}] Adding {} \"{}\" [id={}; ranking={}; {}; version={}]: {}",
                                    new Object[] {
                                            "ftl",
                                            IHttpTemplateFunction.class.getSimpleName(),
                                            rf.getName(),
                                            rf.getServiceId(),
                                            rf.getServiceRanking(),
                                            provider.getSymbolicName(),
                                            provider.getVersion(),
                                            function });
                        }

                        // Same write-lock discipline as the plain-function set.
                        Lock lock = _lock.writeLock();
                        lock.lock();
                        try {
                            _httpFunctions.add(rf);
                        } finally {
                            lock.unlock();
                        }

                        // This wrapper is what removedService later receives as rf.
                        return rf;
                    }

                    /** {@inheritDoc} */
                    @Override
                    public void modifiedService(ServiceReference<IHttpTemplateFunction> reference,
                            RankedHttpFunction service) {
                        // Not managed by current version
                    }

                    /** {@inheritDoc} */
                    @Override
                    public void removedService(ServiceReference<IHttpTemplateFunction> reference,
                            RankedHttpFunction rf) {
                        try {
                            // Balances the getService call in addingService; errors are ignored so
                            // that cleanup continues.
                            _ctx.ungetService(reference);
                        } catch (RuntimeException e) {
                            // Ignore, just in case the service may have been
                            // already unregistered.
                        }

                        Logger log = _activator.tryGetLogger();
                        if (log != null && log.isDebugEnabled()) {
                            // Log additional information about removed service
                            log.debug("[{}] Removing {} \"{}\" [id={}; ranking={}]: {}",
                                    new Object[] {
                                            "ftl",
                                            IHttpTemplateFunction.class.getSimpleName(),
                                            rf.getName(),
                                            rf.getServiceId(),
                                            rf.getServiceRanking(),
                                            rf.getService() });
                        }

                        Lock lock = _lock.writeLock();
                        lock.lock();
                        try {
                            // Removal under the write lock; getRankedHttpTemplateFunctions
                            // snapshots taken earlier keep their entry.
                            _httpFunctions.remove(rf);
                        } finally {
                            lock.unlock();
                        }
                    }
                });
    }
}
