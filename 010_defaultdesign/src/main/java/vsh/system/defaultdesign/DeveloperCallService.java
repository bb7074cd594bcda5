/*
 * Serves a developer view of the connector's data under "/developer/". The service root renders
 * the "developer.ftl" template. The file name "tree" returns a JSON array of every source with its
 * nested cell names. A UUID file name returns JSON detail for the source with that attach id or,
 * failing that, for a cell found by a depth-first search. serviceCall first picks the platform
 * connector from the call's authentication services and stops with a text reply if there is none.
 * Every JSON reply goes through createJsonGenerator, and the cell search fills a list of container
 * names that doJsonCell joins into a dotted path.
 */
package vsh.system.defaultdesign;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.connector.IPlatformAuthnService;
import fr.alnetix.jalvelix.api.connector.IPlatformConnector;
import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.ISource;
import fr.alnetix.jalvelix.api.data.IType;
import fr.alnetix.jalvelix.api.data.types.IRelationType;
import fr.alnetix.jalvelix.api.http.IAddress;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.locale.ITranslated;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;
import fr.alnetix.jalvelix.api.themes.ITemplateData;
import fr.alnetix.jalvelix.api.themes.ITemplateFile;
import fr.alnetix.jalvelix.api.themes.ITemplatePackage;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Object encapsulating logic for serving cell data as JSON.
 *
 */
public final class DeveloperCallService implements IAddressableService {

    /** the address space handled by this service object */
    static final String ADDRESS_SPACE = "/developer/";

    /**
     * Note that this reference is somehow circular.
     */
    private final DefaultDesignServiceActivator _ddSvc;

    /**
     * Used only as the source of the JsonFactory behind each reply's generator, and created once
     * per service object.
     */
    private final ObjectMapper _sharedJsonMapper;

    /**
     * Creates new service object (for sending source/cell data through HTTP)
     */
    DeveloperCallService(DefaultDesignServiceActivator ddSvc) {
        _ddSvc = ddSvc;
        _sharedJsonMapper = new ObjectMapper();
    }

    @Override
    public String toString() {
        return getAddressSpace();
    }

    @Override
    public String getAddressSpace() {
        return ADDRESS_SPACE;
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {
        // Only HEAD and GET go on; when allowMethods rejects the method, this method writes
        // nothing more.
        if (!call.allowMethods(new String[] { IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET }))
            return; // nothing to do here

        call.noCache();

        // try finding a connector
        IPlatformConnector connector = null;
        // The first IPlatformAuthnService that returns a non-null connector wins; one that returns
        // null lets the loop try later services.
        for (final IAuthnService authn : call.getAuthnServices()) {
            if (authn instanceof IPlatformAuthnService)
                connector = ((IPlatformAuthnService) authn).getConnector();
            if (connector != null)
                break;
        }
        if (connector == null) {
            call.sendText("No " + IPlatformConnector.class.getSimpleName() + " found.");
            return;
        }

        final IAddress address = call.getAddress();
        final List<String> pathItems = address.getPathItems();
        // A collection address with exactly one path item is taken as the service's own page and
        // answered with HTML rather than JSON.
        if (address.isCollection() && pathItems.size() == 1) {
            doTemplate(call, connector);
        }
        else {
            final String resourceName = address.getFileName();
            // "tree" is checked before UUID parsing, so it never falls through to the 404 branch.
            if ("tree".equals(resourceName)) {
                doJsonSources(call, connector);
                return;
            }

            UUID id = null;
            // UUID.fromString rejects malformed text with an IllegalArgumentException; catching it
            // leaves id null, which leads to a 404.
            try {
                id = UUID.fromString(resourceName);
            }
            catch (final RuntimeException e) {
                // ignore
            }
            if (id != null) {
                // Sources are matched first, so an id that names both a source and a cell resolves
                // to the source; cells are searched only when no source matches.
                final ISource source = findSource(connector, id);
                if (source != null) {
                    doJsonSource(call, source);
                    return;
                }

                // findCell fills this with the source name and then each enclosing cell name, for
                // example ["Orders", "lines"], and leaves it in that state only when it finds a
                // cell.
                final ArrayList<String> containerNames = new ArrayList<String>(8);
                final ICell cell = findCell(connector, id, containerNames);
                if (cell == null) {
                    call.sendError(404);
                    return;
                }
                doJsonCell(call, cell, containerNames);
            }
            else
                call.sendError(404);
        }
    }

    private void doTemplate(final IHttpServiceCall call, final IPlatformConnector connector) throws IOException {
        // Without the "developer" theme pack the page cannot be rendered, so the call answers 503.
        final ITemplatePackage themePack = _ddSvc.tryGetThemePack("developer");
        if (themePack == null) {
            call.sendError(503);
            return;
        }

        final ITemplateFile tFile = themePack.getTemplate("developer.ftl");
        final ITemplateData tData = tFile.createDataContext();
        // The template sees the call under the template-function key, the connector, the root URI
        // and this service's own URI.
        tData.put(IHttpTemplateFunction.KEY_HTTP_SERVICE_CALL, call);
        tData.put("connector", connector);
        tData.put("contextUri", call.createUri("/"));
        tData.put("serviceUri", call.createUri(call.getContextAddress()));
        call.setContentType("text/html");
        try (BufferedWriter out = call.getResponseWriter()) {
            tFile.merge(tData, out);
        }
    }

    private void setJsonContentType(final IHttpServiceCall call) throws IOException {
        call.setContentType("application/json");
    }

    private JsonGenerator createJsonGenerator(final IHttpServiceCall call) throws IOException {
        setJsonContentType(call);
        final JsonFactory jsonFactory = _sharedJsonMapper.getFactory();
        // The generator writes UTF-8 straight to the response stream; callers close it with
        // try-with-resources, which flushes and finishes the output.
        final JsonGenerator jsonGenerator = jsonFactory.createGenerator(call.getResponseStream(), JsonEncoding.UTF8);
        jsonGenerator.setPrettyPrinter(new DefaultPrettyPrinter());
        return jsonGenerator;
    }

    private void doJsonSources(final IHttpServiceCall call, final IPlatformConnector connector) throws IOException {
        try (JsonGenerator json = createJsonGenerator(call)) {
            // start with an array of sources
            json.writeStartArray();
            // The connector is iterated as its sources; each source becomes an object with id,
            // name and a recursively built "cells" array.
            for (final ISource source : connector) {
                json.writeStartObject(); // source start
                json.writeStringField("id", source.getAttachId().toString());
                json.writeStringField("name", source.getSourceName());
                writeCells(json, source);
                json.writeEndObject(); // source end
            }
            json.writeEndArray();
        }
    }

    private void doJsonSource(final IHttpServiceCall call, final ISource source) throws IOException {
        try (JsonGenerator json = createJsonGenerator(call)) {
            final String name = source.getSourceName();

            json.writeStartObject(); // source start
            json.writeStringField("class", ISource.class.getName());
            json.writeStringField("name", name);
            // A source has no container, so its fully qualified name equals its name.
            json.writeStringField("fqn", name);
            json.writeStringField("id", source.getAttachId().toString());
            // The root-locale text goes here because writeLocalText leaves Locale.ROOT out of
            // "labels".
            json.writeStringField("mnemonic", source.getLocalText(Locale.ROOT));
            writeLocalText(json, source);
            json.writeObjectFieldStart("attributes");
            json.writeBooleanField("auxiliary", source.isAuxiliary());
            json.writeEndObject(); // attributes end
            json.writeEndObject(); // source end
        }
    }

    private void doJsonCell(final IHttpServiceCall call, final ICell cell, final List<String> containerNames) throws IOException {
        try (JsonGenerator json = createJsonGenerator(call)) {
            final String name = cell.getName();
            // The container names are joined with dots ahead of the cell name, for example
            // ["Orders", "lines"] and "amount" give "Orders.lines.amount"; an empty list gives
            // just "amount".
            final StringBuilder fqn = new StringBuilder(64);
            for (final String containerName : containerNames)
                fqn.append(containerName).append('.');
            fqn.append(name);

            json.writeStartObject(); // cell start
            json.writeStringField("class", ICell.class.getName());
            json.writeStringField("name", name);
            json.writeStringField("fqn", fqn.toString());
            json.writeStringField("id", cell.getId().toString());
            writeLocalText(json, cell);
            json.writeObjectFieldStart("attributes");
            json.writeBooleanField("generated", cell.isGenerated());
            json.writeBooleanField("searchable", cell.isSearchable());
            json.writeBooleanField("sortable", cell.isSortable());
            // Objects.toString turns a missing provider into the string "null", so both fields are
            // always JSON strings.
            json.writeStringField("autoFillProvider", Objects.toString(cell.getAutoFillProvider()));
            json.writeStringField("labelProvider", Objects.toString(cell.getLabelProvider()));
            writeTypes(json, cell);
            json.writeEndObject(); // attributes end
            json.writeEndObject(); // cell end
        }
    }

    /**
     * Writes a "labels" object keyed by locale.toString(), such as "fr_FR", with that locale's
     * text, skipping the root locale.
     */
    private void writeLocalText(final JsonGenerator json, final ITranslated translated) throws IOException {
        json.writeObjectFieldStart("labels"); // labels start

        for (final Locale locale : translated.getTextLocales()) {
            if (Locale.ROOT.equals(locale))
                continue;
            json.writeStringField(locale.toString(), translated.getLocalText(locale));
        }

        json.writeEndObject(); // labels end
    }

    /**
     * Writes a "cells" array of the structure's fixed cells. A cell whose type is a cell
     * structure, or a relation whose target type is one, gets its own nested "cells" array, so the
     * recursion follows the structure to any depth.
     */
    private void writeCells(final JsonGenerator json, final ICellStructure cellStructure) throws IOException {

        // the array of cells
        json.writeArrayFieldStart("cells");

        for (final ICell c : cellStructure.getFixedCells()) {
            json.writeStartObject(); // cell start
            json.writeStringField("id", c.getId().toString());
            json.writeStringField("name", c.getName());

            final IType t = c.getType();
            if (t instanceof ICellStructure)
                writeCells(json, (ICellStructure) t);
            else if (t instanceof IRelationType) {
                final IType rt = ((IRelationType) t).getRelationType();
                if (rt instanceof ICellStructure)
                    writeCells(json, (ICellStructure) rt);
            }

            json.writeEndObject(); // cell end
        }

        json.writeEndArray(); // cells array end
    }

    /**
     * Builds the type chain (the cell's type, then each relation's target until a non-relation
     * type) and, for each type, writes the names of its platform interfaces plus one field per
     * getter-like property, invoked reflectively.
     */
    private void writeTypes(final JsonGenerator json, final ICell cell) throws IOException {
        // list of types (top most first)
        final List<IType> types = new ArrayList<IType>(2);
        IType t = cell.getType();
        types.add(t);
        // The loop stops at the first type that is not a relation, so a plain type gives a
        // one-item list.
        while (t instanceof IRelationType) {
            t = ((IRelationType) t).getRelationType();
            types.add(t);
        }

        // for each type, get the interfaces/properties and write them out
        for (int i = 0, typeCount = types.size(); i < typeCount; i++) {
            t = types.get(i);

            final Map<String, Method> methods = new TreeMap<String, Method>();
            final StringBuilder typeList = new StringBuilder(64);

            // getInterfaces lists only the interfaces declared directly by the runtime class, and
            // only those whose name starts with the platform package prefix are used.
            for (final Class<?> javaInterface : t.getClass().getInterfaces()) {
                if (javaInterface.getName().startsWith("fr.alnetix")) {

                    if (typeList.length() > 0)
                        typeList.append(',').append(' ');
                    typeList.append(javaInterface.getSimpleName());

                    for (final Method m : javaInterface.getDeclaredMethods()) {
                        // Only no-argument methods with a return value count as properties.
                        if (void.class.equals(m.getReturnType()) // 
                                || (0 != m.getParameterTypes().length))
                            continue;

                        String n = m.getName();
                        // "isComposite" becomes "composite" and "getRelationType" becomes
                        // "relationType"; the length checks need at least two characters after the
                        // prefix, so "isA" or "getX" is skipped.
                        if (n.startsWith("is") && n.length() > 3)
                            n = Character.toLowerCase(n.charAt(2)) + n.substring(3);
                        else
                            if (n.startsWith("get") && n.length() > 4)
                                n = Character.toLowerCase(n.charAt(3)) + n.substring(4);
                            else
                                continue; // skip

                        // A composite relation hides its relationType and relationCell properties,
                        // and a non-composite relation hides its composite ones.
                        if (t instanceof IRelationType) {
                            final IRelationType rt = (IRelationType) t;
                            if (rt.isComposite()) {
                                if ("relationType".equals(n) || "relationCell".equals(n))
                                    continue;
                            }
                            else {
                                if ("compositeSourceTypes".equals(n) || "compositeTargetCells".equals(n))
                                    continue;
                            }
                        }

                        // The TreeMap sorts properties by name; a name found on two interfaces
                        // keeps the method put last.
                        methods.put(n, m);
                    }
                }
            }

            // A single type is written as "type"; a relation to a structure gives typeCount 2 and
            // the prefixes "type[0]" and "type[1]".
            final String attrPrefix = typeCount == 1 ? "type" : String.format("type[%d]", i);
            json.writeStringField(attrPrefix, typeList.toString());

            for (String n : methods.keySet()) {
                final Method m = methods.get(n);
                final String mn = m.getName();

                if (mn.startsWith("is") && mn.length() > 3)
                    n = Character.toLowerCase(mn.charAt(2)) + mn.substring(3);
                else
                    if (mn.startsWith("get") && mn.length() > 4)
                        n = Character.toLowerCase(mn.charAt(3)) + mn.substring(4);

                try {
                    // The getter is invoked on the type object; a null result is written as
                    // "null", and any failure is written as the exception's text instead of ending
                    // the response.
                    json.writeStringField(attrPrefix + '.' + n, Objects.toString(m.invoke(t)));
                }
                catch (final Exception e) {
                    json.writeStringField(attrPrefix + '.' + n, e.toString());
                }
            }
        }
    }

    private ISource findSource(final IPlatformConnector connector, final UUID id) {
        return connector.getSource(id);
    }

    /**
     * Searches each source depth-first, pushing its name before the search and popping it on a
     * miss, so on success containerNames holds exactly the path to the cell and on failure it is
     * left as it was.
     */
    private ICell findCell(final IPlatformConnector connector, final UUID id, final ArrayList<String> containerNames) {
        for (final ISource source : connector) {
            containerNames.add(source.getSourceName());
            final ICell cell = findCell(source, id, containerNames);
            if (null != cell)
                return cell;
            containerNames.remove(containerNames.size() - 1);
        }
        return null;
    }

    private ICell findCell(final ICellStructure cellStructure, final UUID id, final ArrayList<String> containerNames) {
        // A direct lookup by id comes first; only then does the search descend into fixed cells
        // whose type is a structure or a relation to one, the same rule writeCells uses.
        ICell cell = cellStructure.getCell(id);
        if (null != cell)
            return cell;

        for (final ICell c : cellStructure.getFixedCells()) {
            final IType t = c.getType();
            ICellStructure array = null;

            if (t instanceof ICellStructure)
                array = (ICellStructure) t;
            else
                if (t instanceof IRelationType) {
                    final IType rt = ((IRelationType) t).getRelationType();
                    if (rt instanceof ICellStructure)
                        array = (ICellStructure) rt;
                }

            if (array != null) {
                // The cell's name is pushed for the nested search and removed again if that branch
                // has no match.
                containerNames.add(c.getName());
                cell = findCell(array, id, containerNames);
                if (null != cell)
                    return cell;
                containerNames.remove(containerNames.size() - 1);
            }
        }
        return null;
    }

}
