/*
 * Checks the theme side on homes already connected to a PlatformStub server. The default design
 * deploys the simple pack and writes the site designs, and a configuration entry stops that deploy
 * until a JMX operation requests it. Theme media are served with their content type, and unknown
 * files or packs give 404. Packs dropped into or removed from assets/themes are picked up while
 * running, and their attachments in system.themes_attach.xml survive a restart.
 */
package jalvelix.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vsh.system.stub.PlatformStub;

/** The default design, theme media and theme packs, once a connector to the stand-in is set up. */
class DesignTest {

    /**
     * Shared by every test and started once; connectedHome builds each home against its port.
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

    static Path connectedHome() throws Exception {
        return RunningServer.connectedHome("http://127.0.0.1:" + platform.getPort() + "/");
    }

    @Test
    void theDefaultDesignDeploysTheSimplePackAndWritesTheSiteDesigns() throws Exception {
        try (RunningServer server = new RunningServer(connectedHome())) {
            final Path site = server.home.resolve("conf/system.design_site.json");
            // Deploying writes simple.zip into the themes folder and records in the attach store
            // that simple is attached to the ftl system.
            RunningServer.await(() -> Files.isRegularFile(server.home.resolve("assets/themes/simple.zip")));
            RunningServer.await(() -> Files.readString(server.home.resolve("conf/system.themes_attach.xml")).contains("<entry key=\"simple\">ftl</entry>"));
            // Each design is awaited in turn, because the site file fills in after startup; the
            // last entry checks the sign-on address key.
            for (String design : new String[] {"\"dashboard\"", "\"master\"", "\"detail\"", "\"signOnUri\" : \"/signon\""}) {
                RunningServer.await(() -> Files.readString(site).contains(design));
            }
        }
        final Path home = connectedHome();
        // With theme.simple.deploy false, the startup deploy is skipped and the skip is logged to
        // console.txt.
        Files.writeString(home.resolve("conf/system.defaultdesign.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                + "<properties><entry key=\"theme.simple.deploy\">false</entry></properties>\n");
        try (RunningServer server = new RunningServer(home)) {
            RunningServer.await(() -> Files.readString(home.resolve("console.txt")).contains("prevented by current configuration"));
            assertFalse(Files.exists(home.resolve("assets/themes/simple.zip")));
            // the operation installs on request what the option kept from installing by itself
            server.jmx().invoke(new ObjectName("fr.alnetix.jalvelix:type=IDesignService,name=DefaultDesign"), "installDefaultDesign", null, null);
            // Checked right after invoke without await: the zip exists once installDefaultDesign
            // returns, while the site designs still need polling.
            assertTrue(Files.isRegularFile(home.resolve("assets/themes/simple.zip")));
            RunningServer.await(() -> Files.readString(home.resolve("conf/system.design_site.json")).contains("\"master\""));
        }
    }

    @Test
    void themeMediaAndStyleSheetsAreServedWithTheirType() throws Exception {
        try (RunningServer server = new RunningServer(connectedHome())) {
            // Awaited because the pack is served only after the default design has deployed and
            // attached it.
            RunningServer.await(() -> server.get("theme/simple/style/design/base.css").statusCode() == 200);
            final HttpResponse<String> css = server.get("theme/simple/style/design/base.css");
            // startsWith allows a charset parameter after the media type.
            assertTrue(css.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
            // A missing file inside an attached pack and a pack that does not exist both give 404.
            assertEquals(404, server.get("theme/simple/media/missing.png").statusCode());
            assertEquals(404, server.get("theme/nosuchpack/style/design/base.css").statusCode());
        }
    }

    /**
     * Writes a pack archive with a template, a media file and META-INF/ftl-import.json naming the
     * ftl system, the pack name and attachVersion. It writes to a temp file first and then moves
     * the file atomically into place, so the watched folder never shows a half-written zip.
     */
    private static void zip(Path target, String name, String attachVersion) throws Exception {
        final Path temp = Files.createTempFile("pack", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temp))) {
            zip.putNextEntry(new ZipEntry("page.ftl"));
            zip.write("<p>${title!}</p>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("media/note.txt"));
            zip.write("zipped".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("META-INF/ftl-import.json"));
            zip.write(("{\"system\":\"ftl\",\"name\":\"" + name + "\",\"attachVersion\":\"" + attachVersion + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
    }

    @Test
    void droppedPacksAttachAndRemovedOnesDetachAcrossRestarts() throws Exception {
        final Path home = connectedHome();
        final Path themes = home.resolve("assets/themes");
        try (RunningServer server = new RunningServer(home)) {
            // the theme service watches its folder once the default design's pack is served
            RunningServer.await(() -> server.get("theme/simple/style/design/base.css").statusCode() == 200);
            // The folder pack gets its media and its page.ftl in a temp directory first, then is
            // moved as a whole to themes/extra, so it appears complete.
            final Path folder = Files.createDirectories(Files.createTempDirectory("pack").resolve("media"));
            Files.writeString(folder.resolve("logo.txt"), "folder");
            Files.writeString(folder.getParent().resolve("page.ftl"), "<p>folder</p>");
            Files.move(folder.getParent(), themes.resolve("extra"), StandardCopyOption.ATOMIC_MOVE);
            zip(themes.resolve("zipped.zip"), "zipped", "1.0.0");
            // A pack with attachVersion 5.0.0 is refused; the console reports that version 2.0.0
            // or later cannot be imported, and its media answer 404.
            zip(themes.resolve("future.zip"), "future", "5.0.0");

            RunningServer.await(() -> "folder".equals(server.get("theme/extra/media/logo.txt").body()));
            RunningServer.await(() -> "zipped".equals(server.get("theme/zipped/media/note.txt").body()));
            RunningServer.await(() -> Files.readString(home.resolve("conf/system.themes_attach.xml")).contains("<entry key=\"zipped\">ftl</entry>"));
            RunningServer.await(() -> Files.readString(home.resolve("console.txt")).contains("cannot import version 2.0.0 or later"));
            assertEquals(404, server.get("theme/future/media/note.txt").statusCode());

            // Reverse order deletes children before their parents, so the whole extra folder goes,
            // and its media then answer 404.
            Files.walk(themes.resolve("extra")).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            RunningServer.await(() -> server.get("theme/extra/media/logo.txt").statusCode() == 404);
        }
        try (RunningServer server = new RunningServer(home)) {
            // After a restart the zipped pack is still attached from the store, and the refused
            // future pack was never recorded there.
            RunningServer.await(() -> "zipped".equals(server.get("theme/zipped/media/note.txt").body()));
            assertTrue(Files.readString(home.resolve("conf/system.themes_attach.xml")).contains("<entry key=\"zipped\">ftl</entry>"));
            assertFalse(Files.readString(home.resolve("conf/system.themes_attach.xml")).contains("future"));
        }
    }
}
