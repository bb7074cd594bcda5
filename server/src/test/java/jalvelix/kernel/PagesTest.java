package jalvelix.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vsh.system.stub.PlatformStub;

/** Sign-on, the default design's pages, locale overrides and developer mode, against the stand-in. */
class PagesTest {

    private static final String CUSTOMERS = "33c9a21d-420e-4421-8902-a0c827959144";

    static PlatformStub platform;

    @BeforeAll
    static void startPlatform() throws Exception {
        // Sessions that expire within seconds, so that the program asks the platform again soon.
        final ObjectNode data = (ObjectNode) new ObjectMapper().readTree(Paths.get("../stubs/platform-data.json").toFile());
        data.put("sessionSeconds", 3);
        final Path file = Files.createTempFile("platform", ".json");
        new ObjectMapper().writeValue(file.toFile(), data);
        platform = PlatformStub.start(0, file);
    }

    @AfterAll
    static void stopPlatform() {
        platform.stop();
    }

    static Path connectedHome() throws Exception {
        return RunningServer.connectedHome("http://127.0.0.1:" + platform.getPort() + "/");
    }

    /** Starts on a connected home and waits for the default design's sign-on page. */
    static RunningServer started(Path home) throws Exception {
        final RunningServer server = new RunningServer(home);
        RunningServer.await(() -> server.get("signon").body().contains("name=\"credentials\""));
        return server;
    }

    /** Follows one redirect, keeping the language asked for. */
    static HttpResponse<String> follow(RunningServer server, HttpResponse<String> response, String language) throws Exception {
        return server.send(HttpRequest.newBuilder(URI.create(response.headers().firstValue("Location").orElseThrow()))
                .header("Accept-Language", language));
    }

    /** Signs on and returns the session's path parameter (";jsessionid=…"). */
    static String signOn(RunningServer server, String principal, String credentials) throws Exception {
        final String location = server.postForm("signon", "principal=" + principal + "&credentials=" + credentials)
                .headers().firstValue("Location").orElseThrow();
        assertTrue(location.contains(";jsessionid="), location);
        return location.substring(location.indexOf(';'));
    }

    @Test
    void signOnSignOffConnectAndEndedSessions() throws Exception {
        try (RunningServer server = started(connectedHome())) {
            final HttpResponse<String> anonymous = server.get("dashboard");
            assertEquals(303, anonymous.statusCode());
            assertTrue(follow(server, anonymous, "en").body().contains("name=\"principal\""));

            final HttpResponse<String> refused = server.postForm("signon", "principal=alice&credentials=wrong");
            assertTrue(refused.headers().firstValue("Location").orElse("").contains("fail=authentication"));
            assertTrue(follow(server, refused, "en").body().contains("class=\"error\""));

            final String session = signOn(server, "alice", "secret");
            assertTrue(server.get("dashboard" + session).body().contains("Alice Martin"));
            assertEquals(303, server.get("signoff" + session).statusCode());
            assertEquals(303, server.get("dashboard" + session).statusCode());

            final HttpResponse<String> connected = server.get("connect/alice/271828");
            final String location = connected.headers().firstValue("Location").orElse("");
            assertTrue(location.contains("dashboard;jsessionid="), location);
            final String otpSession = location.substring(location.indexOf(';'));
            assertEquals(200, server.get("dashboard" + otpSession).statusCode());

            final List<String> tokens = platform.getSessionTokens("alice");
            assertTrue(!tokens.isEmpty());
            tokens.forEach(platform::dropSession);
            RunningServer.await(() -> server.get("dashboard" + otpSession).statusCode() == 303);
        }
    }

    @Test
    void theDashboardShowsTheUserNavListsAndTextsInTheRequestLanguage() throws Exception {
        try (RunningServer server = started(connectedHome())) {
            final String session = signOn(server, "alice", "secret");
            for (String language : new String[] {"en", "de"}) {
                final String page = server.send(HttpRequest.newBuilder(URI.create(server.base() + "dashboard" + session))
                        .header("Accept-Language", language)).body();
                assertTrue(page.contains("Signed on as Alice Martin"), page);
                assertTrue(page.contains(">Dashboard</a>") && page.contains("/front/signoff" + session), page);
                assertTrue(page.contains("/front/master/" + CUSTOMERS + "/auto/50/1" + session), page);
            }
            // a principal with a space gets its permissions too
            final String spaced = signOn(server, "jean+dupont", "secret");
            assertTrue(server.get("dashboard" + spaced).body().contains("/front/master/" + CUSTOMERS + "/auto/50/1" + spaced));
            // a user without a locale gets the directory default
            final HttpResponse<String> noLocale = server.get("dashboard" + signOn(server, "dave", "secret"));
            assertTrue(noLocale.statusCode() == 200 && noLocale.body().contains("Signed on as Dave Moreau"), noLocale.body());
        }
    }

    @Test
    void listPagesResolveThroughDefaultAndCustomRoutes() throws Exception {
        try (RunningServer server = started(connectedHome())) {
            final String session = signOn(server, "alice", "secret");
            final HttpResponse<String> list = server.get("master/" + CUSTOMERS + "/auto/50/1" + session);
            assertEquals(200, list.statusCode());
            assertTrue(list.body().contains("<th>birthDate</th>"), list.body());
            assertEquals(404, server.get("master/00000000-0000-0000-0000-000000000000/auto/50/1" + session).statusCode());
            assertEquals(404, server.get("master/" + CUSTOMERS + "/auto/many/1" + session).statusCode());

            final Path site = server.home.resolve("conf/system.design_site.json");
            final ObjectMapper json = new ObjectMapper();
            final ObjectNode design = (ObjectNode) json.readTree(site.toFile());
            design.withObject("/routes/list/custom/clients").put("uri", "/clients/:source/:list/:pageItemCount/:pageNumber");
            json.writeValue(site.toFile(), design);
            RunningServer.await(() -> server.get("clients/" + CUSTOMERS + "/auto/20/1" + session).body().contains("<th>birthDate</th>"));
        }
    }

    @Test
    void aDictionaryFileInTheAssetsOverridesTextsWithoutRestart() throws Exception {
        final Path home = connectedHome();
        Files.createDirectories(home.resolve("assets/locale/dict"));
        try (RunningServer server = started(home)) {
            final String session = signOn(server, "alice", "secret");
            assertTrue(server.get("dashboard" + session).body().contains(">Sign off</a>"));
            final Path overrides = home.resolve("assets/locale/dict/system.defaultdesign");
            RunningServer.await(() -> Files.isDirectory(overrides));
            Files.writeString(overrides.resolve("nav_en.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                    + "<properties><entry key=\"signOff\">Leave</entry></properties>\n");
            RunningServer.await(() -> server.get("dashboard" + session).body().contains(">Leave</a>"));
        }
    }

    @Test
    void developerPagesAreServedOnlyFromAnEditTree() throws Exception {
        final Path tree = Files.createTempDirectory("tree");
        Files.createDirectories(tree.resolve(".git"));
        Files.createDirectories(tree.resolve("bundles/defaultdesign"));
        final Path home = tree.resolve("artifacts/home");
        Files.createDirectories(home.getParent());
        Files.move(connectedHome(), home);
        try (RunningServer server = started(home)) {
            final String session = signOn(server, "alice", "secret");
            RunningServer.await(() -> server.get("developer/" + session).body().contains(CUSTOMERS));
            assertTrue(server.get("developer/uuid" + session).body()
                    .matches("(?s).*[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}.*"));
            assertTrue(server.get("setup/defaultdesign").body().contains("Edit Default Design"));
        }
        try (RunningServer server = started(connectedHome())) {
            final String session = signOn(server, "alice", "secret");
            assertEquals(404, server.get("developer/" + session).statusCode());
            assertEquals(404, server.get("setup/defaultdesign").statusCode());
        }
    }
}
