/*
 * Runs the connector's setup and management against a PlatformStub server that is started once for
 * the whole class. The tests cover endpoint checks on the setup form, the confirm step and the
 * stored endpoint file, the customization export, and an uploaded descriptor archive. They also
 * cover JMX add and remove of connectors, and debug addresses that a configuration entry turns on.
 * Each test uses its own RunningServer home, and some restart on the same home to check what
 * persists.
 */
package jalvelix.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vsh.system.stub.PlatformStub;

/** The connector's jobs, against the stand-in platform server. */
class ConnectorTest {

    /**
     * Shared by every test; it starts before the first test and stops after the last, and
     * endpoint() reads its port back through getPort.
     */
    static PlatformStub platform;

    @BeforeAll
    static void startPlatform() throws Exception {
        platform = PlatformStub.start(0, Paths.get("../stubs/platform-data.json"));
    }

    @AfterAll
    static void stopPlatform() {
        platform.stop();
    }

    static String endpoint() {
        return "http://127.0.0.1:" + platform.getPort() + "/";
    }

    private static final String SETUP = "setup/connector/";
    /**
     * Every setup form in these tests, first post and confirm alike, goes to this one address.
     */
    private static final String SETUP_POST = "setup/connector/platform/default";
    /**
     * Empty upload content; it is posted with an empty file name when only an endpoint is typed
     * in.
     */
    private static final byte[] NO_FILE = new byte[0];

    @Test
    void setupPingsConfirmsAndAddsTheConnectorThenGoesAway() throws Exception {
        Path home;
        try (RunningServer server = new RunningServer()) {
            home = server.home;
            // A server without a connector redirects its root to the setup page.
            assertEquals(server.base() + SETUP, server.get("").headers().firstValue("Location").orElse(""));
            assertTrue(server.get(SETUP).body().contains("name=\"connector-endpoint\""));

            // An invalid address answers with a redirect; the error text is only on the page the
            // Location header points to, which is why it is fetched next.
            final HttpResponse<String> invalid = server.postMultipart(SETUP_POST, "connector-import", "", NO_FILE,
                    "connector-endpoint", "not a url");
            final String errorPage = server.send(java.net.http.HttpRequest.newBuilder(
                    URI.create(invalid.headers().firstValue("Location").orElseThrow()))).body();
            assertTrue(errorPage.contains("Not a valid platform server address: not a url"), errorPage);

            // A well-formed address where nothing answers is refused on the returned page itself,
            // with no redirect.
            assertTrue(server.postMultipart(SETUP_POST, "connector-import", "", NO_FILE,
                    "connector-endpoint", "http://127.0.0.1:1/").body().contains("did not answer"));

            // An answering endpoint yields a confirmation page showing the reported version;
            // nothing is stored yet.
            final String confirm = server.postMultipart(SETUP_POST, "connector-import", "", NO_FILE,
                    "connector-endpoint", endpoint()).body();
            assertTrue(confirm.contains("answered (version 6.0.0)"), confirm);
            // Only the post with confirm=1 stores the endpoint, as the JSON result code 200 and
            // the entry in system.connector_endpoint.xml show.
            final HttpResponse<String> done = server.postForm(SETUP_POST, "confirm=1&connector-import=&connector-endpoint="
                    + java.net.URLEncoder.encode(endpoint(), StandardCharsets.UTF_8));
            assertTrue(done.body().contains("\"resultCode\" : 200"), done.body());
            assertTrue(Files.readString(home.resolve("conf/system.connector_endpoint.xml")).contains(endpoint()));
            // Once a connector exists, the setup address goes away while the server keeps running;
            // await polls because this does not happen at once.
            RunningServer.await(() -> server.get(SETUP).statusCode() == 404);
        }
        // A restart on the same home reads the stored connector back: setup stays at 404, and the
        // root now redirects toward sign-on.
        try (RunningServer again = new RunningServer(home)) {
            assertEquals(404, again.get(SETUP).statusCode());
            RunningServer.await(() -> again.get("").headers().firstValue("Location").orElse("").contains("signon"));
        }
    }

    @Test
    void exportGivesTheCustomizedSetupPackAndAnUploadedScdAddsItsConnector() throws Exception {
        // A customized setup pack is an expanded one in the home's themes folder.
        final Path home = Files.createTempDirectory("home");
        // The folder name platform-setup in the home's themes folder makes the customized pack
        // that the export returns.
        final Path pack = Files.createDirectories(home.resolve("assets/themes/platform-setup"));
        for (String template : new String[] {"setup.ftl", "confirm.ftl"}) {
            Files.copy(Paths.get("../009_connector/src/main/resources/platform-setup", template), pack.resolve(template));
        }
        try (RunningServer server = new RunningServer(home)) {
            final HttpResponse<byte[]> export = server.sendForBytes(SETUP + "customization/export");
            assertEquals(200, export.statusCode());
            boolean hasSetupTemplate = false;
            try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(export.body()))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                    // The loop ORs over every entry, so setup.ftl may sit at any position or depth
                    // in the archive.
                    hasSetupTemplate |= e.getName().endsWith("setup.ftl");
                }
            }
            assertTrue(hasSetupTemplate);

            // A random attachId means a match in the store can only come from this upload.
            final UUID attachId = UUID.randomUUID();
            final ByteArrayOutputStream scd = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(scd)) {
                zip.putNextEntry(new ZipEntry("META-INF/descriptor.json"));
                // The descriptor carries the connector interface, implementation and version, plus
                // the PlatformStub endpoint and the attachId, both of which must later appear in
                // the endpoint store.
                zip.write(("{\"exportInterface\":\"fr.alnetix.jalvelix.api.connector.IPlatformConnector\","
                        + "\"exportImplementation\":\"system.connector\",\"exportVersion\":\"1.0.0\","
                        + "\"endPoint\":\"" + endpoint() + "\",\"attachId\":\"" + attachId + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            // The endpoint field is empty, so the descriptor alone supplies the address. The
            // confirm page returns the parsed descriptor in a connector-import field.
            final String confirm = server.postMultipart(SETUP_POST, "connector-import", "connector.scd", scd.toByteArray(),
                    "connector-endpoint", "").body();
            // The captured value is posted back unchanged on both confirms below; the confirm step
            // has no descriptor without it.
            final Matcher descriptor = Pattern.compile("name=\"connector-import\" value=\"([^\"]+)\"").matcher(confirm);
            assertTrue(descriptor.find(), confirm);
            // an invalid address beside the descriptor adds nothing
            final HttpResponse<String> refused = server.postForm(SETUP_POST, "confirm=1&connector-endpoint=not+a+url&connector-import="
                    + java.net.URLEncoder.encode(descriptor.group(1), StandardCharsets.UTF_8));
            // The refusal shows both as HTTP status 400 and as result code 400 in the JSON body.
            assertTrue(refused.statusCode() == 400 && refused.body().contains("\"resultCode\" : 400"), refused.body());
            final HttpResponse<String> done = server.postForm(SETUP_POST, "confirm=1&connector-endpoint=&connector-import="
                    + java.net.URLEncoder.encode(descriptor.group(1), StandardCharsets.UTF_8));
            assertTrue(done.body().contains("\"resultCode\" : 200"), done.body());
            final String store = Files.readString(server.home.resolve("conf/system.connector_endpoint.xml"));
            // Finding both the attachId and the endpoint shows the stored entry came from the
            // uploaded descriptor.
            assertTrue(store.contains(attachId.toString()) && store.contains(endpoint()), store);
        }
    }

    @Test
    void jmxAddsAndRemovesConnectorsEachWithItsBean() throws Exception {
        try (RunningServer server = new RunningServer()) {
            final MBeanServerConnection jmx = server.jmx();
            // The wildcard pattern matches every connector bean, so the query's size follows adds
            // and removes.
            final ObjectName connectors = new ObjectName("fr.alnetix.jalvelix:type=IPlatformConnector,*");
            jmx.invoke(new ObjectName("fr.alnetix.jalvelix:type=IPlatformService,name=PlatformService"), "addConnector",
                    new Object[] {endpoint()}, new String[] {String.class.getName()});
            // The bean appears some time after addConnector returns, so the count is polled until
            // exactly one exists.
            RunningServer.await(() -> jmx.queryNames(connectors, null).size() == 1);
            final ObjectName connector = jmx.queryNames(connectors, null).iterator().next();
            assertEquals(endpoint(), jmx.getAttribute(connector, "HttpEndPoint"));
            // Removal goes through the bean's own operation; first the bean disappears, then the
            // endpoint store drops the address.
            jmx.invoke(connector, "removeConnector", null, null);
            RunningServer.await(() -> jmx.queryNames(connectors, null).isEmpty());
            RunningServer.await(() -> !Files.readString(server.home.resolve("conf/system.connector_endpoint.xml")).contains(endpoint()));
        }
    }

    @Test
    void debugAddressesShowTheInventoryAndTheDirectoryWhenEnabled() throws Exception {
        // connectedHome prepares a home already tied to the PlatformStub endpoint, so no setup run
        // is needed here.
        final Path home = RunningServer.connectedHome(endpoint());
        // network.debug.connector set to true turns the debug addresses on. The second server
        // below runs on a fresh home without this file, and its inventory answers 404.
        Files.writeString(home.resolve("conf/system.connector.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                + "<properties><entry key=\"network.debug.connector\">true</entry></properties>\n");
        try (RunningServer server = new RunningServer(home)) {
            RunningServer.await(() -> server.get("admin/debug/inventory/").statusCode() == 200);
            // The first link on the inventory page is followed on the server's own port, and await
            // polls until that page shows the "customers" entry.
            final Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(server.get("admin/debug/inventory/").body());
            assertTrue(link.find());
            RunningServer.await(() -> server.send(java.net.http.HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + server.port + link.group(1)))).body().contains("customers"));
            assertTrue(server.get("admin/debug/identity/accounts/alice").body().contains("alice"));
            // Identity accounts and sessions are reachable under the same debug prefix once the
            // option is on.
            assertEquals(200, server.get("admin/debug/identity/sessions/").statusCode());
        }
        try (RunningServer server = new RunningServer(RunningServer.connectedHome(endpoint()))) {
            assertEquals(404, server.get("admin/debug/inventory/").statusCode());
        }
    }
}
