package vsh.system.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The data file and the version stamps derived from it. The file is read again whenever its
 * modification time or size changes; each part that changed gets a later Last-Modified stamp
 * (whole seconds, strictly rising), and a changed inventory a higher inventory version.
 */
final class DataFile {

    /** One loaded version of the file with its stamps. Immutable. */
    static final class State {
        final PlatformData data;
        /** X-Inventory-Version: rises with every inventory change. */
        final long inventoryVersion;
        /** Last-Modified of the inventory, milliseconds (whole seconds). */
        final long inventoryModified;
        /** Last-Modified of the permission list. */
        final long permissionsModified;
        /** Per principal: Last-Modified of the user record, also sent as its "lastModified". */
        final Map<String, Long> userModified;
        /** Per principal: Last-Modified of the user's ACL. */
        final Map<String, Long> aclModified;

        private State(PlatformData data, long inventoryVersion, long inventoryModified, long permissionsModified,
                Map<String, Long> userModified, Map<String, Long> aclModified) {
            this.data = data;
            this.inventoryVersion = inventoryVersion;
            this.inventoryModified = inventoryModified;
            this.permissionsModified = permissionsModified;
            this.userModified = Collections.unmodifiableMap(userModified);
            this.aclModified = Collections.unmodifiableMap(aclModified);
        }
    }

    private final Path _path;
    private final Object _lock = new Object();
    private volatile State _state;
    /** The file's (modification time, size) last read, or last seen failing. */
    private volatile String _seen;

    private DataFile(Path path) {
        _path = path;
    }

    /** Loads a data file that is watched for changes. */
    static DataFile open(Path path) throws IOException {
        final DataFile f = new DataFile(path);
        final String seen = f.stat();
        final long mtime = Files.getLastModifiedTime(path).toMillis();
        f._state = f.next(null, PlatformData.of(Wire.JSON_MAPPER.readTree(path.toFile())), mtime);
        f._seen = seen;
        return f;
    }

    /** Loads a fixed data document (e.g. the copy inside the jar); never reloaded. */
    static DataFile fixed(InputStream in) throws IOException {
        final DataFile f = new DataFile(null);
        f._state = f.next(null, PlatformData.of(Wire.JSON_MAPPER.readTree(in)), System.currentTimeMillis());
        return f;
    }

    String describe() {
        return _path != null ? _path.toAbsolutePath().toString() : "(built-in copy of platform-data.json)";
    }

    /** The current state, reading the file again first if it changed on disk. */
    State current() {
        if (_path == null) {
            return _state;
        }
        final String seen;
        try {
            seen = stat();
        } catch (IOException e) {
            return _state; // file briefly missing, e.g. while being replaced: keep the last data
        }
        if (seen.equals(_seen)) {
            return _state;
        }
        synchronized (_lock) {
            if (!seen.equals(_seen)) {
                try {
                    final JsonNode root = Wire.JSON_MAPPER.readTree(_path.toFile());
                    final long mtime = Files.getLastModifiedTime(_path).toMillis();
                    _state = next(_state, PlatformData.of(root), mtime);
                    System.err.println("[platform-stub] reloaded " + describe() + " (inventory version "
                            + _state.inventoryVersion + ")");
                } catch (IOException | RuntimeException e) {
                    System.err.println("[platform-stub] kept previous data; cannot read " + describe() + ": " + e.getMessage());
                }
                _seen = seen;
            }
            return _state;
        }
    }

    private String stat() throws IOException {
        final BasicFileAttributes a = Files.readAttributes(_path, BasicFileAttributes.class);
        return a.lastModifiedTime().toMillis() + "/" + a.size();
    }

    private State next(State prev, PlatformData data, long fileMillis) {
        final long now = System.currentTimeMillis();
        final long base = Math.max(1000L, Wire.floorSecond(Math.min(fileMillis, now)));
        if (prev == null) {
            final Map<String, Long> users = new HashMap<>();
            final Map<String, Long> acl = new HashMap<>();
            for (String p : data.users.keySet()) {
                users.put(p, base);
                acl.put(p, base);
            }
            return new State(data, Math.max(1L, fileMillis), base, base, users, acl);
        }
        final PlatformData old = prev.data;
        final boolean inventoryChanged = !old.inventory.equals(data.inventory);
        final long inventoryVersion = inventoryChanged ? Math.max(fileMillis, prev.inventoryVersion + 1) : prev.inventoryVersion;
        final long inventoryModified = stamp(inventoryChanged, prev.inventoryModified, base);
        final long permissionsModified = stamp(!old.permissions.equals(data.permissions), prev.permissionsModified, base);
        final Map<String, Long> users = new HashMap<>();
        final Map<String, Long> acl = new HashMap<>();
        for (String p : data.users.keySet()) {
            final ObjectNode was = old.users.get(p);
            final Long wasStamp = prev.userModified.get(p);
            users.put(p, was == null || wasStamp == null ? base : stamp(!was.equals(data.users.get(p)), wasStamp, base));
            final Long wasAcl = prev.aclModified.get(p);
            acl.put(p, wasAcl == null ? base : stamp(!Objects.equals(old.acl.get(p), data.acl.get(p)), wasAcl, base));
        }
        return new State(data, inventoryVersion, inventoryModified, permissionsModified, users, acl);
    }

    private static long stamp(boolean changed, long previous, long base) {
        return changed ? Math.max(base, previous + 1000L) : previous;
    }
}
