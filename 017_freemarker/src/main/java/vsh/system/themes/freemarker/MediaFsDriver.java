/*
 * Exposes a media base's directory as a read-only file system driver, mapping each IPath it issued
 * onto a java.io.File under the base's media path. Every query goes through toFile, which walks
 * the path's segments from the root and rejects paths from another driver and segment names that
 * could step outside the media directory. Query methods turn a FileNotFoundException into a
 * neutral result (false, 0, -1 or null), while folder creation, watchers and output streams always
 * throw. The base is held weakly, so once it is collected or its media path is null, every
 * resolution fails.
 */
package vsh.system.themes.freemarker;

import fr.alnetix.jalvelix.api.fs.FileSystemException;
import fr.alnetix.jalvelix.api.fs.IFileSystemDriver;
import fr.alnetix.jalvelix.api.fs.IFileSystemService;
import fr.alnetix.jalvelix.api.fs.IFileWatcher;
import fr.alnetix.jalvelix.api.fs.IPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Media file driver.
 */
public class MediaFsDriver implements IFileSystemDriver {
    /**
     * Weak so the driver does not keep the media base alive; toFile reports "Media path
     * unavailable" once it is gone.
     */
    private final WeakReference<IMediaBase> _base;
    private final IFileSystemService _fsSvc;
    private final IPath _rootPath;

    MediaFsDriver(final IMediaBase base, final IFileSystemService fileSystemService) {
        assert fileSystemService != null : "required IFileSystemService";
        assert base != null : "required IMediaBase";
        _base = new WeakReference<>(base);
        _fsSvc = fileSystemService;
        _rootPath = fileSystemService.getPath("/", this);

        try {
            // Resolved with requireFile false, so a missing media directory is caught by
            // isDirectory returning false rather than by toFile.
            final boolean isDir = toFile(_rootPath, false).isDirectory();
            if (!isDir)
                throw new FileSystemException("Not a directory: " + base.getMediaPath());
        } catch (final FileNotFoundException e) {
            throw new FileSystemException("Not a directory: " + base.getMediaPath(), e);
        }
    }

    @Override
    public IPath getRoot() {
        return _rootPath;
    }

    /**
     * Resolves a path to a File under the media path; with requireFile set, each intermediate
     * folder and the final entry must exist, failing at the first missing one.
     */
    final File toFile(IPath path, final boolean requireFile) throws FileNotFoundException {
        if (path == null)
            throw new FileNotFoundException("Invalid path: <null>");
        if (path.getDriver() != this)
            throw new FileNotFoundException("Invalid path: \"" + path + "\" (different filesystem).");
        File f = null;

        final IMediaBase base = _base.get();
        if (base != null) {
            final String basePath = base.getMediaPath();
            if (basePath != null) {
                f = new File(basePath);
            }
        }

        if (f == null)
            throw new FileNotFoundException("Media path unavailable: " + base);

        // The root maps to the media directory itself and skips the existence checks even when
        // requireFile is set.
        if (!path.isRoot()) {
            final Iterator<IPath> iterator = path.getFoldersFromRoot().iterator();
            assert iterator.hasNext() : "required root path as first element from iterator";
            // The first element stands for the root, already represented by the media directory in
            // f.
            iterator.next(); // root

            while (iterator.hasNext()) {
                final IPath p = iterator.next();
                final String n = p.getFileName();

                // prevent path escaping
                if (n.isEmpty() || n.startsWith(File.separator) || n.startsWith(".."))
                    throw new FileNotFoundException(String.format("File name not accepted: \"%s\" in \"%s\".", n, path.getFullPath()));

                f = new File(f,  n);

                if (requireFile && !f.exists())
                    throw new FileNotFoundException(String.format("File not found: \"%s\".", path.getFullPath()));
            }

            // The path's own name is appended after its parent folders; unlike folder names it is
            // not tested for being empty.
            final String name = path.getFileName();

            // prevent path escaping
            if (name.startsWith(File.separator) || name.startsWith(".."))
                throw new FileNotFoundException(String.format("File name not accepted: \"%s\" in \"%s\".", name, path.getFullPath()));

            f = new File(f, name);

            if (requireFile && !f.exists())
                throw new FileNotFoundException(String.format("File not found: \"%s\".", path.getFullPath()));
        }

        return f;
    }

    @Override
    public <T> T as(final IPath path, final Class<T> asType) {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(asType, "asType");
        // Only File and Path are supported; existence is not required, so a missing entry still
        // yields a File, while an unresolvable path or any other type gives null.
        if (asType.equals(File.class) || asType.equals(Path.class)) {
            try {
                final File f = toFile(path, false);
                return asType.equals(Path.class) ? (T) f.toPath() : (T) f;
            } catch (final IOException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public <T> boolean is(final IPath path, final Class<T> ofType) {
        // True exactly when as() can produce the requested type, so it is false for any type other
        // than File and Path.
        return as(path, ofType) != null;
    }

    @Override
    public List<IPath> list(final IPath path) {
        File dir;
        try {
            dir = toFile(path, true);
        } catch (final FileNotFoundException e) {
            throw new FileSystemException("Cannot list " + path + ": " + e, e);
        }

        if (!dir.isDirectory())
            throw new FileSystemException("Cannot list " + path);

        final File[] files = dir.listFiles();

        // listFiles returns null on an I/O error; that case and an empty folder both give an empty
        // list.
        if (files == null || files.length == 0)
            return Collections.emptyList();

        // Children are named by joining strings, e.g. "/a" plus "x.txt" becomes "/a/x.txt", and
        // the root "/" plus "x.txt" becomes "/x.txt".
        final String fullPath = path.isRoot() ? "/" : path.getFullPath() + '/';
        final List<IPath> paths = new ArrayList<>(files.length);

        for (final File f : files) {
            final String n = f.getName();
            if (!n.isEmpty()) {
                final char c = n.charAt(0);
                // Drops names starting with '/' and the exact name ".."; "." and dot-prefixed
                // names such as ".cache" are still listed.
                if ('/' != c && ('.' != c || 2 != n.length() || '.' != n.charAt(1))) {
                    paths.add(_fsSvc.getPath(fullPath + n, this));
                }
            }
        }

        return paths;
    }

    @Override
    public boolean isHidden(final IPath path) {
        if (path == null || path.isRoot())
            return false;
        final String fileName = path.getFileName();
        // Dot-prefixed names count as hidden without touching the disk; other names defer to the
        // OS hidden flag, and a missing entry is reported as not hidden.
        if (fileName.isEmpty() || '.' == fileName.charAt(0))
            return true;
        try {
            return toFile(path, true).isHidden();
        } catch (final FileNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isFile(final IPath path) {
        try {
            return toFile(path, true).isFile();
        } catch (final FileNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isFolder(final IPath path) {
        try {
            return toFile(path, true).isDirectory();
        } catch (final FileNotFoundException e) {
            return false;
        }
    }

    @Override
    public IPath createFolder(final IPath path) throws FileSystemException {
        // immutable driver
        throw new FileSystemException("Cannot create folder: " + path);
    }

    @Override
    public boolean isFileSystem(final IPath dir) {
        return false;
    }

    @Override
    public boolean isWatchable(final IPath dir) {
        return false; // isWriteable is also false
    }

    @Override
    public IFileWatcher getWatcher(final IPath dir) {
        throw new FileSystemException("Cannot create watcher for " + dir.getFullPath());
    }


    @Override
    public boolean isReadable(final IPath path) {
        try {
            // Resolved without requiring existence; canRead then returns false for a missing
            // entry.
            return toFile(path, false).canRead();
        } catch (final FileNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isWriteable(final IPath path) {
        // immutable driver
        return false;
    }

    @Override
    public long getLastModified(final IPath path) {
        try {
            return toFile(path, true).lastModified();
        } catch (final FileNotFoundException e) {
            // Unresolvable paths report 0, matching what File.lastModified returns for a missing
            // file.
            return 0l;
        }
    }

    @Override
    public long getFileSize(final IPath path) {
        try {
            final File f = toFile(path, true);
            // Folders and other non-regular entries report -1, the same value as an unresolvable
            // path.
            if (!f.isFile())
                return -1l;
            return f.length();
        } catch (final FileNotFoundException e) {
            return -1l;
        }
    }

    @Override
    public Charset getFileCharset(IPath path) {
        return null;
    }

    @Override
    public InputStream getInputStream(IPath path) throws IOException {
        // A FileNotFoundException from toFile reaches the caller as the declared IOException.
        return new FileInputStream(toFile(path, true));
    }

    @Override
    public OutputStream getOutputStream(IPath path) throws IOException {
        // immutable driver
        throw new IOException("Cannot get output stream for " + path.getFullPath());
    }

    @Override
    public String toString() {
        try {
            // Falls back to the default form when listing the root throws a runtime exception,
            // such as a FileSystemException after the base is gone.
            return "MediaFileSystem" + getRoot().listPaths();
        } catch (final RuntimeException e) {
            return super.toString();
        }
    }
}
