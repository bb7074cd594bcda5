package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IAddress;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Selects an implementer of {@link IAddressableService} for servicing an inbound {@link IHttpServiceCall}.
 * The selected implementer is the highest ranked of the subset of implementers whose address space matches
 * the inbound call's address. Within a ranking, address spaces are searched in descending order; for the first
 * matching address space, the service having the greatest service identifier is the implementer to handle the call.
 */
public final class AddressableServiceSelector implements IAddressableServiceSelector
{
    /**
     * Descending order. Integer and Long compareTo return -1, 0 or 1, so negating the result
     * cannot overflow.
     */
    static final Comparator<Integer> HIGHEST_INT_COMPARATOR = (o1, o2) -> o1.compareTo(o2) * -1;
    static final Comparator<Long> HIGHEST_LONG_COMPARATOR = (o1, o2) -> o1.compareTo(o2) * -1;

    private final ReadWriteLock _lock;
    /**
     * Maps ranking (highest first) to address space (reverse natural order) to service id (highest
     * first). These are plain TreeMaps, so every access holds _lock. Inner maps are never left
     * empty, which the asserts in selectAddressableService rely on.
     */
    private final SortedMap<Integer, SortedMap<AddressSpace, SortedMap<Long, IAddressableService>>> _services;
    /**
     * Cached toString text. It is cleared under the write lock on every change and read without
     * locking.
     */
    private volatile String _strVal;
    private volatile boolean _closed;
    private final IAddressParser _addressParser;

    /**
     * Creates an empty selector. Services may be {@link #addAddressableService(long, int, IAddressableService) added} and
     * {@link #removeAddressableService(long) removed} at runtime.
     * @param addressParser a non-null address parser instance.
     */
    AddressableServiceSelector(final IAddressParser addressParser)
    {
        assert addressParser != null : "Address parser required";

        _addressParser = addressParser;
        _lock = new ReentrantReadWriteLock();
        _services = new TreeMap<>(HIGHEST_INT_COMPARATOR); // highest ranking first
        _strVal = null;
        _closed = false;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Implementation note: This method performs a linear search of the addressable services for an address
     * space matching the call address; ordered by descending ranking, then by address space, then by
     * descending service identifier.
     * </p>
     */
    @Override
    public IAddressableService selectAddressableService(final IHttpServiceCall call)
    {
        if (call == null)
            throw new IllegalArgumentException("call must not be null");

        final IAddress address = call.getAddress();
        IAddressableService svc = null;

        final Lock lock = _lock.readLock();
        lock.lock();
        try
        {
            // Keys in service ranking order
            for (Integer ranking : _services.keySet())
            {
                // address spaces in descending order
                final SortedMap<AddressSpace, SortedMap<Long, IAddressableService>> serviceMapBySpaces = _services.get(ranking);

                // first match is best match; per space, services in descending service Id order
                for (AddressSpace space : serviceMapBySpaces.keySet())
                {
                    // Find 1st
                    if (space.matches(address))
                    {
                        final SortedMap<Long, IAddressableService> serviceMapById = serviceMapBySpaces.get(space);
                        assert null != serviceMapById && !serviceMapById.isEmpty() : "expected non-null, non-empty map";
                        // firstKey is the highest id, given HIGHEST_LONG_COMPARATOR. The first
                        // ranking with any matching space wins, even if a lower ranking holds a
                        // narrower match.
                        svc = serviceMapById.get(serviceMapById.firstKey());
                        assert null != svc : "expected non-null service";
                        break;
                    }
                }
                if (svc != null)
                {
                    break;
                }
            }
        }
        finally
        {
            lock.unlock();
        }

        return svc;
    }

    /**
     * {@inheritDoc}
     * @throws NullPointerException if {@code service} is null. The selector does not contain the item on error.
     */
    @Override
    public void addAddressableService(final long id, final int ranking, final IAddressableService service)
    {
        if (service == null)
            throw new NullPointerException("service must not be null");

        // Parsed before locking, so a malformed address space throws IllegalArgumentException and
        // nothing is added.
        final AddressSpace addressSpace = new AddressSpace(service.getAddressSpace(), _addressParser);

        final Lock lock = _lock.writeLock();
        lock.lock();
        try
        {
            // Checked under the write lock so that no add can land after close has emptied the
            // maps.
            if (_closed)
                throw new IllegalStateException("Service selector closed");

            SortedMap<AddressSpace, SortedMap<Long, IAddressableService>> serviceMapBySpaces;

            if ((serviceMapBySpaces = _services.get(ranking)) == null)
            {
                // Descending AddressSpace order: for the same path, filtered spaces come before
                // unfiltered ones and non-recursive before recursive. A path comes before its
                // prefixes, e.g. "/a/b/" before "/a/".
                _services.put(ranking, (serviceMapBySpaces = new TreeMap<>(/*longer space path and file name is 1st*/Collections.reverseOrder())));
            }

            // Get container of services by id for the address space; if none, put a new one.
            SortedMap<Long, IAddressableService> serviceMapById;
            // The same id put again in this space replaces the earlier service. The same id under
            // another space or ranking stays a separate entry, which is why removal scans every
            // map.
            if ((serviceMapById = serviceMapBySpaces.get(addressSpace)) == null)
            {
                serviceMapBySpaces.put(addressSpace, (serviceMapById = new TreeMap<>(HIGHEST_LONG_COMPARATOR)));
            }

            // ranked, grouped by space, ordered by descending service Id
            serviceMapById.put(id, service);
            _strVal = null;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * If none, the method has no effect.
     * </p>
     */
    @Override
    public void removeAddressableService(final long id)
    {
        final Lock lock = _lock.writeLock();
        lock.lock();
        try
        {
            // Ids are not indexed, so every ranking and space is visited. iterator.remove prunes
            // emptied maps without a ConcurrentModificationException.
            for (Iterator<Integer> rankingIterator = _services.keySet().iterator(); rankingIterator.hasNext(); )
            {
                Integer ranking = rankingIterator.next();
                final SortedMap<AddressSpace, SortedMap<Long, IAddressableService>> serviceMapBySpaces = _services.get(ranking);
                assert null != serviceMapBySpaces : "expected serviceMapBySpaces";
                for (Iterator<AddressSpace> addressSpaceIterator = serviceMapBySpaces.keySet().iterator(); addressSpaceIterator.hasNext(); )
                {
                    AddressSpace addressSpace = addressSpaceIterator.next();
                    final SortedMap<Long, IAddressableService> serviceMapById = serviceMapBySpaces.get(addressSpace);
                    assert null != serviceMapById : "expected serviceMapById";
                    serviceMapById.remove(id);
                    if (serviceMapById.isEmpty())
                    {
                        addressSpaceIterator.remove();
                    }
                }
                if (serviceMapBySpaces.isEmpty())
                {
                    rankingIterator.remove();
                }
            }
            _strVal = null;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Gets the number of address spaces currently in the selector; totalled across all ranks.
     * @return the number of address spaces currently in the selector.
     */
    int getServiceCount()
    {
        int count = 0;
        final Lock lock = _lock.readLock();
        lock.lock();
        try
        {
            for (Integer ranking : _services.keySet())
            {
                count += _services.get(ranking).size();
            }
        }
        finally
        {
            lock.unlock();
        }
        return count;
    }

    @Override
    public String toString()
    {
        String value = _strVal;
        if (value != null)
        {
            return value;
        }
        final Lock lock = _lock.readLock();
        // tryLock keeps toString from blocking behind a writer, for example while logging. In that
        // case nothing is cached.
        if (!lock.tryLock())
        {
            return super.toString() + "[LOCKED]";
        }
        try
        {
            final StringBuilder b = new StringBuilder(255).append("AddressableServiceSelector[");
            for (Iterator<Integer> rankingIterator = _services.keySet().iterator(); rankingIterator.hasNext(); )
            {
                Integer ranking = rankingIterator.next();
                b.append(ranking).append(':').append('[');
                SortedMap<AddressSpace, SortedMap<Long, IAddressableService>> serviceMapBySpaces = _services.get(ranking);
                for (Iterator<AddressSpace> spaceIterator = serviceMapBySpaces.keySet().iterator(); spaceIterator.hasNext(); )
                {
                    AddressSpace addressSpace = spaceIterator.next();
                    b.append(addressSpace).append(':').append(serviceMapBySpaces.get(addressSpace));
                    if (spaceIterator.hasNext())
                        b.append(',');
                }
                b.append(']');
                if (rankingIterator.hasNext())
                    b.append(',');
            }
            // Built under the read lock, so no change can slip in before caching. The next write
            // clears the cache.
            _strVal = value = b.append(']').toString();
        }
        finally
        {
            lock.unlock();
        }
        return value;
    }

    @Override
    public void close()
    {
        final Lock lock = _lock.writeLock();
        lock.lock();
        try
        {
            // After close, adds throw, selection returns null and removal has no effect, since
            // every map is emptied.
            _closed = true;
            for (Integer ranking : _services.keySet())
            {
                SortedMap<AddressSpace, SortedMap<Long, IAddressableService>> item = _services.get(ranking);
                if (item != null && !item.isEmpty())
                {
                    item.clear();
                }
            }
            _services.clear();
        }
        finally
        {
            lock.unlock();
        }
    }

}
