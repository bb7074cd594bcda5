package vsh.system.themes.freemarker;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.fs.IFileSystemDriver;
import fr.alnetix.jalvelix.api.fs.IFileSystemService;
import fr.alnetix.jalvelix.api.themes.IStylePackage;
import fr.alnetix.jalvelix.api.themes.IStyleSheet;
import fr.alnetix.jalvelix.api.themes.ITemplateFile;
import fr.alnetix.jalvelix.api.themes.ITemplatePackage;
import fr.alnetix.jalvelix.api.themes.ITemplateSystem;
import fr.alnetix.jalvelix.api.themes.IThemeService;
import fr.alnetix.jalvelix.api.themes.UnsupportedThemeOperationException;
import fr.alnetix.jalvelix.api.themes.UnsupportedThemePackageException;

import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.Version;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;

/**
 * This implementation of {@link ITemplateSystem} is intended to allow
 * for theming using <a href="http://freemarker.org/">Apache FreeMarker</a>.
 */
public class FmTemplateSystem implements ITemplateSystem {

    public static final Version FREEMARKER_VERSION = Configuration.VERSION_2_3_23;

    /**
     * This name is the key under which theme services look up this system, and it is sent with
     * every event.
     */
    public static final String TEMPLATE_SYSTEM_NAME = "ftl";

    private final ReadWriteLock _lock;
    private final long _creationTime;
    /**
     * Volatile so that postThemeEvent can check the flag without taking the lock.
     */
    private volatile boolean _disposed; // note: implementation chiefly relies on _lock;

    // these shall all be immutable, and all presented fields be (effectively) final:
    private final BundleContext _bundleContext;
    private final IConfigService _cfgSvc;
    private final IFileSystemService _fsSvc;
    private final PackageFsDriver _fsDriver;
    private final Configuration _fmConf;
    private final File _tempUploadDir;
    private final File _themeAssetDir; // (assets path + "themes")
    private final File _themeUnzipDir; // (import area)
    private final File _styleUnzipDir; // (import area)

    /**
     * <p>
     *     Lock {@link #_lock} should be held wherever this collection is modified.
     * </p>
     */
    private SortedMap<String, FmTemplatePackage> _themePacks;

    /**
     * Entries match single path items exactly and are case-sensitive.
     */
    private final List<String> _ignoredFileNames;

    private final FunctionRegistry _functionRegistry;

    /**
     * @param bundleContext OSGi bundle context.
     * @param configService Provides system paths and logging.
     * @param fileSystemService For accessing the asset file systems.
     * @param functionRegistry Registry providing the ranked template functions.
     */
    FmTemplateSystem(BundleContext bundleContext, IConfigService configService,
                     IFileSystemService fileSystemService, FunctionRegistry functionRegistry) {
        assert configService != null : "required configService:IConfigService";
        assert fileSystemService != null : "required fileSystemService:IFileSystemService";
        assert functionRegistry != null : "required functionRegistry:FunctionRegistry";

        configService.getSystemLogger();
        _creationTime = System.currentTimeMillis();

        _tempUploadDir = prepareDataDir(bundleContext, "temp-import");
        _themeUnzipDir = prepareDataDir(bundleContext, "theme-package-import");
        _styleUnzipDir = prepareDataDir(bundleContext, "style-package-import");

        // note: the returned file system is not kept, the themes directory is expected to exist afterwards:
        fileSystemService.getAssetsFileSystem("themes");
        _themeAssetDir = new File(configService.getAssetsPath(), "themes");
        assert _themeAssetDir.isDirectory();

        // The lock is fair, so waiting writers such as imports and removals are not held off by a
        // steady stream of readers.
        _lock = new ReentrantReadWriteLock(true);
        _disposed = false;
        _bundleContext = bundleContext;
        _functionRegistry = functionRegistry;

        _cfgSvc = configService;
        _fsSvc = fileSystemService;
        _fsDriver = new PackageFsDriver(this, _fsSvc);

        // Let's do some "low level" FreeMarker configuration here:
        _fmConf = new Configuration(FREEMARKER_VERSION);
        _fmConf.setDefaultEncoding("UTF-8");
        _fmConf.setOutputEncoding("UTF-8");
        // With localized lookup off, "pack/page.ftl" is looked up only under that exact name,
        // never with a locale suffix.
        _fmConf.setLocalizedLookup(false);
        _fmConf.setLocale(Locale.UK);
        _fmConf.setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ssz");
        _fmConf.setDateFormat("yyyy-MM-dd");
        _fmConf.setTimeFormat("HH:mm:ssz");
        _fmConf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // FreeMarker checks a cached template's modification time at most every 2 seconds, so
        // edits on disk can take up to 2 seconds to show.
        _fmConf.setTemplateUpdateDelayMilliseconds(2000L);

        // Defining and configuring our own template loader,
        // unique to this system of templates:
        // ===== ===== ====
        _fmConf.setTemplateLoader(new TemplateLoader() {

            @Override
            public Object findTemplateSource(String name) throws IOException {
                assert name != null && !name.isEmpty() : "required name:String";
                assert name.charAt(0) != '/' : "disallowing / at start: "+name;

                // Template names are expected to have the pattern:
                // ${theme-pack-name}/.../file.ext

                final Logger log = getLogger();
                final ArrayList<String> pathItems = new ArrayList<>(8);
                for (String item : FmIO.PATTERN_SPLIT_PATH.split(name)) {

                    // Every path item is checked before the disk is touched. Returning null makes
                    // FreeMarker treat the template as not found.
                    if (!FmIO.isAllowedAsFileName(item)) {
                        log.warn("Cannot find template source for \"{}\": \"{}\" is not allowed as part of a template name.", name, item);
                        return null;
                    }

                    pathItems.add(item);
                }

                // A bare pack name such as "pack" has no file part. The shortest accepted name is
                // "pack/page.ext".
                if (pathItems.size() < 2) {
                    // template name must contain at least one slash:
                    log.warn("Cannot find template source for \"{}\", path must identify path to file within a theme pack.", name);
                    return null;
                }

                final FmTemplatePackage themePack = (FmTemplatePackage) getTemplatePackage(pathItems.get(0));
                if (themePack == null) {
                    log.warn("Cannot find template source for \"{}\", theme pack name not found.", name);
                    return null;
                }

                // name for templates included from within templates is validated here:
                final String lastItemName = pathItems.get(pathItems.size()-1);
                if (!FmIO.isTemplateFileName(lastItemName)) {
                    log.warn("[{}] Cannot find template source for \"{}\", filename \"{}\" is not allowed as a template file name.", themePack.getPackageName(), name, lastItemName);
                    return null;
                }

                // The check uses the first item after the pack name and ignores case, so
                // "pack/Media/x.ftl" is refused as well.
                final String secondItemName = pathItems.get(1);
                if ("media".equalsIgnoreCase(secondItemName) || "style".equalsIgnoreCase(secondItemName)) {
                    log.warn("[{}] Cannot find template source for \"{}\", templates are not allowed within path \"{}/{}\".", themePack.getPackageName(), name, themePack.getPackageName(), secondItemName);
                    return null;
                }

                // The walk starts inside the pack's contents directory and skips item 0, the pack
                // name. Each step must exist, and the last must be a regular file.
                File f = themePack.getThemeContentsDir();
                for (int i=1; i<pathItems.size(); i++) {
                    final String pathItem = pathItems.get(i);
                    f = new File(f, pathItem);
                    if (!f.exists()) {
                        log.warn("[{}] Cannot find template source for \"{}\", cannot find \"{}\".", themePack.getPackageName(), name, pathItem);
                        return null;
                    }
                }

                if (!f.isFile()) {
                    log.warn("[{}] Cannot find template source for \"{}\", \"{}\" is not a file.", themePack.getPackageName(), name, f.getName());
                    return null;
                }

                return new TemplatePath(pathItems);
            }

            @Override
            public long getLastModified(Object templateSource) {
                long lastMod = -1L;
                if (templateSource instanceof TemplatePath) {
                    final TemplatePath path = (TemplatePath) templateSource;
                    final File file = path.toFile(FmTemplateSystem.this);
                    if (file != null && file.isFile()) // (two x disk I/O ops...)
                        lastMod = file.lastModified();
                }
                // Zero or unknown times are reported as -1, which FreeMarker takes as an unknown
                // modification time.
                return (lastMod < 1L) ? -1L : lastMod;
            }

            @Override
            public Reader getReader(Object templateSource, String encoding) throws IOException {
                final Logger log = getLogger();
                if (templateSource instanceof TemplatePath) {
                    final TemplatePath path = (TemplatePath) templateSource;
                    final File file = path.toFile(FmTemplateSystem.this);
                    if (file == null) {
                        throw new FileNotFoundException("Cannot read from: "+path);
                    }
                    // An encoding other than UTF-8 is reported only when debug logging is on, but
                    // at warn level.
                    if (!"UTF-8".equals(encoding) && log.isDebugEnabled()) {
                        log.warn("Reader requested for \"{}\" using unexpected encoding: {}", path, encoding);
                    }
                    final InputStream stream = new FileInputStream(file);
                    try {
                        final Reader reader = new InputStreamReader(stream, encoding);
                        log.debug("Reading FreeMarker template: {}", path);
                        return reader;
                    }
                    catch (IOException e) {
                        FmIO.close(stream);
                    }
                }
                throw new IOException("Cannot read from: "+templateSource);
            }

            @Override
            public void closeTemplateSource(Object templateSource) throws IOException {
                // no work
            }
        });
        // ===== ===== ===== =====

        _ignoredFileNames = Arrays.asList(".svn", ".git", ".gitignore", ".DS_Store", "Thumbs.db");
        _themePacks = new TreeMap<>();
    }

    /**
     * @param bundleContext Providing properties for this method.
     * @param dirName a directory name, relative to data directory.
     * @return the File representing location of the result.
     * @throws IllegalStateException if the data directory is unsupported, or the directory cannot be created.
     */
    private static File prepareDataDir(BundleContext bundleContext, String dirName) {
        // getDataFile returns null when the framework has no file system support for bundles; a
        // data directory is then impossible.
        File dir = bundleContext.getDataFile("");
        if (dir == null) {
            throw new IllegalStateException("Cannot create directory: \"" + dirName + "\": unsupported OSGi feature.");
        }
        dir = new File(dir, dirName);
        // An existing directory is reused; the check order avoids calling mkdirs when it is not
        // needed.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create directory: \"" + dirName + "\": filesystem error." );
        }
        return dir;
    }

    @Override
    public String toString() {
        try {
            return String.format("ITemplateSystem[themeAssetDir:=\"%s\";themeUnzipDir:=\"%s\";themePacks:=\"%s\",version:=%s]",
                    toHomeSubPath(_themeAssetDir), toHomeSubPath(_themeUnzipDir), _themePacks.keySet(), getVersion());
        }
        catch (RuntimeException e) { // if bundle context is dead
            return String.format("%s@%s", getClass().getName(), System.identityHashCode(this));
        }
    }

    @Override
    public String getName() {
        return TEMPLATE_SYSTEM_NAME;
    }

    File getThemeAssetDir() {
        return _themeAssetDir;
    }

    File getThemeUnzipDir() {
        return _themeUnzipDir;
    }

    File getTempUploadDir() {
        return _tempUploadDir;
    }

    /**
     *
     * @param forTemplatePackage Package for which we require a style-extraction directory.
     * @return Directory for the given package to extract style-only resources.
     * @throws IOException on I/O fail.
     * @throws IllegalArgumentException if the package is null.
     */
    File getStyleUnzipDir(final ITemplatePackage forTemplatePackage) throws IOException {
        if (forTemplatePackage == null) {
            throw new IllegalArgumentException("Template package may not be null.");
        }
        // Each package gets its own subdirectory, named after the package and created on first
        // use.
        final File dir = new File(_styleUnzipDir, forTemplatePackage.getPackageName());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new FileNotFoundException("Unable to access or create directory: "+toHomeSubPath(dir));
        }
        return dir;
    }

    String getSymbolicName() {
        return requireBundleForOperation().getSymbolicName();
    }

    /**
     * @return the version of this {@literal ITemplateSystem} component from OSGi bundle manifest.
     * @throws UnsupportedThemeOperationException when operation not available/not supported at this time.
     */
    org.osgi.framework.Version getVersion() {
        return requireBundleForOperation().getVersion();
    }

    Bundle requireBundleForOperation() {
        try {
            return _bundleContext.getBundle();
        }
        catch (IllegalStateException e) {
            throw new UnsupportedThemeOperationException(
                    "Cannot perform this operation at this time, " +
                            "the OSGi bundle providing this service has been stopped.", e);
        }
    }

    /**
     * @return the inclusive lower bound of compatible OSGi version range, based on this system version.
     */
    org.osgi.framework.Version getCompatibilityInclusiveLowerBound() {
        // Compatible imports share this system's major version or the one before it. For bundle
        // version 3.2.1 the range is [2.0.0, 4.0.0). For major 0 it is [0.0.0, 1.0.0), because the
        // lower bound never goes below zero.
        return new org.osgi.framework.Version(Math.max( getVersion().getMajor() - 1, 0 ), 0, 0);
    }

    /**
     * @return the exclusive upper bound of compatible OSGi version range, based on this system version.
     */
    org.osgi.framework.Version getCompatibilityExclusiveUpperBound() {
        return new org.osgi.framework.Version( getVersion().getMajor() + 1, 0, 0);
    }

    /**
     * Checks that the given package version is backwards compatible with the version
     * of this component.
     * @param importedVersion the given package version.
     * @throws PackageMetaDataException When import is incompatible, or when it cannot be determined/assessed.
     */
    final void requireCompatiblePackageVersion(org.osgi.framework.Version importedVersion) throws PackageMetaDataException {
        if (importedVersion == null) {
            throw new PackageMetaDataException("package version undefined, cannot assess compatibility.");
        }
        final org.osgi.framework.Version minInc = getCompatibilityInclusiveLowerBound();
        final org.osgi.framework.Version maxExc = getCompatibilityExclusiveUpperBound();

        // A version equal to the lower bound is accepted; a version equal to the upper bound is
        // rejected.
        if (minInc.compareTo(importedVersion) > 0) {
            throw new PackageMetaDataException(String.format(
                    "package version was %s, minimum supported version for import is: %s", importedVersion, minInc));
        }
        if (maxExc.compareTo(importedVersion) <= 0) {
            throw new PackageMetaDataException(String.format(
                    "package version was %s, cannot import version %s or later.", importedVersion, maxExc));
        }
    }

    /**
     * Like: {@link Configuration#getTemplate(String)}.
     * @param path template name, starting with the theme pack name.
     * @return the template.
     * @throws IOException if the template cannot be found, read or parsed.
     */
    Template getFreeMarkerTemplate(final String path) throws IOException {
        return _fmConf.getTemplate(path);
    }

    List<RankedFunction> getRankedTemplateFunctions() {
        return _functionRegistry.getRankedTemplateFunctions();
    }

    List<RankedHttpFunction> getRankedHttpTemplateFunctions() {
        return _functionRegistry.getRankedHttpTemplateFunctions();
    }

    public List<ITemplatePackage> getTemplatePackages() {
        List<ITemplatePackage> list = null;
        final Lock lock = _lock.readLock();
        lock.lock();
        try {
            // The caller gets a copy, so it can iterate after the lock is released, and changes to
            // it do not touch the registry.
            list = new ArrayList<>(_themePacks.values());
        }
        finally {
            lock.unlock();
        }
        return list;
    }

    /**
     * @param attachId unique ID of the template.
     * @return the template or {@literal null} if not found.
     */
    public ITemplateFile getTemplate(final UUID attachId) {
        ITemplateFile match = null;
        if (attachId != null) {
            // The search works on that copy and returns the first match in package-name order,
            // because the map is sorted. A null ID returns null without searching.
            for (ITemplatePackage themePack : getTemplatePackages()) {
                match = themePack.getTemplate(attachId);
                if (match != null) {
                    break;
                }
            }
        }
        return match;
    }

    public IStyleSheet getStyleSheet(final UUID attachId) {
        IStyleSheet match = null;
        if (attachId != null) {
            for (ITemplatePackage themePack : getTemplatePackages()) {
                match = themePack.getStyleSheet(attachId);
                if (match != null) {
                    break;
                }
            }
        }
        return match;
    }

    public ITemplatePackage getTemplatePackage(final String packageName) {
        ITemplatePackage pack = null;
        final Lock lock = _lock.readLock();
        lock.lock();
        try {
            pack = _themePacks.get(packageName);
        }
        finally {
            lock.unlock();
        }
        return pack;
    }

    Logger getLogger() {
        return _cfgSvc.getSystemLogger();
    }

    IConfigService getConfigService() {
        return _cfgSvc;
    }

    /**
     * Converts paths to relative path to the home path.
     * @param file given file
     * @return path relative to the home path, or the absolute path if outside of it.
     */
    String toHomeSubPath(final File file) {
        return toHomeSubPath(file.getAbsolutePath());
    }

    /**
     * Converts paths to relative path to the home path.
     * @param fileAbsPath given absolute file path
     * @return path relative to the home path, or the given path if outside of it.
     */
    String toHomeSubPath(final String fileAbsPath) {
        final String homePath = _cfgSvc.getHomePath();
        String filePath = fileAbsPath;
        // The prefix is stripped only when the path is longer than the home path. For home
        // "/opt/app", "/opt/app/themes" gives "/themes", and "/opt/app" itself is returned
        // unchanged.
        if (filePath.startsWith(homePath) && filePath.length() > homePath.length()
            && (homePath.endsWith(File.separator) || filePath.charAt(homePath.length()) == File.separatorChar)) {
            filePath = filePath.substring(homePath.length());
        }
        return filePath;
    }

    IFileSystemService getFileSystemService() {
        return _fsSvc;
    }

    public IFileSystemDriver getFileSystemDriver() {
        return _fsDriver;
    }

    /**
     * @return {@literal true} for this implementation.
     */
    public boolean isModifiable() {
        return true;
    }

    /**
     * A null name and a name that does not match the pattern both fail with the same exception;
     * the reason is only logged at debug level.
     */
    private void checkPackageName(final String packageName) throws UnsupportedThemePackageException {
        final Logger log = getLogger();
        if (packageName == null) {
            log.debug("Expecting non-null theme pack name.");
            throw new UnsupportedThemePackageException(this, packageName);
        }
        if (!FmIO.PACKAGE_NAME_REGEX.matcher(packageName).matches()) {
            log.debug("[{}] Expecting theme pack name matching pattern \"{}\", was: \"{}\".",
                    TEMPLATE_SYSTEM_NAME, FmIO.PACKAGE_NAME_REGEX, packageName);
            throw new UnsupportedThemePackageException(this, packageName);
        }
        assert !packageName.endsWith(".zip") : "packageName should not end with \".zip\".";
    }

    public void addTemplatePackage(final String packageName)
            throws IOException, UnsupportedThemePackageException
    {
        checkPackageName(packageName);

        final Logger log = getLogger();
        final File themeDir = getThemeAssetDir();
        final File themePackDir = new File(themeDir, packageName);
        final File themePackZip = new File(themeDir, packageName+".zip");

        // A package directory takes precedence over a ZIP of the same name. The ZIP is used only
        // when no directory exists, and a missing source is only logged, not thrown.
        if (!themePackDir.isDirectory()) {
            if (themePackZip.isFile()) {
                try (final FileInputStream stream = new FileInputStream(themePackZip)) {
                    addTemplatePackage(packageName, stream);
                    return;
                }
            }

            log.warn("[{}] Cannot add theme pack \"{}\": cannot find \"{}\" or \"{}\" in {}",
                    TEMPLATE_SYSTEM_NAME, packageName, themePackDir.getName(), themePackZip.getName(), toHomeSubPath(themeDir));
            return;
        }

        final Lock lock = _lock.writeLock();
        lock.lock();
        try {
            checkDisposed();

            // Same replacement rule as the stream import. A directory-based pack is replaced,
            // while an imported one causes an IOException.
            FmTemplatePackage themePack = _themePacks.get(packageName);
            if (themePack != null) {
                if (themePack.isModifiable()) {
                    throw new IOException(String.format("Cannot add theme pack \"%s\", already added.", packageName));
                }
                log.warn("[{}] Adding theme pack \"{}\", will replace existing theme pack with same name.",
                        TEMPLATE_SYSTEM_NAME, packageName);
                removeTemplatePackage(packageName);
            }

            // Check the theme pack for "META-INF/ftl-import.json":
            JsonNode packageMetaData = null;
            final String[] pathToImportConfigFile = FmIO.PATTERN_SPLIT_PATH.split("META-INF/ftl-import.json");
            {
                File importConfigFile = themePackDir;
                for (String p : pathToImportConfigFile) {
                    importConfigFile = new File(importConfigFile, p);
                }
                if (importConfigFile.exists()) {
                    log.info("[{}] Reading package metadata in {}", packageName, "META-INF/ftl-import.json");
                    try (final InputStream stream = new FileInputStream(importConfigFile)) {
                        ObjectMapper jsonMapper = new ObjectMapper();
                        jsonMapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
                        packageMetaData = jsonMapper.readValue(stream, JsonNode.class);
                    }
                    catch (IOException | RuntimeException | LinkageError | AssertionError e) {
                        // note: assertions might not be enabled at runtime - can still be fatal
                        log.error("[{}] Failed to read package metadata, due to {}", packageName, Objects.toString(e));
                    }
                }
            }

            themePack = new FmTemplatePackage(this, packageName, false, packageMetaData);
            _themePacks.put(packageName, themePack);

            // META-INF is deleted only after it has been parsed, so the next load of this
            // directory finds no metadata. A symlinked package or META-INF directory is left
            // untouched.
            if (packageMetaData != null) {
                // Delete the META-INF directory, unless the package folder or the META-INF directory is a symlink:
                try {
                    final Path themePackPath = themePackDir.toPath();
                    // The first element of the split metadata path names the directory that is
                    // removed.
                    final Path metaInfDir = themePackPath.resolve(pathToImportConfigFile[0]);
                    if (Files.isSymbolicLink(themePackPath) || Files.isSymbolicLink(metaInfDir)) {
                        if (log.isInfoEnabled()) {
                            // relativize against the home path, if inside it:
                            final Path homePath = Paths.get(_cfgSvc.getHomePath());
                            Path linkPath = metaInfDir;
                            if (linkPath.startsWith(homePath))
                                linkPath = homePath.relativize(linkPath);
                            log.info("[{}] Package metadata is defined via a symlink: {}", packageName, linkPath);
                        }
                    }
                    else {
                        FmIO.deleteDir(metaInfDir, true);
                        log.info("[{}] Removed package metadata in {}", packageName, metaInfDir.getFileName());
                    }
                }
                catch (IOException e) {
                    log.error("[{}] Failed to remove package metadata, due to {}", packageName, Objects.toString(e));
                }
            }
        }
        finally {
            lock.unlock();
        }

        // The event is posted only after the lock is released, and only when no exception was
        // thrown.
        postThemeEvent(ITemplatePackage.class, packageName, null, true);
    }

    /**
     * Tells whether the given file name is one of the names to ignore:
     * <p>
     *     Per default, the following files are ignored:<br>
     *     ( {@literal .svn} ,  {@literal .git} ,
     *       {@literal .gitignore} ,  {@literal .DS_Store} ,  {@literal Thumbs.db} )
     * </p>
     * @param fileName any file name.
     * @return {@code true} if the file should not be imported.
     */
    boolean isIgnoredFile(final String fileName) {
        return _ignoredFileNames.contains(fileName);
    }

    /**
     * Imports a theme pack from a ZIP stream: extracts it, attaches it to all running
     * theme services, and stores the uploaded file as theme pack asset where applicable.
     *
     * @param packageName Name of new package.
     * @param stream Input stream holding the ZIP file for this package (must be not null).
     *
     * @throws UnsupportedThemePackageException in case an invalid package name was provided.
     * @throws FileNotFoundException if the stream is null, or the extraction directory cannot be created.
     * @throws IOException on read input and write file errors, or other I/O errors.
     * @throws PackageStructureException when no valid files could be imported.
     */
    public void addTemplatePackage(final String packageName, final InputStream stream)
            throws IOException, UnsupportedThemePackageException
    {
        checkPackageName(packageName);

        if (stream == null) {
            throw new FileNotFoundException(String.format("Cannot read theme pack \"%1$s\" from null stream.", packageName));
        }

        // The bundle check comes before any disk work, so a stopped bundle leaves no temporary or
        // extracted files behind.
        requireBundleForOperation();

        final Logger log = getLogger();

        // Files left over from an earlier import of the same name are cleared before extracting,
        // so stale files do not mix into the new version.
        File extractDir = new File(getThemeUnzipDir(), packageName);
        if (extractDir.isDirectory()) {
            // clear out files left over from a previous import:
            int deleteOldFilesCount = FmIO.deleteDir(extractDir.toPath(), false);
            log.trace("[{}] Theme pack \"{}\": deleted {} file(s) from import target directory; preparing to import new version.", TEMPLATE_SYSTEM_NAME, packageName, deleteOldFilesCount);
        }
        else if (!extractDir.mkdirs()) {
            throw new FileNotFoundException(String.format(
                    "Theme pack \"%1$s\": failed to create directory for extracting imported files: %2$s",
                    packageName, toHomeSubPath(extractDir)));
        }
        else {
            log.trace("[{}] Theme pack \"{}\": created directory for extracting imported files: {}", TEMPLATE_SYSTEM_NAME, packageName, toHomeSubPath(extractDir));
        }

        boolean tryStoreAsAsset = true;
        final byte[] chunk = new byte[2048]; // buffer array for I/O reads + writes
        // A random file name keeps concurrent uploads from writing to the same temporary file.
        final File uploadFile = new File(getTempUploadDir(), UUID.randomUUID().toString());
        final File targetFile = new File(getThemeAssetDir(), packageName + ".zip");

        FileOutputStream tempFileWriterStream = null;
        try {
            tempFileWriterStream = new FileOutputStream(uploadFile);
            int chunkSize;
            final Checksum uploadChecksum = new CRC32();
            // The upload is copied to a temporary file and its CRC32 is computed in the same pass,
            // so the input stream is read only once and can be closed right after.
            while ((chunkSize = stream.read(chunk)) != -1) {
                tempFileWriterStream.write(chunk, 0, chunkSize);
                uploadChecksum.update(chunk, 0, chunkSize);
            }
            final long uploadCrc32 = uploadChecksum.getValue();
            final long targetCrc32 = FmIO.crc32(targetFile);
            log.debug("[{}] Uploaded theme pack \"{}\" to temporary file \"{}\" ({} byte(s), CRC32: {}).",
                      TEMPLATE_SYSTEM_NAME, packageName, toHomeSubPath(uploadFile), uploadFile.length(), uploadCrc32);

            // If the same archive is already stored as the asset and no pack of that name is
            // loaded, it is imported without copying it over the asset again. If the pack is
            // already loaded, the import stops here with no change; the finally block still closes
            // both streams.
            if (targetFile.isFile() && uploadCrc32 == targetCrc32) {
                if (getTemplatePackage(packageName) == null) {
                    log.debug("[{}] Trying to add theme pack from temporary file \"{}\" (checksum matches \"{}\").",
                            packageName, uploadFile.getName(), toHomeSubPath(targetFile));
                    tryStoreAsAsset = false;
                }
                else {
                    log.debug("[{}] Temporary file \"{}\" has same checksum as asset \"{}\", will not replace.",
                            packageName, uploadFile.getName(), toHomeSubPath(targetFile));
                    FmIO.close(tempFileWriterStream);
                    uploadFile.delete();
                    return;
                }
            }
        }
        finally {
            FmIO.close(tempFileWriterStream, stream);
        }

        // The bundle may stop during the copy; checking again here keeps the import from going on
        // without an active bundle.
        requireBundleForOperation();

        // parsing META-INF/ftl-import.json:

        ObjectMapper jsonMapper = new ObjectMapper();
        jsonMapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
        JsonNode jsonImportConfigNode = null;

        ZipInputStream z = null;
        FileInputStream tempFileReaderStream = null;
        FileOutputStream entryWriterStream = null;
        final Lock lock = _lock.writeLock();

        lock.lock();
        try {
            checkDisposed();

            // An imported (modifiable) pack blocks a second import under the same name. A pack
            // loaded from a directory is replaced instead; the write lock is reentrant, so
            // removeTemplatePackage can take it again.
            FmTemplatePackage themePack = _themePacks.get(packageName);
            if (themePack != null) {
                if (themePack.isModifiable()) {
                    throw new IOException(String.format("Cannot add (import) theme pack \"%1$s\": please remove the " +
                            "existing \"%1$s\" pack in \"%2$s\".", packageName, toHomeSubPath(getThemeAssetDir())));
                }
                log.info("[{}] Replacing existing \"{}\" theme pack.", TEMPLATE_SYSTEM_NAME, packageName);
                removeTemplatePackage(packageName);
            }

            z = new ZipInputStream(tempFileReaderStream = new FileInputStream(uploadFile));
            ZipEntry entry;
            int extractedFileCount = 0;
            entryLoop:
            while ((entry = z.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    final String entryName = entry.getName();
                    if (entryName == null || entryName.isEmpty()) {
                        log.warn("[{}] Theme pack \"{}\": skipping file with no name (compressed size: {}).",
                                TEMPLATE_SYSTEM_NAME, packageName, entry.getCompressedSize());
                        continue;
                    }
                    else if ("META-INF/ftl-import.json".equals(entryName)) {
                        // Read import configuration file now, don't extract to the package folder:
                        log.debug("[{}] Theme pack \"{}\": reading \"{}\" to import attachment IDs...",
                                TEMPLATE_SYSTEM_NAME, packageName, "META-INF/ftl-import.json");
                        // Jackson is set not to auto-close its source, so reading the metadata
                        // leaves the ZipInputStream open and the loop can go on to the next entry.
                        // The file is parsed here and never extracted into the package folder.
                        jsonImportConfigNode = jsonMapper.readValue(z, JsonNode.class);
                        continue;
                    }
                    else if ('/' == entryName.charAt(0) || '\\' == entryName.charAt(0))  {
                        throw new IOException(String.format(
                                "File names in theme pack must not start with \"%s\": package \"%s\" contains \"%s\".",
                                entryName.substring(0, 1), packageName, entryName));
                    }
                    final String[] pathParts = FmIO.PATTERN_SPLIT_PATH.split(entryName);
                    if (pathParts.length == 0) {
                        throw new FileNotFoundException(entryName);
                    }
                    // An ignored name anywhere in the path skips the whole entry. A name with
                    // disallowed characters aborts the whole import.
                    for (String part : pathParts) {
                        if (isIgnoredFile(part)) {
                            log.debug(
                                    "[{}] Theme pack \"{}\": skipping entry \"{}\": \"{}\" matches pattern for files to ignore.",
                                    TEMPLATE_SYSTEM_NAME, packageName, entryName, part);
                            continue entryLoop;
                        }
                        else if (!FmIO.isAllowedAsFileName(part)) {
                            throw new IOException(String.format(
                                    "Theme pack \"%1$s\" contains a file (\"%2$s\") with disallowed characters in the name: \"%3$s\".",
                                    packageName, entryName, part));
                        }
                    }
                    File entryExtractDir = extractDir;
                    if (pathParts.length > 1) {
                        // Each parent directory is created as needed. If a plain file already
                        // stands where a directory is needed, only this entry is skipped.
                        for (int i=0; i<pathParts.length-1; i++) {
                            entryExtractDir = new File(entryExtractDir, pathParts[i]);
                            if (entryExtractDir.exists() && !entryExtractDir.isDirectory()) {
                                log.warn("[{}] Theme pack \"{}\": cannot extract entry \"{}\": " +
                                        "path conflict at: {}", TEMPLATE_SYSTEM_NAME, packageName, entryName, toHomeSubPath(entryExtractDir));
                                continue entryLoop;
                            }
                            else if (!entryExtractDir.isDirectory() && !entryExtractDir.mkdirs()) {
                                log.warn("[{}] Theme pack \"{}\": cannot extract entry \"{}\": " +
                                        "cannot create directory: {}", TEMPLATE_SYSTEM_NAME, packageName, entryName, toHomeSubPath(entryExtractDir));
                                continue entryLoop;
                            }
                        }
                    }
                    final File entryExtractFile = new File(entryExtractDir, pathParts[pathParts.length-1]);

                    if (entryExtractFile.isDirectory()) {
                        log.warn("[{}] Theme pack \"{}\": cannot extract entry \"{}\": " +
                                "path conflict at: {}", TEMPLATE_SYSTEM_NAME, packageName, entryName, toHomeSubPath(entryExtractDir));
                        continue;
                    }

                    log.debug("[{}] Theme pack \"{}\": extracting entry \"{}\"...", TEMPLATE_SYSTEM_NAME, packageName, entryName);
                    entryWriterStream = new FileOutputStream(entryExtractFile);
                    int chunkSize;
                    while ((chunkSize = z.read(chunk)) != -1) {
                        entryWriterStream.write(chunk, 0, chunkSize);
                    }
                    FmIO.close(entryWriterStream);
                    entryWriterStream = null;
                    ++extractedFileCount;

                    // try to set a modification time:
                    final long entryModTime = entry.getTime();
                    // ZipEntry.getTime() returns -1 when the archive has no time for the entry. A
                    // failed setLastModified is only logged, and only at debug level.
                    if (entryModTime > -1L && !entryExtractFile.setLastModified(entryModTime) && log.isDebugEnabled()) {
                        log.debug(String.format(
                                "[%s] Theme pack \"%s\": failed to set modification timestamp for \"%s\" to %tFT%<tT.%<tL.",
                                TEMPLATE_SYSTEM_NAME, packageName, entryExtractFile.getName(), entryModTime));
                    }

                } // /not directory entry
                z.closeEntry();
            }
            FmIO.close(z, entryWriterStream);
            z = null;
            entryWriterStream = null;

            // An archive that holds only directories, ignored files or the metadata file is
            // rejected, even though its metadata was read.
            if (extractedFileCount == 0) {
                throw new PackageStructureException("Could not import any valid files (package \"" + packageName + "\").");
            }

            requireBundleForOperation();

            // The pack is registered before the running theme services are attached, still under
            // the write lock. If extraction throws before this point, the pack is not registered.
            themePack = new FmTemplatePackage(this, packageName, true, jsonImportConfigNode);
            _themePacks.put(packageName, themePack);

            attachAndStoreImportedThemePack(packageName, uploadFile, targetFile, tryStoreAsAsset);
        }
        catch (RuntimeException e) {
            // UnsupportedThemeOperationException is rethrown as is, so callers can tell a stopped
            // bundle from a failed import. Any other runtime exception is wrapped in an
            // IOException.
            if (e instanceof UnsupportedThemeOperationException) {
                throw e;
            }
            throw new IOException(String.format("Failed to add \"%s\" theme pack, due to %s", packageName, e), e);
        }
        finally {
            // The lock is released before the temporary file is deleted. If the upload was moved
            // into place as the asset, isFile() is false here and nothing is deleted.
            lock.unlock();
            FmIO.close(z, entryWriterStream, tempFileReaderStream);
            Thread.yield();
            if (uploadFile.isFile()) {
                boolean deleted = uploadFile.delete();
                log.trace("[{}] Deleted temporary \"{}\" [{}]", TEMPLATE_SYSTEM_NAME, toHomeSubPath(uploadFile), (deleted ? "OK" : "FAIL"));
            }
        }

        postThemeEvent(ITemplatePackage.class, packageName, null, true);
        FmIO.gcIfWindowsFS();
    }

    /**
     * Attaches the given package to all attached service instances
     * and stores the temp file as theme pack asset, if requested.
     * @param packageName package name.
     * @param importedFile    a file already uploaded to a temporary location.
     * @param importedThemeAsset target theme pack asset file location.
     * @param tryStoreAsAsset <em>false</em> if we should not store the temporary as a theme pack asset.
     */
    private void attachAndStoreImportedThemePack(final String packageName,
                                                 final File importedFile,
                                                 final File importedThemeAsset,
                                                 boolean tryStoreAsAsset) {
        final Logger log = getLogger();
        try {
            int attachCount = 0;
            // A null filter matches every registered IThemeService. The call returns null when
            // there are none.
            ServiceReference<?>[] thmSvcRefs = _bundleContext.getServiceReferences(IThemeService.class.getName(), null);
            if (thmSvcRefs != null) {
                for (ServiceReference<?> sr : thmSvcRefs) {
                    final IThemeService thmSvcObj = ((IThemeService) (_bundleContext.getService(sr)));
                    if (thmSvcObj != null) {
                        try {
                            // Only theme services that offer a template system under this name get
                            // the pack.
                            final ITemplateSystem ts = thmSvcObj.getTemplateSystem(TEMPLATE_SYSTEM_NAME);
                            if (ts != null) {
                                log.info("[{}] Attaching theme pack \"{}\" to: {}", TEMPLATE_SYSTEM_NAME, packageName, thmSvcObj);
                                thmSvcObj.attachTemplatePackage(packageName, TEMPLATE_SYSTEM_NAME);
                                ++attachCount;
                            }
                        }
                        catch (Exception e) {
                            log.error("[{}] Failed to attach theme pack \"{}\" to: {}", TEMPLATE_SYSTEM_NAME, packageName, thmSvcObj);
                        }
                        finally {
                            try {
                                _bundleContext.ungetService(sr);
                            }
                            catch (IllegalStateException e) { /* pass. */ }
                        }
                    }
                }
            }
            if (attachCount == 0) {
                log.warn("[{}] Theme pack \"{}\" is not attached to any instance of {}", TEMPLATE_SYSTEM_NAME, packageName, IThemeService.class.getSimpleName());
            }
            // If the move fails, only a warning is logged. The temporary file is then deleted by
            // the caller's finally block, and any existing asset stays as it was.
            if (tryStoreAsAsset) {
                final boolean replaceAsset = importedThemeAsset.exists();
                final boolean movedAsset = importedFile.renameTo(importedThemeAsset);
                if (movedAsset) {
                    log.info("[{}] {} uploaded theme pack asset: {}", TEMPLATE_SYSTEM_NAME, replaceAsset ? "Replaced" : "Created", toHomeSubPath(importedThemeAsset));
                }
                else {
                    log.warn("[{}] Failed to move file {} to: {}", TEMPLATE_SYSTEM_NAME, toHomeSubPath(importedFile), toHomeSubPath(importedThemeAsset));
                }
            }
        }
        catch (InvalidSyntaxException e) {
            // the service filter above is null, so this is not expected:
            final String errorMessage = "No service filter defined, did not expect " + e;
            log.error(errorMessage);
            assert false : errorMessage;
        }
    }

    public void removeTemplatePackage(String packageName) {
        boolean postEvent = false;
        final Lock lock = _lock.writeLock();
        lock.lock();
        try {
            // An unknown name is a no-op: nothing is disposed and no event is posted. The pack is
            // disposed under the lock, and the event is posted after the lock is released.
            FmTemplatePackage removed = _themePacks.remove(packageName);
            if (removed != null) {
                removed.dispose();
                postEvent = true;
            }
        }
        finally {
            lock.unlock();
        }
        if (postEvent) {
            postThemeEvent(ITemplatePackage.class, packageName, null, false);
        }
        Thread.yield();
    }

    void postThemeEvent(final Class eventClass, final String name, final UUID attachId, boolean addFlag) {
        assert eventClass != null : "required eventClass:Class";
        assert name != null && !name.isEmpty() : "required name:String";
        // Once disposed, no events are posted; callers are not told.
        if (_disposed) {
            return; // (disposed while attempting cleanup? then skip)
        }
        final Logger log = getLogger();
        final String topic;

        if (eventClass.equals(ITemplatePackage.class)) {
            topic = "jalvelix/themes/packages/templates";
        }
        else if (eventClass.equals(ITemplateFile.class)) {
            topic = "jalvelix/themes/templates";
        }
        else if (eventClass.equals(IStylePackage.class)) {
            topic = "jalvelix/themes/packages/styles";
        }
        else if (eventClass.equals(IStyleSheet.class)) {
            topic = "jalvelix/themes/stylesheets";
        }
        else {
            // An unsupported class fails before any service is looked up.
            throw new UnsupportedOperationException("Cannot determine event topic for "+eventClass.getName());
        }

        final BundleContext context = _bundleContext;
        ServiceReference<EventAdmin> evtAdmSvcRef = context.getServiceReference(EventAdmin.class);

        if (evtAdmSvcRef == null) {
            // fail, but don't log, service may have disappeared:
            return;
        }

        EventAdmin evtAdm = context.getService(evtAdmSvcRef);
        if (evtAdm == null) {
            // fail, but don't log, service may have disappeared:
            return;
        }

        try {
            final Map<String, Object> properties = new THashMap<>(4);

            properties.put("time", System.currentTimeMillis());
            properties.put("system", TEMPLATE_SYSTEM_NAME);
            properties.put("changeType", (addFlag ? "ADD" : "REMOVE"));
            // The property key is the class name, for example
            // "fr.alnetix.jalvelix.api.themes.ITemplatePackage", and its value is the changed
            // name.
            properties.put(eventClass.getName(), name);
            if (attachId != null) {
                properties.put("attachId", attachId.toString());
            }

            // postEvent delivers asynchronously, so listeners may see the event after this method
            // has returned.
            evtAdm.postEvent(new Event(topic, properties));
        }
        catch (Exception e) {
            // We should be ready for IllegalArgumentException, IllegalStateException and anything else:
            log.warn("Failed to post theme pack event using EventAdmin service: "+e);
        }
        finally {
            context.ungetService(evtAdmSvcRef);
        }
    }

    /**
     * Marks this instance as disposed, and disposes of all its theme packs.
     */
    void dispose() {
        final Lock lock = _lock.writeLock();
        lock.lock();
        try {
            // The flag is set under the write lock. After this, both add methods fail in
            // checkDisposed, and event posting stops.
            _disposed = true;
            for (FmTemplatePackage themePack : _themePacks.values()) {
                // A failing pack is logged and skipped so that the remaining packs are still
                // disposed and the map is still cleared.
                try {
                    themePack.dispose();
                }
                catch (RuntimeException e) {
                    // we don't want to obstruct the plugin deactivating with any RTEs here,
                    // unnecessary risk of entering an unstable state...
                    getLogger().error("Failed to dispose of theme pack \"{}\", due to {}", themePack.getPackageName(), Objects.toString(e));
                }
            }
            _themePacks.clear();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Tells whether {@link #dispose()} is called or not.
     * <p>
     *     Note that this information can only be meaningful when
     *     surrounded by the shared read/write lock.
     * </p>
     * @return true if disposed.
     */
    boolean isDisposed() {
        return _disposed;
    }

    /**
     * Check for running method calls happening after
     * this class has been {@link #dispose() disposed}.
     * <p>
     *     This method is not guaranteed to be resilient against race
     *     conditions, so please surround any call with correct locking.
     * </p>
     *
     * @throws IOException if disposed: <em>This template system instance is now inactive: ${toString()}</em>
     */
    void checkDisposed() throws IOException {
        // A stale result is possible unless the caller holds _lock, which is why both add methods
        // call this right after taking the write lock.
        if (_disposed) {
            throw new IOException("This template system instance is now inactive: "+toString());
        }
    }

}
