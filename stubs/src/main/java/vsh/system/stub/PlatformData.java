/*
 * Turns the parsed JSON tree of the data file into one checked snapshot, built only through of(),
 * and throws IllegalArgumentException naming the field at the first rule the tree breaks. The
 * constructor checks in a fixed order: the connector realm and its major version, the clients, the
 * optional hex trust key, cache and session times of at least 2 seconds, and permissions with
 * unique names. It then checks sources and arrays, whose structure ids must be unique across both
 * lists, then users unique by principal, and last the acl, which needs the user map and permission
 * names already built.
 */
package vsh.system.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One parsed, checked snapshot of the data file. Immutable once built; the nodes it hands out
 * must not be changed by callers (responses copy them first).
 */
final class PlatformData {

    /** The shape the connector's realm check accepts: name/x.y.z; label; number. */
    private static final Pattern REALM = Pattern.compile("^[^/\"]+/(\\d+)\\.(\\d+)\\.(\\d+); ([^\"]+?); (\\d+)$");

    /** The lowest server version the connector works with. */
    private static final int MIN_MAJOR = 6;

    /** Cell type names the connector can define (its RemoteType switch). */
    private static final Set<String> TYPE_NAMES = Set.of(
            "ArrayType", "BinaryType", "BooleanType", "DateTimeType", "DateType", "DecimalType",
            "FloatType", "ImageType", "IntegerType", "RelationType", "TextType", "TimeType",
            "TransientType");

    /** User attributes sent back by GET identity/users/{principal}; nothing else is. */
    static final List<String> USER_ATTRIBUTES = List.of(
            "principal", "active", "givenName", "surName", "mail", "locale", "timeZone");

    final String realm;
    final Set<String> clients;
    final byte[] trustKey;
    final int cacheSeconds;
    final int sessionSeconds;
    final int renewSeconds;
    /** The "permissions" array, as GET permissions/ sends it. */
    final ArrayNode permissions;
    final Set<String> permissionNames;
    /** The inventory document: {"sources": [...], "arrays": [...]}. */
    final ObjectNode inventory;
    /** principal to user node, as in the file (with password and otp). */
    final Map<String, ObjectNode> users;
    /** principal to {sourceId: {permissions, cells}}; users without an entry have none. */
    final Map<String, ObjectNode> acl;

    private PlatformData(JsonNode root) {
        if (!(root instanceof ObjectNode)) {
            throw new IllegalArgumentException("the data file must hold one JSON object");
        }
        final JsonNode connector = root.path("connector");
        realm = requireText(connector, "realm", "connector");
        final Matcher m = REALM.matcher(realm);
        if (!m.matches()) {
            throw new IllegalArgumentException("connector.realm must read '<name>/<x.y.z>; <label>; <number>', was: " + realm);
        }
        if (Integer.parseInt(m.group(1)) < MIN_MAJOR) {
            throw new IllegalArgumentException("connector.realm version must be " + MIN_MAJOR + ".0.0 or later, was: " + realm);
        }
        final Set<String> clientSet = new HashSet<>();
        for (JsonNode c : root.path("connector").path("clients")) {
            clientSet.add(c.asText());
        }
        clients = Collections.unmodifiableSet(clientSet);
        final JsonNode keyNode = connector.path("trustKey");
        trustKey = keyNode.isTextual() && !keyNode.asText().isEmpty() ? hex(keyNode.asText()) : null;
        if (trustKey != null && trustKey.length != 16 && trustKey.length != 24 && trustKey.length != 32) {
            throw new IllegalArgumentException("connector.trustKey must be an AES key of 16, 24 or 32 bytes in hex");
        }

        cacheSeconds = seconds(root, "cacheSeconds", 60);
        sessionSeconds = seconds(root, "sessionSeconds", 600);
        renewSeconds = Math.max(0, root.path("renewSeconds").asInt(3600));

        // permissions
        final JsonNode perms = root.path("permissions");
        if (!perms.isArray()) {
            throw new IllegalArgumentException("'permissions' must be an array");
        }
        final Set<String> names = new LinkedHashSet<>();
        for (JsonNode p : perms) {
            final String name = requireText(p, "name", "permissions[]");
            if (!names.add(name)) {
                throw new IllegalArgumentException("permission named twice: " + name);
            }
        }
        permissions = (ArrayNode) perms;
        permissionNames = Collections.unmodifiableSet(names);

        // inventory
        final ObjectNode inv = JsonNodeFactory.instance.objectNode();
        final ArrayNode sources = arrayOrEmpty(root, "sources");
        final ArrayNode arrays = arrayOrEmpty(root, "arrays");
        final Set<UUID> structureIds = new HashSet<>();
        for (JsonNode s : sources) {
            checkStructure(s, "sources[]", structureIds);
            requireText(s, "name", "sources[]");
        }
        for (JsonNode a : arrays) {
            checkStructure(a, "arrays[]", structureIds);
        }
        inv.set("sources", sources);
        inv.set("arrays", arrays);
        inventory = inv;

        // users
        final Map<String, ObjectNode> userMap = new LinkedHashMap<>();
        for (JsonNode u : root.path("users")) {
            if (!(u instanceof ObjectNode)) {
                throw new IllegalArgumentException("users[] must be objects");
            }
            final String principal = requireText(u, "principal", "users[]");
            if (userMap.put(principal, (ObjectNode) u) != null) {
                throw new IllegalArgumentException("user listed twice: " + principal);
            }
        }
        users = Collections.unmodifiableMap(userMap);

        // acl
        final Map<String, ObjectNode> aclMap = new HashMap<>();
        final JsonNode aclNode = root.path("acl");
        for (Iterator<Map.Entry<String, JsonNode>> it = aclNode.fields(); it.hasNext();) {
            final Map.Entry<String, JsonNode> e = it.next();
            final String principal = e.getKey();
            if (!userMap.containsKey(principal)) {
                throw new IllegalArgumentException("acl names an unknown user: " + principal);
            }
            if (!(e.getValue() instanceof ObjectNode)) {
                throw new IllegalArgumentException("acl." + principal + " must be an object");
            }
            for (Iterator<Map.Entry<String, JsonNode>> it2 = e.getValue().fields(); it2.hasNext();) {
                final Map.Entry<String, JsonNode> grant = it2.next();
                final String where = "acl." + principal + "." + grant.getKey();
                requireUuid(grant.getKey(), where);
                for (JsonNode p : grant.getValue().path("permissions")) {
                    if (!names.contains(p.asText())) {
                        throw new IllegalArgumentException(where + " grants a permission not in 'permissions': " + p.asText());
                    }
                }
                final JsonNode cells = grant.getValue().path("cells");
                for (String list : new String[] { "createable", "readable", "writeable" }) {
                    for (JsonNode id : cells.path(list)) {
                        requireUuid(id.asText(), where + ".cells." + list);
                    }
                }
            }
            aclMap.put(principal, (ObjectNode) e.getValue());
        }
        acl = Collections.unmodifiableMap(aclMap);
    }

    static PlatformData of(JsonNode root) {
        return new PlatformData(root);
    }

    private static void checkStructure(JsonNode s, String where, Set<UUID> ids) {
        if (!(s instanceof ObjectNode)) {
            throw new IllegalArgumentException(where + " must be objects");
        }
        final UUID id = requireUuid(requireText(s, "id", where), where + ".id");
        if (!ids.add(id)) {
            throw new IllegalArgumentException("structure id used twice: " + id);
        }
        for (JsonNode cell : s.path("cells")) {
            final String cellWhere = where + " " + id + " cell " + cell.path("name").asText("?");
            requireUuid(requireText(cell, "id", cellWhere), cellWhere);
            requireText(cell, "name", cellWhere);
            checkType(cell.path("type"), cellWhere);
        }
    }

    private static void checkType(JsonNode type, String where) {
        final String name = requireText(type, "name", where + ".type");
        if (!TYPE_NAMES.contains(name)) {
            throw new IllegalArgumentException(where + ": unknown cell type " + name);
        }
        if ("RelationType".equals(name)) {
            checkType(type.path("sourceType"), where + ".sourceType");
        }
    }

    private static ArrayNode arrayOrEmpty(JsonNode root, String field) {
        final JsonNode n = root.path(field);
        if (n.isMissingNode() || n.isNull()) {
            return JsonNodeFactory.instance.arrayNode();
        }
        if (!n.isArray()) {
            throw new IllegalArgumentException("'" + field + "' must be an array");
        }
        return (ArrayNode) n;
    }

    private static int seconds(JsonNode root, String field, int dflt) {
        final int v = root.path(field).asInt(dflt);
        if (v < 2) {
            throw new IllegalArgumentException(field + " must be at least 2");
        }
        return v;
    }

    private static String requireText(JsonNode node, String field, String where) {
        final JsonNode n = node.path(field);
        if (!n.isTextual() || n.asText().isEmpty()) {
            throw new IllegalArgumentException(where + ": '" + field + "' must be non-empty text");
        }
        return n.asText();
    }

    private static UUID requireUuid(String text, String where) {
        try {
            final UUID id = UUID.fromString(text);
            if (!id.toString().equalsIgnoreCase(text)) {
                throw new IllegalArgumentException();
            }
            return id;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(where + ": not a UUID: " + text);
        }
    }

    private static byte[] hex(String s) {
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("connector.trustKey: odd number of hex digits");
        }
        final byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            final int hi = Character.digit(s.charAt(2 * i), 16);
            final int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("connector.trustKey: not hex");
            }
            b[i] = (byte) (hi << 4 | lo);
        }
        return b;
    }
}
