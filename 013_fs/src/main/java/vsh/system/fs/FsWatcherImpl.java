/*
 * Adapts a host file watcher for one path to the IFileWatcher API. The constructor asks the host
 * connector for a watcher on the driver's file for the path and builds an inner host listener.
 * startWatching attaches that listener and starts the host watcher, and stopWatching undoes both.
 * Each host create, modify or delete event is dropped if the watcher is closed or the driver
 * ignores the target file name. Otherwise it is wrapped in an Event with a context that resolves
 * its target on demand, sent to every registered listener, and then optionally posted to OSGi
 * EventAdmin. _lock guards listener registration, start, stop and close, and close cannot be
 * undone.
 */
package vsh.system.fs;

import fr.alnetix.jalvelix.api.Event;
import fr.alnetix.jalvelix.api.fs.FileEventType;
import fr.alnetix.jalvelix.api.fs.FileSystemException;
import fr.alnetix.jalvelix.api.fs.IFileEventContext;
import fr.alnetix.jalvelix.api.fs.IFileEventListener;
import fr.alnetix.jalvelix.api.fs.IFileSystemDriver;
import fr.alnetix.jalvelix.api.fs.IFileWatcher;
import fr.alnetix.jalvelix.api.fs.IPath;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;

import jalvelix.host.HostFileEvent;
import jalvelix.host.HostFileEventListener;
import jalvelix.host.IHostFileWatcher;

public final class FsWatcherImpl implements IFileWatcher {
  public static final String EVENT_TOPIC_FS_WATCHER = "jalvelix/fs/watch";

  private final Object _lock;
  private final IHostFileWatcher _hostWatcher;
  private final FsDriver _fsDriver;
  private final IPath _path;
  /**
   * Volatile so that host callback threads, which read it without taking _lock, see a close at
   * once.
   */
  private volatile boolean _closed;
  private final HostFileEventListener _hostEventListener;
  /**
   * Copy-on-write lets the dispatch loops iterate a snapshot while listeners are added or removed
   * under _lock. A listener removed during a dispatch may still receive that event.
   */
  private final CopyOnWriteArrayList<IFileEventListener> _listeners;

  FsWatcherImpl(final FsDriver fsDriver, final IPath path) throws IOException {
    super();
    assert fsDriver != null : "required fsDriver:FsDriver";
    assert path != null : "required path:IPath";
    _lock = new Object();
    _hostWatcher = fsDriver.getFileSystemService().getEnvironment().createFileWatcher(
        fsDriver.toFile(path, true));
    // A null from the host becomes an IOException, so the constructor either fails or leaves a
    // usable host watcher.
    if (_hostWatcher == null) {
      throw new IOException("FileWatcher not created (host application returned null).");
    }
    _fsDriver = fsDriver;
    _path = path;
    _closed = false;
    _listeners = new CopyOnWriteArrayList<IFileEventListener>();
    _hostEventListener = new HostFileEventListener() {
      // Events with a null target file are never ignored on name grounds; only a closed watcher
      // drops them.
      private boolean shouldIgnore(final HostFileEvent evt) {
        if (_closed) { return true; }
        final File f = evt.getTargetFile();
        return (f != null && _fsDriver.isIgnoredFileName(f.getName()));
      }
      @Override public void fileCreated(final HostFileEvent evt) {
        if (shouldIgnore(evt)) { return; }
        final FileEventType eventType = FileEventType.CREATED;
        final Event<IFileEventContext> apiEvent = new Event(evt.getSource(), createFileEventContext(evt, eventType));
        for (final IFileEventListener listener: _listeners) {
          // Each listener is isolated: its exception is logged and the next listener is still
          // called. The EventAdmin post runs after all listeners.
          try {
            listener.fileCreated(apiEvent);
          } catch (Exception e) {
            _fsDriver.getFileSystemService().getLogger().error(
                "Error sending \"fileCreated\" event to " + listener, e);
          }
        }
        postFileEvent(apiEvent);
      }
      @Override public void fileModified(final HostFileEvent evt) {
        if (shouldIgnore(evt)) { return; }
        final FileEventType eventType = FileEventType.MODIFIED;
        final Event<IFileEventContext> apiEvent = new Event(evt.getSource(), createFileEventContext(evt, eventType));
        for (final IFileEventListener listener: _listeners) {
          try {
            listener.fileModified(apiEvent);
          } catch (Exception e) {
            _fsDriver.getFileSystemService().getLogger().error(
                "Error sending \"fileModified\" event to " + listener, e);
          }
        }
        postFileEvent(apiEvent);
      }
      @Override public void fileDeleted(final HostFileEvent evt) {
        if (shouldIgnore(evt)) { return; }
        final FileEventType eventType = FileEventType.DELETED;
        final Event<IFileEventContext> apiEvent = new Event(evt.getSource(), createFileEventContext(evt, eventType));
        for (final IFileEventListener listener: _listeners) {
          try {
            listener.fileDeleted(apiEvent);
          } catch (Exception e) {
            _fsDriver.getFileSystemService().getLogger().error(
                    "Error sending \"fileDeleted\" event to " + listener, e);
          }
        }
        postFileEvent(apiEvent);
      }
    };
  }

  private IFileEventContext createFileEventContext(
      final HostFileEvent event,
      final FileEventType eventType) {
    assert event != null;
    assert eventType != null;
    return new IFileEventContext() {
      @Override public IFileWatcher getWatcher() { return FsWatcherImpl.this; }
      @Override public FileEventType getFileEventType() { return eventType; }
      @Override public boolean isComplete() { return event.isComplete(); }
      /** Resolves "real" path corresponding to event, based on this path
       *  (eg. if this path is a folder, target path might be a file in the folder). */
      @Override public IPath getTarget() {
        // The target is resolved against the watched path. For a folder, it is the child named by
        // the event's file, so watching /docs and getting report.txt yields /docs/report.txt. For
        // a file, it is the watched path itself. Anything else throws.
        IPath path = getPath();
        if (path.isFolder()) {
          final File f = event.getTargetFile();
          path = (f != null) ? path.item(f.getName(), true) : null;
        } else if (!path.isFile()) {
          path = null;
        }
        if (path == null) {
          throw new FileSystemException("Cannot resolve target path of event on: " + getPath());
        }
        return path;
      }
      @Override public Path getTargetPath() { return event.getTargetPath(); }
      @Override public File getTargetFile() { return event.getTargetFile(); }
      @Override public long getTargetSize() {
        // Failure to read the size yields 0 instead of an exception. The warning is only logged
        // when debug logging is enabled.
        try {
          return event.getTargetSize();
        } catch (IOException e) {
          final Logger log = _fsDriver.getFileSystemService().getLogger();
          if (log.isDebugEnabled()) {
            log.warn(String.format("Cannot get size of \"%s\" due to %s", event.getTargetPath(), e));
          }
          return 0L;
        }
      }
      @Override public InputStream getTargetStream() throws IOException {
        return event.getTargetStream();
      }
      @Override public String toString() {
        return String.format("IFileEventContext[eventType:=%s;complete:=%b;targetFile:=\"%s\"]",
                eventType, event.isComplete(), event.getTargetFile());
      }
    };
  }

  /** {@inheritDoc} */
  @Override
  public void addFileEventListener(final IFileEventListener listener) {
    if (listener == null) {
      return;
    }
    synchronized (_lock) {
      // Duplicates and registrations after close are silently ignored.
      if (_closed || _listeners.contains(listener)) { return; }
      _listeners.add(listener);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void removeFileEventListener(final IFileEventListener listener) {
    if (listener == null) {
      return;
    }
    synchronized (_lock) {
      _listeners.remove(listener);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void startWatching() {
    synchronized(_lock) {
      if (_closed) {
        throw new FileSystemException("FileWatcher for " + _path.getFullPath() + " is CLOSED.");
      }
      // Returning early when already watching keeps the host listener from being attached twice.
      if (_hostWatcher.isWatching()) { /*nothing to do*/ return; }
      _hostWatcher.addFileEventListener(_hostEventListener);
      try {
        _hostWatcher.startWatching();
      } catch (IOException | RuntimeException e) {
        // Clean up listener and re-throw
        _hostWatcher.removeFileEventListener(_hostEventListener);
        throw new FileSystemException(String.format(
            "Failed to start watching \"%s\", due to %s", _path.getFullPath(), e), e);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public void stopWatching() {
    synchronized(_lock) {
      // When the host is not watching, nothing happens. No listener is attached in that state,
      // because a failed start removed it.
      if (_hostWatcher.isWatching()) {
        try {
          _hostWatcher.stopWatching();
        } catch (IOException | RuntimeException e) {
          throw new FileSystemException(String.format(
                  "Failed to stop watching \"%s\", due to %s", _path.getFullPath(), e), e);
        } finally {
          // The listener is detached even when stopping throws, so no further events reach this
          // watcher.
          _hostWatcher.removeFileEventListener(_hostEventListener);
        }
      }
    }
  }

  void close() {
    synchronized(_lock) {
      // Close is idempotent. _closed is set before clearing listeners, so callbacks racing with
      // close are dropped by shouldIgnore. stopWatching re-enters the same monitor, which Java
      // allows.
      if (_closed) { return; }
      _closed = true;
      _listeners.clear();
      stopWatching();
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean isWatching() { return _hostWatcher.isWatching(); }

  /** {@inheritDoc} */
  @Override
  public IFileSystemDriver getDriver() { return _fsDriver; }

  /** {@inheritDoc} */
  @Override
  public IPath getPath() { return _path; }

  /**
   * Skipped when the host disables EventAdmin events or there is no bundle context. Otherwise
   * EventAdmin is looked up and released on every event, so the post follows the service's current
   * availability.
   */
  private void postFileEvent(final Event<IFileEventContext> event) {
    if (!_fsDriver.getFileSystemService().isFileWatcherEventAdminEnabled()) {
      return;
    }
    final FsService fsService = _fsDriver.getFileSystemService();
    final BundleContext bundleContext = fsService.getBundleContext();
    if (bundleContext == null) { return; }
    ServiceReference<EventAdmin> evtAdmSvcRef = null;
    EventAdmin evtAdm = null;
    try {
      evtAdmSvcRef = bundleContext.getServiceReference(EventAdmin.class);
      if (evtAdmSvcRef != null && (evtAdm = bundleContext.getService(evtAdmSvcRef)) != null) {
        // Post an OSGi event with details of file-system event
        final IFileEventContext eventContext = event.getContext();
        // Any exception from here to the post, including from resolving the target file, is logged
        // as a warning instead of reaching the host watcher.
        final String absPath = eventContext.getTargetFile().getAbsolutePath();
        final String relPath = fsService.toHomeSubPath(absPath);
        final Map<String,Object> properties = new THashMap<>(4);
        properties.put("time", System.currentTimeMillis());
        properties.put("absPath", absPath);
        // relPath is added only when toHomeSubPath stripped the home prefix. For example, with
        // home /home/u and absPath /home/u/media/a.png, it strips 7 characters and gives
        // /media/a.png.
        if (relPath.length() < absPath.length()) {
          properties.put("relPath", relPath);
        }
        // The topic ends with the lower-cased event type: a type printing as CREATED is posted
        // under jalvelix/fs/watch/created.
        evtAdm.postEvent(new org.osgi.service.event.Event(
            EVENT_TOPIC_FS_WATCHER + '/' + eventContext.getFileEventType().toString().toLowerCase(Locale.ROOT),
            properties));
      }
    } catch (Exception e) {
      fsService.getLogger().warn(
          "Failed to post filewatcher event using EventAdmin service: " + e);
    } finally {
      try {
        // The service is released only if it was actually obtained. An IllegalStateException from
        // a context that is no longer valid is swallowed so the finally block never throws.
        if (evtAdm != null) {
          bundleContext.ungetService(evtAdmSvcRef);
        }
      } catch (IllegalStateException ignored) { }
    }
  }

  @Override public String toString() {
    try {
      // Shows the driver's file for FsPath instances and the full path otherwise. Any exception
      // falls back to the class name and identity hash.
      return String.format("FileWatcher[closed:=%b;path:=\"%s\"]",
          _closed, ((_path instanceof FsPath) ? _fsDriver.toFile(_path, false) : _path.getFullPath()));
    } catch (Exception ignored) {
      return String.format("%s@%s", getClass().getName(), System.identityHashCode(this));
    }
  }
}
