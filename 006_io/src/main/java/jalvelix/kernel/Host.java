/*
 * Start order matters: logging and the event-admin flag are set from their conf files before the
 * framework exists, the host is registered as a service before any bundle is installed, and
 * bundles are started only after the framework starts. The framework, the exit status and the
 * event-admin flag are shared between the main thread, the shutdown hook, the thread terminate
 * starts and the bundles calling back through IHostConnector. Each conf file is an XML properties
 * file under home/conf, read anew on every updateConfiguration call. main blocks until the
 * framework stops, then exits with the status terminate last set, or 0.
 */
package jalvelix.kernel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvelix.host.IHostConnector;
import jalvelix.host.IHostFileWatcher;
import jalvelix.kernel.io.PollingFileWatcher;

/**
 * The program's start: takes the home folder (first argument, "home" by default), makes its conf,
 * assets and log folders, starts the OSGi framework with this host registered as
 * {@link IHostConnector}, then installs and starts every bundle of the bundles folder beside the
 * lib folder that holds this class. The packages of the lib folder's jars are exported by the
 * system bundle.
 */
public final class Host implements IHostConnector {

    /**
     * Key in conf/config-system.xml that turns the file watcher event-admin flag on or off; when
     * absent the flag is true.
     */
    private static final String KEY_EVENT_ADMIN = "host.file-watcher.event-admin";

    private final Path home;
    private final Path bundles;
    private final Logger systemLogger = LoggerFactory.getLogger("system");
    private final Logger userLogger = LoggerFactory.getLogger("user");
    private final Logger httpLogger = LoggerFactory.getLogger("http");
    /**
     * Written under the updateConfiguration lock but read by bundles without it, so volatile keeps
     * the latest value visible to them.
     */
    private volatile boolean eventAdminEnabled = true;
    /**
     * Set by terminate and read by main after the framework stops, on a different thread.
     */
    private volatile int exitStatus = 0;
    /**
     * Null until start creates it; the active-bundles case of updateConfiguration checks for this.
     */
    private Framework framework;

    /**
     * Both paths are made absolute and normalized once, so every path getter returns absolute
     * paths even when a relative home such as "home" is given; it resolves against the working
     * directory.
     */
    Host(Path home, Path bundles) {
        this.home = home.toAbsolutePath().normalize();
        this.bundles = bundles.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws Exception {
        // lib is the parent of this class's code source location, that is the folder holding the
        // host's jar; bundles is the folder named bundles beside it.
        final Path lib = Paths.get(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        final Host host = new Host(Paths.get(args.length > 0 ? args[0] : "home"), lib.resolveSibling("bundles"));
        host.start(lib);
        // The hook stops the framework when the JVM is shut down from outside, for example on
        // Ctrl-C; stopFramework does nothing if the framework is already stopped.
        Runtime.getRuntime().addShutdownHook(new Thread(host::stopFramework, "host-shutdown"));
        // Blocks with no time limit until the framework stops, whether through terminate, a bundle
        // stopping the system bundle, or the hook.
        host.framework.waitForStop(0);
        // Exits with the status terminate set, or 0 when it was never called.
        System.exit(host.exitStatus);
    }

    void start(Path lib) throws Exception {
        // The folders are made before logging is configured, since the log file handler writes
        // into home/log.
        for (String folder : Arrays.asList("conf", "assets", "log")) {
            Files.createDirectories(home.resolve(folder));
        }
        // framework is still null here, so these two calls only set the log level, the log file
        // and the event-admin flag.
        updateConfiguration("config-logging");
        updateConfiguration("config-system");
        final Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, home.resolve("cache").toString());
        // The bundle cache in home/cache is wiped on the first init of each run, so every bundle
        // is installed again from the bundles folder each time.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Lets bundles import, from the system bundle, the packages of the jars in the host's lib
        // folder.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, exportedPackages(lib));
        framework = new FrameworkFactory().newFramework(config);
        // init without start creates the bundle context and service registry, so IHostConnector is
        // registered before any bundle is installed or can start.
        framework.init();
        // No properties: the service carries only its objectClass.
        framework.getBundleContext().registerService(IHostConnector.class, this, null);
        Files.createDirectories(bundles);
        // Only .jar files are installed; sorting by path gives a fixed install order, so a.jar is
        // installed before b.jar.
        final File[] jars = bundles.toFile().listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (File jar : jars) {
            framework.getBundleContext().installBundle(jar.toURI().toString());
        }
        // Starting the framework does not start the freshly installed bundles, which have never
        // been started; the active-bundles call below does that.
        framework.start();
        systemLogger.info("Home folder: {}", home);
        // Now that the framework exists, this starts each installed bundle not set to false in
        // conf/active-bundles.xml.
        updateConfiguration("active-bundles");
    }

    /** The packages of the host's own class path, for the system bundle to export. */
    private static String exportedPackages(Path lib) throws IOException {
        final List<String> exports = new ArrayList<>();
        for (File jar : lib.toFile().listFiles((dir, name) -> name.endsWith(".jar"))) {
            try (JarFile jarFile = new JarFile(jar)) {
                final Manifest manifest = jarFile.getManifest();
                // A jar's own Export-Package header is used as written; only a jar without one has
                // its packages derived from its class entries.
                final String header = manifest == null ? null : manifest.getMainAttributes().getValue(Constants.EXPORT_PACKAGE);
                // The Felix framework jar is skipped, leaving its packages to the system bundle's
                // own exports.
                if (manifest != null && "org.apache.felix.framework".equals(manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME))) {
                    continue;
                }
                if (header != null) {
                    exports.add(header);
                    continue;
                }
                // A TreeSet drops the duplicate package of each further class and keeps the names
                // sorted.
                final TreeSet<String> packages = new TreeSet<>();
                for (Enumeration<? extends ZipEntry> e = jarFile.entries(); e.hasMoreElements();) {
                    final String name = e.nextElement().getName();
                    // Only classes in a named package count: an entry such as com/x/A.class gives
                    // com.x, while a root A.class (no slash) or anything under META-INF gives
                    // nothing.
                    if (name.endsWith(".class") && name.indexOf('/') > 0 && !name.startsWith("META-INF/")) {
                        packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
                    }
                }
                exports.addAll(packages);
            }
        }
        // Headers and derived names are joined by commas, e.g. "a.b;version=1" and c.d give
        // "a.b;version=1,c.d"; a lib folder with no jars gives an empty string.
        return String.join(",", exports);
    }

    private void stopFramework() {
        try {
            // Runs on the shutdown hook or on terminate's thread; only an active or starting
            // framework is stopped, so a second call does nothing, and the wait is capped at 10
            // seconds.
            if (framework.getState() == Bundle.ACTIVE || framework.getState() == Bundle.STARTING) {
                framework.stop();
                framework.waitForStop(10000);
            }
        } catch (BundleException | InterruptedException e) {
            systemLogger.error("Failed to stop the framework", e);
        }
    }

    /**
     * Reads home/conf/<name>.xml as XML properties; a missing or unreadable file gives empty
     * properties, so each caller falls back to its defaults, and a read error is only logged.
     */
    private Properties readConfig(String name) {
        final Properties properties = new Properties();
        final File file = home.resolve("conf").resolve(name + ".xml").toFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.loadFromXML(in);
            } catch (IOException e) {
                systemLogger.warn("Cannot read {}: {}", file, e.toString());
            }
        }
        return properties;
    }

    @Override
    public Version getHostVersion() {
        // Implementation-Version comes from the manifest of the jar holding this package; without
        // one, as when run from class folders, the version is 0.0.0.
        final String version = Host.class.getPackage().getImplementationVersion();
        return version == null ? Version.emptyVersion : Version.parseVersion(version);
    }

    @Override
    public String getHomePath() {
        return home.toString();
    }

    @Override
    public Path getHomeDirectory() {
        return home;
    }

    @Override
    public String toHomeSubfolderPath(String subfolder) {
        // The argument is resolved without normalizing, so an absolute subfolder replaces home
        // entirely.
        return home.resolve(subfolder).toString();
    }

    @Override
    public String getPluginBundlePath() {
        return bundles.toString();
    }

    @Override
    public String getAssetsPath() {
        return toHomeSubfolderPath("assets");
    }

    @Override
    public String getConfigFolderPath() {
        return toHomeSubfolderPath("conf");
    }

    @Override
    public String getLogFolderPath() {
        return toHomeSubfolderPath("log");
    }

    @Override
    public Logger getSystemLogger() {
        return systemLogger;
    }

    @Override
    public Logger getUserLogger() {
        return userLogger;
    }

    @Override
    public Logger getHttpLogger() {
        return httpLogger;
    }

    @Override
    public boolean isFileWatcherEventAdminEnabled() {
        return eventAdminEnabled;
    }

    /**
     * config-logging sets the log level ("level", a java.util.logging level name) and adds the
     * log file; config-system reads the host's own keys; active-bundles starts every bundle not
     * named there with "false", and stops those named so.
     */
    @Override
    public synchronized void updateConfiguration(String configName) {
        // The file is read before the switch, even for names the host has no settings for;
        // synchronized keeps reloads from different threads from interleaving.
        final Properties properties = readConfig(configName);
        switch (configName) {
            case "config-logging":
                final java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
                // Level.parse accepts a name such as FINE or a number; an unknown value throws
                // IllegalArgumentException out of this method.
                root.setLevel(Level.parse(properties.getProperty("level", "INFO")));
                // A FileHandler is added only when the root logger has none, so a reload changes
                // the level without opening a second handler; server.log is appended to, not
                // replaced.
                if (Arrays.stream(root.getHandlers()).noneMatch(FileHandler.class::isInstance)) {
                    try {
                        final FileHandler file = new FileHandler(home.resolve("log").resolve("server.log").toString(), true);
                        file.setFormatter(new SimpleFormatter());
                        root.addHandler(file);
                    } catch (IOException e) {
                        systemLogger.warn("Cannot write the log file: {}", e.toString());
                    }
                }
                break;
            case "config-system":
                // Any value other than "true", ignoring case, turns the flag off.
                eventAdminEnabled = Boolean.parseBoolean(properties.getProperty(KEY_EVENT_ADMIN, "true"));
                break;
            case "active-bundles":
                // Called before start has created the framework, there are no bundles to manage
                // yet.
                if (framework == null) {
                    break;
                }
                for (Bundle bundle : framework.getBundleContext().getBundles()) {
                    // Bundle 0, the system bundle, and fragments, which cannot be started or
                    // stopped on their own, are left alone.
                    if (bundle.getBundleId() == 0 || bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null) {
                        continue;
                    }
                    try {
                        // The key is the bundle's symbolic name; only the exact value "false"
                        // stops it, while a missing key or any other value starts it if it is not
                        // active.
                        if ("false".equals(properties.getProperty(bundle.getSymbolicName()))) {
                            bundle.stop();
                        } else if (bundle.getState() != Bundle.ACTIVE) {
                            bundle.start();
                        }
                    } catch (BundleException | RuntimeException e) {
                        // A failure is logged with its bundle and the loop goes on, so one bad
                        // bundle does not keep the others from starting.
                        systemLogger.error("Bundle {}: {}", bundle.getSymbolicName(), e.toString(), e);
                    }
                }
                break;
            default:
                systemLogger.debug("No host settings in configuration \"{}\".", configName);
        }
    }

    @Override
    public void terminate(int status) {
        // The stop runs on a new thread, so the caller returns at once instead of waiting up to 10
        // seconds for the framework to stop; main then exits with this status.
        systemLogger.info("Terminating with status {}", status);
        exitStatus = status;
        new Thread(this::stopFramework, "host-terminate").start();
    }

    @Override
    public IHostFileWatcher createFileWatcher(File directory) throws IOException {
        // Each call gives a new polling watcher of the folder, tied to this host.
        return new PollingFileWatcher(directory, this);
    }
}
