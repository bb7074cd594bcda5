package vsh.system.fs;

import fr.alnetix.jalvelix.api.fs.FileSystemException;
import fr.alnetix.jalvelix.api.fs.IFileSystemDriver;
import fr.alnetix.jalvelix.api.fs.IFileSystemService;
import fr.alnetix.jalvelix.api.fs.IFileSystemView;
import fr.alnetix.jalvelix.api.fs.IMediaType;
import fr.alnetix.jalvelix.api.fs.IPath;

import gnu.trove.map.hash.THashMap;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * IFileSystemService Proxy implementation against the concrete implementation, bound to a bundle.
 * <p>
 * This proxy allows to revoke all created and publicly available fs instances when it is closed and also
 * allows to share FS implementation instances among bundles.
 */
public final class ProxyFsService implements IFileSystemService {

    /* members */
    private final Object _lock = new Object();
    /**
     * The implementation is shared; only the drivers created through this proxy are revoked on
     * close.
     */
    private final FsService _impl;
    /**
     * Weak so this proxy does not keep the bundle reachable; getBundle() may return null.
     */
    private final WeakReference<Bundle> _bundle;
    /* synchronized(_lock) */
    private final Map<String, ProxyFsDriver> _fsDriverCache;
    /* synchronized(_lock) */
    private final Map<FileViewCacheKey, FsView> _fsPathViewCache;
    /**
     * Written only under _lock; volatile for reads outside it.
     */
    private volatile boolean _closed;

    /**
     * Proxy constructor.
     *
     * @param impl fs service impl
     * @param bundle bundle using this proxy
     */
    ProxyFsService(final FsService impl, final Bundle bundle) {
        super();

        this._impl = impl;
        this._bundle = new WeakReference<Bundle>(bundle);
        this._closed = false;

        this._fsDriverCache = new THashMap<String, ProxyFsDriver>(8);
        this._fsPathViewCache = new THashMap<FileViewCacheKey, FsView>(8);
    }

    /**
     * Returns the unproxied implementation; only permitted in a testing environment.
     *
     * @return implementation [FsService]
     * @throws UnsupportedOperationException if proxy bypass is not supported in this environment
     */
    FsService unwrap() {
        // Direct access to the implementation is refused outside the testing bundle.
        if (!FsServiceActivator.isTestingFsBundle()) {
            throw new UnsupportedOperationException("Proxy bypass not supported in this environment.");
        }
        return this._impl;
    }

    /**
     * Method to try to close all created IFileSystem.
     */
    void close() {
        final List<ProxyFsDriver> list;
        synchronized (this._lock) {
            // Idempotent: a second close returns at once.
            if (this._closed) {
                return;
            }
            this._closed = true;
            // Each cache entry yields one driver, e.g. 2 asset drivers and 3 views give capacity
            // 5.
            final int driverCount = this._fsDriverCache.size() + this._fsPathViewCache.size();

            if (driverCount > 0) {
                list = new ArrayList<ProxyFsDriver>(driverCount);
                list.addAll(this._fsDriverCache.values());
                for (final FsView fsView : this._fsPathViewCache.values()) {
                    final IFileSystemDriver driver = fsView.getDriver();
                    // Views in this cache always wrap the ProxyFsDriver created in createView.
                    assert (driver instanceof ProxyFsDriver) : "expected ProxyFsDriver, got " +
                        ((driver != null) ? driver.getClass().getName() : "null");
                    list.add((ProxyFsDriver) driver);
                }

                this._fsDriverCache.clear();
                this._fsPathViewCache.clear();
            } else {
                list = null;
            }
        }

        // Drivers are closed after _lock is released, so their watcher-map locks are never taken
        // while _lock is held.
        if (list != null) {
            for (final ProxyFsDriver fs : list) {
                fs.close();
            }
        }

    }

    /**
     * Get api.IPath from its full name, delegated to the FS service's implementation.
     *
     * @param path full path
     * @param fs file system
     * @return IPath instance
     */
    @Override
    public IPath getPath(final String path, final IFileSystemDriver fs) {
        return this._impl.getPath(path, fs);
    }

    /**
     * Get the file extension for this file name.
     *
     * @param filename filename
     * @return file extension
     */
    @Override
    public String getFileExtension(final String filename) {
        return FsService.getFileExtensionImpl(filename);
    }

    /**
     * This allows to get an IMediaType instance for the given file name.
     *
     * @param fileName file name
     * @return IMediaType instance
     */
    @Override
    public IMediaType getMediaType(final String fileName) {
        return this._impl.getMediaType(fileName);
    }

    /**
     * Creates an IFileSystemView instance based on the given driver, delegated to the implementation.
     * @param usingDriver file system driver
     * @return IFileSystemView instance
     */
    public IFileSystemView createView(final IFileSystemDriver usingDriver) {
        // Views made this way are neither cached nor closed by close().
        return this._impl.createView(usingDriver);
    }

    /**
     * Creates an IFileSystemView instance based on given path to a folder; views are cached per root path and
     * options.
     *
     * @param rootDirectory not null folder
     * @param enableWrites enables write access to files
     * @param enableFileWatching enables file watching
     * @return non null instance
     * @throws FileSystemException if the given rootDirectory is null or is not a folder
     */
    public IFileSystemView createView(Path rootDirectory, final boolean enableWrites,
        final boolean enableFileWatching) {
        // The path is made absolute before the directory check, so relative and absolute spellings
        // share a cache entry; spellings that still differ, such as with "..", do not.
        if ((rootDirectory != null) && Files.isDirectory(rootDirectory = rootDirectory.toAbsolutePath())) {
            final FileViewCacheKey cacheKey;
            cacheKey = new FileViewCacheKey(rootDirectory, enableWrites, enableFileWatching);

            FsView fsView;
            // Lookup and insert under one lock, so concurrent callers with the same key get the
            // same view.
            synchronized (this._lock) {
                if (this._closed) {
                    throw new FileSystemException("FileSystemService is CLOSED.");
                }
                // 0. fsView already created
                fsView = this._fsPathViewCache.get(cacheKey);

                if (fsView == null) {
                    // 1. First driver:
                    final FsDriver driver;
                    driver = new FsDriver(this._impl, rootDirectory.toFile(), enableWrites);

                    // 2. Wrap impl by a proxy,
                    final ProxyFsDriver proxy;
                    proxy = new ProxyFsDriver(this, driver, enableFileWatching);

                    // 3. Wrap the proxy by a view
                    fsView = new FsView(this._impl, proxy);

                    this._fsPathViewCache.put(cacheKey, fsView);
                }
            }
            return fsView;
        }
        // Only the file name of the folder appears in the message.
        throw new FileSystemException(String.format("Cannot create file system view for %s: not a directory.",
            (rootDirectory != null) ? ('"' + rootDirectory.getFileName().toString() + '"') : "<NULL>"));
    }

    /**
     * Gets the assets file system for the given subfolder.
     *
     * Note: the "media" subfolder returns the media file system.
     *
     * @param assetsSubfolder a not null file system folder
     * @return a valid file system instance
     * @throws FileSystemException if this service is closed
     * @see #createView(fr.alnetix.jalvelix.api.fs.IFileSystemDriver)
     * @see #createView(java.nio.file.Path, boolean, boolean)
     */
    @Override
    public IFileSystemView getAssetsFileSystem(final String assetsSubfolder) {
        // The media file system bypasses the cache and the closed check, so it is served even
        // after close and never revoked by it.
        if ("media".equals(assetsSubfolder)) { // return media FS Dedicated:
            return this._impl.getMediaFileSystem();
        } else {
            ProxyFsDriver fs;

            synchronized (this._lock) {
                // Refusing after close keeps new drivers out of a cache that close has already
                // emptied.
                if (this._closed) {
                    throw new FileSystemException("FileSystemService is CLOSED.");
                }
                fs = this._fsDriverCache.get(assetsSubfolder);
                if (fs == null) {
                    // wrap the impl's driver with a proxy bound to this service:
                    fs = new ProxyFsDriver(this, (FsDriver) this._impl.getAssetsFileSystem(assetsSubfolder).getDriver(),
                        true);
                    this._fsDriverCache.put(assetsSubfolder, fs);
                }
            }
            // Callers get the proxy's own view, so access goes through the revocable driver.
            return fs.toView();
        }
    }

    /**
     * Get the media file system for the static media assets like icons, images and so on.
     *
     * @return the media file system.
     */
    @Override
    public IFileSystemView getMediaFileSystem() {
        return this._impl.getMediaFileSystem();
    }

    /**
     * Gets the bundle using this file system service.
     * @return the bundle, or null if it is no longer referenced
     */
    Bundle getBundle() {
        return this._bundle.get();
    }

    /**
     * Describes this proxy and its bound bundle.
     * @return help string
     */
    @Override
    public String toString() {
        try {
            final Bundle b = this._bundle.get();
            final Version v = (b != null) ? b.getVersion() : null;
            return String.format("proxy:(for:%s; version=%s):%s", (b != null) ? b.getSymbolicName() : null, v,
                this._impl);
        } catch (RuntimeException re) {
            return super.toString();
        }
    }

    /**
     * File views cache key.
     */
    static final class FileViewCacheKey {
        private final String _keyPath;
        private final boolean _keyEnableWrites;
        private final boolean _keyEnableFileWatching;

        /**
         * Internal constructor
         * @param file not null desired path linked to created view/driver
         * @param enableWrites file system driver will allow write access to files/folders
         * @param enableFileWatching file system driver will allow file watching
         */
        FileViewCacheKey(final Path file, final boolean enableWrites, final boolean enableFileWatching) {
            // Fails fast so hashCode and equals never see a null path.
            if (file == null) {
                throw new NullPointerException("file");
            }
            this._keyPath = file.toAbsolutePath().toString();
            this._keyEnableWrites = enableWrites;
            this._keyEnableFileWatching = enableFileWatching;
        }

        @Override
        public int hashCode() {
            // Distinct bits give each of the four option pairs its own XOR; writes on and watching
            // off give pathHash ^ 1 ^ 8, i.e. pathHash ^ 9. Uses the same fields as equals.
            return (this._keyPath.hashCode() ^ (this._keyEnableWrites ? 1 : 2) ^ (this._keyEnableFileWatching ? 4 : 8));
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof FileViewCacheKey)) {
                return false;
            }
            final FileViewCacheKey x = (FileViewCacheKey) obj;
            return ((this._keyPath.equals(x._keyPath) &&
                (this._keyEnableWrites == x._keyEnableWrites) &&
                (this._keyEnableFileWatching == x._keyEnableFileWatching)));
        }

        /**
         * Catch-all function used by logging and trace.
         *
         * @return a string describing this key
         */
        @Override
        public String toString() {
            try {
                return String.format("FileViewCacheKey[path:=\"%s\";enableWrites:=%b;enableFileWatching:=%b]",
                    this._keyPath, this._keyEnableWrites, this._keyEnableFileWatching);
            } catch (RuntimeException re) {
                return this.getClass().getName() + '@' + System.identityHashCode(this);
            }
        }
    }
}
