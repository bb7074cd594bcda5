/*
 * Provides the shared plumbing for directory watchers. It checks the watched directory when built,
 * keeps a lock-guarded list of unique listeners, and lets subclasses filter files and fan out
 * created, modified and deleted events. Each notify method copies the listener list under the lock
 * and calls the listeners outside it, so a listener may add or remove listeners while being
 * called. A listener that throws is logged through the connector's system logger, and the
 * remaining listeners are still called. Subclasses also get helpers for file size and directory
 * membership, plus a factory for numbered non-daemon worker threads.
 */
package jalvelix.kernel.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

import jalvelix.host.HostFileEvent;
import jalvelix.host.HostFileEventListener;
import jalvelix.host.IHostConnector;
import jalvelix.host.IHostFileWatcher;

/**
 * The parent class for the implementations of the file watchers.
 */
public abstract class AbstractFileWatcher implements IHostFileWatcher {

    /**
     * The polling interval in ms.
     */
    protected static final long pollIntervalMs = 100L;

    /**
     * The default buffer size.
     */
    protected static final int defaultBufferSize = 20;

    /**
     * Lock for synchronization of the fields.
     */
    private final Object lock;

    /**
     * The list of the listeners.
     */
    private final List<HostFileEventListener> listeners;

    /**
     * The list of the suffixes which aren't used for the change notification.
     * (E.g. caused by Jetbrains).
     */
    private final static List<String> ignoredSuffixes;

    /**
     * The associated connector.
     */
    private final IHostConnector connector;

    /**
     * The watched directory.
     */
    protected final File watchedDirectory;

    @Override
    public String toString ( ) {

        return String.format(
            "HostFileWatcher[\"%s\",listeners:=%s]",
            this.watchedDirectory,
            this.listeners
        );

    }

    /**
     * Rejects a null or nonexistent path with FileNotFoundException, whose message is the absolute
     * path or the text null. Rejects an existing path that is not a directory with IOException.
     * Both checks run before any field is assigned.
     */
    protected AbstractFileWatcher ( final File dirFile, final IHostConnector connector ) throws IOException {

        if (dirFile == null || !dirFile.exists()) {
            throw new FileNotFoundException(
                dirFile != null
                    ? dirFile.getAbsolutePath()
                    : "null"
            );
        }

        if (!dirFile.isDirectory()) {
            throw new IOException("Not a directory: " + dirFile.getAbsolutePath());
        }

        this.lock = new Object();
        this.watchedDirectory = dirFile;
        this.listeners = new ArrayList<> (4);
        this.connector = connector;

    }

    @Override
    public final void addFileEventListener (
        final HostFileEventListener listener
    ) {

        if (listener == null) {
            throw new NullPointerException("HostFileEventListener");
        }

        synchronized (this.lock) {

            // The contains check, which compares with equals, keeps each listener at most once, so
            // adding the same listener again does not double its notifications.
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }

        }

    }

    @Override
    public final void removeFileEventListener (
        final HostFileEventListener listener
    ) {

        if (listener == null) {
            throw new NullPointerException("HostFileEventListener");
        }

        synchronized (this.lock) {
            // Removing a listener that was never added leaves the list unchanged.
            this.listeners.remove(listener);
        }

    }

    /**
     * A null event is rejected here, so every notify method fails with NullPointerException before
     * calling any listener. The copy is taken under the lock so that notification iterates a
     * stable list even if listeners are added or removed meanwhile.
     */
    private List<HostFileEventListener> snapshotListeners (
        final HostFileEvent event
    ) {

        if (event == null) {
            throw new NullPointerException("HostFileEvent");
        }

        final List<HostFileEventListener> snapshot;

        synchronized (this.lock) {
            snapshot = new ArrayList<> (this.listeners);
        }

        return snapshot;

    }

    /**
     * Returns false for null and for any name ending in an ignored suffix, such as a name ending
     * in ___jb_tmp___. Only the last name element is tested, never the directory part of the path.
     */
    protected final boolean acceptsFile ( final File file ) {

        if (file == null) {
            return false;
        }

        String name = file.getName();

        for (String suffix : ignoredSuffixes) {

            if (name.endsWith(suffix)) {
                return false;
            }

        }

        return true;

    }

    protected final void notifyCreated ( final HostFileEvent event ) {

        List<HostFileEventListener> snapshot = snapshotListeners(event);

        for (HostFileEventListener listener : snapshot) {

            // Each listener gets its own try block, so an Exception from one listener is logged
            // and the loop moves on to the next. Errors are not caught and end the loop.
            try {
                listener.fileCreated(event);
            } catch (Exception e) {

                this.logger().error(
                    "Event notification error in listener: {}",
                    listener,
                    e
                );

            }

        }

    }

    /**
     * Uses the same snapshot and per-listener error handling as notifyCreated, but calls
     * fileModified.
     */
    protected final void notifyModified ( final HostFileEvent event ) {

        List<HostFileEventListener> snapshot = snapshotListeners(event);

        for (HostFileEventListener listener : snapshot) {

            try {
                listener.fileModified(event);
            } catch (Exception e) {

                this.logger().error(
                    "Event notification error in listener: {}",
                    listener,
                    e
                );

            }

        }

    }

    /**
     * Uses the same snapshot and per-listener error handling as notifyCreated, but calls
     * fileDeleted.
     */
    protected final void notifyDeleted ( final HostFileEvent event ) {

        List<HostFileEventListener> snapshot = snapshotListeners(event);

        for (HostFileEventListener listener : snapshot) {

            try {
                listener.fileDeleted(event);
            } catch (Exception e) {

                this.logger().error(
                    "Event notification error in listener: {}",
                    listener,
                    e
                );

            }

        }

    }

    public final File getWatchedDirectory ( ) {
        return this.watchedDirectory;
    }

    protected final int listenerCount ( ) {
        // The size is read under the lock so it reflects a consistent view of the list.
        synchronized (this.lock) {
            return this.listeners.size();
        }
    }

    /**
     * The logger is fetched from the connector on each call rather than cached.
     */
    protected final Logger logger ( ) {
        return this.connector.getSystemLogger();
    }

    protected final boolean isInWatchedDirectory ( final File file ) {

        if (file == null) {
            return false;
        }

        File f = file;
        File dir = this.watchedDirectory;

        // Canonical forms are used only where the separator is a backslash, so differently spelled
        // paths to the same location can compare equal there. If canonicalization fails, the
        // original file is kept.
        if ('\\' == File.separatorChar ) {

            try {
                f = f.getCanonicalFile();
            } catch (IOException ignore) { }

            try {
                dir = dir.getCanonicalFile();
            } catch (IOException ignore) { }

        }

        // This prefix test on path strings would also pass a sibling such as dir2 for a watched
        // dir, so the parent check below makes the final decision.
        if (!f.getAbsolutePath().startsWith(dir.getAbsolutePath())) {
            return false;
        }

        // Only direct children pass. For a watched directory /a, the file /a/x.txt has parent /a
        // and is accepted, while /a/b/x.txt has parent /a/b and is rejected.
        File parent = f.getParentFile();

        return parent.equals(dir);

    }

    /**
     * Returns 0 if nothing can be read from the file, otherwise its size.
     */
    protected final long fileSize ( final Path path ) throws IOException {

        // Opens the file and reads up to 512 bytes. If that first read reports end of stream, the
        // method returns 0 without querying the size. Otherwise it returns Files.size once the
        // stream is closed. Failures to open or read propagate as IOException.
        try (final InputStream in = Files.newInputStream(path)) {

            final byte[] buffer = new byte[512];

            if (in.read(buffer) < 0) {
                return 0L;
            }

        }

        return Files.size(path);

    }

    /**
     * Returns 0 if nothing can be read from the file, otherwise its length.
     */
    protected final long fileSize ( final File file ) throws IOException {

        // Does the same probe read as the Path version, then reports File.length.
        try (final FileInputStream in = new FileInputStream(file)) {

            final byte[] buffer = new byte[512];

            if (in.read(buffer) < 0) {
                return 0L;
            }

        }

        return file.length();

    }

    protected static ThreadFactory createThreadFactory ( final String factoryId ) {
        return new NamedThreadFactory(factoryId);
    }

    static {

        // The list is built once in the static initializer and wrapped as unmodifiable, so
        // acceptsFile can iterate it without locking.
        ignoredSuffixes = Collections.unmodifiableList(
            Arrays.asList(
                // Jetbrains
                "___jb_tmp___"
            )
        );

    }

    /**
     * Thread factory implementation for the asynchronous execution.
     */
    private final static class NamedThreadFactory implements ThreadFactory {

        /**
         * The internal thread group for all threads.
         */
        private final ThreadGroup group;

        /**
         * The id used in the names of the new threads.
         */
        private final String factoryId;

        /**
         * The counter for numbering the threads.
         */
        private static final AtomicLong threadCounter = new AtomicLong(0L);

        NamedThreadFactory ( final String factoryId ) {

            super();
            Objects.requireNonNull(factoryId, "factoryId");
            this.factoryId = factoryId;

            final SecurityManager sm = System.getSecurityManager();

            // New threads join the security manager's thread group when a security manager is
            // installed. Otherwise they join the group of the thread that constructs the factory.
            this.group = sm != null
                ? sm.getThreadGroup()
                : Thread.currentThread().getThreadGroup();

        }

        @Override
        public Thread newThread ( Runnable r ) {

            // The counter is static, so numbers are shared across all factories. For example,
            // factoryId "poll" and counter 7 give "JalveLix:Async:poll:0007"; past 9999 the
            // number just grows wider. A stack size of 0 means no explicit size is requested.
            Thread t = new Thread(
                this.group,
                r,
                String.format(
                    "JalveLix:Async:%s:%04d",
                    this.factoryId,
                    NamedThreadFactory.threadCounter.incrementAndGet()
                ),
                0L
            );

            // Threads inherit daemon status and priority from the thread that creates them, so
            // both are reset here. Workers become non-daemon, which keeps the JVM running while
            // they work, and they run at normal priority.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }

            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }

            return t;

        }

    }

}
