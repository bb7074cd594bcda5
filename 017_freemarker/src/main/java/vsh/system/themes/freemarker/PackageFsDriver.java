/*
 * Presents the template system as a read-only virtual file tree. The root stands for the template
 * system and each first-level folder is a theme pack holding its templates plus a "media" and a
 * "style" folder. Under "style" are style packs, each holding style sheets and its own "media"
 * folder. Most calls classify the path with a new PathAttributes and dispatch on the result. Media
 * paths are rewritten into paths of a per-package MediaFsDriver, created lazily and cached under
 * one lock. Template and style sheet bytes are read from files in the package's contents
 * directory, and every write, folder creation or watch request fails or reports false.
 */
package vsh.system.themes.freemarker;

import fr.alnetix.jalvelix.api.fs.FileSystemException;
import fr.alnetix.jalvelix.api.fs.IFileSystemDriver;
import fr.alnetix.jalvelix.api.fs.IFileSystemService;
import fr.alnetix.jalvelix.api.fs.IFileWatcher;
import fr.alnetix.jalvelix.api.fs.IPath;
import fr.alnetix.jalvelix.api.themes.IStylePackage;
import fr.alnetix.jalvelix.api.themes.IStyleSheet;
import fr.alnetix.jalvelix.api.themes.ITemplateFile;
import fr.alnetix.jalvelix.api.themes.ITemplatePackage;
import fr.alnetix.jalvelix.api.themes.ITemplateSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

public class PackageFsDriver implements IFileSystemDriver {

    /**
     * Holds "ftl" without the leading dot, the form that is compared with path.getFileExtension()
     * in is and isHidden.
     */
    static final String FTL_EXTENSION=".ftl".substring(1);
    private final FmTemplateSystem _ts;
    private final IFileSystemService _fsSvc;
    private final IPath _root;
    /**
     * Guards both WeakHashMaps, which are not synchronized themselves, so that each package gets
     * at most one cached media driver.
     */
    private final Object _lock;
    /**
     * Maps each theme pack to the MediaFsDriver serving its "media" folder; the keys are held
     * weakly, so an entry can go once its package is otherwise unreachable.
     */
    private final WeakHashMap<ITemplatePackage, MediaFsDriver> _themePackMediaFsMap;
    private final WeakHashMap<IStylePackage, MediaFsDriver> _stylePackMediaFsMap;

    PackageFsDriver(FmTemplateSystem templateSystem, IFileSystemService fileSystemService) {
        assert templateSystem!=null : "required templateSystem:ITemplateSystem";
        assert fileSystemService!=null : "required fileSystemService:IFileSystemService";
        _lock=new Object();
        _ts=templateSystem;
        _fsSvc=fileSystemService;
        // The root is bound to this driver, like every path built below with `this`, so calls on
        // these paths come back here.
        _root=fileSystemService.getPath("/", this);
        _themePackMediaFsMap=new WeakHashMap<>(8);
        _stylePackMediaFsMap=new WeakHashMap<>(8);
    }

    @Override
    public IPath getRoot() {
        return _root;
    }

    @Override
    public <T> boolean is(IPath path, Class<T> ofType) {
        // Decides by depth, where getFoldersFromRoot counts the root and excludes the path itself:
        // "/" has 0 folders, "/blue" has 1, "/blue/page.ftl" has 2, "/blue/style/dark" has 3 and
        // "/blue/style/dark/main.css" has 4. isAssignableFrom makes any supertype match too, so
        // asking for Object.class at "/" is true.
        if (path==null||ofType==null) return false;
        final List<IPath> folders=path.getFoldersFromRoot();
        switch(folders.size()){
            case 0:
                return ofType.isAssignableFrom(ITemplateSystem.class);
            case 1:
                return ofType.isAssignableFrom(ITemplatePackage.class)&&_ts.getTemplatePackage(path.getFileName())!=null;
            case 2:
                // Unlike as, this depth also requires the "ftl" extension and an existing backing
                // file checked through isFile.
                return ofType.isAssignableFrom(ITemplateFile.class)&&FTL_EXTENSION.equals(path.getFileExtension())&&isFile(path);
            case 3:
                if (ofType.isAssignableFrom(IStylePackage.class)) {
                    final String themePackName = folders.get(1).getFileName();
                    final String segment = folders.get(2).getFileName();
                    final String stylePackName = path.getFileName();
                    // At depths 3 and 4, index 1 names the theme pack and index 2 must be the
                    // literal "style" segment; "/blue/media/x" therefore is never a style pack.
                    if ("style".equals(segment)) {
                        final ITemplatePackage tp=_ts.getTemplatePackage(themePackName);
                        return tp!=null&&tp.getStylePackage(stylePackName)!=null; }
                }
                return false;
            case 4:
                if (ofType.isAssignableFrom(IStyleSheet.class)) {
                    final String themePackName = folders.get(1).getFileName();
                    final String segment = folders.get(2).getFileName();
                    final String stylePackName = folders.get(3).getFileName();
                    final String styleSheetName = path.getFileName();
                    if ("style".equals(segment)) {
                        final ITemplatePackage tp=_ts.getTemplatePackage(themePackName);
                        final IStylePackage sp=tp!=null ? tp.getStylePackage(stylePackName) : null;
                        return sp!=null&&sp.getStyleSheet(styleSheetName)!=null; }
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public <T> T as(IPath path, Class<T> asType) {
        // Uses the same depth scheme as is, but returns the object itself through an unchecked
        // cast, or null when the type does not fit or a lookup finds nothing.
        if (asType==null||path==null) return null;
        final List<IPath> folders=path.getFoldersFromRoot();
        switch(folders.size()){
            case 0:
                return asType.isAssignableFrom(ITemplateSystem.class) ? (T) _ts : null;
            case 1:
                return asType.isAssignableFrom(ITemplatePackage.class) ? (T) _ts.getTemplatePackage(path.getFileName()) : null;
            case 2:
                if (asType.isAssignableFrom(ITemplateFile.class)) {
                    // At depth 2 the parent folder name picks the pack, so "/blue/page.ftl" asks
                    // pack "blue" for template "page.ftl", with no extension check.
                    final ITemplatePackage tp=_ts.getTemplatePackage(path.getFolderName());
                    return tp!=null ? (T) tp.getTemplate(path.getFileName()) : null;
                }
                return null;
            case 3:
                if (asType.isAssignableFrom(IStylePackage.class)) {
                    final String themePackName = folders.get(1).getFileName();
                    final String segment = folders.get(2).getFileName();
                    final String stylePackName = path.getFileName();
                    if ("style".equals(segment)) {
                        final ITemplatePackage tp=_ts.getTemplatePackage(themePackName);
                        return tp!=null ? (T) tp.getStylePackage(stylePackName) : null; }
                }
                return null;
            case 4:
                if (asType.isAssignableFrom(IStyleSheet.class)) {
                    final String themePackName = folders.get(1).getFileName();
                    final String segment = folders.get(2).getFileName();
                    final String stylePackName = folders.get(3).getFileName();
                    final String styleSheetName = path.getFileName();
                    if ("style".equals(segment)) {
                        final ITemplatePackage tp=_ts.getTemplatePackage(themePackName);
                        final IStylePackage sp=tp!=null ? tp.getStylePackage(stylePackName)  : null;
                        return sp!=null ? (T) sp.getStyleSheet(styleSheetName) : null; }
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Empty names, names starting with '.' and .ftl files are hidden.
     */
    @Override
    public boolean isHidden(final IPath path) {
        // The root is handled first and is never hidden.
        if (path.isRoot()) return false;
        final String name = path.getFileName();
        final String extn=path.getFileExtension();
        // For example ".cache" and "page.ftl" are hidden, while "media" and "style" are not.
        return name.isEmpty()||'.'==name.charAt(0)||FTL_EXTENSION.equals(extn);
    }

    @Override
    public List<IPath> list(IPath path) {
        // The order of checks matters because the media tests must run before anything treats the
        // path as a plain folder. A media folder and any path inside it are both translated into
        // the media driver's tree, listed there, and then mapped back under the package prefix.
        final PathAttributes pa=new PathAttributes(path, _ts);
        if (pa.isTemplateSystemPath()) return listThemePacks();
        if (pa.isThemePackPath()) return listThemePackContents(pa.getTemplatePackage());
        if (pa.isThemeMediaFolder()||pa.isThemeMediaPath()) return convertMediaPathsToPackagePaths(toThemeMediaPath(path).listPaths(), pa.getTemplatePackage(), null);
        if (pa.isThemeStyleFolder()) return listStylePacks(pa.getTemplatePackage());
        if (pa.isStylePackPath()) return listStylePackContents(pa.getStylePackage());
        if (pa.isStyleMediaFolder()||pa.isStyleMediaPath()) return convertMediaPathsToPackagePaths(toStyleMediaPath(path).listPaths(), pa.getTemplatePackage(), pa.getStylePackage());
        return Collections.emptyList();
    }

    List<IPath> convertMediaPathsToPackagePaths(List<IPath> mediaPaths, FmTemplatePackage themePack, FmStylePackage stylePack) {
        // Returns the shared empty list without a theme pack or when there is nothing to convert;
        // a non-null style pack must belong to the given theme pack.
        if (themePack==null||mediaPaths.isEmpty()) return Collections.emptyList();
        final boolean withStylePack=stylePack!=null;
        final String themePackName=themePack.getPackageName();
        final String stylePackName=withStylePack ? stylePack.getPackageName() : null;
        assert !withStylePack||stylePack.getTemplatePackage()==themePack;
        // The capacity is only an allocation estimate; the builder grows if it is short.
        StringBuilder prefixBuilder=new StringBuilder(themePackName.length()+(withStylePack ? stylePackName.length()+5+"style".length() : 3)+"media".length());
        prefixBuilder.append('/').append(themePackName);
        if (withStylePack) prefixBuilder.append('/').append("style").append('/').append(stylePackName);
        prefixBuilder.append('/').append("media");
        final String prefix=prefixBuilder.toString();
        final List<IPath> converted=new ArrayList<>(mediaPaths.size());
        // Each media path's full path is appended to the prefix, so "/img/a.png" in theme "blue"
        // becomes "/blue/media/img/a.png", or "/blue/style/dark/media/img/a.png" with style pack
        // "dark".
        for (IPath mp : mediaPaths) converted.add(_fsSvc.getPath(prefix+mp.getFullPath(), this));
        return converted;
    }

    IPath toThemeMediaPath(IPath path) {
        assert path!=null;
        final List<IPath> folders=path.getFoldersFromRoot();
        // Needs at least the root and the theme pack folder, as in "/blue/media" or
        // "/blue/media/img/a.png".
        assert folders.size()>=2;
        final String themePackName=folders.get(1).getFileName();
        final FmTemplatePackage themePack=(FmTemplatePackage) _ts.getTemplatePackage(themePackName);
        // Throws FileSystemException when the named theme pack is gone, rather than returning
        // null, so callers such as isFile see an exception.
        if (themePack==null) throw new FileSystemException("Theme pack unavailable: "+themePackName);
        MediaFsDriver driver;
        synchronized(_lock) {
            // Read under the lock so that two threads cannot each create and store a driver for
            // the same package, and the map is never read while another thread changes it.
            driver=_themePackMediaFsMap.get(themePack);
            if (driver==null) {
                driver=new MediaFsDriver(themePack, _fsSvc);
                _themePackMediaFsMap.put(themePack, driver); } }

        final String prefix=new StringBuilder(themePackName.length()+"media".length()+2).append('/').append(themePackName).append('/').append("media").toString();
        // Strips "/blue/media" from the full path, so "/blue/media/img/a.png" becomes
        // "/img/a.png". The media folder itself leaves an empty string, which is mapped to "/",
        // the media driver's root.
        String mediaFsPath=path.getFullPath().substring(prefix.length());
        if (mediaFsPath.isEmpty()) mediaFsPath="/";
        return _fsSvc.getPath(mediaFsPath, driver);
    }

    IPath toStyleMediaPath(IPath path) {
        assert path!=null;
        final List<IPath> folders=path.getFoldersFromRoot();
        // Needs the root, theme pack, "style" and style pack folders; the segment at index 2 is
        // not checked here and is trusted from PathAttributes.
        assert folders.size()>=4;
        final String themePackName=folders.get(1).getFileName();
        final FmTemplatePackage themePack=(FmTemplatePackage) _ts.getTemplatePackage(themePackName);
        if (themePack==null) throw new FileSystemException("Theme pack unavailable: "+themePackName);
        final String stylePackName=folders.get(3).getFileName();
        final FmStylePackage stylePack=(FmStylePackage) themePack.getStylePackage(stylePackName);
        // A missing theme pack or style pack each raises FileSystemException, naming the path that
        // could not be resolved.
        if (stylePack==null) throw new FileSystemException("Style pack unavailable: "+themePackName+'/'+stylePackName);
        MediaFsDriver driver;
        synchronized(_lock) {
            // Same lazy creation under the lock as for theme packs, but cached per style pack in
            // the second map.
            driver=_stylePackMediaFsMap.get(stylePack);
            if (driver==null) {
                driver=new MediaFsDriver(stylePack, _fsSvc);
                _stylePackMediaFsMap.put(stylePack, driver); } }

        final String prefix=new StringBuilder(themePackName.length()+"style".length()+stylePackName.length()+"media".length()+4).append('/').append(themePackName).append('/').append("style").append('/').append(stylePackName).append('/').append("media").toString();
        // Strips "/blue/style/dark/media", so "/blue/style/dark/media/bg.png" becomes "/bg.png",
        // and the folder itself becomes "/".
        String mediaFsPath=path.getFullPath().substring(prefix.length());
        if (mediaFsPath.isEmpty()) mediaFsPath="/";
        return _fsSvc.getPath(mediaFsPath, driver);
    }

    private List<IPath> listThemePacks() {
        final List<ITemplatePackage> packs=_ts.getTemplatePackages();
        if (packs.isEmpty()) return Collections.emptyList();
        final List<IPath> paths=new ArrayList<>(packs.size());
        // One child per registered pack, named "/" plus the pack name, for example "/blue".
        for (ITemplatePackage tp : packs) paths.add(_fsSvc.getPath('/'+tp.getPackageName(), this));
        return paths;
    }

    private List<IPath> listThemePackContents(FmTemplatePackage themePack) {
        if (themePack==null) return Collections.emptyList();
        final String themePackName=themePack.getPackageName();
        final String prefix=new StringBuilder(themePackName.length()+2).append('/').append(themePackName).append('/').toString();
        final List<ITemplateFile> templates=themePack.getTemplates();
        // The "media" and "style" folders are always listed first, then each template by name, for
        // example "/blue/media", "/blue/style", "/blue/page.ftl".
        final List<IPath> paths=new ArrayList<>(2+templates.size());
        paths.add(_fsSvc.getPath(prefix+"media", this));
        paths.add(_fsSvc.getPath(prefix+"style", this));
        for (ITemplateFile t : templates) paths.add(_fsSvc.getPath(prefix+t.getName(), this));
        return paths;
    }

    private List<IPath> listStylePacks(FmTemplatePackage themePack) {
        if (themePack==null) return Collections.emptyList();
        final String themePackName=themePack.getPackageName();
        final String prefix=new StringBuilder(themePackName.length()+"style".length()+3).append('/').append(themePackName).append('/').append("style").append('/').toString();
        final List<IStylePackage> stylePacks=themePack.getStylePackages();
        // A theme pack without style packs yields the empty list, even though its "style" folder
        // is still listed and reported as a folder.
        if (stylePacks.isEmpty()) return Collections.emptyList();
        final List<IPath> paths=new ArrayList<>(stylePacks.size());
        for (IStylePackage sp : stylePacks) paths.add(_fsSvc.getPath(prefix+sp.getPackageName(), this));
        return paths;
    }

    private List<IPath> listStylePackContents(FmStylePackage stylePack) {
        if (stylePack==null) return Collections.emptyList();
        final String themePackName=stylePack.getTemplatePackage().getPackageName();
        final String stylePackName=stylePack.getPackageName();
        final String prefix=new StringBuilder(themePackName.length()+"style".length()+stylePackName.length()+4).append('/').append(themePackName).append('/').append("style").append('/').append(stylePackName).append('/').toString();
        final List<IStyleSheet> styleSheets=stylePack.getStyleSheets();
        final List<IPath> paths=new ArrayList<>(1+styleSheets.size());
        // Lists "media" first and then each sheet, for example "/blue/style/dark/media" and
        // "/blue/style/dark/main.css".
        paths.add(_fsSvc.getPath(prefix+"media", this));
        for (IStyleSheet s : styleSheets) paths.add(_fsSvc.getPath(prefix+s.getName(), this));
        return paths;
    }

    @Override
    public boolean isFile(IPath path) {
        final PathAttributes pa=new PathAttributes(path, _ts);
        // Only paths inside a media folder are delegated to the media driver; the media folder
        // itself is not a file.
        if (pa.isThemeMediaPath()) return toThemeMediaPath(path).isFile();
        if (pa.isStyleMediaPath()) return toStyleMediaPath(path).isFile();
        return pa.isTemplateFilePath()||pa.isStyleSheetPath();
    }

    @Override
    public boolean isFolder(IPath path) {
        // The root is answered before PathAttributes is built.
        if (path.isRoot()) return true;
        final PathAttributes pa=new PathAttributes(path, _ts);
        if (pa.isThemeMediaPath()) return toThemeMediaPath(path).isFolder();
        if (pa.isStyleMediaPath()) return toStyleMediaPath(path).isFolder();
        // These are the structural folders of the tree; templates and style sheets are never
        // folders here.
        return pa.isThemePackPath()||pa.isThemeStyleFolder()||pa.isThemeMediaFolder()||pa.isStylePackPath()||pa.isStyleMediaFolder();
    }

    @Override
    public IPath createFolder(IPath path) throws FileSystemException {
        throw new FileSystemException("Cannot create folder: "+path);
    }

    @Override
    public boolean isFileSystem(final IPath path) {
        return false;
    }

    @Override
    public boolean isWatchable(IPath path) {
        return false;
    }

    @Override
    public IFileWatcher getWatcher(IPath path) {
        // Watching is never supported, consistent with isWatchable returning false.
        throw new FileSystemException("Cannot create watcher for "+path.getFullPath());
    }

// <editor-fold defaultstate="collapsed" desc="isReadable">
    @Override
    public boolean isReadable(final IPath path) {
        final PathAttributes pa=new PathAttributes(path, _ts);
        // Media entries defer to the media driver, while templates and sheets count as readable if
        // they resolve, even when the backing file is missing.
        if (pa.isThemeMediaPath()) return toThemeMediaPath(path).isReadable();
        if (pa.isStyleMediaPath()) return toStyleMediaPath(path).isReadable();
        if (pa.isTemplateFilePath()||pa.isStyleSheetPath()) return true;
        return false;
    }
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="isWriteable">

    @Override
    public boolean isWriteable(final IPath path) {
        return false;
    }
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="getLastModified">

    @Override
    public long getLastModified(IPath path) {
        final PathAttributes pa=new PathAttributes(path, _ts);
        if (pa.isThemeMediaPath()) return toThemeMediaPath(path).getLastModified();
        if (pa.isStyleMediaPath()) return toStyleMediaPath(path).getLastModified();
        File f=null;
        if (pa.isTemplateFilePath()) f=toFile(pa.getTemplateFile());
        else if (pa.isStyleSheetPath()) f=toFile(pa.getStyleSheet());
        // Reports 0 when there is no backing file, matching what File.lastModified returns for a
        // missing file.
        return f!=null ? f.lastModified() : 0L;
    }
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="getFileSize">

    @Override
    public long getFileSize(IPath path) {
        final PathAttributes pa=new PathAttributes(path, _ts);
        if (pa.isThemeMediaPath()) return toThemeMediaPath(path).getFileSize();
        if (pa.isStyleMediaPath()) return toStyleMediaPath(path).getFileSize();
        File f=null;
        if (pa.isTemplateFilePath()) f=toFile(pa.getTemplateFile());
        else if (pa.isStyleSheetPath()) f=toFile(pa.getStyleSheet());
        // Reports -1 when there is no backing file, so a missing file can be told apart from an
        // empty one.
        return f!=null ? f.length() : -1;
    }
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="getFileCharset">

    @Override
    public Charset getFileCharset(IPath path) {
        final PathAttributes pa=new PathAttributes(path, _ts);
        if (pa.isThemeMediaPath()) return toThemeMediaPath(path).getFileCharset();
        if (pa.isStyleMediaPath()) return toStyleMediaPath(path).getFileCharset();
        // Templates and style sheets are always reported as UTF-8, and any other non-media path
        // gets null.
        if (pa.isTemplateFilePath()||pa.isStyleSheetPath()) return Charset.forName("UTF-8");
        return null;
    }
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="getInputStream">

    @Override
    public InputStream getInputStream(IPath path) throws IOException {
        final PathAttributes pa=new PathAttributes(path, _ts);
        if (pa.isThemeMediaPath()) return toThemeMediaPath(path).getInputStream();
        if (pa.isStyleMediaPath()) return toStyleMediaPath(path).getInputStream();
        File f=null;
        if (pa.isTemplateFilePath()) f=toFile(pa.getTemplateFile());
        else if (pa.isStyleSheetPath()) f=toFile(pa.getStyleSheet());
        // Throws FileNotFoundException both for non-file paths and for templates or sheets whose
        // file is missing; the caller owns the returned stream and must close it.
        if (f==null) throw new FileNotFoundException(path.getFullPath());
        return new FileInputStream(f);
    }

    File toFile(FmTemplateFile template) {
        if (template==null) return null;
        final FmTemplatePackage themePack=template.getPackage();
        // The template name is resolved against the pack's theme contents directory, and null is
        // returned unless that names an existing regular file.
        final File f=new File(themePack.getThemeContentsDir(), template.getName());
        return f.isFile() ? f : null;
    }

    File toFile(FmStyleSheet styleSheet) {
        if (styleSheet==null) return null;
        final FmStylePackage stylePack=(FmStylePackage) styleSheet.getPackage();
        // Same resolution for a style sheet, using its style pack's contents directory.
        final File f=new File(stylePack.getStyleContentsDir(), styleSheet.getName());
        return f.isFile() ? f : null;
    }
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="getOutputStream">

    @Override
    public OutputStream getOutputStream(IPath path) throws IOException {
        throw new IOException("Cannot get output stream for "+path.getFullPath());
    }
// </editor-fold>

    @Override
    public String toString() {
        try {
            // Lists the root's children, which calls back into list; a RuntimeException from that
            // lookup falls back to the default Object text, so it does not escape toString.
            return "PackageFileSystem"+getRoot().listPaths(); }
        catch (RuntimeException ex) {
            return super.toString(); }
    }
}
