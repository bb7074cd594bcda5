/*
 * Drives a PollingFileWatcher made by Host.createFileWatcher on a temporary folder and checks the
 * text of the events it sends. Each listener call becomes a string such as "created a.xml
 * complete=true crc=…" appended to a list that the watcher's thread writes and the test thread
 * reads. awaitEvents polls that list, then waits a little longer, so a surplus event also fails
 * the count.
 */
package jalvelix.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalvelix.host.HostFileEvent;
import jalvelix.host.HostFileEventListener;
import jalvelix.host.IHostFileWatcher;
import jalvelix.kernel.io.Crc32Value;

/** The watchers the host hands to the bundles (config, fs, locale). */
class FileWatcherTest {

    @TempDir
    Path home;

    /**
     * CopyOnWriteArrayList, since listeners append from the poller thread while the test thread
     * reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private IHostFileWatcher watch(Path dir) throws Exception {
        // start is never called, so no framework runs; createFileWatcher does not use the bundles
        // path, so home serves for both.
        final IHostFileWatcher watcher = new Host(home, home).createFileWatcher(dir.toFile());
        watcher.addFileEventListener(new HostFileEventListener() {
            @Override
            public void fileCreated(HostFileEvent event) {
                record("created", event);
            }

            @Override
            public void fileModified(HostFileEvent event) {
                record("modified", event);
            }

            @Override
            public void fileDeleted(HostFileEvent event) {
                record("deleted", event);
            }
        });
        return watcher;
    }

    private void record(String kind, HostFileEvent event) {
        events.add(kind + " " + event.getTargetFile().getName() + " complete=" + event.isComplete()
                + " crc=" + (event.isCrc32Computed() ? event.getCrc32Value() : "none"));
    }

    private void awaitEvents(int count) throws InterruptedException {
        // Waits up to 100 × 50 ms = 5 seconds for the expected number of events.
        for (int i = 0; i < 100 && events.size() < count; i++) {
            Thread.sleep(50);
        }
        // The extra 300 ms lets any further event arrive, so too many events also fail the count.
        Thread.sleep(300);
        assertEquals(count, events.size(), events.toString());
    }

    @Test
    void reportsChangesOfDirectChildrenOnceSettledWithTheirCrc() throws Exception {
        final Path dir = Files.createDirectories(home.resolve("conf"));
        // old.xml and sub exist before start, so they form the baseline and give no created event.
        Files.writeString(dir.resolve("old.xml"), "before");
        Files.createDirectories(dir.resolve("sub"));
        final IHostFileWatcher watcher = watch(dir);
        watcher.startWatching();
        try {
            assertTrue(watcher.isWatching());
            final Path file = dir.resolve("a.xml");
            Files.writeString(file, "one");
            // Reported as created and complete once the write has held still for one polling
            // interval; the CRC must equal that of the bytes written.
            awaitEvents(1);
            assertEquals("created a.xml complete=true crc=" + Crc32Value.crc32Of("one".getBytes(StandardCharsets.UTF_8)), events.get(0));

            Files.writeString(file, "three");
            awaitEvents(2);
            assertEquals("modified a.xml complete=true crc=" + Crc32Value.crc32Of("three".getBytes(StandardCharsets.UTF_8)), events.get(1));

            // The write inside sub gives no event for deeper.xml, only a modified event for sub as
            // its modification time changes; with the delete that makes four events.
            Files.writeString(dir.resolve("sub/deeper.xml"), "not a direct child");
            Files.delete(file);
            awaitEvents(4);
            // The two events can come in either order, hence contains rather than an index.
            assertTrue(events.contains("deleted a.xml complete=true crc=none"), events.toString());
            assertTrue(events.contains("modified sub complete=true crc=none"), events.toString());
        } finally {
            watcher.stopWatching();
        }
        assertTrue(!watcher.isWatching());
    }

    @Test
    void theFilterAppliesToEveryEventDeletesIncluded() throws Exception {
        final Path dir = Files.createDirectories(home.resolve("watched"));
        final IHostFileWatcher watcher = watch(dir);
        // Only names ending in .xml pass, so skipped.txt and editor.xml___jb_tmp___ give no event.
        watcher.startWatching((File f) -> f.getName().endsWith(".xml"));
        try {
            Files.writeString(dir.resolve("skipped.txt"), "x");
            Files.writeString(dir.resolve("kept.xml"), "x");
            Files.writeString(dir.resolve("editor.xml___jb_tmp___"), "x");
            // Only kept.xml gives a created event.
            awaitEvents(1);
            Files.delete(dir.resolve("skipped.txt"));
            Files.delete(dir.resolve("kept.xml"));
            // Deleting skipped.txt gives no event, since it never passed the filter, so the second
            // event must be the delete of kept.xml.
            awaitEvents(2);
            assertEquals("deleted kept.xml complete=true crc=none", events.get(1));
        } finally {
            watcher.stopWatching();
        }
    }
}
