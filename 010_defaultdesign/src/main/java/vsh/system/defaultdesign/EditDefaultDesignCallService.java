/*
 * Serves a setup page at "/setup/defaultdesign" that, for GET only, either runs the merge action
 * or renders an HTML page for the "simple" and "developer" theme packs. Each installed pack gets a
 * link back to this address with action=merge and its package name. Following that link exports
 * the in-memory pack into a byte buffer and unzips it into the pack's source path on the file
 * system. The call then redirects back with a result parameter holding a timestamp on success or
 * "fail".
 */
package vsh.system.defaultdesign;

import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.themes.ITemplatePackage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;

/**
 * Object providing higher access to the bundle source (e.g. for merging any changes back into the bundle).
 *
 */
public final class EditDefaultDesignCallService implements IAddressableService {

    /** HTTP parameter holding the action to do */
    public static final String PARAM_ACTION = "action";
    /** HTTP parameter holding the name of a template package */
    public static final String PARAM_PACKAGE = "package";
    /** HTTP parameter holding the name of the result of an action */
    public static final String PARAM_RESULT = "result";

    /** possible value merging back any package changes into the bundle source */
    public static final String ACTION_MERGE = "merge";

    /**
     * Note that this reference is somehow circular.
     */
    private final DefaultDesignServiceActivator _ddSvc;

    /**
     * Creates new service object (for editing the default design)
     */
    EditDefaultDesignCallService(DefaultDesignServiceActivator ddSvc) {
        _ddSvc = ddSvc;
    }

    @Override
    public String toString() {
        return getAddressSpace();
    }

    @Override
    public String getAddressSpace() {
        return "/setup/defaultdesign";
    }

    @Override
    public void serviceCall(IHttpServiceCall call) throws IOException {
        if (!call.allowMethods(new String[] { IHttpServiceCall.HTTP_METHOD_GET }))
            return; // nothing to do here

        // This URI is used both for the merge links on the page and for the redirect after a
        // merge.
        final URI selfUri = call.createUri(call.getContextAddress());

        call.noCache();
        call.setContentType("text/html");

        final String paramAction = call.getParameter(PARAM_ACTION);

        if (ACTION_MERGE.equals(paramAction)) {

            // On success the result is the current time formatted as date, 'T', time and
            // milliseconds (the pattern yyyy-MM-ddTHH:mm:ss.SSS); on failure it is "fail". The
            // method returns right after the redirect so the page is not rendered.
            if (doMerge(call.getParameter(PARAM_PACKAGE)))
                call.sendRedirect(String.format("%s?%s=%tFT%<tT.%<tL", selfUri, PARAM_RESULT, System.currentTimeMillis()));
            else
                call.sendRedirect(String.format("%s?%s=fail", selfUri, PARAM_RESULT));

            return;
        }

        // Either pack may be null; writeThemePackInfo then prints a "not installed" line instead
        // of a link.
        final ITemplatePackage tpDefault = _ddSvc.tryGetThemePack("simple");
        final ITemplatePackage tpDeveloper = _ddSvc.tryGetThemePack("developer");

        final StringBuilder out = new StringBuilder(4096);
        out.append("<html>");
        out.append("<head>");
        out.append("<title>Edit Default Design</title>");
        out.append("</head>");
        out.append("<body>");
        out.append("<h1>").append("Edit Default Design").append("</h1>");
        out.append("<h2>").append("Default template package").append("</h2>");
        writeThemePackInfo(out, selfUri, tpDefault);
        out.append("<h2>").append("Developer template package").append("</h2>");
        writeThemePackInfo(out, selfUri, tpDeveloper);
        out.append("</body>");
        out.append("</html>");

        call.sendText(out);
    }

    private void writeThemePackInfo(final StringBuilder out, final URI selfUri, final ITemplatePackage tp) {

        if (tp == null) {
            out.append("<p>").append("Theme pack not installed.").append("</p>");
        }
        else {
            // A modifiable pack is shown as "symlink" or "directory" depending on
            // isThemePackSymlink, and any other pack as "package"; the merge link carries the
            // package name as the package parameter.
            out.append("<p>").append("Theme pack installed: \"")
                    .append(tp.getPackageName())
                    .append("\" (as ")
                    .append(tp.isModifiable()
                            ? _ddSvc.isThemePackSymlink(tp.getPackageName()) ? "symlink" : "directory"
                            : "package")
                    .append(").").append("<br/>")
                    .append("<a href=\"")
                    .append(selfUri)
                    .append('?')
                    .append(PARAM_ACTION).append('=').append(ACTION_MERGE)
                    .append('&')
                    .append(PARAM_PACKAGE).append('=').append(tp.getPackageName())
                    .append("\">").append("Merge theme into bundle source").append("</a>")
                    .append("</p>");
        }
    }

    /** Tries to merge the (in-memory) contents of the specified theme package into the (file-system) theme source. */
    private boolean doMerge(String themePackName) {
        // Every failure is logged and reported as false, so the caller redirects with result=fail;
        // nothing is written to the source path unless both lookups and the export succeed.
        final Logger log = _ddSvc.getLogger();

        final ITemplatePackage themePack = _ddSvc.tryGetThemePack(themePackName);
        if (null == themePack) {
            log.warn("Cannot merge: theme pack not found.");
            return false;
        }

        final Path themeSourcePath = _ddSvc.tryGetThemeSourcePath(themePackName);
        if (null == themeSourcePath) {
            log.warn("Cannot merge: theme pack source path not found.");
            return false;
        }

        final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        try {
            // preventPersistence is called on the pack before the export, and an IOException from
            // either call ends the merge.
            _ddSvc.preventPersistence(themePack);
            themePack.exportPackage(baos);
        }
        catch (final IOException e) {
            log.error("Merge failed: could not export theme pack to buffer, due to " + e, e);
            return false;
        }

        try {
            final Predicate<String> extractionPredicate;
            // for a symlinked source, entries are checked against the "META-INF/" prefix
            if (_ddSvc.isThemePackSymlink(themePackName))
                extractionPredicate = entryPath -> entryPath.startsWith("META-INF/");
            else
                extractionPredicate = null;
            // The buffer is unzipped into the source path; the extraction predicate is null when
            // the source is not a symlink.
            DefaultDesignIO.unzip(themeSourcePath, new ByteArrayInputStream(baos.toByteArray()), extractionPredicate);
            return true;
        }
        catch (final IOException e) {
            log.error("Merge failed: could not update theme source files, due to " + e, e);
            return false;
        }
    }

}
