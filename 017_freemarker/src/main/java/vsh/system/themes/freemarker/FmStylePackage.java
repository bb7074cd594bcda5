package vsh.system.themes.freemarker;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.Event;
import fr.alnetix.jalvelix.api.fs.FileSystemException;
import fr.alnetix.jalvelix.api.fs.IFileEventContext;
import fr.alnetix.jalvelix.api.fs.IFileEventListener;
import fr.alnetix.jalvelix.api.fs.IFileWatcher;
import fr.alnetix.jalvelix.api.fs.IPath;
import fr.alnetix.jalvelix.api.themes.IStylePackage;
import fr.alnetix.jalvelix.api.themes.IStyleSheet;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;

/**
 * A freemarker style package instance.
 */
public class FmStylePackage implements IStylePackage, IMediaBase {
  /**
   * Synchronization lock
   */
  private final ReentrantReadWriteLock _lock;

  /**
   * The package which contains this style package
   */
  private final FmTemplatePackage _themePackage;

  /**
   * If true, then this is a foreign style package.
   */
  private final boolean _imported;

  /**
   * Local package name
   */
  private final String _stylePackageName;

  /**
   * Cached style media path.
   */
  private String _styleMediaPath;

  /**
   * Style sheet list
   */
  private final CopyOnWriteArrayList<IStyleSheet> _cssFileList;

  /**
   * Style sheet list view
   */
  private final List<IStyleSheet> _cssFileView;

  /**
   * CSS files watcher
   */
  private IFileWatcher _cssWatcher;

  /**
   * Package is being/is diposed flag
   */
  private volatile boolean _disposeInvoked;

  /**
   * Create a new style package
   * 
   * @param templatePackage the owner template package. Required.
   * @param stylePackageName the style package name. Required.
   * @param imported if true, then this is a foreign package (and therefore not modifiable).
   */
  FmStylePackage(FmTemplatePackage templatePackage, String stylePackageName, boolean imported) {
    assert templatePackage!=null
      : "templatePackage:ITemplatePackage";

    assert stylePackageName!=null && !stylePackageName.isEmpty()
      : "required stylePackageName:String";

    assert !FmIO.isZipFileName(stylePackageName)
      : "package name should not end with: .zip";

    /*
     * Set state
     */
    _themePackage = templatePackage;
    _stylePackageName = stylePackageName;
    _styleMediaPath = null;
    _imported = imported;
    _cssWatcher = null;

    // A fair lock hands the lock to waiting threads in arrival order, so dispose() cannot be held
    // off indefinitely by a stream of readers.
    _lock = new ReentrantReadWriteLock(true);

    _disposeInvoked = false;

    /*
     * Initialize list of style sheet files.
     */
    _cssFileList = new CopyOnWriteArrayList<IStyleSheet>();
    _cssFileView = Collections.unmodifiableList(_cssFileList);

    final IPath packageFsFolder = getStyleContentsFsFolder();
    // Imported packages have no virtual filesystem folder and expanded ones always have one; the
    // watcher setup below dereferences the folder only on the expanded path.
    assert _imported && packageFsFolder==null 
      || !_imported && packageFsFolder!=null : "Invalid state for virtual filesystem";

    // This creates the "media" directory if it is missing, and it throws FileSystemException from
    // the constructor if that fails.
    final String mediaPath = getMediaPath();

    Logger log = _themePackage.getSystem().getLogger();

    /*
     * Setup watcher
     */
    if (!_imported) {
      // A watcher is set up only for expanded packages inside a modifiable theme package whose
      // folder is watchable; otherwise the list holds only what the directory listing below finds.
      if (_themePackage.isModifiable()) {
        if (packageFsFolder.isWatchable()) {
          try {
            _cssWatcher = packageFsFolder.getWatcher();
            _cssWatcher.addFileEventListener(createStyleSheetFileEventListener());
            // The watcher starts before the directory is listed. A file created in between may be
            // reported by both the listing and an event, and installStyleSheet ignores the second
            // one by name.
            _cssWatcher.startWatching();
          } catch (FileSystemException e) {
            // This is actually not required, not fatal.
            log.warn("Failed to setup watcher for path \"{}\", due to {}", 
                mediaPath, Objects.toString(e));
          }
        }
      }
    }

    /*
     * Install stylesheet files.
     */
    final String[] contents = getStyleContentsDir().list();
    // list() returns null when the directory is missing or unreadable; the package then starts
    // with no style sheets.
    if (contents!=null) {
      for (final String fileName : contents) {
        if (FmIO.isStyleSheetFileName(fileName)) {
          installStyleSheet(fileName);
        }
      }
    }

    log.debug("[{}] Style pack \"{}\": installed {} stylesheet(s).", 
        _themePackage.getPackageName(), _stylePackageName, _cssFileList.size());

    log.info("[{}] Style pack \"{}\": initialized (as {} package).", 
        _themePackage.getPackageName(), _stylePackageName, _imported ? "imported" : "expanded");
  }

  /**
   * Events with no target file, or with a name that is not a style sheet name, are ignored.
   */
  private IFileEventListener createStyleSheetFileEventListener() {
    return new IFileEventListener() {
      @Override
      public void fileCreated(Event<IFileEventContext> evt) {
        File f = evt.getContext().getTargetFile();
        if (f!=null && FmIO.isStyleSheetFileName(f.getName())) {
          installStyleSheet(f.getName());
        }
      }

      @Override
      public void fileModified(Event<IFileEventContext> evt) {
        // Modifications are picked up when the style sheet content is read.
      }

      @Override
      public void fileDeleted(Event<IFileEventContext> evt) {
        File f = evt.getContext().getTargetFile();
        if (f!=null && FmIO.isStyleSheetFileName(f.getName())) {
          uninstallStyleSheet(f.getName());
        }
      }
    };
  }

  /**
   * Stops the watcher and posts a removal event for each installed style sheet. isDisposed()
   * reports true as soon as this starts, even before the write lock is taken.
   */
  void dispose() {
    /*
     * Mark dispose as invoked.
     */
    _disposeInvoked = true;
    Thread.yield(); // Yield on update-in progress (if any).

    /*
     * Acquire write lock to wait for a pending update operation and prevent
     * starting a new one.
     */
    final Lock lock = _lock.writeLock();
    // Waits for an install or uninstall that already holds the write lock, and keeps new ones out
    // until cleanup is done.
    lock.lock();
    try {
      /*
       * Remove watcher and stop it.
       */
      _themePackage.tryStopWatcher(_cssWatcher);
      _cssWatcher = null;

      /*
       * Post removal events for all style sheets.
       */
      FmTemplateSystem ts = getTemplateSystem();
      // The CopyOnWriteArrayList iterator walks a snapshot, so the list cannot change under this
      // loop.
      for (final Iterator<IStyleSheet> it = _cssFileList.iterator(); it.hasNext(); ) {
        final IStyleSheet styleSheetDi = it.next();
        final String name = styleSheetDi.getName();
        final UUID attachId = styleSheetDi.getAttachId();

        // Unlike install/uninstall, removal events here are posted while the write lock is still
        // held.
        ts.postThemeEvent(IStyleSheet.class, name, attachId, false);
      }

      _cssFileList.clear();

    } finally {
      lock.unlock();
    }
  }

  /**
   * @see #dispose()
   */
  boolean isDisposed() {
    return _disposeInvoked;
  }

  /**
   * Check if a style sheet with the given name is installed.
   */
  private boolean hasInstalledStyleSheet(final String styleSheetName) {
    assert styleSheetName!=null;
    // The caller installStyleSheet already holds the write lock. ReentrantReadWriteLock lets the
    // write-lock holder also take the read lock, so this does not deadlock.
    final Lock lock = _lock.readLock();
    lock.lock();
    try {
      for (IStyleSheet styleSheet : _cssFileList) {
        if (styleSheetName.equals(styleSheet.getName())) {
          return true;
        }
      }
      return false;

    } finally {
      lock.unlock();
    }
  }

  /**
   * Install a new style sheet entry, unless one with the same name is already
   * installed.
   * 
   * @param styleSheetFileName file name. Required.
   */
  private void installStyleSheet(String styleSheetFileName) {
    assert styleSheetFileName!=null;

    Logger log = _themePackage.getSystem().getLogger();

    /*
     * Do the actual update in a write lock.
     */
    FmStyleSheet styleSheet;
    boolean installed;
    UUID attachId;
    final Lock lock = _lock.writeLock();
    lock.lock();
    try {

      if (_disposeInvoked) {
        return; // Package is disposed, do not install anything.
      }

      // Both the initial listing and watcher events can report the same file, so entries are
      // unique by name.
      if (hasInstalledStyleSheet(styleSheetFileName)) {
        return; // Ignore duplicate events (this may occur).
      }

      /*
       * Create the new style sheet instance.
       */
      attachId = getTemplatePackage().getStyleSheetAttachId(this, styleSheetFileName, null);

      styleSheet = new FmStyleSheet(this, styleSheetFileName, attachId);
      // addIfAbsent compares with FmStyleSheet.equals (name, attach id, version, package). The
      // name check above is what decides whether a sheet is a duplicate.
      installed = _cssFileList.addIfAbsent(styleSheet);

      if (installed) { // Log only once in multi-threaded cases
        log.debug("[{}] Style pack \"{}\": installed {}: {}", 
            _themePackage.getPackageName(), _stylePackageName, attachId, styleSheetFileName);
      }

    } finally {
      lock.unlock();
    }

    /*
     * Notify changes, only once on multi-threaded cases.
     */
    if (installed) {
      // The event is posted after the lock is released, so listeners never run while holding the
      // write lock.
      getTemplateSystem().postThemeEvent(IStyleSheet.class, styleSheet.getName(), styleSheet.getAttachId(), true);
    }
  }

  /**
   * Uninstall a style sheet entry.
   * 
   * @param styleSheetFileName style sheet file name. Required.
   */
  private void uninstallStyleSheet(String styleSheetFileName) {
    assert styleSheetFileName!=null;

    Logger log = _themePackage.getSystem().getLogger();

    /*
     * Do the actual update in a write lock.
     */
    UUID attachId = null;
    boolean uninstalled = false;
    FmStyleSheet styleSheet;
    final Lock lock = _lock.writeLock();
    lock.lock();
    try {

      styleSheet = null;
      // Every change to this list is made under the write lock, so index i still refers to x when
      // remove(i) runs.
      for (int i=0; i<_cssFileList.size(); ++i) {
        IStyleSheet x = _cssFileList.get(i);
        if (x.getName().equals(styleSheetFileName)) {
          // This class adds only FmStyleSheet instances, so the cast holds.
          styleSheet = (FmStyleSheet) x;
          attachId = styleSheet.getAttachId();
          uninstalled = _cssFileList.remove(i)!=null;
          break;
        }
      }
      if (styleSheet==null) {
        // The finally block still releases the lock on this early return.
        return; // Ignore duplicate events (this may occur).
      }

      log.debug("[{}] Style pack \"{}\": uninstalled {}: {}", 
          _themePackage.getPackageName(), _stylePackageName, 
          styleSheet.getAttachId(), styleSheetFileName);

    } finally {
      lock.unlock();
    }

    /*
     * Notify changes, only once on multi-threaded cases.
     */
    if (uninstalled) {
      getTemplateSystem().postThemeEvent(IStyleSheet.class, styleSheetFileName, attachId, false);
    }
  }

  @Override
  public String getMediaPath() {
    // The path is computed lazily without locking. Concurrent first calls may each create the
    // directory, but they store the same absolute path.
    if (_styleMediaPath==null) {
      final File dir = new File(getStyleContentsDir(), "media");
      if (!dir.isDirectory() && !dir.mkdirs()) {
        throw new FileSystemException(String.format(
            "Cannot create or access directory for style package \"%s\": %s"
                ,_stylePackageName
                ,getTemplateSystem().toHomeSubPath(dir)
                ));
      }
      _styleMediaPath = dir.getAbsolutePath();
    }
    return _styleMediaPath;
  }

  /**
   * Get the style package contents directory
   * 
   * @return the file
   */
  File getStyleContentsDir() {
    // For imported packages the directory sits under the unzip dir and is created on demand. For
    // expanded packages the File is returned even if it does not exist.
    if (_imported) {
      /*
       * Style package was unzipped to ${unzipDir}/${stylePackageName}
       */
      File dir;
      try {
        dir = new File(getTemplateSystem().getStyleUnzipDir(_themePackage), _stylePackageName);
      } catch (IOException e) {
        // Rethrow as unchecked file system exception
        throw new FileSystemException(e.getMessage(), e);
      }
      if (!dir.isDirectory() && !dir.mkdirs()) {
        throw new FileSystemException(String.format(
            "Cannot create or access directory for style package \"%s\": %s"
                ,_stylePackageName
                ,getTemplateSystem().toHomeSubPath(dir)
                ));
      }
      return dir;

    } else {
      /*
       * Style package is directly below the style pack container directory.
       */
      return new File(
          _themePackage.getStylePackContainerDir()
          ,_stylePackageName
          );

    }
  }

  /**
   * Get the style package contents path in the filesystem.
   * 
   * @return the path or null if {@link #isImported()} returns true.
   */
  IPath getStyleContentsFsFolder() {
    // The constructor asserts this null/non-null split against _imported.
    if (_imported) {
      /*
       * This is a zip package and not exposed in the virtual filesystem.
       */
      return null;

    } else {
      /*
       * Get from the expanded package
       */
      final FmTemplatePackage themePack = getTemplatePackage();
      final IPath stylePackParentFolder = themePack.getStylePackContainerFsFolder();
      assert stylePackParentFolder!=null
        : "expected stylePackParentFolder:IPath";

      final IPath stylePackFolder = stylePackParentFolder.item(_stylePackageName);
      assert stylePackFolder!=null
        : "expected stylePackFolder:IPath";
      assert stylePackFolder.isFolder()
        : "expected stylePackFolder.isFolder() to return true";
      assert stylePackFolder.getDriver() == stylePackParentFolder.getDriver()
        : "FS driver mismatch";
      // The constructor relies on this: a modifiable theme pack must yield a watchable folder.
      assert !themePack.isModifiable() || stylePackFolder.isWatchable(): 
        "expected \""+stylePackFolder.getFullPath()+"\" to be watchable when theme pack is modifiable.";

      return stylePackFolder;
    }
  }

  @Override
  public String getPackageName() {
    return _stylePackageName;
  }

  /**
   * @return the local template system
   */
  FmTemplateSystem getTemplateSystem() {
    return _themePackage.getSystem();
  }

  @Override
  public FmTemplatePackage getTemplatePackage() {
    return _themePackage;
  }

  /**
   * The list is read-only, and its iterator walks a snapshot that is not affected by later
   * installs or removals.
   */
  public Iterator<IStyleSheet> iterator() {
    return _cssFileView.iterator();
  }

  public List<IStyleSheet> getStyleSheets() {
    return _cssFileView;
  }

  @Override
  public IStyleSheet getStyleSheet(String styleSheetName) {
    if (styleSheetName!=null) {
      // This lookup takes no lock and reads the current copy-on-write snapshot; the first sheet
      // with a matching name wins.
      for (IStyleSheet s : _cssFileList) {
        if (styleSheetName.equals(s.getName())) {
          return s;
        }
      }
    }
    return null;
  }

  @Override
  public IStyleSheet getStyleSheet(UUID attachId) {
    if (attachId!=null) {
      for (IStyleSheet s : _cssFileList) {
        if (attachId.equals(s.getAttachId())) {
          return s;
        }
      }
    }
    return null;
  }

  /**
   * Check if this is an imported (foreign) style package.
   * 
   * @return true if this style package was imported from a zip archive.
   */
  boolean isImported() {
    return _imported;
  }

  /**
   * Exportable-method.
   * 
   * @return true
   */
  public boolean isExportable() {
    return true;
  }

  /**
   * Exports the package back as zip.
   * 
   * @param stream the output stream to receive the zip archive.
   * @throws IOException on I/O errors
   */
  public void exportPackage(OutputStream stream) throws IOException {
    // A null stream is reported as FileNotFoundException, not NullPointerException.
    if (stream==null) {
      throw new FileNotFoundException("Cannot export package to null stream.");
    }

    final FmTemplateSystem fmts = _themePackage.getSystem();
    final long timeStamp = System.currentTimeMillis();

    /*
     * Setup a default mapper to create the meta-data json file
     */
    final ObjectMapper jsonMapper = new ObjectMapper(); 
    final ObjectWriter jsonWriter = jsonMapper.writerWithDefaultPrettyPrinter();
    final ObjectNode metaDataNode = exportMetaDataNode(jsonMapper);
    jsonMapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false); // Do not close stream after writing

    /*
     * Create the zip archive
     */
    ZipOutputStream z = null;
    try {
      z = new ZipOutputStream(stream); 
      // 9 is the highest Deflater compression level.
      z.setLevel(9);
      z.setComment(String.format("Export of %s \"%s\" from %s; version=%s", 
          IStylePackage.class.getName(), 
          _stylePackageName, 
          fmts.getSymbolicName(),
          fmts.getVersion()));

      /*
       * Save meta-data json object.
       */
      final ZipEntry metaDataEntry = new ZipEntry("META-INF/ftl-import.json");
      // The meta-data entry is written first and stamped with the export time, not a file time.
      metaDataEntry.setTime(timeStamp);
      z.putNextEntry(metaDataEntry);
      jsonWriter.writeValue(z, metaDataNode);
      z.closeEntry();

      /*
       * Export package contents.
       */
      exportPackageContents(
          /*prefix*/"",
          z, 
          /*buffer*/new byte[1<<10] // 1kB buffer.
          );

    } finally {
      // The caller's stream is passed to FmIO.close along with the zip stream.
      FmIO.close(z, stream);
    }
  }

  /**
   * Generate the meta-data node value.
   * 
   * @param m the object mapper to create nodes from
   * @return the node
   */
  ObjectNode exportMetaDataNode(ObjectMapper m) {
    /*
     * Prepare data.
     */
    final FmTemplateSystem fmts = _themePackage.getSystem();

    final ObjectNode packageNode = m.createObjectNode();
    packageNode.put("name", _stylePackageName);
    packageNode.put("attachVersion", fmts.getVersion().toString());
    packageNode.put("system", fmts.getName());

    final ArrayNode styleSheetArray = packageNode.putArray("styleSheets");
    // The read lock keeps install and uninstall out while the list is serialized.
    final Lock lock = _lock.readLock();
    lock.lock();
    try {
      for (final Iterator<IStyleSheet> it = _cssFileList.iterator(); it.hasNext(); ) {
        final IStyleSheet item = it.next();
        ObjectNode itemNode = m.createObjectNode();
        itemNode.put("name", item.getName());
        // The attach id is never null, because FmStyleSheet asserts it at construction.
        itemNode.put("attachId", item.getAttachId().toString());
        styleSheetArray.add(itemNode);
      }
    } finally {
      lock.unlock();
    }
    return packageNode;
  }

  void exportPackageContents(String prefix, ZipOutputStream z, byte[] bytes) throws IOException {
    // An empty prefix places entries at the root of the archive.
    checkExportEntryPrefix(prefix);
    assert bytes!=null : "required buffer:byte[]";
    assert z!=null : "required z:ZipOutputStream";

    final File styleContentsDir = getStyleContentsDir();
    if (!styleContentsDir.isDirectory()) {
      throw new FileNotFoundException(
          "Cannot export package: not a directory: "+getTemplateSystem().toHomeSubPath(styleContentsDir));
    }

    /*
     * Export style sheet files first
     */
    exportEntries(prefix, z, bytes, styleContentsDir, pathname -> 
      pathname.isFile() && FmIO.isStyleSheetFileName(pathname.getName()));

    /*
     * Export style package media content, if any.
     */
    final File mediaDir = new File(styleContentsDir, "media");
    if (mediaDir.isDirectory()) {
      // For example, prefix "" gives "media" and prefix "a" gives "a/media".
      String mediaPrefix = prefix.isEmpty() ? "media" : prefix + '/' + "media";
      // A null filter exports the whole media tree, recursively.
      exportEntries(mediaPrefix, z, bytes, mediaDir, null);
    }
  }

  /**
   * Export contents of directory recursively.
   * 
   * @param prefix the local package prefix
   * @param z the output stream
   * @param buffer the buffer used to perform read/write operations
   * @param inDirectory the file to export
   * @param filter the optional filter
   * @throws IOException on I/O errors
   */
  private void exportEntries(String prefix, ZipOutputStream z, byte[] buffer,
      File inDirectory, FileFilter filter) throws IOException 
  {
    checkExportEntryPrefix(prefix);
    // listFiles returns null if the path is not a directory or cannot be read; nothing is exported
    // then.
    final File[] entryFiles = filter!=null ? inDirectory.listFiles(filter) : inDirectory.listFiles();
    if (entryFiles==null) {
      return;
    }
    final Logger log = _themePackage.getSystem().getLogger();
    for (final File f : entryFiles) {
      String name = f.getName();
      // For example, prefix "media" and name "x.png" give "media/x.png".
      String path = prefix.isEmpty() ? name : prefix + '/' + name;
      if (!FmIO.isAllowedAsFileName(name)) {
        /*
         * Filename is disallowed.
         */
        log.warn("[{}] Cannot export \"{}\" in style pack \"{}\": filename disallowed.", 
            _themePackage.getPackageName(), path, _stylePackageName);

      } else if ("META-INF/ftl-import.json".equals(path)) {
        log.warn("[{}] Cannot export \"{}\" in style pack \"{}\" from file: conflicts with auto-generated file.", 
            _themePackage.getPackageName(), path, _stylePackageName);
      } else {
        log.trace("[{}] Exporting \"{}\" from style pack \"{}\"...", 
            _themePackage.getPackageName(), path, _stylePackageName);

        if (f.isDirectory()) {
          exportEntries(path, z, buffer, f, filter);

        } else {
          FileInputStream fis = new FileInputStream(f);
          final ZipEntry zipEntry = new ZipEntry(path);
          // Zip entries keep each file's modification time.
          zipEntry.setTime(f.lastModified());
          z.putNextEntry(zipEntry);
          try {
            int readCount;
            while((readCount=fis.read(buffer))!=-1) {
              z.write(buffer, 0, readCount);
            }
          } finally {
            FmIO.close(fis);
            // The entry is closed even if copying fails, before the exception propagates.
            z.closeEntry();
          }
        }
      }
    }
  }

  private void checkExportEntryPrefix(String prefix) {
    assert prefix!=null
      : "required prefix:String";

    if (!prefix.isEmpty()) {
      // For example, "/a" and "a/" are rejected, while "a/b" is accepted.
      if (prefix.charAt(0) == '/' || prefix.charAt(prefix.length() - 1) == '/') {
        throw new IllegalArgumentException("Entry prefix must not start or end with slash, was: "+prefix);
      }
    }
  }

  @Override
  public String toString() {
    try {
      return String.format(
          "IStylePackage[package:=\"%s/%s/%s\";styleSheetCount:=%s;imported:=%b]"
          ,"ftl"
          ,_themePackage.getPackageName()
          ,_stylePackageName
          ,_cssFileList.size()
          ,_imported
          );
    } catch (RuntimeException e) {
      // This fallback exists because the formatted form calls into the owning package, which may
      // throw.
      return String.format("%s@%s", getClass().getName(),
          System.identityHashCode(this));
    }
  }

  @Override
  public int hashCode() {
    // The theme package is left out of the hash. Equal objects still hash alike, because equals
    // compares a superset of these fields. (_imported ? -1 : 0) flips all bits for imported
    // packages.
    return "ftl".hashCode() ^ _stylePackageName.hashCode() ^ (_imported ? -1 : 0);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj==this) {
      return true;
    }
    if (!(obj instanceof FmStylePackage)) {
      return false;
    }
    final FmStylePackage x = (FmStylePackage) obj;
    return _imported==x._imported
        && _stylePackageName.equals(x._stylePackageName) 
        && _themePackage.equals(x._themePackage);
  }

  @Override
  public int compareTo(final IStylePackage o) {
    if (o==this) {
      return 0;
    }
    if (o==null) {
      return +1;
    }
    // Any other IStylePackage implementation causes a ClassCastException here.
    final FmStylePackage x = (FmStylePackage) o;
    // Packages are ordered by system version, then by name, then imported before expanded. The
    // theme package itself is not compared.
    int result = _themePackage.getSystem().getVersion().compareTo(
        x._themePackage.getSystem().getVersion());
    if (result==0) {
      result = _stylePackageName.compareTo(x._stylePackageName);
    }
    if (result==0) {
      // imported packages sort before expanded ones
      result = _imported ? x._imported ? 0 : -1 : x._imported ? +1 : 0;
    }
    return result;
  }
}
