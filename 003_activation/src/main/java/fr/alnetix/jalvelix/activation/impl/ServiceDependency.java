/*
 * Describes a dependency on a service, marked optional or mandatory, and tracks the matching OSGi
 * services in rank order. The outer class is a value object whose equality and hash combine the
 * wrapped service and the optional flag. The nested tracker builds an objectClass-scoped filter
 * and opens a standard ServiceTracker in track. On each addition or removal it updates a
 * descending set under its lock, drops the cached list, sends a JMX notification through the
 * delegate and tells the registered listeners. close releases the ServiceTracker, clears all state
 * and removes the tracker from the delegate.
 */
package fr.alnetix.jalvelix.activation.impl;

import fr.alnetix.jalvelix.api.Event;
import fr.alnetix.jalvelix.api.activation.IRankedService;
import fr.alnetix.jalvelix.api.activation.IRankedServiceEventContext;
import fr.alnetix.jalvelix.api.activation.IRankedServiceEventListener;
import fr.alnetix.jalvelix.api.activation.IRankedServiceTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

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

public final class ServiceDependency<S> {

	/** JMX notification type for OSGi Service addition. */
	public static final String JMX_NOTIFICATION_TYPE_ADDING_SERVICE = "jalvelix.activation.tracker.addingService";

	/** JMX notification type for OSGi Service removal. */
	public static final String JMX_NOTIFICATION_TYPE_REMOVING_SERVICE = "jalvelix.activation.tracker.removingService";

	private final Service<S> _service;

	private final boolean _optional;

	/**
	 * Computed once in the constructor from the same two fields that equals compares, so equal
	 * dependencies always hash alike.
	 */
	private final int _hashCode;

	ServiceDependency(final Service<S> service, final boolean optional) {
		this._service = Objects.requireNonNull(service, "service");
		this._optional = optional;
		// Boolean's hash is 1231 for true and 1237 for false, so an optional and a mandatory
		// dependency on the same service get different hashes.
		this._hashCode = (this._service.hashCode()) ^ (this._optional ? Boolean.TRUE : Boolean.FALSE).hashCode();
	}

	@Override
	public String toString() {
		return String.format("ServiceDependency(%s, %s)", this._optional ? "optional" : "mandatory", this._service);
	}

	@Override
	public int hashCode() {
		return this._hashCode;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		// Requires the exact same class rather than an instanceof match; since the class is final
		// the two behave the same.
		if ((obj != null) && getClass().equals(obj.getClass())) {
			@SuppressWarnings("rawtypes")
			final ServiceDependency sd = (ServiceDependency) obj;
			return (this._optional == sd._optional) && this._service.equals(sd._service);
		}
		return false;
	}

	Service<S> getService() {
		return this._service;
	}

	boolean hasPropertyFilter() {
		return this._service.hasPropertyFilter();
	}

	boolean isOptional() {
		return this._optional;
	}

	static final class Tracker<S> implements IRankedServiceTracker<S> {

		/**
		 * Shared counter that gives each tracker a distinct, increasing id, used as its hash code.
		 */
		private static final AtomicLong SEQ_ID = new AtomicLong(0L);

		private final ActivatorDelegate _delegate;

		/**
		 * Guards the ranked set, the ServiceTracker reference, the cache and the closed flag
		 * together; the listener list is thread-safe by itself.
		 */
		private final Object _lock;

		private final long _seqId;

		private volatile boolean _closed;

		private final Class<S> _type;

		private final Filter _filter;

		private ServiceTracker<S, IRankedService<S>> _tracker;

		/**
		 * Reverse of the elements' natural ordering, so iteration starts at the greatest element;
		 * entries that compare as equal are kept only once by the TreeSet.
		 */
		private final SortedSet<IRankedService<S>> _rankedServices;

		/**
		 * Immutable snapshot of the ranked set; null means stale, and the next getRankedServices
		 * call rebuilds it.
		 */
		private volatile List<IRankedService<S>> _cachedRankedServiceList;

		private final CopyOnWriteArrayList<IRankedServiceEventListener<S>> _listeners;

		Tracker(final ActivatorDelegate delegate, final ServiceDependency<S> dependency) {
			this(delegate, dependency._service.getType(), dependency._service.toFilter());
		}

		Tracker(final ActivatorDelegate delegate, final Class<S> type, final Filter filter) {
			assert null != delegate : "delegate";
			assert null != type : "type";

			this._seqId = Tracker.SEQ_ID.incrementAndGet();
			this._closed = false;
			this._delegate = delegate;
			this._type = type;
			this._lock = new Object();
			this._listeners = new CopyOnWriteArrayList<>();

			if (filter == null) {
				this._filter = null;
			} else {
				try {
					var strFilter = filter.toString();
					var indexOfObjectClass = strFilter.indexOf("objectClass");
					// A real clause sits after an opening parenthesis, so it is found at index 1
					// or later; "(objectClass=a.Foo)" gives 1.
					if (indexOfObjectClass > 0) {
						// The filter already has an objectClass clause; it must name the tracked type
						var objClsFilter = "objectClass=" + Rdn.escapeValue(type.getName());
						// The first objectClass occurrence must be this type's clause. For type
						// a.Foo, "(&(objectClass=a.Other)(x=1))" finds "objectClass" at 3 but the
						// expected substring at -1, so it is rejected.
						if (indexOfObjectClass != strFilter.indexOf(objClsFilter)) {
							throw new IllegalArgumentException(
									String.format("Invalid filter (expected substring \"%s\"): %s", objClsFilter,
											strFilter));
						}
						this._filter = filter;
					} else {
						// Combine the objectClass clause of the tracked type with the given filter
						this._filter = FrameworkUtil
								.createFilter(String.format("(&(%s=%s)%s)", Constants.OBJECTCLASS,
										Rdn.escapeValue(type.getName()), strFilter));
					}
				} catch (final InvalidSyntaxException e) {
					// Rdn.escapeValue escapes special characters in the type name, so a syntax
					// error here comes from the caller's filter text.
					throw new IllegalArgumentException("filter: " + filter, e);
				}
			}
			this._rankedServices = new TreeSet<>(Collections.reverseOrder());
			this._cachedRankedServiceList = null;
		}

		@Override
		public String toString() {
			// Without a filter, prints the same type-only filter that defineTypeFilter builds;
			// reading the services may rebuild the cached list.
			return String.format(Locale.ROOT, "%s<%s>(services:=%d;listeners:=%d;filter:=%s)",
					IRankedServiceTracker.class.getSimpleName(), this._type.getSimpleName(),
					getRankedServices().size(), this._listeners.size(), (this._filter != null) ? this._filter
							: String.format("(&(%s=%s))", Constants.OBJECTCLASS, Rdn.escapeValue(this._type.getName())));
		}

		@Override
		public boolean equals(final Object obj) {
			// Identity equality, so two trackers on the same type and filter stay distinct; the
			// hash from the sequence id stays consistent with it.
			return this == obj;
		}

		@Override
		public int hashCode() {
			return Long.hashCode(this._seqId);
		}

		long getSeqId() {
			return this._seqId;
		}

		/**
		 * For java.lang.Runnable this yields "(&(objectClass=java.lang.Runnable))".
		 */
		static <S> String defineTypeFilter(final Class<S> type) {
			return String.format("(&(%s=%s))", Constants.OBJECTCLASS, Rdn.escapeValue(type.getName()));
		}

		Class<S> getType() {
			return this._type;
		}

		Filter getFilter() {
			return this._filter;
		}

		boolean hasFilter() {
			return this._filter != null;
		}

		@SuppressWarnings("unchecked")
		public synchronized void addRankedServiceEventListener(final IRankedServiceEventListener<S> listener) {
			if (listener == null) {
				throw new NullPointerException("listener");
			}
			// The closed check and the insertion share the lock with close, so no listener can be
			// added after close has cleared the list; a duplicate listener is ignored.
			synchronized (this._lock) {
				if (this._closed) {
					throw new IllegalStateException("closed");
				}
				this._listeners.addIfAbsent(listener);
			}
		}

		public synchronized void removeRankedServiceEventListener(final IRankedServiceEventListener<S> listener) {
			if (listener == null) {
				throw new NullPointerException("listener");
			}
			synchronized (this._lock) {
				if (this._closed) {
					throw new IllegalStateException("closed");
				}
				this._listeners.remove(listener);
			}
		}

		@SuppressWarnings("unchecked")
		IRankedService<S> getHighestRankedService() {
			final var rankedServices = getRankedServices();
			// The snapshot is in descending order, so index 0 is the highest ranked service; null
			// when nothing is tracked.
			return rankedServices.isEmpty() ? null : rankedServices.get(0);
		}

		@Override
		public List<IRankedService<S>> getRankedServices() {
			// Fast path reads the volatile cache without locking; every change nulls it, so the
			// next caller rebuilds it from the set.
			var list = this._cachedRankedServiceList;
			if (list != null) {
				return list;
			}
			synchronized (this._lock) {
				// The copy is taken under the lock, so callers hold a stable list that later
				// additions or removals never alter.
				list = this._rankedServices.isEmpty() ? Collections.emptyList()
						: Collections.unmodifiableList(new ArrayList<>(this._rankedServices));
				this._cachedRankedServiceList = list;
			}
			return list;
		}

		/**
		 * Resets the closed flag, so a closed tracker can be opened again. ServiceTracker.open
		 * calls addingService on this thread for services already registered; the lock is
		 * reentrant, so that works while it is held.
		 */
		void track(final BundleContext bundleContext) {
			assert null != bundleContext : "bundleContext";
			synchronized (this._lock) {
				this._closed = false;
				this._tracker = createTracker(bundleContext);
				this._tracker.open();
			}
		}

		@Override
		public void close() {
			// Unsynchronized check of the volatile flag makes later calls return at once.
			if (this._closed) {
				return;
			}
			synchronized (this._lock) {
				if (this._tracker != null) {
					// Closing the ServiceTracker calls removedService for each tracked service, so
					// listeners hear those removals before they are cleared below.
					this._tracker.close();
					this._tracker = null;
				}
				this._listeners.clear();
				this._rankedServices.clear();
				this._cachedRankedServiceList = null;
				this._delegate.remove(this);
				this._closed = true;
			}
		}

		private ServiceTracker<S, IRankedService<S>> createTracker(final BundleContext bundleContext) {
			final Bundle bundle = bundleContext.getBundle();
			@SuppressWarnings("unchecked")
			var customizer = new ServiceTrackerCustomizer<S, IRankedService<S>>() {

				@SuppressWarnings("unchecked")
				@Override
				public IRankedService<S> addingService(final ServiceReference<S> serviceReference) {
					// A null service means the reference could not be obtained; returning null
					// tells the ServiceTracker not to track that reference.
					final S svc = bundleContext.getService(serviceReference);
					if (svc == null) {
						return null;
					}
					final Bundle provider = serviceReference.getBundle();
					var propRanking = serviceReference.getProperty(Constants.SERVICE_RANKING);
					// A missing or non-Integer service.ranking counts as 0, as in the OSGi ranking
					// rule; the service id falls back to 0 the same way.
					final int ranking = propRanking instanceof Integer ? ((Integer) propRanking).intValue() : 0;

					var propId = serviceReference.getProperty(Constants.SERVICE_ID);
					final long id = propId instanceof Long ? ((Long) propId).longValue() : 0L;
					final IRankedService<S> rs = new RankedService<>(ranking, id, svc, provider);
					final Logger log = Tracker.this._delegate.getSystemLogger();
					if ((log != null) && log.isTraceEnabled()) {
						log.trace("[{}] Adding {} [id={}; ranking={}; {}; version={}]: {}", bundle.getSymbolicName(),
								Tracker.this._type.getSimpleName(), rs.getId(), rs.getRanking(),
								provider.getSymbolicName(), provider.getVersion(), rs.getService());
					}
					// The JMX notification goes out before the set changes, with this customizer
					// as its source.
					Tracker.this._delegate.sendJmxServiceAddedNotification(this, serviceReference);
					synchronized (Tracker.this._lock) {
						Tracker.this._rankedServices.add(rs);
						Tracker.this._cachedRankedServiceList = null;
					}
					// Listeners run outside the lock and after the cache is cleared, so a listener
					// calling getRankedServices already sees the new service.
					if (!Tracker.this._listeners.isEmpty()) {
						final Event<IRankedServiceEventContext<S>> evt = new Event<>(this,
								(IRankedServiceEventContext<S>) () -> rs);
						for (final IRankedServiceEventListener<S> listener : Tracker.this._listeners) {
							try {
								listener.serviceAdded(evt);
							} catch (RuntimeException | LinkageError | AssertionError e) {
								if (log != null) {
									log.error("[{}] Notification \"serviceAdded\" failed for {}: {}",
											bundle.getSymbolicName(), Tracker.this._type.getSimpleName(),
											rs.getService(), e);
								}
							}
						}
					}
					// The ServiceTracker keeps this object and passes it back to removedService,
					// which removes it from the set.
					return rs;
				}

				// Property changes are ignored, so a service keeps the ranking read when it was
				// added.
				@Override
				public void modifiedService(final ServiceReference<S> serviceReference, final IRankedService<S> service) {
				}

				@Override
				public void removedService(final ServiceReference<S> serviceReference, final IRankedService<S> rs) {
					try {
						// Releases the use count taken by getService in addingService; a failure
						// is swallowed so the removal still completes.
						bundleContext.ungetService(serviceReference);
					} catch (final RuntimeException re) {
					}
					final Logger log = Tracker.this._delegate.getSystemLogger();
					if ((log != null) && log.isTraceEnabled()) {
						log.trace("[{}] Removing {} [id={}; ranking={}]: {}", bundle.getSymbolicName(),
								Tracker.this._type.getSimpleName(), rs.getId(), rs.getRanking(), rs.getService());
					}
					Tracker.this._delegate.sendJmxServiceRemovedNotification(this, serviceReference);
					synchronized (Tracker.this._lock) {
						Tracker.this._rankedServices.remove(rs);
						Tracker.this._cachedRankedServiceList = null;
					}
					if (!Tracker.this._listeners.isEmpty()) {
						final Event<IRankedServiceEventContext<S>> evt = new Event<>(this,
								(IRankedServiceEventContext<S>) () -> rs);
						for (final IRankedServiceEventListener<S> listener : Tracker.this._listeners) {
							try {
								listener.serviceRemoved(evt);
							} catch (RuntimeException | LinkageError | AssertionError e) {
								if (log != null) {
									log.error("[{}] Notification \"serviceRemoved\" failed for {}: {}",
											bundle.getSymbolicName(), Tracker.this._type.getSimpleName(),
											rs.getService(), e);
								}
							}
						}
					}
				}

				@Override
				public String toString() {
					final String filter = (Tracker.this._filter != null) ? Tracker.this._filter.toString()
							: Tracker.defineTypeFilter(Tracker.this._type);
					return ServiceTrackerCustomizer.class.getSimpleName() + filter;
				}
			};
			// With a filter, tracking uses the combined filter; otherwise it uses the type's class
			// name alone.
			if (this._filter != null) {
				return new ServiceTracker<>(bundleContext, this._filter, customizer);
			}
			return new ServiceTracker<>(bundleContext, this._type.getName(), customizer);
		}

	}

}
