/*
 * Starts a server on a fresh home and checks the default system settings it writes to
 * conf/config-system.xml. It then rewrites the port in that file and waits until the server
 * answers on the new port, without a restart.
 */
package jalvelix.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void defaultsAreWrittenAndAPortEditMovesTheServer() throws Exception {
        try (RunningServer server = new RunningServer()) {
            final Properties system = new Properties();
            try (InputStream in = Files.newInputStream(server.home.resolve("conf/config-system.xml"))) {
                system.loadFromXML(in);
            }
            assertEquals("/front", system.getProperty("server.path"));
            assertEquals("false", system.getProperty("server.signal.uri-enabled"));

            final int moved = RunningServer.freePort();
            system.setProperty("server.port", Integer.toString(moved));
            server.writeProperties("conf/config-system.xml", system);
            // Any status code counts, even 404: the await only needs some HTTP reply under /front/
            // on the new port to show the edit took effect.
            RunningServer.await(() -> java.net.http.HttpClient.newHttpClient().send(
                    java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + moved + "/front/")).build(),
                    java.net.http.HttpResponse.BodyHandlers.discarding()).statusCode() > 0);
            // The file still holds the new port afterwards, so the server did not write its
            // defaults back over the edit.
            assertTrue(Files.readString(server.home.resolve("conf/config-system.xml")).contains(Integer.toString(moved)));
        }
    }
}
