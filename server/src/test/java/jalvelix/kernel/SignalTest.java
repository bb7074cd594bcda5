/*
 * Starts its own RunningServer in each test and closes it with try-with-resources. With
 * server.signal.uri-enabled, GC and TERM under admin/signal answer 200, and TERM ends the process
 * with exit code 0. Without it, TERM gives 404 and the process stays alive.
 */
package jalvelix.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SignalTest {

    @Test
    void signalAddressesAnswerAndTermEndsTheProgram() throws Exception {
        try (RunningServer server = new RunningServer("server.signal.uri-enabled", "true")) {
            assertEquals(200, server.get("admin/signal/GC").statusCode());
            assertEquals(200, server.get("admin/signal/TERM").statusCode());
            assertTrue(server.process().waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, server.process().exitValue());
        }
    }

    @Test
    void signalAddressesAreAbsentUnlessEnabled() throws Exception {
        try (RunningServer server = new RunningServer()) {
            assertEquals(404, server.get("admin/signal/TERM").statusCode());
            assertTrue(server.process().isAlive());
        }
    }
}
