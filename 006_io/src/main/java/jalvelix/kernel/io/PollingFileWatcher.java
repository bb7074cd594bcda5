/*
 * startWatching records the current children as a baseline without events, then one scheduler
 * thread runs poll at a fixed delay, comparing each child's stamp with the reported and changing
 * maps. The two maps, the filter and the poller are the shared state; each start clears and
 * rebuilds them, and stop ends the thread. Each event is built with the file's CRC and passed on
 * through the superclass's notify methods. The polling interval and the buffer size are inherited
 * from AbstractFileWatcher.
 */
package jalvelix.kernel.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jalvelix.host.HostFileEvent;
import jalvelix.host.IHostConnector;

/**
 * Watches the direct children of one folder by polling their modification time and size. A change
 * is reported once the file has kept the same time and size for one polling interval (the event is
 * then complete); a file still changing after {@code defaultBufferSize} intervals is reported as
 * incomplete, and again once it settles. Deletes are reported at once.
 */
public final class PollingFileWatcher extends AbstractFileWatcher {

    /** What was last reported of each child: modification time and size. */
    private final Map<String, long[]> reported = new HashMap<>();

    /** Children seen changing and not yet reported: modification time, size and polls since. */
    private final Map<String, long[]> changing = new HashMap<>();

    /**
     * Read by poll on the scheduler thread while startWatching sets it under the lock, hence
     * volatile.
     */
    private volatile FileFilter filter;

    /**
     * Non-null exactly while watching; read and written only under this object's lock.
     */
    private ScheduledExecutorService poller;

    public PollingFileWatcher(final File dirFile, final IHostConnector connector) throws IOException {
        super(dirFile, connector);
    }

    @Override
    public void startWatching() throws IOException {
        startWatching(null);
    }

    @Override
    public synchronized void startWatching(final FileFilter filter) throws IOException {
        // A second start while running is ignored, and the first filter stays in force.
        if (poller != null) {
            return;
        }
        this.filter = filter;
        reported.clear();
        changing.clear();
        // Files present at start become the baseline, so they give no created event.
        for (File child : children()) {
            reported.put(child.getName(), stamp(child));
        }
        poller = Executors.newSingleThreadScheduledExecutor(createThreadFactory("watch"));
        // Fixed delay, so a slow poll postpones the next one instead of overlapping it; the first
        // poll comes one interval after start.
        poller.scheduleWithFixedDelay(this::poll, pollIntervalMs, pollIntervalMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stopWatching() throws IOException {
        if (poller != null) {
            // shutdownNow interrupts a poll in progress; the maps stay as they are until the next
            // start clears them.
            poller.shutdownNow();
            poller = null;
        }
    }

    @Override
    public synchronized boolean isWatching() {
        return poller != null;
    }

    private File[] children() {
        // listFiles returns null when the folder is missing or unreadable; that becomes an empty
        // array, so the next poll reports every known child as deleted.
        final File[] files = watchedDirectory.listFiles(this::accepts);
        return files == null ? new File[0] : files;
    }

    private boolean accepts(final File file) {
        final FileFilter f = filter;
        // A child must pass the superclass's checks and the optional filter; as deletes are found
        // among the reported names, a file the filter rejects never gives a delete either.
        return acceptsFile(file) && isInWatchedDirectory(file) && (f == null || f.accept(file));
    }

    private static long[] stamp(final File file) {
        // Directories get size 0, so only their modification time counts; adding a file inside sub
        // changes sub's time and gives a modified event for sub.
        return new long[] {file.lastModified(), file.isDirectory() ? 0L : file.length()};
    }

    private void poll() {
        try {
            final Set<String> seen = new HashSet<>();
            for (File child : children()) {
                final String name = child.getName();
                seen.add(name);
                final long[] now = stamp(child);
                final long[] last = reported.get(name);
                // Unchanged since the last report, for example a file written back to its reported
                // stamp: any pending change is dropped.
                if (last != null && Arrays.equals(last, now)) {
                    changing.remove(name);
                    continue;
                }
                final long[] pending = changing.get(name);
                // A first sight or a stamp differing from the pending one restarts the wait;
                // pending[2] counts the polls in a row that saw a new stamp, starting at 0.
                if (pending == null || pending[0] != now[0] || pending[1] != now[1]) {
                    final long polls = pending == null ? 0 : pending[2] + 1;
                    changing.put(name, new long[] {now[0], now[1], polls});
                    // Equality, not >=, so the incomplete event comes once per run of changes;
                    // with a buffer size of 3 it comes on the fourth poll in a row to see a new
                    // stamp.
                    if (polls == defaultBufferSize) {
                        // reported is not updated here, so when the file settles it is reported
                        // again with the same created or modified kind, this time complete.
                        fire(child, last == null, false);
                    }
                    continue;
                }
                // The same stamp on two polls in a row means the change has settled; it becomes
                // the new baseline.
                changing.remove(name);
                reported.put(name, now);
                fire(child, last == null, true);
            }
            // Drops pending entries of children that vanished before settling; they give a delete
            // only if they were already in reported.
            changing.keySet().retainAll(seen);
            for (Iterator<String> it = reported.keySet().iterator(); it.hasNext();) {
                final String name = it.next();
                if (!seen.contains(name)) {
                    it.remove();
                    // A delete is known only by absence, so no CRC is taken and the event is
                    // complete.
                    notifyDeleted(new HostFileEvent(this, new File(watchedDirectory, name), true, 0L, false));
                }
            }
        } catch (RuntimeException e) {
            // Catching here keeps the scheduled task alive, since an exception escaping the task
            // would stop its further runs.
            logger().error("Polling {} failed", watchedDirectory, e);
        }
    }

    private void fire(final File file, final boolean created, final boolean complete) {
        // The CRC and whether it could be computed come from Crc32Value, at the moment the event
        // is made.
        final Crc32Value crc = new Crc32Value(file);
        final HostFileEvent event = new HostFileEvent(this, file, complete, crc.getCrc(), crc.getComputed());
        if (created) {
            notifyCreated(event);
        } else {
            notifyModified(event);
        }
    }
}
