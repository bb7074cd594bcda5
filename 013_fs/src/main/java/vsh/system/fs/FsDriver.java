/*
 * Maps virtual paths onto java.io.File objects under one host directory and answers existence,
 * type, size, permission and stream queries by asking that File. Every query goes through toFile,
 * which refuses paths owned by another driver (after unwrapping a ProxyFsDriver). It then appends
 * each folder name and the path's own name to the root, checking each name on the way. A writes
 * flag fixed at construction gates isWriteable, createFolder and getOutputStream. Listings build
 * child paths through the service and skip metadata names, and watching is refused here with a
 * message pointing to the proxy driver.
 */
package vsh.system.fs;

import fr.alnetix.jalvelix.api.fs.FileSystemException;
import fr.alnetix.jalvelix.api.fs.IFileSystemDriver;
import fr.alnetix.jalvelix.api.fs.IFileWatcher;
import fr.alnetix.jalvelix.api.fs.IPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

import jalvelix.host.IHostConnector;

/**
 * Default file system implementation to access and manage local
 * resources which reflects paths to the external host file system.
 */
public final class FsDriver
    implements IFileSystemDriver
{

    // ----------------------------------
    // -- FIELDS --
    // ----------------------------------

    private final FsService _fsSvc;
    /**
     * Built once in the constructor by asking the service for "/" on this driver; getRoot hands
     * back this same instance every time.
     */
    private final IPath _rootPath;
    /**
     * Host directory that every path resolves beneath; toFile checks again on each call that it is
     * still a directory.
     */
    private final File _fsRoot;
    /**
     * When false the driver is read-only: isWriteable answers false, and createFolder and
     * getOutputStream throw.
     */
    private final boolean _enableWrites;
    /**
     * Exact, case-sensitive names matched by isIgnoredFileName; list drops entries with these
     * names.
     */
    private final List<String> _ignoredFileNames;

    // ----------------------------------
    // -- CONSTRUCTOR --
    // ----------------------------------

    FsDriver(final FsService fsSvc, final File fsRoot, final boolean enableWrites) {
        // These assertions run only when the JVM enables assertions; otherwise the preconditions
        // go unchecked here.
        assert fsSvc != null;

        assert fsRoot != null
                : "required fsRoot:File";

        assert fsRoot.isDirectory()
                : fsRoot.getAbsolutePath() + " not a directory!";

        _fsSvc = fsSvc;
        _fsRoot = fsRoot;
        _enableWrites = enableWrites;
        _ignoredFileNames = Arrays.asList(".DS_Store", ".svn", ".git", ".gitignore");

        // Every other field is assigned before this driver is passed to the service, so the
        // service sees a configured driver.
        _rootPath = _fsSvc.getPath("/", this);
    }

    /** Whether the file name is one of the internal/metadata names excluded from listings. */
    boolean isIgnoredFileName(final String fileName) {
        return _ignoredFileNames.contains(fileName);
    }

    // ----------------------------------
    // -- OVER/RIDES --
    // ----------------------------------

    @Override
    public String toString() {
        try {
            // If formatting throws a RuntimeException, for example from the service's own
            // toString, Object's default text is returned instead.
            return String.format("IFileSystemDriver[readOnly:=%b;root:=\"%s\";service:=%s]",
                !_enableWrites, _fsRoot.getAbsolutePath(), _fsSvc);
        }
        catch (final RuntimeException any) {
            return super.toString();
        }
    }

    FsService getFileSystemService() {
        return _fsSvc;
    }

    // ---------------------------------
    // -- PUBLIC METHODS --
    // ---------------------------------

    /**
     * {@inheritDoc}
     * <p>
     * <b>NOTE</b> Instances of {@link FsDriver} always answer the same
     * top-level file system root instance.
     */
    @Override
    public IPath getRoot() {
        return _rootPath;
    }

    /**
     * Convert to a (local) file or exception.
     *
     * @param path The path to translate against this root.
     * @param requireFile Whether each element of the path must exist.
     * @return The converted file.
     * @throws FileNotFoundException if the path is deemed invalid.
     */
    /**
     * Refuses a name that is empty, starts with the separator or starts with ".." (which includes
     * names like "..x").
     */
    private static void checkName(final String n, final IPath path) throws FileNotFoundException {
        // File.separator is the host platform's separator, so the leading-separator test follows
        // the host OS; names such as "..", "..." or "" are refused for every path element.
        if (n.isEmpty()
                || n.startsWith(File.separator)
                || n.startsWith("..")) {

            throw new FileNotFoundException(
                    String.format("File name not accepted: \"%s\" in \"%s\".", n, path.getFullPath()));
        }
    }

    /**
     * With requireFile true the existence check runs after each appended element, so the first
     * missing ancestor fails at once; with false only the File is built. A root path resolves to
     * the root directory itself.
     */
    final File toFile(final IPath path, final boolean requireFile) throws FileNotFoundException {
        if (path == null) {
            throw new FileNotFoundException("Invalid path: <null>");
        }

        IFileSystemDriver pathFS = path.getDriver();
        // A path created through the proxy is resolved against the driver the proxy wraps, so the
        // identity test below accepts it.
        if (pathFS instanceof ProxyFsDriver) {
            pathFS = ((ProxyFsDriver)pathFS).toDriver();
        }

        // Reference comparison: a path from another FsDriver instance is refused even if both
        // share the same host root.
        if (pathFS != this) {
            throw new FileNotFoundException("Invalid path: \"" + path + "\" (different filesystem).");
        }

        File f = _fsRoot;
        // Checked per call because the host directory can disappear after construction; a warning
        // is logged and the caller gets FileNotFoundException.
        if (!f.isDirectory()) {
            _fsSvc.getLogger().warn("Virtual file system root is not a directory: " + f.getAbsolutePath());
            throw new FileNotFoundException("Virtual file system root unavailable.");
        }

        if (!path.isRoot()) {
            final Iterator<IPath> iterator
                = path.getFoldersFromRoot().iterator();

            assert iterator.hasNext()
                    : "required ${_fsRoot} as first element from iterator";

            // The first folder is the root path, which maps to the root directory itself and not
            // to a segment. For "/a/b/c.txt" the folders are [root, a, b], so the loop appends a
            // then b, and c.txt is appended after the loop.
            iterator.next(); // skip _fsRoot

            while (iterator.hasNext()) {
                final IPath p = iterator.next();
                final String n = p.getFileName();

                checkName(n, path);
                f = new File(f, n);

                if (requireFile && !f.exists()) {
                    throw new FileNotFoundException(String.format("File not found: \"%s\".", path.getFullPath()));
                }
            }

            // The path's own name is appended last, after all its folders, and passes the same
            // name check.
            final String name = path.getFileName();
            checkName(name, path);
            f = new File(f, name);

            if (requireFile && !f.exists()) {
                throw new FileNotFoundException(String.format("File not found: \"%s\".", path.getFullPath()));
            }
        }

        return f;
    }

    /**
     * {@inheritDoc}
     * <p>
     * <b>Converts</b> to {@link File} and {@link Path}
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T as(final IPath path, final Class<T> asType) {
        // Only File and Path are supported; any other type gives null rather than an error.
        // Conversion uses requireFile false, so a path that does not exist yet still converts.
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(asType, "asType");
        if (!asType.equals(File.class)
        && !asType.equals(Path.class)) {
            return null;
        }

        try {
            final File f = toFile(path, false);
            return asType.equals(Path.class) ? (T)f.toPath() : (T)f;
        }
        catch (final IOException failedToConvert) {
            _fsSvc.getLogger().warn("Cannot convert to {}: {}", asType.getName(), path);
        }

        return null;
    }

    @Override
    public <T> boolean is(final IPath path, final Class<T> ofType) {
        // True exactly when as converts. For File or Path this holds even for a path with no file
        // behind it.
        return as(path, ofType) != null;
    }

    @Override
    public List<IPath> list(final IPath forPath) {
        final File dir;

        try {
            // requireFile true, so a missing folder surfaces as FileSystemException with the
            // FileNotFoundException as cause.
            dir = toFile(forPath, true);
        }
        catch (final FileNotFoundException notFound) {
            throw new FileSystemException("Cannot list " + forPath + ": " + notFound, notFound);
        }

        if (!dir.isDirectory()) {
            throw new FileSystemException("Cannot list " + forPath);
        }

        // listFiles returns null when the directory cannot be read; that is treated like an empty
        // folder.
        final File files[] = dir.listFiles();
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        // Prefix for child paths: the root gives "/", and "/a" gives "/a/", so child "x" becomes
        // "/a/x".
        final String fullPath
            = forPath.isRoot() ? "/" : forPath.getFullPath() + '/';

        final List<IPath> paths = new ArrayList<>(files.length);
        for (final File f : files) {
            final String n = f.getName();

            if (n.isEmpty()
            || isIgnoredFileName(n)) {
                continue;
            }

            // Skips entries starting with '/' and the exact name ".."; other dot-names such as
            // ".profile" are kept unless ignored above.
            final char c = n.charAt(0);
            if ('/' == c
            || ( '.' == c
                  && 2 == n.length()
                  && '.' == n.charAt(1)) ) {

                continue;
            }

            // Order follows listFiles, which the JDK does not guarantee to be sorted.
            paths.add(_fsSvc.getPath(fullPath + n, this));
        }

        return paths;
    }

    @Override
    public boolean isHidden(final IPath path) {
        // A null path and the root are never hidden.
        if (path == null
        ||  path.isRoot()) {
            return false;
        }

        final String fileName = path.getFileName();
        // A leading dot decides without touching the host. Otherwise File.isHidden decides, and a
        // missing path yields false.
        if (fileName.length() < 1
        || ('.' == fileName.charAt(0))) {
            // Node is hidden by convention.
            return true;
        }

        try {
            return toFile(path, true).isHidden();
        }
        catch (final FileNotFoundException cannotDetermine) {
            return false;
        }
    }

    @Override
    public boolean isFile(final IPath path) {
        // A null, foreign, refused or missing path all give false, because toFile throws
        // FileNotFoundException for each.
        try {
            return toFile(path, true).isFile();
        }
        catch (final FileNotFoundException cannotDetermine) {
            return false;
        }
    }

    @Override
    public boolean isFolder(final IPath path) {
        try {
            return toFile(path, true).isDirectory();
        }
        catch (final FileNotFoundException cannotDetermine) {
            return false;
        }
    }

    @Override
    public boolean isFileSystem(final IPath path) {
        // This driver never reports a path as a nested file system.
        return false;
    }

    private String messageWatchUsingProxy(final IPath path) {
        if (path == null) {
            return String.format(
                "FileWatcher can only be created using proxy %s:%s. NOTE: supplied path was null."
                , IFileSystemDriver.class.getSimpleName(), ProxyFsDriver.class.getName());
        }

        return String.format(
            "FileWatcher for path \"%s\" can only be created using proxy %s:%s."
            , path.getFullPath()
            , IFileSystemDriver.class.getSimpleName(), ProxyFsDriver.class.getName());
    }

    @Override
    public boolean isWatchable(final IPath path) {
        // Always answers false. A null path always logs a warning; a non-null path logs, at warn
        // level, only when debug is enabled.
        final Logger log = _fsSvc.getLogger();
        if (path == null) {
            log.warn(messageWatchUsingProxy(null));
        }
        else if (log.isDebugEnabled()) {
            log.warn(messageWatchUsingProxy(path));
        }

        return false;
    }

    @Override
    public IFileWatcher getWatcher(final IPath path) {
        // Watchers are never created here; callers must go through ProxyFsDriver.
        throw new FileSystemException(messageWatchUsingProxy(path));
    }

    IHostConnector getEnvironment() {
        return _fsSvc.getEnvironment();
    }

    // ----------------------------------
    // -- I/O --
    // ----------------------------------

    @Override
    public boolean isReadable(final IPath path) {
        try {
            // requireFile false, so a missing file is still resolved and File.canRead answers
            // false for it.
            return toFile(path, false).canRead();
        }
        catch (final FileNotFoundException cannotDetermine) {
            return false;
        }
    }

    @Override
    public boolean isWriteable(final IPath path) {
       // Read-only is decided before any path resolution.
       if (!_enableWrites) {
           return false;
       }

        try {
            return toFile(path, false).canWrite();
        }
        catch (final FileNotFoundException cannotDetermine) {
            return false;
        }
    }

    @Override
    public long getLastModified(final IPath path) {
        try {
            // A missing or invalid path gives 0L, the same value File.lastModified gives for a
            // missing file.
            return toFile(path, true).lastModified();
        }
        catch (final FileNotFoundException cannotDetermine) {
            return 0L;
        }
    }

    @Override
    public long getFileSize(final IPath path) {
        try {
            final File f = toFile(path, true);
            // Folders and missing paths both give -1; FsPath.getFileSize treats -1 as a cue to
            // count bytes through a stream.
            return f.isFile() ? f.length() : -1L;
        }
        catch (final FileNotFoundException cannotDetermine) {
            return -1L;
        }
    }

    @Override
    public Charset getFileCharset(final IPath path) {
        // No charset is known for host files, so null is always answered.
        return null;
    }

    private void requirePathForStream(final IPath path) throws IOException {
        if (path == null) {
            // Needed before getOutputStream reads path.getFullPath() for its read-only message,
            // which comes before toFile.
            throw new IOException("Cannot access stream for null path.");
        }
    }

    @Override
    public IPath createFolder(final IPath path) throws FileSystemException {
        try {
            // Resolution runs before the read-only check, so an invalid path reports its
            // resolution error, wrapped below, even on a read-only driver.
            final Path folder = toFile(path, false).toPath();
            if (!_enableWrites) {
                throw new FileSystemException("Read-only: " + path.getFullPath());
            }
            // An existing directory returns the path unchanged, so repeated calls succeed; an
            // existing non-directory is an error.
            if (Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isDirectory(folder)) {
                    return path;
                }

                throw new FileSystemException(
                    "Cannot create folder, a file already exists with this path: " + path.getFullPath());
            }

            // createDirectories also creates any missing ancestor folders.
            Files.createDirectories(folder);
            return path;
        }
        catch (final IOException fail) {
            throw new FileSystemException("Failed to create folder, due to " + fail, fail);
        }
    }

    @Override
    public InputStream getInputStream(final IPath path) throws IOException {
        requirePathForStream(path);
        // requireFile true, so a missing file fails in toFile before any stream is opened.
        return new FileInputStream(toFile(path, true));
    }

    @Override
    public OutputStream getOutputStream(final IPath path) throws IOException {
        requirePathForStream(path);

        if (!_enableWrites) {
            throw new IOException("Read-only: " + path.getFullPath());
        }

        // requireFile false lets a new file be created; FileOutputStream truncates an existing
        // file and fails with FileNotFoundException when the parent folder is missing.
        return new FileOutputStream(toFile(path, false));
    }

}
