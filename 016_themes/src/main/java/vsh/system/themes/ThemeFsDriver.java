/*
 * Presents the attached theme packs as one read-only file system whose root lists a folder per
 * pack. Each query on a deeper path goes through toSystemPath to the template system that holds
 * the pack, and the answer comes from that system's driver. Paths that map to nothing read as
 * absent: false, 0, -1, null or FileNotFoundException. Writes, folder creation and watchers are
 * refused. The pack lookup reads ThemeService's package map and ThemePackDescriptor.toSystem on
 * every call, so a pack detached between calls is gone from the next answer.
 */
package vsh.system.themes;

import fr.alnetix.jalvelix.api.fs.FileSystemException;
import fr.alnetix.jalvelix.api.fs.IFileSystemDriver;
import fr.alnetix.jalvelix.api.fs.IFileSystemService;
import fr.alnetix.jalvelix.api.fs.IFileWatcher;
import fr.alnetix.jalvelix.api.fs.IPath;
import fr.alnetix.jalvelix.api.themes.ITemplateSystem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Read-only file system over the attached theme packs. The root lists one folder per attached
 * pack; any path below "/<pack>" is answered, under the same full path, by the file system driver
 * of the template system that holds the pack.
 */
final class ThemeFsDriver implements IFileSystemDriver {

    private final ThemeService _themeSvc;
    private final IFileSystemService _fsSvc;
    private final IPath _root;

    ThemeFsDriver(ThemeService themeService, IFileSystemService fileSystemService) {
        assert themeService != null : "required themeService:ThemeService";
        assert fileSystemService != null : "required fileSystemService:IFileSystemService";
        this._themeSvc = themeService;
        this._fsSvc = fileSystemService;
        // Built once with this driver, so getRoot hands out the same path object on every call.
        this._root = fileSystemService.getPath("/", this);
    }

    /**
     * The same path in the driver of the template system holding the pack named by the first
     * segment. Null for the root and for packs that are not attached.
     */
    private IPath toSystemPath(IPath path) {
        if (path.isRoot()) return null;

        // getFoldersFromRoot() starts with the root, so the pack folder is its second entry, or
        // the path itself when it is "/<pack>".
        List<IPath> folders = path.getFoldersFromRoot();
        // Example: for "/simple/style/a.css" the folders are "/", "/simple" and "/simple/style",
        // so the name is "simple". For "/simple" the list holds only the root, so the path's own
        // file name gives "simple".
        String tpName = folders.size() > 1 ? folders.get(1).getFileName() : path.getFileName();
        ThemePackDescriptor tpDesc = this._themeSvc._templatePackageMap.get(tpName);
        // Null when the name is not in the map, when the pack has no system name, or when that
        // system no longer holds the pack; each of these makes the path unanswerable.
        ITemplateSystem ts = null != tpDesc ? tpDesc.toSystem(this._themeSvc) : null;
        if (null == ts) return null;

        return this._fsSvc.getPath(path.getFullPath(), ts.getFileSystemDriver());
    }

    @Override
    public IPath getRoot() {
        return this._root;
    }

    @Override
    public <T> T as(IPath path, Class<T> asType) {
        IPath systemPath = this.toSystemPath(path);
        return null != systemPath ? systemPath.as(asType) : null;
    }

    @Override
    public <T> boolean is(IPath path, Class<T> ofType) {
        IPath systemPath = this.toSystemPath(path);
        return null != systemPath && systemPath.is(ofType);
    }

    @Override
    public List<IPath> list(IPath path) {
        if (path.isRoot()) {
            List<IPath> paths = new ArrayList<>();
            for (ThemePackDescriptor tpDesc : this._themeSvc._templatePackageMap.values()) {
                // Packs whose system is gone or no longer holds them are left out, so the listing
                // matches what toSystemPath answers for each entry.
                if (null != tpDesc.toSystem(this._themeSvc)) {
                    paths.add(this._fsSvc.getPath('/' + tpDesc.getPackageName(), this));
                }
            }
            return paths;
        }

        IPath systemPath = this.toSystemPath(path);
        if (null == systemPath) return Collections.emptyList();

        // The system driver lists paths of its own; they are handed back as paths of this driver.
        List<IPath> systemPaths = systemPath.listPaths();
        List<IPath> paths = new ArrayList<>(systemPaths.size());
        for (IPath p : systemPaths) {
            // Each child is rebuilt on this driver, so later calls on a listed path come back here
            // and are resolved again, not sent straight to the template system's driver.
            paths.add(this._fsSvc.getPath(p.getFullPath(), this));
        }
        return paths;
    }

    @Override
    public boolean isHidden(IPath path) {
        IPath systemPath = this.toSystemPath(path);
        return null != systemPath && systemPath.isHidden();
    }

    @Override
    public boolean isFile(IPath path) {
        IPath systemPath = this.toSystemPath(path);
        return null != systemPath && systemPath.isFile();
    }

    @Override
    public boolean isFolder(IPath path) {
        // The root has no template system behind it. Without this check toSystemPath returns null
        // for it, and the root would not read as a folder.
        if (path.isRoot()) return true;
        IPath systemPath = this.toSystemPath(path);
        return null != systemPath && systemPath.isFolder();
    }

    @Override
    public IPath createFolder(IPath path) throws FileSystemException {
        throw new FileSystemException("Cannot create folder: " + path);
    }

    @Override
    public boolean isFileSystem(IPath path) {
        return false;
    }

    @Override
    public boolean isWatchable(IPath path) {
        return false;
    }

    @Override
    public IFileWatcher getWatcher(IPath path) {
        // isWatchable is false for every path, so a caller that checks it first does not reach
        // this throw.
        throw new FileSystemException("Cannot create watcher for " + path.getFullPath());
    }

    @Override
    public boolean isReadable(IPath path) {
        IPath systemPath = this.toSystemPath(path);
        return null != systemPath && systemPath.isReadable();
    }

    @Override
    public boolean isWriteable(IPath path) {
        return false;
    }

    @Override
    public long getLastModified(IPath path) {
        IPath systemPath = this.toSystemPath(path);
        // 0 for any unmapped path, the root included.
        return null != systemPath ? systemPath.getLastModified() : 0L;
    }

    @Override
    public long getFileSize(IPath path) {
        IPath systemPath = this.toSystemPath(path);
        // -1 rather than 0 for unmapped paths, so a caller can tell an absent file from an empty
        // one.
        return null != systemPath ? systemPath.getFileSize() : -1L;
    }

    @Override
    public Charset getFileCharset(IPath path) {
        IPath systemPath = this.toSystemPath(path);
        return null != systemPath ? systemPath.getFileCharset() : null;
    }

    @Override
    public InputStream getInputStream(IPath path) throws IOException {
        IPath systemPath = this.toSystemPath(path);
        // An unmapped path, the root among them, surfaces as FileNotFoundException carrying the
        // full path.
        if (null == systemPath) throw new FileNotFoundException(path.getFullPath());
        return systemPath.getInputStream();
    }

    @Override
    public OutputStream getOutputStream(IPath path) throws IOException {
        throw new IOException("Cannot get output stream for " + path.getFullPath());
    }

}
