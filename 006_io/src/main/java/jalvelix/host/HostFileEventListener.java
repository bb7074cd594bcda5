/*
 * Receives each of the three kinds of change a host file watcher reports, with its event.
 */
package jalvelix.host;

import java.util.EventListener;

public interface HostFileEventListener extends EventListener {

    void fileCreated(HostFileEvent event);

    void fileModified(HostFileEvent event);

    void fileDeleted(HostFileEvent event);
}
