package vsh.system.fs;

import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.fs.FileSystemException;
import fr.alnetix.jalvelix.api.fs.IFileSystemDriver;
import fr.alnetix.jalvelix.api.fs.IFileSystemService;
import fr.alnetix.jalvelix.api.fs.IFileSystemView;
import fr.alnetix.jalvelix.api.fs.IMediaType;
import fr.alnetix.jalvelix.api.fs.IPath;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;

import jalvelix.host.IHostConnector;

/**
 * <b>INTERNAL API</b>, this is the VSH implementation of the {@link IFileSystemService} service.
 * <br/>See {@link FsView} classes for details.
 * <br/>Also: {@link IPath}.
 *
 * @see FsView#getRoot()
 */
public final class FsService implements IFileSystemService {

  /** Folder (and plugin assets FS) names are only latin alpha numerics, dashed, dots, or underscores. */
  static final Pattern ASSETS_FOLDER_NAME_REGEX = Pattern.compile("^[-_\\.a-z0-9]+$", Pattern.CASE_INSENSITIVE);

  private final IHostConnector _host;
  private final IConfigService _cfgSvc;
  private final BundleContext _ctx;
  /**
   * Guards _fsMap only.
   */
  private final Object _lock;
  private final FsView _mediaFs;
  private final Map<String, FsView> _fsMap;
  /**
   * Weak keys let a driver's cached paths be dropped once the driver is unreachable. This map is
   * guarded by its own monitor, not by _lock.
   */
  private final WeakHashMap<IFileSystemDriver, SortedMap<String, IPath>> _pathCache;

  FsService(
      final IHostConnector hostConnector,
      final IConfigService configService,
      final BundleContext bundleContext) {
    super();
    assert hostConnector != null;
    assert configService != null;
    assert bundleContext != null;
    _lock = new Object();
    _host = hostConnector;
    _cfgSvc = configService;
    _ctx = bundleContext;
    _fsMap = new THashMap<>();
    _pathCache = new WeakHashMap<>(255);
    // Must run after _lock, _host and _fsMap are set, since getAssetsFileSystem uses all three. If
    // the media folder can be neither found nor created, the constructor throws.
    _mediaFs = getAssetsFileSystem("media");
    maybeLogUserFolders();
  }

  private void maybeLogUserFolders() {
    final Logger log = _host.getUserLogger();
    if (log.isInfoEnabled()) {
      log.info("Path for user assets:  " + _host.getAssetsPath());
      log.info("Path for user plugins: " + _host.getPluginBundlePath());
    }
  }

  Logger getLogger() { return _host.getSystemLogger(); }

  /** Internal API */
  IHostConnector getEnvironment() { return _host; }

  BundleContext getBundleContext() { return _ctx; }

  Path getHomeDirectory() { return _host.getHomeDirectory(); }

  String toHomeSubPath(final File file) {
    return toHomeSubPath(file.getAbsolutePath());
  }

  /**
   * Textual prefix strip, kept only when something remains after the home path. Example: home
   * "/u/h" and file "/u/h/a.txt" give "/a.txt", while "/u/h" itself is returned unchanged. Callers
   * detect a strip by comparing lengths.
   */
  String toHomeSubPath(final String fileAbsPath) {
    final String homePath = _cfgSvc.getHomePath();
    String filePath = fileAbsPath;
    if (filePath.startsWith(homePath) && filePath.length() > homePath.length()
        && (homePath.endsWith(File.separator) || filePath.charAt(homePath.length()) == File.separatorChar)) {
      filePath = filePath.substring(homePath.length());
    }
    return filePath;
  }

  /**
   * Parses a path using the specified file system.
   * <br><b>Internal API</b>
   */
  @Override
  public IPath getPath(final String path, final IFileSystemDriver fs) {
    if (fs == null) { throw new IllegalArgumentException("fs:IFileSystem must not be null."); }
    if (path == null || path.isEmpty() || '/' != path.charAt(0)) {
      throw new IllegalArgumentException("path:String must be non-null and start with \"/\".");
    }
    IPath p = null;
    synchronized (_pathCache) {
      SortedMap<String, IPath> cachedPathsForFS = _pathCache.get(fs);
      if (cachedPathsForFS == null) {
        cachedPathsForFS = new TreeMap<String, IPath>();
        _pathCache.put(fs, cachedPathsForFS);
      } else {
        p = cachedPathsForFS.get(path);
        // A cache hit returns the same IPath instance for a repeated string.
        if (p != null) { return p; }
      }
      // Parse path from scratch
      if (path.length() == 1) { /*ROOT*/
        p = new FsPath(this, fs, null, "");
        cachedPathsForFS.put(path, p);
        return p;
      }

      final StringBuilder builder =  new StringBuilder(path.length()).append('/');
      // "/a/b" splits to ["", "a", "b"]: the leading empty node stands for the root. Trailing
      // empties are dropped, so "//" yields no nodes and "/a//b" yields an empty inner node; both
      // are rejected.
      final String[] nodes = path.split("/");
      if (nodes.length == 0) {
        throw new IllegalArgumentException(String.format("Failed to parse path nodes from \"%s\".", path));
      }
      // Resolves or creates the cached root. The nested call re-enters the _pathCache monitor,
      // which Java allows.
      IPath parent = getPath(builder.toString(), fs);
      assert parent != null : "required parent:IPath in cache for root";
      for (int i = 0; i < nodes.length; i += 1) {
        final String node = nodes[i];
        // Only index 0 may be empty, because that node stands for the root.
        if (node == null || (i > 0 && node.isEmpty())) {
          throw new IllegalArgumentException(String.format("Failed to parse path nodes from \"%s\".", path));
        }
        // At i == 0 the builder is still "/", so the root node appends nothing and the loop starts
        // from the cached root.
        if (builder.length() > 1) builder.append('/');
        builder.append(node);
        // Intermediate prefixes are looked up but never stored; only the full input path is
        // cached, at the end.
        p = cachedPathsForFS.get(builder.toString());
        if (p == null) { p = new FsPath(this, fs, parent, node); }
        parent = p;
      }
      if (p == null) { // Should never happen, due to exception above
        throw new IllegalArgumentException(String.format("Parser cache error for \"%s\".", path));
      }
      cachedPathsForFS.put(path, p);
      return p;
    }
  }

  /**
   * Lowercased text after the last dot, or null. "Photo.JPG" gives "jpg" and "a.tar.gz" gives
   * "gz". ".bashrc", "name." and names without a dot all give null.
   */
  static String getFileExtensionImpl(final String fileName) {
    String ext = null;
    if (fileName != null) {
      final int len = fileName.length();
      final int lastDotAt = fileName.lastIndexOf('.');
      if (lastDotAt > 0 && lastDotAt < (len - 1)) {
        ext = fileName.substring(lastDotAt + 1).toLowerCase(Locale.ROOT);
      }
    }
    return ext;
  }

  @Override
  public String getFileExtension(final String fileName) {
    return getFileExtensionImpl(fileName);
  }

  @Override
  public IMediaType getMediaType(final String fileName) {
    return _cfgSvc.getMediaTypeForFile(fileName);
  }

  public IFileSystemView createView(final IFileSystemDriver usingDriver) {
    return new FsView(this, usingDriver);
  }

  public IFileSystemView createView(Path rootDirectory,
                                final boolean enableWrites,
                                final boolean enableFileWatching) {
    // The assignment in the condition makes both the directory check and the driver use the
    // absolute path.
    if (rootDirectory != null && Files.isDirectory(rootDirectory = rootDirectory.toAbsolutePath())) {
      return createView(new FsDriver(this, rootDirectory.toFile(), enableWrites));
    }
    throw new FileSystemException(String.format(
        "Cannot create file system view for %s: not a directory.",
        ((rootDirectory != null) ? ('"'+rootDirectory.getFileName().toString()+'"') : "<NULL>")));
  }

  /**
   * Creates and/or returns an existing file system whose root is the given subfolder
   * of the application's global assets folder.
   * <p><strong>Rules for assets folders:</strong></p>
   * <ul>
   *   <li>all folder names must be non-null and non-empty, and
   *     must be composed of latin characters, digits <code>[-_\\.a-z0-9]</code> (case insensitive);</li>
   *   <li>all folders will be <strong>writable</strong>;</li>
   *   <li>folder names are case <strong>sensitive</strong> for accessors (<code>getAssetsFileSystem</code>);<br>
   *       eg. <code>getAssetsFileSystem("media")</code> and <code>getAssetsFileSystem("MeDia")</code>
   *           are 2 different assets folders.</li>
   *   <li>the folder is created if it does not exist;</li>
   *   <li>if it fails to find OR create the requested folder, an exception will be thrown.</li>
   * </ul>
   * <p>
   *   If successful, this service returns the same {@link FsView} instance for a given subfolder name.
   * </p>
   *
   * @param assetsSubfolder  The subfolder name, present or not present in the global assets folder.
   *                         Pattern: <code>^[-_\\.a-z0-9]+$</code>
   * @return The {@link FsView} instance for the specified subfolder.
   */
  @Override
  public FsView getAssetsFileSystem(final String assetsSubfolder) {
    // Checked before locking, so null or empty names never reach the map or the regex.
    if (assetsSubfolder == null || assetsSubfolder.isEmpty()) {
      throw new FileSystemException("AssetsFileSystem name must non be null or empty.");
    }
    synchronized (_lock) {
      FsView fs = _fsMap.get(assetsSubfolder);
      // The pattern is checked only on a cache miss, so every key already in _fsMap has passed it.
      if (fs == null) {
        // We do not allow strange characters in folder names
        final Matcher matcher = ASSETS_FOLDER_NAME_REGEX.matcher(assetsSubfolder);
        if (!matcher.matches() || ".".equals(assetsSubfolder) || "..".equals(assetsSubfolder)) {
          throw new FileSystemException(
              "AssetsFileSystem name must match pattern: " + ASSETS_FOLDER_NAME_REGEX.toString());
        }
        final File assetsDir = new File(_host.getAssetsPath(), assetsSubfolder);
        // We create assets folder if it does not exists
        if (!assetsDir.isDirectory() && !assetsDir.mkdirs()) {
          throw new IllegalArgumentException(
              "Could not access or create path as a directory: " + assetsDir.getAbsolutePath());
        }
        fs = new FsView(this, new FsDriver(this, assetsDir, /*writable:*/true));
        // Keys are the exact caller strings, so names differing only in case get separate views.
        _fsMap.put(assetsSubfolder, fs);
      }
      return fs;
    }
  }

  /**
   * Returns the pre-defined <strong>writable</strong> file system
   * for the <strong>global</strong> <i>media</i> assets folder
   * <br>(see {@link #getAssetsFileSystem(java.lang.String)}).
   */
  @Override
  public FsView getMediaFileSystem() { return _mediaFs; }

  boolean isFileWatcherEventAdminEnabled() { return _host.isFileWatcherEventAdminEnabled(); }

  @Override public String toString() {
    // Any failure reading the bundle falls back to the identity form, so toString never throws.
    try {
      return String.format("%s[%s; version=%s]",
          IFileSystemService.class.getSimpleName(), _ctx.getBundle().getSymbolicName(), _ctx.getBundle().getVersion());
    } catch (Exception e) {
      return super.toString();
    }
  }
}
