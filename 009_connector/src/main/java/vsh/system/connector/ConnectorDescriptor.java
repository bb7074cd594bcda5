/*
 * Moves a platform connector's identity (its end point, attach UUID and version) into and out of a
 * zip package whose one meaningful entry is META-INF/descriptor.json. One constructor copies these
 * values from a live PlatformConnector for export. The other reads a package, checks every field
 * and parses it, throwing IOException for anything missing or malformed. export writes the JSON
 * built by createConnectorDescriptor, and the exportVersion written there is what the importing
 * constructor reads back as the attach version. The compatibility bounds derive a major-version
 * window from the running bundle's version.
 */
package vsh.system.connector;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.connector.IPlatformConnector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.slf4j.Logger;

/**
 * Connector descriptor import/export.
 *
 */
public final class ConnectorDescriptor {

    //--------------------------------------------------------------------------
    // members
    //--------------------------------------------------------------------------

    private PlatformService _platformSvc;
    /**
     * On import this is parsed from the descriptor's endPoint text; on export it is taken from the
     * connector.
     */
    private ConnectorEndPoint _endpoint;
    private UUID _attachId;
    /**
     * On import this comes from exportVersion, which is the bundle version of the exporting side.
     */
    private Version _attachVersion;

    //--------------------------------------------------------------------------
    // constructors
    //--------------------------------------------------------------------------

    /*pkg*/ ConnectorDescriptor(final PlatformConnector connector) {
        assert (null != connector) : "required connector";
        _platformSvc = connector.getPlatformService();
        _endpoint = connector.toEndPoint();
        _attachId = connector.getAttachId();
        _attachVersion = connector.getAttachVersion();
    }

    /*pkg*/ ConnectorDescriptor(
            final PlatformService platformService, final InputStream stream)
            throws IOException {
        assert (null != platformService) : "required platformService";
        assert (null != stream) : "required stream";
        Logger log = platformService.getLogger();
        if (log.isDebugEnabled()) {
            log.debug("Attempting to import connector descriptor; scanning package for META-INF/descriptor.json");
        }
        ObjectMapper jsonMapper = new ObjectMapper();
        // Keeps the JSON reader from closing zipIn, which still has to advance to later entries.
        jsonMapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
        JsonNode descriptor = null;
        ZipInputStream zipIn = new ZipInputStream(stream);
        try {
            // Every entry is scanned; if more than one is named META-INF/descriptor.json, the last
            // one read wins.
            for (ZipEntry entry; (entry = zipIn.getNextEntry()) != null;) {
                if (entry.isDirectory()) {
                    continue;
                }
                String entryName = entry.getName();
                // Matching is exact and case-sensitive; a descriptor stored under another path or
                // letter case is ignored.
                if (!entryName.equals("META-INF/descriptor.json")) {
                    if (log.isTraceEnabled()) {
                        log.trace("Ignoring entry in connector descriptor package: " + entryName);
                    }
                    continue;
                }
                descriptor = jsonMapper.readValue(zipIn, JsonNode.class);
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Imported connector descriptor (size: %s, time: %tFT%<tT.%<tL)",
                            entry.getSize(),
                            entry.getTime()));
                }
            }
        } finally {
            // The zip stream goes to ConnectorIO.close in every case, including when reading
            // throws.
            ConnectorIO.close(zipIn);
        }
        // A package with no such entry, an empty zip included, is rejected.
        if (null == descriptor) {
            throw new FileNotFoundException("Imported connector descriptor did not contain required entry: META-INF/descriptor.json");
        }
        // check for required nodes
        JsonNode nodeExportInterface = descriptor.path("exportInterface");
        JsonNode nodeExportImplementation = descriptor.path("exportImplementation");
        JsonNode nodeExportVersion = descriptor.path("exportVersion");
        JsonNode nodeEndPoint = descriptor.path("endPoint");
        JsonNode nodeAttachId = descriptor.path("attachId");
        for (final JsonNode node : new JsonNode[]{
            nodeExportInterface, nodeExportImplementation,
            nodeExportVersion, nodeEndPoint, nodeAttachId
        }) {
            if (!node.isTextual()) {
                throw new IOException("Invalid connector descriptor (missing nodes); cannot import.");
            }
        }
        // Both identity fields must match exactly what createConnectorDescriptor writes.
        if (!IPlatformConnector.class.getName().equals(nodeExportInterface.asText())) {
            throw new IOException("Invalid connector descriptor (unexpected exportInterface: "
                    + nodeExportInterface.asText() + "); cannot import.");
        }
        if (!"system.connector".equals(nodeExportImplementation.asText())) {
            throw new IOException("Invalid connector descriptor (unexpected exportImplementation: "
                    + nodeExportImplementation.asText() + "); cannot import.");
        }
        final String endpoint = nodeEndPoint.asText();
        final String attachId = nodeAttachId.asText();
        final String attachVersion = nodeExportVersion.asText();
        _platformSvc = platformService;
        // Each parse failure is rethrown as an IOException naming the bad value, so callers see
        // one exception type for every invalid descriptor.
        try {
            _endpoint = new ConnectorEndPoint(endpoint);
        } catch (final RuntimeException e) {
            throw new IOException("Invalid connector descriptor (bad endPoint: " + endpoint + "); cannot import.", e);
        }
        try {
            _attachId = UUID.fromString(attachId);
        } catch (final RuntimeException e) {
            throw new IOException("Invalid connector descriptor (bad attachId: " + attachId + "); cannot import.", e);
        }
        try {
            _attachVersion = new Version(attachVersion);
        } catch (final RuntimeException e) {
            throw new IOException("Invalid connector descriptor (bad exportVersion: " + attachVersion + "); cannot import.", e);
        }
    }

    //--------------------------------------------------------------------------
    // export/import
    //--------------------------------------------------------------------------

    /*pkg*/ ConnectorEndPoint getEndPoint() {
        return _endpoint;
    }

    /*pkg*/ UUID getAttachId() {
        return _attachId;
    }

    /*pkg*/ Version getAttachVersion() {
        return _attachVersion;
    }

    private Version getCurrentVersion() {
        final BundleContext bundleContext = _platformSvc.getBundleContext();
        return (null != bundleContext) ? (bundleContext.getBundle().getVersion()) : (null);
    }

    /**
     * Inclusive.
     */
    /*pkg*/ Version getCompatibilityInclusiveLowerBound() {
        // Example: a running bundle at 3.4.1 gives 2.0.0, and 0.9.0 gives 0.0.0 because the major
        // is clamped at zero. The result is null when no bundle context is available.
        final Version currentVersion = getCurrentVersion();
        return (null != currentVersion)
                ? (new Version(Math.max(currentVersion.getMajor() - 1, 0), 0, 0))
                : (null);
    }

    /**
     * Exclusive.
     */
    /*pkg*/ Version getCompatibilityExclusiveUpperBound() {
        // Example: 3.4.1 gives 4.0.0, so together with the lower bound the accepted window is
        // [2.0.0, 4.0.0).
        final Version currentVersion = getCurrentVersion();
        return (null != currentVersion)
                ? (new Version(currentVersion.getMajor() + 1, 0, 0))
                : (null);
    }

    /**
     * Export connector details for export/import. Stream should be buffered.
     *
     * @param stream Stream to write to; buffer output for performance.
     */
    /*pkg*/ void export(final OutputStream stream) throws IOException {
        final BundleContext context = _platformSvc.getBundleContext();
        Bundle bundle = (null != context)
                ? (context.getBundle())
                : (null);
        // Export needs bundle metadata for the zip comment and for exportVersion, so it fails
        // early when there is no bundle context.
        if (null == bundle) {
            throw new IOException("Cannot get metadata for bundle defining "
                    + IPlatformConnector.class.getSimpleName()
                    + ": " + _endpoint);
        }
        ObjectMapper jsonMapper = new ObjectMapper();
        ObjectWriter jsonWriter = jsonMapper.writerWithDefaultPrettyPrinter();
        jsonMapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        final ObjectNode jsonDescriptor = createConnectorDescriptor(jsonMapper);
        final long timeStamp = System.currentTimeMillis();
        ZipOutputStream zipOut = null;
        try {
            zipOut = new ZipOutputStream(stream);
            // Level 9 selects the strongest Deflate compression.
            zipOut.setLevel(9);
            zipOut.setComment(String.format(
                    "Export of %s \"%s\" {%s} from %s; version=%s",
                    IPlatformConnector.class.getName(),
                    _endpoint,
                    _attachId,
                    bundle.getSymbolicName(),
                    bundle.getVersion()));
            // The JSON is buffered first so the entry size is known before putNextEntry.
            ByteArrayOutputStream metaDataBuffer = new ByteArrayOutputStream(512);
            jsonWriter.writeValue(metaDataBuffer, jsonDescriptor);
            ZipEntry metaDataEntry = new ZipEntry(
                    "META-INF/descriptor.json");
            // The one timestamp taken above dates the entry.
            metaDataEntry.setTime(timeStamp);
            metaDataEntry.setSize(metaDataBuffer.size());
            zipOut.putNextEntry(metaDataEntry);
            zipOut.write(metaDataBuffer.toByteArray());
            zipOut.closeEntry();
        } finally {
            // Both the zip stream and the caller's stream are passed to ConnectorIO.close, even
            // when writing fails.
            ConnectorIO.close(zipOut, stream);
        }
    }

    private ObjectNode createConnectorDescriptor(ObjectMapper m) {
        ObjectNode ret = m.createObjectNode();
        ret.put("exportInterface", IPlatformConnector.class.getName());
        ret.put("exportImplementation", "system.connector");
        // Writes the running bundle's version, not _attachVersion; the importing constructor reads
        // this field back as the attach version. The bundle context is used here without a null
        // check; export has already made that check.
        ret.put("exportVersion",
                _platformSvc.getBundleContext().getBundle().getVersion().toString());
        ret.put("endPoint", _endpoint.toString());
        ret.put("attachId", _attachId.toString());
        return ret;
    }

    @Override
    public String toString() {
        return String.format(
                "PlatformConnectorDescriptor[attachId:=%s;endpoint:=\"%s\"]",
                _attachId,
                _endpoint);
    }

}
