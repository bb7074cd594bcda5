/*
 * Renders one FreeMarker template file from its owning package against caller data, with
 * registered template functions exposed to the template. `merge` reads the owning system's ranked
 * function lists. It collects HTTP functions only when the data carries an HTTP service call. It
 * keeps the first function met for each name, wraps each one in a `FunctionAdapter` bound to this
 * data, and hands the adapters and the data to an `FmDataHash`. The template named "package/file"
 * is then processed into the writer. Equality, hashing and ordering use the file name, the attach
 * id and the system version.
 */
package vsh.system.themes.freemarker;

import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;
import fr.alnetix.jalvelix.api.themes.ITemplateData;
import fr.alnetix.jalvelix.api.themes.ITemplateFile;
import fr.alnetix.jalvelix.api.themes.ITemplateFunction;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.osgi.framework.Version;
import org.slf4j.Logger;

/**
 * Represents a view template file: {@code *.ftl} file (see FreeMarker
 * documentation).
 */
public class FmTemplateFile implements ITemplateFile {
    /**
     * Owning package: also the route to the template system used for logging, function lists,
     * template lookup and version.
     */
    private final FmTemplatePackage _themePack;
    private final String _fileName;
    /**
     * Lookup key for the template, e.g. package "site" and file "page.ftl" give "site/page.ftl".
     */
    private final String _fmFileName;
    private final UUID _attachId;

    FmTemplateFile(FmTemplatePackage owner, String templateFileName, UUID attachId) {
        assert owner != null : "required owner:FmTemplatePackage";
        assert templateFileName != null : "required templateFileName:String";
        assert attachId != null : "required attachId:UUID";
        // Requires at least one character before ".ftl": "a.ftl" (length 5) passes, ".ftl" (length
        // 4) fails; checked only when assertions are enabled.
        assert templateFileName.length() > 4
                && templateFileName.endsWith(".ftl");

        _themePack = owner;
        _fileName = templateFileName;
        _fmFileName = owner.getPackageName() + '/' + templateFileName;
        _attachId = attachId;
    }

    @Override
    public FmTemplatePackage getPackage() {
        return _themePack;
    }

    @Override
    public String getName() {
        return _fileName;
    }

    @Override
    public FmDataContext createDataContext() {
        return new FmDataContext(this);
    }

    /**
     * Null arguments and template errors both surface as IOException; the writer is flushed but
     * never closed, so the caller keeps ownership of it.
     */
    public void merge(ITemplateData data, Writer out) throws IOException {
        if (data == null)
            throw new IOException("A non-null template data object is required.");
        if (out == null)
            throw new IOException("A non-null output writer is required.");

        FmTemplateSystem ts = _themePack.getSystem();

        // Check whether the data carries an HTTP call context.
        boolean useHttpCall = FunctionAdapter.containsHttpCall(data);

        Logger log = ts.getLogger();
        boolean traceEnabled = log.isTraceEnabled();

        final List<RankedFunction> rankedFunctions = ts.getRankedTemplateFunctions();
        // The HTTP list and map stay null without a service call; every later use is guarded by
        // useHttpCall.
        final List<RankedHttpFunction> rankedHttpFunctions =
                useHttpCall ? ts.getRankedHttpTemplateFunctions() : null;

        // Create a map of the injected functions.
        LinkedHashMap<String, ITemplateFunction> functions = new LinkedHashMap<>(rankedFunctions.size());
        LinkedHashMap<String, IHttpTemplateFunction> httpFunctions =
                useHttpCall ? new LinkedHashMap<>(rankedHttpFunctions.size()) : null;

        // Populate the list of allowed functions, starting by HTTP functions
        if (useHttpCall) {
            // The list order, taken from the registry's sorted set, decides which implementation
            // of a name is kept: the first one wins and later duplicates are only traced.
            for (RankedHttpFunction rf : rankedHttpFunctions) {
                String name = rf.getName();
                if (httpFunctions.containsKey(name)) {
                    if (traceEnabled) {
                        log.trace("{} \"{}\" has multiple implementations: ignoring {}", new Object[]{
                                IHttpTemplateFunction.class.getSimpleName(), name, rf.getService()});
                    }
                } else {
                    httpFunctions.put(name, rf.getService());
                }
            }
        }

        for (RankedFunction rf : rankedFunctions) {
            String name = rf.getName();

            // HTTP functions shadow plain ones: if both kinds register "url", only the HTTP one is
            // exposed.
            if (useHttpCall && httpFunctions.containsKey(name)) {
                if (traceEnabled) {
                    log.trace("{} \"{}\" has lower priority than implementations of {} with same name: ignoring {}", new Object[]{
                            ITemplateFunction.class.getSimpleName(), name, IHttpTemplateFunction.class.getSimpleName(), rf.getService()});
                }
            } else if (functions.containsKey(name)) {
                if (traceEnabled) {
                    log.trace("{} \"{}\" has multiple implementations: ignoring {}", new Object[]{
                            ITemplateFunction.class.getSimpleName(), name, rf.getService()});
                }
            } else {
                functions.put(name, rf.getService());
            }
        }

        // Populate list of FreeMarker adapters over requested functions
        List<FunctionAdapter> fmFunctions = new ArrayList<>(functions.size() + (useHttpCall ? httpFunctions.size() : 0));
        for (String functionName : functions.keySet())
            fmFunctions.add(new FunctionAdapter(functions.get(functionName), data));

        if (useHttpCall)
            for (String functionName : httpFunctions.keySet())
                fmFunctions.add(new FunctionAdapter(httpFunctions.get(functionName), data));

        try {
            // Wrap the data in a FmDatahash to expose functions to the template.
            FmDataHash dataHash = new FmDataHash(data, fmFunctions);

            // The search for function names that hide data keys runs only with debug logging
            // enabled, and its result is reported at warn level.
            if (log.isDebugEnabled()) {
                List<String> hiddenKeys = dataHash.listHiddenKeys();
                if (!hiddenKeys.isEmpty()) {
                    log.warn("[{}] Some functions are overriding template data: {}",
                            _fmFileName, hiddenKeys);
                }
            }

            // Get FreeMarker template
            // Actual processing is performed here.
            Template t = ts.getFreeMarkerTemplate(_fmFileName);
            // FreeMarker failures come out as TemplateException and are rewrapped below as
            // IOException carrying the file name.
            t.process(dataHash, out);

            // Ensure all output is flushed.
            try {
                // A flush failure after a completed render is swallowed, so it does not turn a
                // successful merge into an error.
                out.flush();
            } catch (IOException e) {
                // Ignore.
            }
        } catch (TemplateException e) {
            throw new IOException(String.format("Failed to process \"%s\" template, due to %s",
                    _fileName, e), e);
        }
    }

    /**
     * Encodes output as UTF-8; the wrapping writer is not closed, so the stream stays open for the
     * caller. Null data is rejected by the writer overload.
     */
    public void merge(ITemplateData data, OutputStream out) throws IOException {
        if (out == null)
            throw new IOException("A non-null output stream is required.");
        merge(data, new OutputStreamWriter(out, "UTF-8"));
    }

    public boolean isBinaryOnly() {
        return false;
    }

    @Override
    public UUID getAttachId() {
        return _attachId;
    }

    @Override
    public Version getAttachVersion() {
        // Taken from the owning system, so every file of one system reports the same version.
        return _themePack.getSystem().getVersion();
    }

    @Override
    public int hashCode() {
        // File name is left out of the hash; that stays consistent with equals, because equal
        // files still share attach id and version.
        return _attachId.hashCode() ^ getAttachVersion().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Also handles null, since instanceof is false for null.
        if (obj instanceof FmTemplateFile == false)
            return false;

        FmTemplateFile that = (FmTemplateFile) obj;
        return _fileName.equals(that._fileName)
                && _attachId.equals(that._attachId)
                && getAttachVersion().equals(that.getAttachVersion());
    }

    @Override
    public int compareTo(ITemplateFile o) {
        // Order: system version, then file name, then attach id; any file sorts after null.
        if (o == this)
            return 0;
        if (o == null)
            return 1;

        int result;
        FmTemplateFile x = (FmTemplateFile) o;
        result = getAttachVersion().compareTo(o.getAttachVersion());
        if (result == 0)
            result = _fileName.compareTo(x._fileName);
        if (result == 0)
            result = _attachId.compareTo(x._attachId);

        return result;
    }

    @Override
    public String toString() {
        // If reading the package name or version throws, the identity-based form is returned
        // instead.
        try {
            return String.format("ITemplateFile[file:=\"%s\";package:=\"%s/%s\";attachId:=%s;attachVersion:=%s]",
                    _fileName, "ftl", _themePack.getPackageName(),
                    _attachId, getAttachVersion());
        } catch (RuntimeException e) {
            // Fall back to the default string formatting.
            return String.format("%s@%s", getClass().getName(), System.identityHashCode(this));
        }
    }
}
