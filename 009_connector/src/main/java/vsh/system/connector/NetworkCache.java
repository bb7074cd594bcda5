/*
 * Keeps recent network responses in one-minute time slots so later matching requests are answered
 * from memory. Slot 0 takes new entries; on the first call after each wall-clock minute boundary a
 * new slot is inserted at the front, slots past the slot window are marked stale and later
 * disposed, and lookups and invalidation scan from the front, stopping at the first stale slot.
 * Responses leaving a live slot are queued in _evictionQueue with a size-based delay and released
 * by runMaintenance when due, or at once once the driver is disposed. Shifting and inserting run
 * under _lock.
 */
package vsh.system.connector;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public final class NetworkCache implements INetworkCache {

  /** 1 minute */
  private static final int SLOT_TTL = 60_000;

  private final NetworkDriver _driver;
  private final Object _lock;
  /**
   * Newest first, since each shift inserts at index 0; the copy-on-write list lets readers iterate
   * without the lock while a shift edits it.
   */
  private List<Slot> _slots;
  private Map<EvictionQueueId, NetworkResponse> _evictionQueue;
  /**
   * The minute boundary at which the next shift is due; maybeShiftSlots compares it with the
   * current boundary under _lock.
   */
  private final AtomicLong _nextSlotShiftTime;

  private int _slotCount;
  private int _slotCapacity;

  NetworkCache(final NetworkDriver driver) {
    assert null != driver : "required driver:NetworkDriver";
    _driver = driver;

    _lock = new Object();

    final long nextSlotShiftTime = nextSlotShiftTime();
    _nextSlotShiftTime = new AtomicLong(nextSlotShiftTime);

    _slotCount = 16; // 16 mins, 0m+1m slot time on 0m wall-clock boundary
    _slotCapacity = 1024; // initial capacity per slot

    _slots = new CopyOnWriteArrayList<>();
    // The first slot's creation time is the start of the current minute, the same rule every shift
    // uses for its new slot.
    _slots.add(new Slot(nextSlotShiftTime - SLOT_TTL));

    _evictionQueue = new ConcurrentHashMap<>(_slotCapacity * 2, 0.75f, 4);
  }

  @Override
  public String toString() {
    try {
      final StringBuilder s = new StringBuilder(128).append("INetworkCache");
      s.append('[');
      s.append("evictionQueueSize:=").append(_evictionQueue.size()).append(';');

      boolean foundStaleSlot = false;
      s.append("slots:={");
      for (Iterator<Slot> it = _slots.iterator(); it.hasNext();) {
        final Slot slot = it.next();
        if ((!foundStaleSlot) && (slot.isStale())) {
          foundStaleSlot = true;
          s.append('}').append(';'); // close slots
          s.append("stale:={"); // stale slots
        }
        s.append(slot._seqId).append('(').append(slot._entries.size()).append(')');
        if (it.hasNext()) {
          s.append(',');
        }
      }
      s.append('}'); // close stale/slot group

      s.append(']');
      return s.toString();
    } catch (RuntimeException e) {
      return super.toString();
    }
  }

  /**
   * Returns the next whole-minute boundary: at 10:00:30.500 the sum is 10:01:30.500, and removing
   * the 30500 ms remainder gives 10:01:00.000.
   */
  static long nextSlotShiftTime() {
    long nextSlotShiftTime = System.currentTimeMillis() + SLOT_TTL;
    nextSlotShiftTime -= nextSlotShiftTime % 60_000;
    return nextSlotShiftTime;
  }

  private void maybeShiftSlots() {
    final long nextSlotShiftTime = nextSlotShiftTime();

    synchronized (_lock) {
      // check again, from a cache state perspective;
      // race conditions possible at slot shifting

      final long plannedSlotShiftTime = _nextSlotShiftTime.get();
      // With a plan of 10:01:00, a call at 10:00:59 computes 10:01:00 and does nothing, while a
      // call at 10:01:00 or later computes 10:02:00 and shifts; the new plan blocks further shifts
      // until 10:02:00.
      if (nextSlotShiftTime > plannedSlotShiftTime) {
        // only shift when the planned shift time has passed
        shiftSlots(nextSlotShiftTime);
      }
    }
  }

  private void shiftSlots(final long nextSlotShiftTime) {
    final Logger log = _driver.getPlatformService().getLogger();
    final boolean traceEnabled = log.isTraceEnabled();

    // set next slot shift time for the group: ensures that at most
    // 1 thread enters this zone at a given wall-clock point
    _nextSlotShiftTime.set(nextSlotShiftTime);

    // cache slot dispose time threshold
    final long staleThresholdTime = (nextSlotShiftTime - ((_slotCount - 1) * 60_000));
    // With 16 slots and a next shift at 10:20:00, slots created at or before 10:05:00 turn stale,
    // and already-stale slots created at or before 10:04:00 are disposed.
    final long disposalThresholdTime = staleThresholdTime - 60_000L;

    // check slots to see which are stale & which are to be disposed:
    if (!_slots.isEmpty()) {
      // keep track of disposed slots:
      final ArrayList<Slot> disposed = new ArrayList<>(_slots.size());

      for (final Slot slot : _slots) {
        try {
          final long ctime = slot.getCreationTime();

          // Any empty slot is disposed, which also marks it stale, so the stale check below may
          // add it to the list twice; removeAll copes with that.
          if (slot.isEmpty()) {
            slot.dispose();
            disposed.add(slot);
            if (traceEnabled) {
              log.trace(String
                      .format("Connector network cache slot, created at %tFT%<tT, disposed of (was empty).",
                              ctime));
            }
          } // else: continue; slot CANNOT be disposed of

          // stale slots are only checked for disposal
          if (slot.isStale()) {
            // check if too old, mark for disposal or not

            if (ctime <= disposalThresholdTime) {
              // slot CAN be disposed of
              slot.dispose();
              disposed.add(slot);
              if (traceEnabled) {
                log.trace(String
                        .format("Connector network cache slot, created at %tFT%<tT, disposed of.",
                                ctime));
              }
            } // else: continue; slot is left as is for now
            continue;
          }

          // maybe switch the slot to 'stale' status:
          if (ctime <= staleThresholdTime) {
            slot.setStale();
            if (traceEnabled) {
              log.trace(String
                      .format("Connector network cache slot, created at %tFT%<tT, marked as stale.",
                              ctime));
            }
          } // else: slot is not yet stale; left as is for now
        } catch (RuntimeException | AssertionError e) {
          log.error("Connector network cache slot shift failure.", e);
        }
      }

      if (!disposed.isEmpty()) {
        // clear disposed slots
        _slots.removeAll(disposed);
      }
    }

    // add a new active slot
    final Slot activeSlot = new Slot(nextSlotShiftTime - SLOT_TTL);
    _slots.add(0, activeSlot);
    if (traceEnabled) {
      log.trace(String.format("Added connector network cache slot %05d.", activeSlot._seqId));
    }
  }

  @Override
  public INetworkResponse execute(final INetworkRequest networkRequest) {
    if (!(networkRequest instanceof NetworkRequest)) {
      return null;
    }

    final NetworkCacheKey key = _driver.getCacheKey(networkRequest);
    final NetworkResponse mem = retrieve(key);

    // A hit is wrapped in a CachedResponse; a disposed driver turns every hit into a miss.
    if ((mem != null) && (!_driver.isDisposed())) {
      final Logger log = _driver.getPlatformService().getLogger();
      if (log.isTraceEnabled()) {
        log.trace("Cache: get " + ((NetworkRequest) networkRequest).getRelativeUri());
      }

      return new CachedResponse(_driver, mem);
    }

    return null;
  }

  private NetworkResponse retrieve(final NetworkCacheKey key) {
    if (key == null) {
      return null;
    }

    maybeShiftSlots();

    NetworkResponse r = null;
    for (final Slot slot : _slots) {
      // Stops at the first hit or the first stale slot, so newer slots are searched before older
      // ones.
      if (slot.isStale() || (r = slot.get(key)) != null) {
        break;
      }
    }

    return r;
  }

  @Override
  public INetworkResponse cache(final INetworkResponse networkResponse) {
    if (!_driver.isCacheable(networkResponse)) {
      return networkResponse;
    }

    final NetworkResponse rsImpl = (NetworkResponse) networkResponse;
    final URI rqUri = rsImpl.getRelativeUri();

    // Drops live entries for this URI, under any header variant, before storing, so the new
    // response replaces them; this happens even when the drift check below then skips storing.
    invalidateImpl(rqUri.toString());

    if (_driver.isClockDriftSignificant()) {
      // the clock is not usable: cached entries could be kept too long
      return networkResponse;
    }

    final NetworkCacheKey key = rsImpl.getCacheKey();
    if (null == key) {
      assert false : "key";
      return networkResponse;
    }

    // Under the lock the list is never empty: the constructor adds a slot, and every shift adds
    // one after removing others.
    synchronized (_lock) {
      // Reading slot 0 and putting into it under _lock keeps this step from interleaving with a
      // shift.
      final Slot currentSlot = _slots.get(0);
      if ((null != currentSlot) && (!_driver.isDisposed())) {
        currentSlot.put(key, rsImpl);

        final Logger log = _driver.getPlatformService().getLogger();
        if (log.isTraceEnabled()) {
          log.trace("Cache: add " + rqUri);
        }

        return new CachedResponse(_driver, rsImpl);
      } else {
        return networkResponse;
      }
    }
  }

  @Override
  public boolean isCached(INetworkResponse rs) {
    if (rs instanceof CachedResponse) {
      rs = ((CachedResponse) rs).unwrap();
    }

    if (!(rs instanceof NetworkResponse)) {
      return false;
    }

    final NetworkResponse net = (NetworkResponse) rs;
    final NetworkCacheKey key = net.getCacheKey();
    final NetworkResponse mem = retrieve(key);

    // True only when the stored entry for the key equals this response; a newer response under the
    // same key gives false.
    return net.equals(mem);
  }

  private void invalidateImpl(final String... uri) {
    final Logger log = _driver.getPlatformService().getLogger();
    final boolean traceEnabled = log.isTraceEnabled();

    // A ConcurrentHashMap keySet allows removal while iterating; a key matched by several URIs is
    // removed once, and later matches find nothing.
    for (final Slot s : _slots) {
      if (s.isStale()) {
        break;
      }

      final Map<NetworkCacheKey, NetworkResponse> entries = s._entries;
      for (final NetworkCacheKey k : entries.keySet()) {
        for (final String u : uri) {
          if (k.canBeInvalidatedBy(u)) {
            if (traceEnabled) {
              log.trace(String.format("Cache: slot %05d; invalidating %s", s._seqId, k.getUri()));
            }
            s.evictFromSlot(k);
          }
        }
      }
    }

    // With a disposed driver evictFromCache no longer queues, and responses still waiting are
    // released here.
    if (_driver.isDisposed()) {
      flushEvictionQueue();
    }
  }

  /**
   * Shifts slots if a boundary has passed, then releases each queued response whose time has come;
   * a null from remove means another thread already took it, so none is released twice.
   */
  void runMaintenance() {
    maybeShiftSlots();

    if (_evictionQueue.isEmpty()) {
      return;
    }

    final long t = System.currentTimeMillis();

    for (final EvictionQueueId id : _evictionQueue.keySet()) {
      if (t >= id.getEvictionTime()) {
        final NetworkResponse rs = _evictionQueue.remove(id);
        if (rs != null) {
          rs.evicted();
        }
      }
    }
  }

  private void flushEvictionQueue() {
    // Repeats until the queue is seen empty, so responses queued while a batch is released are
    // released too.
    while (!_evictionQueue.isEmpty()) {
      final Collection<NetworkResponse> deferred = new ArrayList<>(_evictionQueue.values());
      _evictionQueue.clear();

      for (final NetworkResponse rs : deferred) {
        rs.evicted();
      }
    }
  }

  private void evictFromCache(final NetworkResponse rs) {
    // Delay is 512 ms plus 1 ms per whole 2048 bytes: 5000 bytes gives 4096, then 2, then 514 ms;
    // 1000 bytes gives 512 ms; an empty buffer gives 0 and is released at once.
    long evictOffset = rs.getCurrentBufferSize();
    if (evictOffset > 0L) {
      evictOffset = (evictOffset - (evictOffset % 2048L)); // round off, 2k bound; 0k to 2k; 2k to 4k
                                                           // etc
      evictOffset = (evictOffset / 2048L);
      evictOffset = (evictOffset + 512L); // 512ms minimum, plus 1ms per 2kb
    }

    if ((!_driver.isDisposed()) && (evictOffset > 0L)) {
      // postpone
      _evictionQueue.put(new EvictionQueueId(evictOffset), rs);
    } else {
      rs.evicted();
    }
  }

  @Override
  public void invalidate(final String... uri) {
    // A null array throws NullPointerException; an empty one does nothing.
    if (Objects.requireNonNull(uri, "uri").length == 0) {
      return;
    }

    maybeShiftSlots();
    invalidateImpl(uri);
  }

  private static int _slotSeqId = 0;

  /**
   * One minute's entries; a live slot defers evictions through the queue, while a stale slot
   * releases responses at once.
   */
  final class Slot {
    private final int _seqId;
    private final long _ctime;
    private Map<NetworkCacheKey, NetworkResponse> _entries;
    private boolean _stale;

    Slot(final long creationTime) {
      synchronized (NetworkCache.class) {
        _seqId = ++_slotSeqId;
      }
      _entries = new ConcurrentHashMap<>(_slotCapacity, 0.75f, 4);
      _ctime = creationTime;
      _stale = false;
    }

    @Override
    public String toString() {
      return String.format("Slot[id:=%d;created:=%tFT%<tT;stale:=%b;entries:=%d]", _seqId, _ctime,
              _stale, _entries.size());
    }

    @Override
    public int hashCode() {
      return _seqId;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      } else if (!(obj instanceof Slot)) {
        return false;
      }

      final Slot x = (Slot) obj;

      return ((_seqId == x._seqId) && (_ctime == x._ctime));
    }

    NetworkResponse get(final NetworkCacheKey key) {
      return _entries.get(key);
    }

    void put(final NetworkCacheKey key, final NetworkResponse rs) {
      final NetworkResponse evicted = _entries.put(key, rs);
      // Replacing the response for a key evicts the old one; storing the same instance again does
      // not.
      if ((evicted != null) && (evicted != rs)) {
        evictFromSlot(evicted);
      }
    }

    long getCreationTime() {
      return _ctime;
    }

    boolean isEmpty() {
      return _entries.isEmpty();
    }

    boolean isStale() {
      return _stale;
    }

    void setStale() {
      _stale = true;
    }

    void dispose() {
      // Marking stale first makes evictFromSlot release each entry at once instead of queueing it.
      if (!_stale) {
        setStale();
      }

      if (_entries.isEmpty()) {
        return;
      }

      final List<NetworkResponse> entries = new ArrayList<>(_entries.values());
      _entries.clear();

      for (final NetworkResponse rs : entries) {
        evictFromSlot(rs);
      }
      entries.clear();
    }

    private void evictFromSlot(final NetworkCacheKey key) {
      final NetworkResponse rs = _entries.remove(key);
      if (rs != null) {
        evictFromSlot(rs);
      }
    }

    private void evictFromSlot(final NetworkResponse rs) {
      if (_stale) {
        rs.evicted();
      } else {
        evictFromCache(rs);
      }
    }
  }

  static final class EvictionQueueId {

    private static final AtomicLong _evictSeqId = new AtomicLong(0L);

    private final long _evictionId;
    private final long _evictAfter;

    private EvictionQueueId(final long evictOffset) {
      // The counter keeps ids distinct even when two responses are queued in the same millisecond.
      _evictionId = _evictSeqId.incrementAndGet();
      _evictAfter = (System.currentTimeMillis() + evictOffset);
    }

    @Override
    public String toString() {
      return String.format("EvictionQueueId[id:=%d;time:=%tFT%<tT.%<tL]", _evictionId, _evictAfter);
    }

    @Override
    public int hashCode() {
      return (int) (_evictionId % Integer.MAX_VALUE);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }

      return ((obj instanceof EvictionQueueId) && (((EvictionQueueId) obj)._evictionId == _evictionId));
    }

    long getEvictionTime() {
      return _evictAfter;
    }

  }

}
