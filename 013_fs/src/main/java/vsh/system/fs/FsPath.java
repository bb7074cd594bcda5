/*
 * A path node built from a parent path and one name, which forwards existence, listing, I/O and
 * watch queries to the driver it was created with. The constructor snapshots the ancestor chain
 * from the root. The full path, base name and extension are computed on first use and cached in
 * fields. Child lookup scans the driver's listing, and new child paths are built by the service
 * from a full path string. ready returns a task that polls the file size every 100 ms until the
 * size holds steady for the stall duration, the wait duration passes, or the task is cancelled or
 * interrupted. Equality and hashing use the driver and the full path.
 */
package vsh.system.fs;

import fr.alnetix.jalvelix.api.IAsyncTask;
import fr.alnetix.jalvelix.api.fs.FileSystemException;
import fr.alnetix.jalvelix.api.fs.IFileSystemDriver;
import fr.alnetix.jalvelix.api.fs.IFileSystemService;
import fr.alnetix.jalvelix.api.fs.IFileWatcher;
import fr.alnetix.jalvelix.api.fs.IMediaType;
import fr.alnetix.jalvelix.api.fs.IPath;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Path within a virtual file system, resolved through its file system driver.
 */
public final class FsPath
    implements IPath {

    // ----------------------------------
    // -- CONSTANTS --
    // ----------------------------------

    /** NOTE Max cancellable wait-duration for {@link #ready(long, long)} tasks. */
    static final long MAX_WAIT_DURATION = TimeUnit.DAYS.toMillis(7);
    /** NOTE Max max-stall duration for {@link #ready(long, long)} tasks. */
    static final long MAX_STALL_DURATION = TimeUnit.DAYS.toMillis(1);

    // ----------------------------------
    // -- FIELDS --
    // ----------------------------------

    private final IFileSystemDriver _fsDriver;
    /**
     * Used for extension and media type lookup, for building child paths in item, and for logging
     * when it is an FsService.
     */
    private final IFileSystemService _fsService;

    /**
     * Parent path; null marks this path as the root.
     */
    private final IPath _folderPath;
    /**
     * Ancestors ordered from the root down, excluding this path; FsDriver.toFile relies on the
     * first element being the root.
     */
    private final List<IPath> _foldersFromRoot;

    private final String _fileName;
    /**
     * Cached on first call and never invalidated. There is no synchronization, so concurrent first
     * calls may each compute and store the value.
     */
    private String _fileBase;
    private String _fileExtn;

    private String _fullPath;

    // ----------------------------------
    // -- CONSTRUCTOR --
    // ----------------------------------

    FsPath(
            final IFileSystemService fsService
            , final IFileSystemDriver fsDriver
            , final IPath folderPath
            , final String fileName) {

        // Checked only when assertions are enabled.
        assert fsService != null;
        assert fsDriver != null;
        assert fileName != null;

        _fsService = fsService;
        _fsDriver = fsDriver;
        _folderPath = folderPath;
        _fileName = fileName;

        _fileBase = null;
        _fileExtn = null;
        _fullPath = null;

        final ArrayList<IPath> folders = new ArrayList<>();
        // Walks up the parent chain: for "/a/b/c.txt" with parent b it collects [b, a, root],
        // which the reverse below turns into [root, a, b].
        for (IPath pp = folderPath; pp != null; pp = pp.getFolderPath()) {
            folders.add(pp);
        }

        Collections.reverse(folders);
        folders.trimToSize();
        // Unmodifiable, so getFoldersFromRoot can hand out the same list to every caller.
        _foldersFromRoot = Collections.unmodifiableList(folders);
    }

    // ----------------------------------
    // -- OVER/RIDES --
    // ----------------------------------

    @Override
    public IFileSystemDriver getDriver() {
        return _fsDriver;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T as(final Class<T> asType) {
        // A null type answers null without consulting the driver.
        return asType != null ? _fsDriver.as(this, asType) : null;
    }

    @Override
    public <T> boolean is(final Class<T> ofType) {
        return ofType != null && _fsDriver.is(this, ofType);
    }

    @Override
    public boolean isRoot() {
        return (_folderPath == null);
    }

    @Override
    public boolean isHidden() {
        return _fsDriver.isHidden(this);
    }

    public String getFolderName() {
        return _folderPath != null ? _folderPath.getFileName() : null;
    }

    @Override
    public String getFileName() {
        return _fileName;
    }

    /** Returns file name, without extension (and without \u002E). */
    public String getFileBaseName() {
        // Returns null, not the whole name, when there is no extension. The extra 1 removes the
        // dot: "report.tar.gz" with extension "gz" has length 13, so substring(0, 13 - 2 - 1)
        // gives "report.tar".
        if (_fileBase != null) {
            return _fileBase;
        }

        final String extn = getFileExtension();
        if (extn != null && !extn.isEmpty()) {
            assert extn.length() < _fileName.length()
                    : "filename extension too long";

            return (_fileBase = _fileName.substring(0, _fileName.length() - extn.length() - 1));
        }

        return null;
    }

    /**
     * Returns the file name extension, as determined by the file system service.
     */
    public String getFileExtension() {
        // A null answer is not cached, so a name without an extension asks the service again on
        // each call.
        if (_fileExtn != null) {
            return _fileExtn;
        }

        final String ext = _fsService.getFileExtension(_fileName);
        _fileExtn = ext;
        return ext;
    }

    @Override
    public IMediaType getMediaType() {
        // Not cached; each call asks the service.
        return _fsService.getMediaType(_fileName);
    }

    @Override
    public IPath getFolderPath() {
        return _folderPath;
    }

    @Override
    public List<IPath> getFoldersFromRoot() {
        return _foldersFromRoot;
    }

    /** Returns full path, includes filename. */
    @Override
    public String getFullPath() {
        // The root answers "/" directly without filling the cache.
        if (_fullPath != null) {
            return _fullPath;
        }

        if (isRoot()) {
            return "/";
        }

        final List<String> folderNames = new ArrayList<>();
        // Starts at 1 and adds each name plus its separator, to pre-size the builder.
        int len = 1;

        IPath ancestor = getFolderPath();
        while (ancestor != null) {
            final String fileName = ancestor.getFileName();
            folderNames.add(fileName);
            len += (1 + (fileName.length()));

            ancestor = ancestor.getFolderPath();
        }

        // Ancestors were gathered nearest first; reversing puts the root's name first, and each
        // name is followed by '/' before this name is appended.
        Collections.reverse(folderNames);

        final StringBuilder sb = new StringBuilder(len);
        for (final String folderName : folderNames) {
            sb.append(folderName).append('/');
        }
        sb.append(_fileName);

        return (_fullPath = sb.toString());
    }

    // ----------------------------------
    // -- PUBLIC METHODS --
    // ----------------------------------

    public List<String> listNames() {
        // Driver failures, such as listing a missing folder, propagate; null entries are skipped.
        final List<IPath> paths = _fsDriver.list(this);
        if (paths.isEmpty()) {
            return Collections.emptyList();
        }

        final List<String> names = new ArrayList<>(paths.size());
        for (final IPath path : paths) {
            if (path == null) {
                continue;
            }

            names.add(path.getFileName());
        }

        return names;
    }

    @Override
    public List<IPath> listPaths() {
        return _fsDriver.list(this);
    }

    public IPath item(final String childItemName) {
        return item(childItemName, false);
    }

    @Override
    public IPath item(final String childItemName, final boolean createPathIfNoItem) {
        if (childItemName == null || childItemName.isEmpty()) {
            throw new FileSystemException("Name cannot be null or empty.");
        }

        // charAt(1) is reached only for names starting with '.' that are longer than one
        // character, because the first clause already catches ".". So ".", "..", and names
        // containing '/' or ':' are refused.
        if (('.' == childItemName.charAt(0) && 1 == childItemName.length())
        ||  ('.' == childItemName.charAt(0) && '.' == childItemName.charAt(1) && 2 == childItemName.length())
        ||  (childItemName.indexOf('/') != -1)
        ||  (childItemName.indexOf(':') != -1)) {

            throw new FileSystemException("Name contains illegal characters: " + childItemName);
        }

        IPath path = null;

        // Lookup needs this path to be a listable folder, otherwise the driver throws. Names the
        // driver filters out of listings, such as ".git" in FsDriver, never match here.
        for (final IPath p : _fsDriver.list(this)) {
            if (childItemName.equals(p.getFileName())) {
                path = p;
                break;
            }
        }

        // The flag only builds a path object; nothing is created on the host. From "/a", child "x"
        // becomes "/a/x"; from the root it becomes "/x".
        if (path == null && createPathIfNoItem) {
            final String fullPath = isRoot() ? "/" : getFullPath() + '/';
            path = _fsService.getPath(fullPath + childItemName, _fsDriver);
        }

        return path;
    }

    @Override
    public boolean isFile() {
        return _fsDriver.isFile(this);
    }

    @Override
    public boolean isFolder() {
        return _fsDriver.isFolder(this);
    }

    public IPath createFolder() throws FileSystemException {
        return _fsDriver.createFolder(this);
    }

    public boolean isFileSystem() {
        return _fsDriver.isFileSystem(this);
    }

    public boolean isWatchable() {
        return _fsDriver.isWatchable(this);
    }

    public IFileWatcher getWatcher() {
        return _fsDriver.getWatcher(this);
    }

    /**
     * Ensures the given duration lies within {@code [lbound..ubound]}.
     */
    private void checkDuration(final long duration, final long lbound, final long ubound, final String label) {
        if (duration >= lbound && duration <= ubound) {
            return;
        }

        throw new FileSystemException(String.format(
            "Expected maximum %4$s duration in range [%2$sms..%3$sms], was: %1$s", duration, lbound, ubound, label));
    }

    /**
     * The file must exist now, the wait must lie in 1 ms to 7 days, the stall in 0 ms to 1 day,
     * and the stall must not exceed the wait. The returned task does nothing until a caller runs
     * it.
     */
    public IAsyncTask ready(final long maxStallDurationMsec, final long maxWaitDurationMsec)
        throws FileSystemException {

        if (!isFile()) {
            throw new FileSystemException("Not a file: " + getFullPath());
        }

        // Wait is validated before stall, so when both are out of range the wait error is
        // reported.
        checkDuration(maxWaitDurationMsec, 1l, MAX_WAIT_DURATION, "wait");
        checkDuration(maxStallDurationMsec, 0l, MAX_STALL_DURATION, "stall");

        if (maxStallDurationMsec > maxWaitDurationMsec) {
            throw new FileSystemException(String.format(
                "Stall duration (%1$sms) cannot be greater than wait duration (%2$s)."
                , maxStallDurationMsec, maxWaitDurationMsec));
        }

        return new IAsyncTask() {

            // Volatile because cancel, isDone and isCancelled may be called from threads other
            // than the one running the task.
            private volatile boolean _taskDone = false;
            private volatile boolean _taskCancelled = false;
            // Non-null only while run is executing task; it holds the running thread weakly so
            // cancel can interrupt it.
            private volatile WeakReference<Thread> _taskThreadRef = null;

            @Override
            public String toString() {
                return "JalveLix:Async:PathStabilizer:" + FsPath.this.getFullPath();
            }

            public void run() {
                // Runs at most once: a cancelled or finished task, or a second concurrent call,
                // returns immediately.
                synchronized (this) {
                    if (_taskDone || _taskCancelled || _taskThreadRef != null) {
                        return;
                    }

                    _taskThreadRef = new WeakReference<>(Thread.currentThread());
                }

                try {
                    task();
                }
                finally {
                    // Set in finally, so the task counts as done even if task() throws; after that
                    // cancel answers false.
                    _taskDone = true;
                    _taskThreadRef = null;
                }
            }

            // Before run starts it marks the task done and cancelled, so a later run returns at
            // once. While running it refuses unless interruption is allowed, then sets both flags
            // and interrupts the thread. After completion it answers false.
            public synchronized boolean cancel(final boolean mayInterruptIfRunning) {
                if (_taskDone) {
                    return false;
                }

                final WeakReference<Thread> threadRef = _taskThreadRef;
                final Thread threadObj = threadRef != null ? threadRef.get() : null;

                if (!mayInterruptIfRunning && threadObj != null) {
                    return false;
                }

                _taskDone = true;
                _taskCancelled = true;

                if (threadObj != null && threadObj.isAlive()) {
                    threadObj.interrupt();
                }

                // Always true on this branch.
                return _taskCancelled;
            }

            public boolean isCancelled() {
                return _taskCancelled;
            }

            public boolean isDone() {
                return _taskDone;
            }

            private void task() {
                long t1 = System.currentTimeMillis();
                // Deadline: start time plus the maximum wait.
                long t2 = t1 + maxWaitDurationMsec;

                // Clears an interrupt that was pending before the task started, so the loop's
                // first check does not end the task at once.
                if (Thread.currentThread().isInterrupted()) {
                    Thread.interrupted(); // reset.
                }

                // Logging is only available when the service is an FsService; otherwise failures
                // end the task silently.
                final Logger log
                    = _fsService instanceof FsService ? ((FsService)_fsService).getLogger() : null;

                final String fullPath = FsPath.this.getFullPath();
                // May fall back to reading the whole file when the driver cannot report a size.
                long size = FsPath.this.getFileSize();

                if (size < 0L) {
                    if (log != null) {
                        log.warn(String.format("Cannot monitor file stability, size was %s for: %s", size, fullPath));
                    }

                    return;
                }

                long timeOfChange = t1;

                // Each pass sleeps 100 ms, checks the path is still a file, then samples the size.
                // With wait 5000 and stall 1000, a file that grows until 2000 ms ends at the first
                // unchanged sample after 3000 ms; one still growing at 5000 ms leaves the loop
                // without a log.
                for (long currentTime = t1; currentTime < t2;) {
                    if (Thread.interrupted() || _taskCancelled) {
                        return;
                    }

                    try {
                        Thread.sleep(100);
                    }
                    catch (final InterruptedException interrupted) {
                        // The interrupt flag is cleared before returning, so the running thread
                        // does not see it afterwards.
                        Thread.interrupted(); // reset.
                        if (log != null) {
                            log.warn("Cannot monitor file stability, thread interrupted: " + fullPath);
                        }

                        return;
                    }

                    if (!FsPath.this.isFile()) {
                        if (log != null) {
                            log.warn("Cannot monitor file stability, not a file: " + fullPath);
                        }

                        return;
                    }

                    currentTime = System.currentTimeMillis();

                    final long newSize = FsPath.this.getFileSize();
                    // Any size change restarts the stall clock, so a file rewritten in place is tracked.
                    if (newSize != size) {
                        size = newSize;
                        timeOfChange = currentTime;
                        continue;
                    }

                    // Strict comparison: the size must stay unchanged for more than the stall
                    // time. With stall 0 the first unchanged sample taken at least 1 ms after the
                    // last change ends the task.
                    if (currentTime - maxStallDurationMsec > timeOfChange) {
                        // This file seems to be abandoned or finished; stop checking.

                        if (log != null && log.isTraceEnabled()) {
                            log.trace(String.format("File size unchanged after %sms, apparently stable: %s"
                                , currentTime - timeOfChange, fullPath));
                        }

                        return;
                    }
                }
            }
        };
    }

    public boolean isReadable() {
        return _fsDriver.isReadable(this);
    }

    public boolean isWriteable() {
        return _fsDriver.isWriteable(this);
    }

    @Override
    public long getLastModified() {
        return _fsDriver.getLastModified(this);
    }

    @Override
    public Charset getFileCharset() {
        return _fsDriver.getFileCharset(this);
    }

    @Override
    public long getFileSize() {
        // FsDriver answers -1 for folders and missing paths; that triggers counting bytes through
        // a stream. For a folder opening the stream fails, so the result stays -1 after a warning.
        final long size = _fsDriver.getFileSize(this);
        if (size < 0L) {
            // Fall back to the inefficient aggressive solution :)
            InputStream stream = null;
            try {
                stream = getInputStream();

                // NB: this could easily be untrue, but bother.
                long totalCount = 0l;
                {
                    // Counts bytes in 512-byte reads until end of stream.
                    final byte[] buffer = new byte[512];
                    for (int readCount; (readCount = stream.read(buffer)) != -1;) {
                        totalCount += readCount;
                    }
                }

                return totalCount;
            }
            catch (final IOException cannotDetermine) {
                if (_fsService instanceof FsService) {
                    ((FsService)_fsService)
                        .getLogger()
                        .warn(String.format("Failed to determine size for \"%s\", due to %s", this, cannotDetermine));
                }

                return -1l;
            }
            finally {
                // Close errors are ignored, so the count or -1 already chosen is what the caller
                // gets.
                try {
                    if (stream != null) {
                        stream.close();
                    }
                }
                catch (final IOException suppress) {
                }
            }
        }

        return size;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return _fsDriver.getInputStream(this);
    }

    public OutputStream getOutputStream() throws IOException {
        return _fsDriver.getOutputStream(this);
    }

    public BufferedReader getReader() throws IOException {
        // Always decodes as UTF-8, regardless of getFileCharset.
        return new BufferedReader(
                new InputStreamReader(_fsDriver.getInputStream(this), "UTF-8"));
    }

    public BufferedWriter getWriter() throws IOException {
        // Always encodes as UTF-8; the driver's read-only check applies through getOutputStream.
        return new BufferedWriter(
                new OutputStreamWriter(_fsDriver.getOutputStream(this), "UTF-8"));
    }

    // ----------------------------------
    // -- PUBLIC METHODS --
    // ----------------------------------

    @Override
    public int hashCode() {
        // Uses the same two parts as equals, so equal paths share a hash code.
        return (getFullPath().hashCode() ^ _fsDriver.hashCode());
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        // Only FsPath instances can be equal; another IPath implementation with the same full path
        // and driver is not.
        if (!(obj instanceof FsPath)) {
            return false;
        }

        final FsPath x = (FsPath)obj;
        return _fsDriver.equals(x._fsDriver)
               && getFullPath().equals(x.getFullPath());
    }

    @Override
    public String toString() {
        try {
            // Falls back to class name and identity hash if building the full path throws.
            return getFullPath();
        }
        catch (final RuntimeException any) {
            return String.format("%s@%s"
                , getClass().getName(), Integer.valueOf(System.identityHashCode(this)));
        }
    }

}
