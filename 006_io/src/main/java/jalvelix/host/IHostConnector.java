package jalvelix.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.osgi.framework.Version;
import org.slf4j.Logger;

/**
 * The host program as the bundles see it: registered as an OSGi service by the host before any
 * bundle starts. All paths are absolute.
 */
public interface IHostConnector {

    Version getHostVersion();

    String getHomePath();

    Path getHomeDirectory();

    /** The absolute path of the named folder under the home folder. */
    String toHomeSubfolderPath(String subfolder);

    String getPluginBundlePath();

    String getAssetsPath();

    String getConfigFolderPath();

    String getLogFolderPath();

    Logger getSystemLogger();

    Logger getUserLogger();

    Logger getHttpLogger();

    boolean isFileWatcherEventAdminEnabled();

    /** Tells the host that the named configuration (config-logging, config-system, active-bundles) changed. */
    void updateConfiguration(String configName);

    /** Stops the program with the given exit status. */
    void terminate(int status);

    IHostFileWatcher createFileWatcher(File directory) throws IOException;
}
