package jalvelix.host;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Watches the direct children of one folder and tells its listeners of created, modified and
 * deleted files.
 */
public interface IHostFileWatcher {

    void addFileEventListener(HostFileEventListener listener);

    void removeFileEventListener(HostFileEventListener listener);

    void startWatching() throws IOException;

    /** Starts watching; only files the filter accepts give events, deletes included. */
    void startWatching(FileFilter filter) throws IOException;

    void stopWatching() throws IOException;

    boolean isWatching();

    File getWatchedDirectory();
}
