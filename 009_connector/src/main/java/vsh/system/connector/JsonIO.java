/*
 * Static helpers for reading and writing values in Jackson JSON trees and streams, centred on
 * UUIDs that travel as binary data or as text depending on a format flag from the caller. The
 * readers turn missing fields into null, zero, false or empty results rather than failing.
 * Malformed UUID or binary content is rethrown as DataFormatException, naming the field or index.
 * Conversion between UUID, bytes and text is delegated to Convert, and readLocalText resolves
 * locale keys through the PlatformService cache.
 */
package vsh.system.connector;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.connector.IConnectorService;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class JsonIO {

    private JsonIO() {
        // private constructor.
    }

    public static UUID readUuid(final ObjectNode node, final boolean useBinaryFormat, final String fieldName) throws DataFormatException {
        Objects.requireNonNull(node, "node");
        Objects.requireNonNull(fieldName, "fieldName");

        try {
            // A missing field yields null. Any parse or conversion failure, including runtime
            // exceptions from Convert, becomes a DataFormatException that names the field and the
            // format.
            final JsonNode attr = node.get(fieldName);
            return attr == null
                    ? null
                    : useBinaryFormat
                            ? Convert.toUuid(attr.binaryValue())
                            : Convert.toUuid(attr.textValue());
        }
        catch (final IOException | RuntimeException e) {
            throw new DataFormatException(String.format("Cannot read \"%s\" field as UUID from object in %s format, due to %s", fieldName, useBinaryFormat ? "binary" : "text", e), e);
        }
    }

    public static UUID readUuid(final ArrayNode node, final boolean useBinaryFormat, final int arrayItemIndex) throws DataFormatException {
        Objects.requireNonNull(node, "node");

        try {
            // Jackson's ArrayNode.get returns null for an index out of range, so such an index
            // reads as null rather than throwing.
            final JsonNode item = node.get(arrayItemIndex);
            return item == null
                    ? null
                    : useBinaryFormat
                            ? Convert.toUuid(item.binaryValue())
                            : Convert.toUuid(item.textValue());
        }
        catch (final IOException | RuntimeException e) {
            throw new DataFormatException(String.format("Cannot read UUID from array[%s] in %s format, due to %s", arrayItemIndex, useBinaryFormat ? "binary" : "text", e),  e);
        }
    }

    public static List<UUID> readUuidArray(final JsonNode container, final String arrayPropertyName, final boolean useBinaryFormat) throws DataFormatException {
        final JsonNode node = container.get(arrayPropertyName);
        // A missing property and an explicit JSON null both give an immutable empty list, whereas
        // a non-empty array gives a mutable ArrayList.
        if (null == node || node.isNull()) {
            return Collections.emptyList();
        }

        if (node instanceof ArrayNode) {
            final ArrayNode array = (ArrayNode)node;
            final int size = array.size();
            if (size < 1) {
                return Collections.emptyList();
            }

            final List<UUID> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                final UUID uuid = readUuid(array, useBinaryFormat, i);
                // Items that read as null are dropped, so the result can be shorter than the array
                // and its indexes need not match the array's.
                if (uuid != null) {
                    list.add(uuid);
                }
            }
            return list;
        }

        // Any other node type, such as an object or a string, counts as a format error.
        throw new DataFormatException("Expected an array: " + arrayPropertyName);
    }

    public static void writeUuid(final JsonGenerator generator, final boolean useBinaryFormat, final String fieldName, final UUID uuid) throws IOException {
        if (null == generator) {
            throw new IOException("Cannot write UUID to null JSON generator.");
        }

        if (useBinaryFormat) {
            // A null or empty field name writes a bare value, as for an array element or a root
            // value; otherwise a named field is written into the current object.
            if (Convert.isNullOrEmpty(fieldName)) {
                generator.writeBinary(Convert.toData(uuid));
            }
            else {
                generator.writeBinaryField(fieldName, Convert.toData(uuid));
            }
        }
        else if (Convert.isNullOrEmpty(fieldName)) {
            generator.writeString(Convert.toText(uuid));
        }
        else {
            generator.writeStringField(fieldName, Convert.toText(uuid));
        }
    }

    public static void writeUuid(final ObjectNode node, final boolean useBinaryFormat, final String fieldName, final UUID uuid) {
        Objects.requireNonNull(node, "node");
        Objects.requireNonNull(fieldName, "fieldName");

        // A null UUID is written as an explicit JSON null rather than leaving the field out.
        if (uuid == null) {
            node.putNull(fieldName);
        }
        else if (useBinaryFormat) {
            node.put(fieldName, Convert.toData(uuid));
        }
        else {
            node.put(fieldName, Convert.toText(uuid));
        }
    }

    public static void writeUuid(final ArrayNode node, final boolean useBinaryFormat, final UUID uuid) {
        Objects.requireNonNull(node, "node");

        if (uuid == null) {
            node.addNull();
        }
        else if (useBinaryFormat) {
            node.add(Convert.toData(uuid));
        }
        else {
            node.add(Convert.toText(uuid));
        }
    }

    public static String readText(final JsonNode json, final String fieldName) {
        final JsonNode node = json.get(fieldName);
        // A missing field gives null. Jackson's textValue also returns null for non-text nodes, so
        // a numeric field reads as null too.
        return null != node ? node.textValue() : null;
    }

    public static int readInt(final JsonNode json, final String propertyName) {
        final JsonNode property = Objects.requireNonNull(json, "json").get(propertyName);
        // Only int nodes are accepted. A missing field, the string "5", 5.0 or a long node all
        // read as 0, which the caller cannot tell apart from a real 0.
        return null == property || !property.isInt() ? 0 : property.asInt(0);
    }

    public static long readLong(final JsonNode json, final String propertyName) {
        final JsonNode property = Objects.requireNonNull(json, "json").get(propertyName);
        // Both long and int nodes are accepted, because small numbers parse as int nodes; floats
        // and strings read as 0.
        return null == property || !(property.isLong() || property.isInt()) ? 0 : property.asLong(0L);
    }

    public static boolean readBoolean(final JsonNode json, final String propertyName) {
        final JsonNode property = Objects.requireNonNull(json, "json").get(propertyName);
        // Returns true only for a JSON boolean true; the string "true" reads as false.
        return null != property && property.isBoolean() && property.asBoolean();
    }

    public static byte[] readBinary(final JsonNode json, final String fieldName) throws DataFormatException {
        try {
            final JsonNode node = json.get(fieldName);
            // A missing field gives null; a decoding failure inside binaryValue becomes a
            // DataFormatException.
            return null != node ? node.binaryValue() : null;
        }
        catch (final IOException e) {
            throw new DataFormatException("Failed to read binary: " + fieldName, e);
        }
    }

    public static Map<Locale, String> readLocalText(final IConnectorService connectorService, final JsonNode jsonNode, final String propertyName) {
        // The service's connector must be a PlatformConnector, otherwise this cast throws
        // ClassCastException.
        final PlatformService ps = ((PlatformConnector)connectorService.getConnector()).getPlatformService();

        final JsonNode ndLabels = jsonNode.get(propertyName);
        // A missing property, a non-object value and an empty object all return an immutable empty
        // map.
        if (ndLabels == null || !ndLabels.isObject() || ndLabels.size() == 0) {
            return Collections.emptyMap();
        }

        final Map<Locale, String> map = new THashMap<>(ndLabels.size());

        for (final Iterator<String> it = ndLabels.fieldNames(); it.hasNext();) {
            final String fieldName = it.next();
            // Keys the locale cache cannot resolve are skipped silently, as are non-text and empty
            // values. For {"en":"Hi","fr":""} with en resolvable, the map holds only en.
            final Locale locale = ps.getCachedLocale(fieldName);
            if (locale == null) {
                continue;
            }

            final JsonNode ndLocalText = ndLabels.get(fieldName);
            final String localText = ndLocalText.isTextual() ? ndLocalText.asText() : null;
            if (localText != null && !localText.isEmpty()) {
                map.put(locale, localText);
            }
        }

        return Collections.unmodifiableMap(map);
    }
}
