/*
 * Keeps one named configuration as an XML properties file in the home "conf" folder, reading it on
 * construction and through tryLoad, and writing it back through store. tryLoad reads the whole
 * file and parses it under the write lock. It hands the parsed properties to notifyReload, then,
 * after unlocking, tells the listener on a separate daemon thread. store serializes the current
 * values to key-sorted XML in memory, writes them to a "~" sibling file and renames that over the
 * target. _lastModified and _lastCrc32 are shared by both paths to tell external edits apart from
 * the store's own writes, and dispose sets _disposed so that later loads and stores refuse to run.
 */
package vsh.system.config;

import fr.alnetix.jalvelix.api.Event;
import fr.alnetix.jalvelix.api.config.ConfigException;
import fr.alnetix.jalvelix.api.config.IConfigStore;
import fr.alnetix.jalvelix.api.config.IConfigStoreEventContext;
import fr.alnetix.jalvelix.api.config.IConfigStoreEventListener;
import fr.alnetix.jalvelix.common.CommonIO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;

public class FileConfigStore extends ConfigStore
{
  public static final String FILE_EXTENSION = "xml";

  // for sorting keys in Properties XML display.
  static final Comparator<Object> MAP_KEY_COMPARATOR;
  static final Comparator<Map.Entry<Object, Object>> MAP_ENTRY_COMPARATOR;

  static {
    // At PRIMARY strength the French collator ignores case and accent differences, so "Été" and
    // "ete" sort next to each other.
    final Collator collator = Collator.getInstance(Locale.FRENCH);
    collator.setStrength(Collator.PRIMARY);

    MAP_KEY_COMPARATOR = new Comparator<Object>() {
      @Override
      public int compare(Object o1, Object o2)
      {
        final String k1 = o1.toString(), k2 = o2.toString();
        final int result = collator.compare(k1, k2);
        // Falling back to String.compareTo stops keys that differ only in case or accents from
        // comparing equal, which would make a TreeSet drop one of them; for "Alpha" against
        // "alpha" the collator gives 0 and compareTo puts "Alpha" first.
        return (result == 0)? k1.compareTo(k2) : result;
      }
    };

    // Orders entries by key alone; Properties keys are unique, and the tie-break above keeps
    // distinct keys unequal, so no entry is lost in a sorted set.
    MAP_ENTRY_COMPARATOR = new Comparator<Map.Entry<Object, Object>>() {
      @Override
      public int compare(Map.Entry<Object, Object> o1, Map.Entry<Object, Object> o2)
      {
        return MAP_KEY_COMPARATOR.compare(o1.getKey(), o2.getKey());
      }
    };
  }

  private final ConfigService _cfgSvc;

  private final String _path;

  /**
   * Stays false while the constructor runs its first load, so that load never starts a listener
   * notification; it is set to true at the end whether or not the load succeeded.
   */
  private boolean _enableEvents;
  private volatile boolean _disposed;
  /**
   * A value of 0 in _lastModified means nothing has been loaded or stored yet; both tryLoad and
   * store treat that case specially.
   */
  private volatile long _lastModified, _lastCrc32;

  private volatile IConfigStoreEventListener _cfgStoreEventListener;

  FileConfigStore(ConfigService configService, String configName, IConfigStoreEventListener listener)
  throws ConfigException
  {
    assert(configService != null) : "required configService:ConfigService";
    assert(configName != null) : "required configName:String";

    _cfgSvc = configService;

    _enableEvents = false;
    _disposed = false;
    _lastModified = 0;
    _lastCrc32 = 0;

    // The name gets the extension appended, so a configName of "app" maps to "app.xml" under the
    // home "conf" subfolder.
    configName += ('.' + FILE_EXTENSION);
    final File file = new File(configService.toHomeSubfolderPath("conf"), configName);

    _path = file.getAbsolutePath();
    _cfgStoreEventListener = listener;

    final Logger log = configService.getSystemLogger();

    if(file.isFile()) {
      final boolean loaded = tryLoad();
      if(!loaded) {
        log.warn("Failed to load stored configuration: {}", _cfgSvc.toShortPath(_path));
      }
      else {
        if(log.isInfoEnabled()) {
          log.info("Loaded stored configuration: {} ({}).", _cfgSvc.toShortPath(_path),
            getPropertyCount());
        }
      }
    }
    else {
      log.info("No stored configuration found: {}", _cfgSvc.toShortPath(_path));
    }
    _enableEvents = true;
  }

  /**
   * Returns true only when the file was read, parsed and applied; it returns false when the store
   * is disposed, the file is gone or unreadable, the XML fails to parse, the checksum is
   * unchanged, or the update is judged older than the application's own changes.
   */
  boolean tryLoad()
  {
    final Logger log = _cfgSvc.getSystemLogger();

    if(_disposed) {
      log.warn("Ignoring attempt to open disposed configuration store for \"{}\".", _cfgSvc.toShortPath(_path));
      return false;
    }

    final File cfgFile = new File(_path);
    if(!cfgFile.isFile()) {
      log.warn("Cannot read configuration from \"{}\", file has gone.", _cfgSvc.toShortPath(cfgFile));
      return false;
    }

    final byte[] cfgData;

    try {
      try(FileInputStream fis = new FileInputStream(cfgFile)) {
        cfgData = CommonIO.readFully(fis);
      }
    }
    catch(IOException e) {
      final String errorMessage = String.format("Failed to read configuration file \"%s\", due to %s",
        _cfgSvc.toShortPath(cfgFile), e);
      if(e instanceof FileNotFoundException) {
        log.warn(errorMessage);
      }
      else {
        log.error(errorMessage, e);
      }
      return false;
    }

    // ctime is taken after the read, so it is never earlier than the moment the bytes were
    // obtained; File.lastModified returns 0 when the time cannot be read.
    final long ctime = System.currentTimeMillis(),
               ftime = cfgFile.lastModified();

    boolean reloaded = false;
    IConfigStoreEventListener listener = null;

    // this thread will now have exclusive access to 'cfgProps'.
    final Properties cfgProps = new Properties();

    // acquire exclusive lock; otherwise concurrent updates could be made by other threads.
    final Lock lock = this.getLock().writeLock();
    lock.lock();
    try {
      // The flag is checked again because dispose may have run while this thread waited for the
      // lock.
      if(!_disposed) { // make sure object has not been disposed while waiting for lock.
        try {
          final long fchksum = CommonIO.crc32(cfgData);

          // consider possibly concurrent updates...
          if((_lastCrc32 != fchksum) || (_lastModified == 0L)) {
            // An external change is accepted when the file time is unknown, when the file is newer
            // than the last load or store, or when the service gives external updates priority.
            // For example, if store ran at time 1000 and a file stamped 900 has a different
            // checksum, the change is ignored unless that priority is set.
            if((ftime <= 0L) || (_lastModified < ftime) || _cfgSvc.isExternalUpdatePriority()) {
              // load to local buffer then update all at once.
              cfgProps.loadFromXML(new ByteArrayInputStream(cfgData));

              // now update data for {this} object.
              reloaded = true;

              // update checksum (for future external changes to be tracked).
              _lastCrc32 = fchksum;

              // the stored timestamp never lies in the future, even if the file timestamp does.
              _lastModified = (ftime > 0L)? Math.min(ctime, ftime) : ctime;

              log.debug("Read \"{}\": properties: {}; checksum: {}.", new Object[] {
                cfgFile.getName(), cfgProps.size(), fchksum });

              // The listener is read under the lock so that it matches this reload; dispose clears
              // the field under the same lock.
              listener = _cfgStoreEventListener;
            }
            else {
              log.debug("Ignoring external update, concurrent updates were made to \"{}\" by the application"
                +" before the event was detected.", cfgFile.getName());
            }
          }
        }
        catch(IOException e) {
          log.error("Failed to read configuration data from externally-updated file \"{}\" (size: {}).", new Object[] {
            _cfgSvc.toShortPath(cfgFile), cfgData.length, e });
          // Returning here still runs the finally block, so the lock is released.
          return false;
        }

        if(reloaded) {
          // notifyReload receives the freshly parsed properties while the write lock is still
          // held, so readers never see a partly applied reload.
          this.notifyReload(cfgProps);
        }
      }
    }
    finally {
      lock.unlock();
    }

    // The notification is started only after the lock is released, so listener code never runs
    // while the store is locked.
    if(reloaded && _enableEvents) {
      maybeNotifyAsync(listener);
    }
    return reloaded;
  }

  /**
   * Starts one daemon thread per notification. Any Throwable from the listener is caught and
   * logged there, so it never reaches the caller of tryLoad; a null listener means no thread is
   * started.
   */
  private void maybeNotifyAsync(final IConfigStoreEventListener listener)
  {
    if(listener == null) {
      return;
    }

    final Thread t = new Thread(new Runnable() {
      @Override
      public void run()
      {
        final Logger log = _cfgSvc.getSystemLogger();

        // notify listeners:
        final Event<IConfigStoreEventContext> event = new Event<IConfigStoreEventContext>(FileConfigStore.this,
          new IConfigStoreEventContext() {
            public IConfigStore getConfigStore()
            {
              return FileConfigStore.this;
            }
            @Override public String toString()
            {
              return String.format("IConfigStoreEventContext[path:=\"%s\"]", _path);
            }
          });

        try {
          listener.configurationChanged(event);
          if(log.isDebugEnabled()) {
            log.debug("Configuration change notification for \"{}\" provided for class \"{}\".",
              _cfgSvc.toShortPath(_path), listener.getClass().getName());
          }
        }
        catch(Throwable t) {
          log.error("Configuration change notification failed for file \"{}\", for class \"{}\".",
            new Object[] { _cfgSvc.toShortPath(_path), listener.getClass().getName(), t });
        }
      }
    });

    // The thread name combines the current time in hex with the short path, which tells apart
    // dispatchers for the same file.
    t.setName(String.format("JalveLix:ConfigStoreEventDispatcher:%s:%s",
      Long.toHexString(System.currentTimeMillis()), _cfgSvc.toShortPath(_path)));
    t.setDaemon(true);

    t.start();
  }

  @Override
  public void store()
  throws ConfigException
  {
    final Logger log = _cfgSvc.getSystemLogger();

    // Without pending changes nothing is expanded, compared or written, and the file on disk is
    // left as it is.
    if(!this.isStorePending()) {
      if(log.isDebugEnabled()) {
        log.debug("Nothing pending to store for: {}", _cfgSvc.toShortPath(_path));
      }
      return;
    }

    // target configuration file path.
    final File oldFile = new File(_path);
    // temporary configuration file path.
    final File newFile = new File(_path + '~');

    final Lock lock = this.getLock().writeLock();
    lock.lock();
    try {
      // sanity-check.
      if(_disposed) {
        final String shortPath = _cfgSvc.toShortPath(_path);
        log.warn("STORE notification dispatched to disposed configuration store for \"{}\","
          +" stopping processing.", shortPath);
        throw new ConfigException(String.format(
          "This configuration object (for \"%s\") has been disposed.", shortPath));
      }

      // expand runs under the write lock before the snapshot is taken by cloneInternalConfig.
      this.expand();

      // write properties to temporary file, but sort keys before storing.
      //
      final Properties props = new Properties() {
        @Override
        public Set<Object> keySet()
        {
          if(this.size() < 2) {
            return super.keySet();
          }

          final SortedSet<Object> keys = new TreeSet<>(MAP_KEY_COMPARATOR);
          keys.addAll(super.keySet());
          return Collections.unmodifiableSet(keys);
        }

        @Override
        public Set<Map.Entry<Object, Object>> entrySet()
        {
          if(this.size() < 2) {
            return super.entrySet();
          }

          final SortedSet<Map.Entry<Object, Object>> entries = new TreeSet<>(MAP_ENTRY_COMPARATOR);
          entries.addAll(super.entrySet());

          return Collections.unmodifiableSortedSet(entries);
        }

        @Override
        public Set<String> stringPropertyNames()
        {
          if(this.size() < 2) {
            return super.stringPropertyNames();
          }

          final SortedSet<String> keys = new TreeSet<>(MAP_KEY_COMPARATOR);
          keys.addAll(super.stringPropertyNames());
          return Collections.unmodifiableSortedSet(keys);
        }
      };
      props.putAll(this.cloneInternalConfig());

      // serialize to memory first, so that the checksum can be compared before writing.
      final ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
      try {
        props.storeToXML(baos, null, StandardCharsets.UTF_8.name());
      }
      catch(IOException e) {
        throw new ConfigException("Failed to serialize configuration as XML: "
          + e.getMessage(), e);
      }

      final byte[] newData = baos.toByteArray();
      // A single buffer of at least 8192 bytes is reused both for reading the current file and for
      // writing the new data.
      final byte[] buffer = new byte[Math.max(newData.length, 8192)];

      final long newCrc32 = CommonIO.crc32(newData);
      log.trace("File \"{}\": pre-write; size:={}; CRC32:={}.", new Object[] {
        newFile.getName(), newData.length, newCrc32 });

      // oldCrc32 stays 0 when no file exists yet, so the comparison below almost never matches in
      // that case.
      long oldCrc32 = 0L;

      if(oldFile.isFile()) {
        FileInputStream fis = null;
        try {
          fis = new FileInputStream(oldFile);
          oldCrc32 = CommonIO.crc32(CommonIO.readFully(fis, buffer));
          log.trace("File \"{}\": pre-write; current CRC32 is {}.",
            oldFile.getName(), oldCrc32);
        }
        catch(IOException e) {
          throw new ConfigException(String.format("Failed to serialize"
            +" configuration for \"%s\": %s", oldFile.getName(), e.getMessage()), e);
        }
        finally { CommonIO.close(fis); }
      }

      // do not break or delete file if CRC32 remains unchanged.
      if((_lastModified != 0) && (oldCrc32 == newCrc32)) {
        log.debug("No changes detected (old and new CRC-32 are same: {}), not modifying {}",
          newCrc32, _cfgSvc.toShortPath(_path));
        return;
      }

      // store properties to media (file system, etc).
      try(final FileOutputStream fos = new FileOutputStream(newFile)){
        CommonIO.writeFully(newData, fos, buffer, false);
        log.trace("File \"{}\": post-write; size on disk is {}.", newFile.getName(),
          newFile.length());
      }
      catch(IOException e) {
        throw new ConfigException(String.format("Failed to write"
          +" all data to \"%s\": %s", newFile.getName(), e.getMessage()), e);
      }

      // erase old file in preparation for new file rename operation.
      if(oldFile.isFile() && !oldFile.delete()) {
        log.warn("Failed to erase \"{}\": will attempt to overwrite with new version anyway.",
          _cfgSvc.toShortPath(oldFile));
      }

      // move new version into place.
      if(!newFile.renameTo(oldFile)) {
        final String errorMessage = String.format("Failed to store \"%s\": could not"
          + " move new version \"%s\".  Please check file permissions, locking, and disk capacity.",
          _cfgSvc.toShortPath(oldFile), _cfgSvc.toShortPath(newFile));
        log.error(errorMessage);
        throw new ConfigException(errorMessage);
      }

      // notify {this} that it has been stored.
      _lastModified = System.currentTimeMillis();
      _lastCrc32 = newCrc32;

      this.notifyStore();

      if(log.isInfoEnabled()) {
        log.info("Stored updated configuration file \"{}\" ({}).",
          _cfgSvc.toShortPath(oldFile), CommonIO.formatBytes(newData.length));
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Checks the disk on every call, so it reflects deletions made outside this object.
   */
  public boolean isFileCreated()
  {
    return new File(_path).isFile();
  }

  @Override
  protected void dispose(final boolean destroy)
  {
    // This unlocked check on the volatile flag avoids taking the lock for repeat calls; the check
    // under the lock handles two threads disposing at the same time.
    if(_disposed) {
      return;
    }

    final Logger log = _cfgSvc.getSystemLogger();

    // use exclusive locks.
    final Lock lock = this.getLock().writeLock();
    lock.lock();
    try {
      // sanity-check.
      if(_disposed) {
        return;
      }

      // limit side-effects.
      _cfgStoreEventListener = null;

      // store a flag to prevent access to disposed object.
      _disposed = true;

      // With destroy set, the backing file is also deleted; otherwise it stays on disk and only
      // this object becomes unusable.
      if(destroy) {
        // ensure file is deleted.
        final File cfgFile = new File(_path);
        if(cfgFile.isFile()) {
          final boolean deleted = cfgFile.delete();
          // Both the success message and the failure message are logged only when info logging is
          // enabled.
          if(log.isInfoEnabled()) {
            if(deleted) {
              log.info("File \"{}\" has been deleted.", cfgFile.getName());
            }
            else {
              log.warn("File \"{}\" was NOT deleted!", cfgFile.getName());
            }
          }
        }
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Returns 0 until the first successful load or store.
   */
  public long getLastModified()
  {
    return _lastModified;
  }

  /**
   * Turns the superclass form "ConfigStore[x]" into "FileConfigStore[x;path:="<short path>"]" by
   * dropping the closing bracket, adding the path and closing again; any other form is returned
   * unchanged.
   */
  @Override
  public String toString()
  {
    final String prefix = "ConfigStore[",
                 suffix = "]";
    String s = super.toString();

    if(s.startsWith(prefix) && s.endsWith(suffix)) {
      s = new StringBuilder(s.length() + 64)
        .append("File").append(s.subSequence(0, s.length()-1))
        .append(";path:=\"").append(_cfgSvc.toShortPath(_path)).append('\"')
        .append(suffix)
        .toString();
    }
    return s;
  }
}
