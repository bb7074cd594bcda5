package vsh.system.stub;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fasterxml.jackson.dataformat.smile.SmileGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Body formats, encodings and header values as the connector sends and reads them: JSON or Smile
 * (chosen by Accept / Content-Type), optional gzip, RFC 1123 dates, UUIDs as text in JSON and as
 * 16 raw bytes in Smile.
 */
final class Wire {

    static final String JSON = "application/json";
    static final String SMILE = "application/x-jackson-smile";

    /**
     * Fields whose values (or array items) are UUIDs. The data file writes them as text; in Smile
     * the connector reads them as 16-byte binary values, so they are converted for Smile replies.
     */
    private static final Set<String> UUID_FIELDS = Set.of(
            "id", "key", "identity", "ascending", "descending", "constraints",
            "fileNameCell", "fileTypeCell", "targetSource", "targetCell", "array",
            "createable", "readable", "writeable");

    static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    static final ObjectMapper SMILE_MAPPER;
    static {
        final SmileFactory sf = new SmileFactory();
        sf.configure(SmileGenerator.Feature.ENCODE_BINARY_AS_7BIT, false);
        SMILE_MAPPER = new ObjectMapper(sf);
        JSON_MAPPER.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
    }

    private Wire() {
    }

    /**
     * The reply format for an Accept header: the first of Smile or JSON it lists; JSON when it
     * is absent or accepts anything; null when it accepts neither.
     */
    static String negotiate(String accept) {
        if (accept == null || accept.isBlank()) {
            return JSON;
        }
        for (String part : accept.split(",")) {
            final String type = part.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (type.equals(SMILE)) {
                return SMILE;
            }
            if (type.equals(JSON) || type.equals("application/*") || type.equals("*/*")) {
                return JSON;
            }
        }
        return null;
    }

    static boolean acceptsGzip(String acceptEncoding) {
        if (acceptEncoding == null) {
            return false;
        }
        for (String part : acceptEncoding.split(",")) {
            final String[] p = part.split(";", 2);
            if (p[0].trim().equalsIgnoreCase("gzip")) {
                return !(p.length > 1 && p[1].replace(" ", "").equalsIgnoreCase("q=0"));
            }
        }
        return false;
    }

    /** Serialises a reply tree; for Smile the UUID fields become binary first. */
    static byte[] write(JsonNode node, String format) throws IOException {
        if (SMILE.equals(format)) {
            return SMILE_MAPPER.writeValueAsBytes(uuidsToBinary(node.deepCopy(), null));
        }
        return JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(node);
    }

    /**
     * Reads a request body of the given Content-Type and Content-Encoding.
     *
     * @throws UnsupportedOperationException for a type or encoding the connector never sends
     */
    static JsonNode read(InputStream body, String contentType, String contentEncoding) throws IOException {
        final String type = contentType == null ? "" : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        final ObjectMapper mapper;
        if (type.equals(SMILE)) {
            mapper = SMILE_MAPPER;
        } else if (type.equals(JSON)) {
            mapper = JSON_MAPPER;
        } else {
            throw new UnsupportedOperationException("Content-Type must be " + JSON + " or " + SMILE + ", was: " + contentType);
        }
        InputStream in = body;
        if (contentEncoding != null && !contentEncoding.isBlank()) {
            if (!contentEncoding.trim().equalsIgnoreCase("gzip")) {
                throw new UnsupportedOperationException("Content-Encoding must be gzip or none, was: " + contentEncoding);
            }
            in = new GZIPInputStream(body);
        }
        final byte[] bytes = in.readAllBytes();
        if (bytes.length == 0) {
            return null;
        }
        return mapper.readTree(bytes);
    }

    static byte[] gzip(byte[] data) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 32);
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(data);
        }
        return out.toByteArray();
    }

    private static JsonNode uuidsToBinary(JsonNode node, String field) {
        if (node instanceof ObjectNode) {
            final ObjectNode o = (ObjectNode) node;
            for (Iterator<Map.Entry<String, JsonNode>> it = o.fields(); it.hasNext();) {
                final Map.Entry<String, JsonNode> e = it.next();
                e.setValue(uuidsToBinary(e.getValue(), e.getKey()));
            }
            return o;
        }
        if (node instanceof ArrayNode) {
            final ArrayNode a = (ArrayNode) node;
            for (int i = 0; i < a.size(); i++) {
                a.set(i, uuidsToBinary(a.get(i), field));
            }
            return a;
        }
        if (node.isTextual() && field != null && UUID_FIELDS.contains(field)) {
            try {
                final UUID id = UUID.fromString(node.asText());
                return BinaryNode.valueOf(ByteBuffer.allocate(16)
                        .putLong(id.getMostSignificantBits())
                        .putLong(id.getLeastSignificantBits())
                        .array());
            } catch (IllegalArgumentException e) {
                return node;
            }
        }
        return node;
    }

    // ---- dates

    private static SimpleDateFormat httpDateFormat(String pattern) {
        final SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    /** An HTTP date (RFC 1123, GMT). */
    static String httpDate(long millis) {
        return httpDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'").format(new Date(millis));
    }

    /**
     * Parses an HTTP date as the connector writes it ("... UTC") or as HTTP has it ("... GMT").
     *
     * @return milliseconds, or -1 when absent or unreadable
     */
    static long parseHttpDate(String value) {
        if (value == null || value.isBlank()) {
            return -1L;
        }
        try {
            return httpDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").parse(value.trim()).getTime();
        } catch (ParseException e) {
            return -1L;
        }
    }

    /** Whole seconds, as HTTP dates carry them. */
    static long floorSecond(long millis) {
        return millis - Math.floorMod(millis, 1000L);
    }
}
