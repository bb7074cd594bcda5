/*
 * Keeps registered filtering services in a set ordered by ranking and then id, and for each HTTP
 * call returns the ones whose address space matches the call's address, in that order. Selection
 * and count take the read lock, while add, remove and close take the write lock. Once closed, add
 * throws and selection returns an empty list. Each service's address space is parsed once, when
 * the service is added.
 */
package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IAddress;
import fr.alnetix.jalvelix.api.http.IFilteringService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements IFilteringServiceSelector interface.
 * 
 * <p>Summary:
 * <ul>
 * <li>This class implements support for *addition* and *removal* of filtering services.
 * 		Addressed servicing and services are retained using a sorted set. This set is
 * 		protected by read-write lock supporting concurrent reads while preserving
 * 		exclusive writes. 
 * <li> As this class uses ReadWriteLock instances, this class is ThreadSafe. 
 * </ul>
 * 
 */
public final class FilteringServiceSelector
implements IFilteringServiceSelector {


	private final ReadWriteLock _lock;

	private final SortedSet<Selectable> _services;

	/**
	 * Cached toString text; each add or remove clears it so that the next toString rebuilds it.
	 */
	private volatile String _strVal;
	private volatile boolean _closed;

	private final IAddressParser _addressParser;

	/**
	 * Constructor.
	 * 
	 * @param addressParser parser used to build the address space of each added service.
	 * 
	 */
	FilteringServiceSelector(IAddressParser addressParser) {
		
		assert(addressParser != null) : "Address parser required";

		_addressParser = addressParser;
		_lock = new ReentrantReadWriteLock();
		_services = new TreeSet<Selectable>();
		_strVal = null;
		_closed = false;
	}
	
	/*
	 * IFilteringServiceSelector
	 */
	
	public List<IFilteringService> selectFilteringServices(IHttpServiceCall call) {

		if (call == null) throw new IllegalArgumentException("call must not be null");

		// The address is read before locking, so a failing getAddress call never holds the lock.
		IAddress address = call.getAddress();

		final Lock lock = _lock.readLock();
		lock.lock();

		try {
			// A fresh list is returned, so callers can keep or change it without affecting the
			// set.
			List<IFilteringService> list = new ArrayList<IFilteringService>(_services.size());
			for(Selectable s : _services)
				if (s.matches(address))
					list.add(s.getService());

			return list;

		} finally {

			lock.unlock();
		}
	}

	public void addFilteringService(long id, int ranking, IFilteringService service) {

		if (service == null) throw new NullPointerException("service must not be null");
		
		final Lock lock = _lock.writeLock();
		lock.lock();
		try {
			if (_closed)
				throw new IllegalStateException("Service selector closed");

			// If an entry with the same ranking and id already exists, the TreeSet keeps the old
			// one and this add does nothing, but the same id with another ranking adds a second
			// entry. If building the AddressSpace throws, nothing is added and the finally block
			// still unlocks.
			_services.add(
					new Selectable(
						id,
						ranking,
						service,
						new AddressSpace(service.getAddressSpace(),_addressParser)
				));

			_strVal = null;
		}
		finally {
			lock.unlock();
		}
	}


	public void removeFilteringService(long id) {
		final Lock lock = _lock.writeLock();
		lock.lock();
		try {
			// Scans the whole set instead of calling remove, because set lookup goes through
			// compareTo, which needs the ranking. Every entry carrying this id is dropped, and an
			// unknown id is ignored.
			Iterator<Selectable> it = _services.iterator();
			while(it.hasNext()) {
				Selectable item = it.next(); 
				if (id == item.getId())
					it.remove();
			}

			_strVal = null;
		}
		finally {
			lock.unlock();
		}
	}

	int getServiceCount() {

		int count = 0;

		final Lock lock = _lock.readLock();
		lock.lock();

		try {
			count = _services.size();
		}
		finally {
			lock.unlock();
		}
		return count;
	}

	/*
	 * Object
	 */
	
	public String toString() {

		{
			String value = _strVal;
			if (value != null)
			return value;
		}
		
		final Lock lock = _lock.readLock();
		// tryLock keeps toString from blocking while a writer holds the lock, so it can be called
		// from logging without waiting.
		if (!lock.tryLock())
		return super.toString()+"[LOCKED]";

		try {
			StringBuilder builder = new StringBuilder(255);
			builder.append("FilteringServiceSelector[");

			Iterator<Selectable> it = _services.iterator();
			while(it.hasNext()) {
				Selectable item = it.next();

				String asString = item.toString();
				// Drops the "SelectableFilteringService" prefix and keeps the bracketed part, so
				// the output reads FilteringServiceSelector[[ranking:=...],[...]].
				builder.append( asString.substring( asString.indexOf('[') ) );

				if (it.hasNext())
					builder.append(',');
			}

			builder.append(']');

			return _strVal = builder.toString();
		}
		finally {
			lock.unlock();
		}
	}

	/*
	 * IDisposable
	 */

	public void close() {

		final Lock lock = _lock.writeLock();
		lock.lock();
		try {
			_closed = true;
			_services.clear();
		}
		finally {
			lock.unlock();
		}
	}

	/*
	 *
	 * Helpers
	 * 
	 */

	final static class Selectable
	implements Comparable<Selectable> {

		private final long _id;
		private final int _ranking;
		private final IFilteringService _service;
		private final AddressSpace _addressSpace;
		
		Selectable(long id,
				int ranking,
				IFilteringService service,
				AddressSpace addressSpace) {

			assert(null != service);
			assert(null != addressSpace);

			_id = id;
			_ranking = ranking;
			_service = service;
			_addressSpace = addressSpace;
		}
		
		public String toString() {

			return String.format("SelectableFilteringService[ranking:=%s;id:=%s;addressSpace:=\"%s\";implementation:=%s]",
					_ranking,
					_id,
					_addressSpace,
					_service);
		}
		
		/**
		 * Orders by ranking first, through the comparators of AddressableServiceSelector, and a
		 * tie on ranking falls back to the id.
		 */
		public int compareTo(Selectable o) {
			
			if (o == this) return 0;
			
			int result = AddressableServiceSelector.HIGHEST_INT_COMPARATOR
				.compare(_ranking,o._ranking);
			
			if (result == 0)
				result = AddressableServiceSelector.HIGHEST_LONG_COMPARATOR
					.compare(_id,o._id);

			return result;
		}
		
		/**
		 * Equality and hashCode depend on the id alone, while the sorted set relies on compareTo.
		 */
		public boolean equals(Object obj) {
			
			if (obj == this) return true;
			if (!(obj instanceof Selectable)) return false;
			
			Selectable x = (Selectable)obj;
			
			return _id == x._id;
		}
		
		public int hashCode() {
			
			return new Long(_id).hashCode();
		}

		boolean matches(IAddress a) {

			return _addressSpace.matches(a);
		}
		
		long getId() {
		
			return _id;
		}

		IFilteringService getService() {

			return _service;
		}
	}
}
