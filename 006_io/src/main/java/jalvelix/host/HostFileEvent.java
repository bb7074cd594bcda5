/*
 * Carries one file change from a watcher to its listeners: the file, whether it had settled when
 * reported, and its CRC-32 with a flag telling whether one was computed. The size and stream
 * accessors go back to the disk on each call, so they throw an IOException once the file is gone,
 * as it is for a delete event.
 */
package jalvelix.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EventObject;

/**
 * One change of a watched file; the source is the watcher that saw it.
 */
public class HostFileEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final File targetFile;

    private final boolean complete;

    /**
     * Meaningful only when crc32Computed is true; the delete events of PollingFileWatcher carry 0
     * with the flag false.
     */
    private final long crc32Value;

    private final boolean crc32Computed;

    public HostFileEvent(IHostFileWatcher source, File targetFile, boolean complete, long crc32Value,
            boolean crc32Computed) {
        super(source);
        this.targetFile = targetFile;
        this.complete = complete;
        this.crc32Value = crc32Value;
        this.crc32Computed = crc32Computed;
    }

    public File getTargetFile() {
        return targetFile;
    }

    public Path getTargetPath() {
        return targetFile.toPath();
    }

    /**
     * Reads the current size, which may differ from the size the watcher saw when it made the
     * event.
     */
    public long getTargetSize() throws IOException {
        return Files.size(getTargetPath());
    }

    public InputStream getTargetStream() throws IOException {
        return Files.newInputStream(getTargetPath());
    }

    /** True once the file has stopped changing (always true for a delete). */
    public boolean isComplete() {
        return complete;
    }

    public long getCrc32Value() {
        return crc32Value;
    }

    public boolean isCrc32Computed() {
        return crc32Computed;
    }
}
