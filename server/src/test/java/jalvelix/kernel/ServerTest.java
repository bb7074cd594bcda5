/*
 * Starts one RunningServer for the whole class in start and closes it in stop, so all three tests
 * share one process and its state. Each test reaches it over HTTP through send and get, and over
 * JMX through jmx(). The tests check three things: every bundle MBean reaches ACTIVE and the root
 * redirects to base(); files under home's assets/media are served; and MBean calls stop and start
 * a bundle and change the redirect code, which is then saved to conf/system.http.xml.
 */
package jalvelix.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start, media and JMX jobs, on one running program. */
class ServerTest {

    private static RunningServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new RunningServer();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void everyBundleIsActiveAndTheBasePathIsServed() throws Exception {
        final Set<ObjectName> bundles = server.jmx().queryNames(new ObjectName("fr.alnetix.jalvelix:type=Bundle,*"), null);
        assertTrue(bundles.size() > 20, "bundles: " + bundles);
        for (ObjectName bundle : bundles) {
            // Each bundle's state is polled until it reads ACTIVE instead of being read once,
            // because the process answering does not mean all its bundles have finished starting.
            RunningServer.await(() -> "ACTIVE".equals(server.jmx().getAttribute(bundle, "state")));
        }
        // The bare root is built by hand from port because get takes paths below the base, such as
        // media/note.txt; the 303 here must point Location at base().
        final HttpResponse<String> root = server.send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create("http://127.0.0.1:" + server.port + "/")));
        assertEquals(303, root.statusCode());
        assertEquals(server.base(), root.headers().firstValue("Location").orElse(""));
        assertEquals(404, server.get("no/such/address").statusCode());
    }

    @Test
    void mediaFilesAreServedWithTheirTypeAndMissingOnesAre404() throws Exception {
        // The file is written after the server has started, so a 200 shows that media files are
        // found on disk when requested, not at start.
        final Path media = Files.createDirectories(server.home.resolve("assets/media"));
        Files.writeString(media.resolve("note.txt"), "hello");
        final HttpResponse<String> found = server.get("media/note.txt");
        assertEquals(200, found.statusCode());
        assertEquals("hello", found.body());
        assertEquals("text/plain", found.headers().firstValue("Content-Type").orElse(""));
        assertTrue(found.headers().firstValue("Last-Modified").isPresent());
        assertEquals(404, server.get("media/missing.txt").statusCode());
    }

    @Test
    void mbeansStartStopBundlesAndChangeTheHttpService() throws Exception {
        final MBeanServerConnection jmx = server.jmx();
        assertFalse(jmx.queryNames(new ObjectName("fr.alnetix.jalvelix:type=AnnotationActivator,name=system.fs,*"), null).isEmpty());
        final ObjectName admin = jmx.queryNames(new ObjectName("fr.alnetix.jalvelix:type=Bundle,name=system.admin,*"), null).iterator().next();
        // A stopped bundle must drop to RESOLVED and come back to ACTIVE, so tests that run later
        // still see every bundle active.
        jmx.invoke(admin, "stop", null, null);
        assertEquals("RESOLVED", jmx.getAttribute(admin, "state"));
        jmx.invoke(admin, "start", null, null);
        assertEquals("ACTIVE", jmx.getAttribute(admin, "state"));

        final ObjectName http = new ObjectName("fr.alnetix.jalvelix:type=IHttpService,name=HttpService");
        // The finally block puts back 303, which everyBundleIsActiveAndTheBasePathIsServed expects
        // from the shared server whatever order the tests run in.
        jmx.setAttribute(http, new Attribute("HttpRedirectCode", 302));
        try {
            assertEquals(302, jmx.getAttribute(http, "HttpRedirectCode"));
            assertEquals(302, server.send(java.net.http.HttpRequest.newBuilder(
                    java.net.URI.create("http://127.0.0.1:" + server.port + "/"))).statusCode());
            // The saved value may reach the file after the MBean call returns, so the file is
            // polled until it contains >302<.
            RunningServer.await(() -> Files.readString(server.home.resolve("conf/system.http.xml")).contains(">302<"));
        } finally {
            jmx.setAttribute(http, new Attribute("HttpRedirectCode", 303));
        }
    }
}
