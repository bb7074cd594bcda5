package vsh.system.fs;

import fr.alnetix.jalvelix.api.fs.FileSystemException;
import fr.alnetix.jalvelix.api.fs.IFileSystemDriver;
import fr.alnetix.jalvelix.api.fs.IFileWatcher;
import fr.alnetix.jalvelix.api.fs.IPath;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Proxy implementation of IFileSystem that allows to disable and revoke file system when stopping bundles. 
 */
public final class ProxyFsDriver implements IFileSystemDriver {

    /**
     * Watchers are closed through this proxy, so bundles can be cut off without closing the shared
     * impl.
     */
    private final ProxyFsService _proxySvc;
    private final FsDriver _impl;
    private final FsView _view;
    /**
     * Null when file watching is disabled; every use is guarded by _enableFileWatching. The map is
     * also the lock for watcher creation and close.
     */
    private final Map<String, FsWatcherImpl> _watcherMap;
    private final boolean _enableFileWatching;
    /**
     * Volatile so isWatchable can read it without the lock; it is only set inside close under the
     * map lock.
     */
    private volatile boolean _closed;

    ProxyFsDriver(final ProxyFsService svc, final FsDriver impl, final boolean enableFileWatching) {
        super();

        assert (svc != null) : "required svc:ProxyFsService";
        assert (impl != null) : "required impl:FsImpl";

        this._proxySvc = svc;
        this._impl = impl;
        // This view wraps the proxy, so paths reached through it route back through this driver.
        this._view = new FsView(svc, this);
        this._closed = false;
        this._enableFileWatching = enableFileWatching;
        this._watcherMap = enableFileWatching ? new THashMap<String, FsWatcherImpl>(8) : null;
    }

    /**
     * Closes and disables this file system driver; disables associated watchers.
     */
    void close() {
        // Without file watching there is no map or lock and _closed stays false.
        if (this._enableFileWatching) {
            // Order matters: _closed is set first under the same lock getWatcher checks, so no
            // watcher can be added after the snapshot.
            synchronized (this._watcherMap) {
                // 1st step: disable watcher creation
                this._closed = true;

                // 2nd step: revoke all watchers:
                final ArrayList<FsWatcherImpl> list = new ArrayList<FsWatcherImpl>(
                        this._watcherMap.values());
                // The map is emptied before closing, so no caller can fetch a watcher that is
                // being closed.
                this._watcherMap.clear();

                // 3rd step: close all watchers:
                for (FsWatcherImpl watcher : list) {
                    watcher.close();
                }
            }
        }
    }

    FsView toView() {
        return this._view;
    }

    FsDriver toDriver() {
        return this._impl;
    }

    /**
     * Gets this filesystem handle Root. Root belongs to all parent of all IPath handle
     * available within this filesystem.
     * 
     * @return file system root
     */
    @Override
    public IPath getRoot() {
        // The root is bound to this proxy, so its children are resolved through it too.
        return this._proxySvc.getPath("/", this);
    }

    /**
     * Method to provide explicit conversions of a View's Path to an actual Java type.
     * 
     * @param <T> java type
     * @param path a path
     * @param asType java type
     * @return the path as the specified Java type
     */
    @Override
    public <T> T as(final IPath path, final Class<T> asType) {
        return this._impl.as(path, asType);
    }

    @Override
    public <T> boolean is(final IPath path, final Class<T> ofType) {
        return this._impl.is(path, ofType);
    }

    /**
     * List of children of the backing Path handle associated with this view.<br />
     * 
     * @param path a path
     * @return View list of child of this Path handle.
     */
    @Override
    public List<IPath> list(final IPath path) {
        // An empty impl list is returned as is, without copying.
        final List<IPath> implList = this._impl.list(path);

        if (implList.isEmpty()) {
            return implList;
        }

        final List<IPath> proxyList = new ArrayList<IPath>(implList.size());

        for (IPath implPath : implList) {
            // Paths bound to the impl are rebound to this proxy by full path, so callers never
            // receive an impl-bound path.
            if (implPath.getDriver() == this) {
                // 1st case: path already belongs to this proxy:

                proxyList.add(implPath);
            } else {
                // 2nd case: path belongs to Impl view: map it to Proxy:
                final IPath proxyPath = this._proxySvc.getPath(implPath.getFullPath(), this);

                proxyList.add(proxyPath);
            }
        }

        return proxyList;
    }

    /**
     * Tells whether this view is hidden or not.
     * 
     * @return true if this view is hidden; false if visible.
     */
    @Override
    public boolean isHidden(final IPath path) {
        return this._impl.isHidden(path);
    }

    /**
     * <strong>is</strong> a file tells that this handle's associated {@link IPath} refers
     * to a file.
     * 
     * @param path a path
     * @return true if and only if the path is a regular file
     */
    @Override
    public boolean isFile(final IPath path) {
        return this._impl.isFile(path);
    }

    /**
     * <strong>is</strong> a folder (directory) tells that this handle's associated
     * {@link IPath} refers to a folder that may contains folder and/or file.
     * 
     * @param path a path
     * @return true if and only if the path is a folder
     */
    @Override
    public boolean isFolder(final IPath path) {
        return this._impl.isFolder(path);
    }

    @Override
    public IPath createFolder(final IPath path) throws FileSystemException {
        return this._impl.createFolder(path);
    }

    /**
     * <strong>is</strong> a filesystem tells that this handle's associated {@link IPath}
     * refers to a filesystem.<br />
     * Final one: returns <code>this._impl.isFileSystem(path);</code> 'as is'.
     * 
     * @param path a path
     * @return true if and only if the path refers to a file system
     */
    @Override
    public boolean isFileSystem(final IPath path) {
        return this._impl.isFileSystem(path);
    }

    /**
     * Checks whether or not this file system driver allows file watching for given path
     * ({@link #getWatcher(IPath)}.
     * 
     * Note: the {@code path} must be a folder and this file system driver must be enabled;
     * otherwise {@code false} is returned.
     * 
     * @param path path
     * @return true if path is a folder and this file system driver is enabled; false
     *         otherwise
     */
    @Override
    public boolean isWatchable(final IPath path) {
        // False once closed, without file watching, or for anything but a folder.
        return ((!this._closed) && this._enableFileWatching && this._impl.isFolder(path));
    }

    /**
     * Gets the impl FS Watcher for the given path.
     * 
     * @param path path
     * @return the impl FS Watcher for the given path
     * @throws FileSystemException if not enabled, closed, not a folder or when an I/O
     *             error occurs
     */
    @Override
    public IFileWatcher getWatcher(final IPath path) {
        if (this._enableFileWatching && this.isWatchable(path)) {
            final String fullPath = path.getFullPath();
            synchronized (this._watcherMap) {
                // Checked again under the lock, since close may have run after isWatchable read
                // _closed.
                if (this._closed) {
                    throw new FileSystemException("FileSystem is CLOSED.");
                }

                // One watcher per full path string; repeated calls for the same folder get the
                // same instance until close.
                FsWatcherImpl watcher = this._watcherMap.get(fullPath);

                if (watcher != null) {
                    return watcher;
                }

                try {
                    // On IOException nothing is cached and the cause is wrapped in a
                    // FileSystemException.
                    watcher = new FsWatcherImpl(this._impl, path);
                    this._watcherMap.put(fullPath, watcher);
                    return watcher;
                } catch (IOException e) {
                    throw new FileSystemException(String.format(
                            "FileWatcher not created for \"%s\".", fullPath), e);
                }
            }
        }

        // Reached when watching is disabled, the driver is closed, or the path is not a folder;
        // the message is the same for all.
        throw new FileSystemException("FileWatcher is not enabled.");
    }

    /**
     * <strong>is</strong> readable tells that for this file at this point in time, access
     * can be granted for reading this file (accessed via an input stream for instance).<br />
     * Final one: returns <code>this._impl.isReadable(path);</code> 'as is'.
     * 
     * @param path a path
     * @return true if and only if the file can be read by the caller.
     */
    @Override
    public boolean isReadable(final IPath path) {
        return this._impl.isReadable(path);
    }

    /**
     * <strong>is</strong> writable tells that for this file at this point in time, access
     * can be granted for writing this file and/or creating it (accessed via an output
     * stream for instance).<br />
     * Final one: returns <code>this._impl.isWriteable(path);</code> 'as is'.
     * 
     * @param path a path
     * @return true if and only if the file can be written by the caller.
     */
    @Override
    public boolean isWriteable(final IPath path) {
        return this._impl.isWriteable(path);
    }

    /**
     * Get the last modification time.
     *
     * @param path a path
     * @return the last modified time
     */
    @Override
    public long getLastModified(final IPath path) {
        return this._impl.getLastModified(path);
    }

    /**
     * Get the file size in bytes of this view.
     * 
     * @param path a path
     * @return the file size
     * @see #isFolder(IPath)
     * @see #isFile(IPath)
     */
    @Override
    public long getFileSize(final IPath path) {
        return this._impl.getFileSize(path);
    }

    /**
     * Get the file charset for the pointed file by this view.
     * 
     * @param path a path
     * @return the file charset
     */
    @Override
    public Charset getFileCharset(final IPath path) {
        return this._impl.getFileCharset(path);
    }

    /**
     * Get the input stream to access the file's content.
     * 
     * @param path a path
     * @return the input stream dedicated to the file content
     * @throws IOException ie. file not found and so on.
     */
    @Override
    public InputStream getInputStream(final IPath path) throws IOException {
        return this._impl.getInputStream(path);
    }

    /**
     * Get the output stream to edit file's content.
     * 
     * @param path a path
     * @return the output stream dedicated to the file content
     * @throws IOException if an I/O error occurs
     */
    @Override
    public OutputStream getOutputStream(final IPath path) throws IOException {
        return this._impl.getOutputStream(path);
    }

    /**
     * Dump this binder's state and bound bundle support if any.
     */
    @Override
    public String toString() {
        try {
            // The bundle is held weakly and may be gone; null name and version are then printed.
            final Bundle b = this._proxySvc.getBundle();
            final Version v = (b != null) ? b.getVersion() : null;

            return String.format("proxy:(for:%s; version=%s):%s",
                (b != null) ? b.getSymbolicName() : null, v, this._impl);
        } catch (RuntimeException re) {
            return super.toString();
        }
    }
}
