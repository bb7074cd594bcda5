/*
 * Turns a JSON access-control object into a fixed view: each textual entry of its "permissions"
 * array is normalized through RemotePermission and resolved against the supplied
 * name-to-permission map. Its "cells" object says whether cell-level UUID lists for create, read
 * and write are present. All state is set once in the constructor. The cell getters throw when the
 * ACL does not define cell permissions, so callers should check isDefiningCellPermissions first.
 */
package vsh.system.connector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.auth.IPermission;

import gnu.trove.set.hash.THashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import vsh.system.connector.remote.RemotePermission;

/**
 * Deserialized ACL. Provides access to the serialized list of permissions as
 * well as access to authorized cells when appropriate (when the ACL defines
 * cell permissions).
 *
 */
public final class AccessControlList {

    //--------------------------------------------------------------------------
    // members
    //--------------------------------------------------------------------------

    private final List<IPermission> _permissions;
    private final boolean _definingCellPermissions;
    private final List<UUID> _createableCells;
    private final List<UUID> _readableCells;
    private final List<UUID> _writeableCells;

    //--------------------------------------------------------------------------
    // constructor
    //--------------------------------------------------------------------------

    AccessControlList(final Map<String, IPermission> allPermissions,
            final ObjectNode json, final boolean useBinaryFormat) {
        // Jackson's withArray adds an empty array to json when the key is absent, so an ACL
        // without "permissions" yields an empty permission list rather than an error.
        final ArrayNode ndPermissions = Objects.requireNonNull(json, "json")
                .withArray("permissions");
        // The hash set drops repeated names that resolve to the same permission; the list built
        // from it follows set iteration order, not the order in the JSON.
        THashSet<IPermission> set = new THashSet<>(ndPermissions.size());
        for (final JsonNode nd : ndPermissions) {
            // Any non-string entry, such as a number or a nested object, aborts the whole parse.
            if (!nd.isTextual()) {
                throw new DataFormatException("Expected permission name, got " + nd);
            }
            String permissionName = RemotePermission.toNormalName(nd.asText());
            IPermission permission = allPermissions.get(permissionName);
            // A name missing from allPermissions after normalization is rejected, so the map must
            // hold every permission the remote side can send.
            if (permission == null) {
                throw new DataFormatException("Unexpected permission: " + permissionName);
            }
            set.add(permission);
        }
        _permissions = Collections.unmodifiableList(new ArrayList<>(set));

        // with likewise supplies an empty "cells" object when the key is absent.
        final ObjectNode ndCells = json.with("cells");
        _definingCellPermissions = JsonIO.readBoolean(ndCells, "definePermissions");

        // The three lists are read only when the flag is set; otherwise they stay empty and the
        // getters cannot reach them.
        if (_definingCellPermissions) {
            _createableCells = asUnmodifiableList(
                    JsonIO.readUuidArray(ndCells, "createable", useBinaryFormat));
            _readableCells = asUnmodifiableList(
                    JsonIO.readUuidArray(ndCells, "readable", useBinaryFormat));
            _writeableCells = asUnmodifiableList(
                    JsonIO.readUuidArray(ndCells, "writeable", useBinaryFormat));
        } else {
            _createableCells = Collections.emptyList();
            _readableCells = Collections.emptyList();
            _writeableCells = Collections.emptyList();
        }
    }

    /**
     * Only ArrayList results are wrapped as unmodifiable; any other list type from JsonIO is kept
     * exactly as returned.
     */
    private static List<UUID> asUnmodifiableList(List<UUID> list) {
        return (list instanceof ArrayList)
                ? (Collections.unmodifiableList(list))
                : list;
    }

    @Override
    public String toString() {
        // Produces, for example,
        // "AccessControlList[permissions:=read,write;definingCellPermissions:=false]"; the cell
        // lists are not printed.
        final StringBuilder sb = new StringBuilder(128);
        sb.append("AccessControlList[permissions:=");
        for (final Iterator<IPermission> it = _permissions.iterator(); it.hasNext();) {
            sb.append(it.next().getName());
            if (it.hasNext()) {
                sb.append(',');
            }
        }
        sb.append(";definingCellPermissions:=").append(_definingCellPermissions).append(']');
        return sb.toString();
    }

    //--------------------------------------------------------------------------
    // accessors
    //--------------------------------------------------------------------------

    public List<IPermission> getPermissions() {
        return _permissions;
    }

    public boolean isDefiningCellPermissions() {
        return _definingCellPermissions;
    }

    /**
     * Shared guard for the three cell getters: they throw instead of returning the placeholder
     * empty lists, so a returned empty list means the ACL defines cells but grants none of that
     * kind.
     */
    private void requireDefiningCellPermissions() throws UnsupportedOperationException {
        if (!_definingCellPermissions) {
            throw new UnsupportedOperationException("This ACL does not define cell permissions.");
        }
    }

    public List<UUID> getCreateableCells() throws UnsupportedOperationException {
        requireDefiningCellPermissions();
        return _createableCells;
    }

    public List<UUID> getReadableCells() throws UnsupportedOperationException {
        requireDefiningCellPermissions();
        return _readableCells;
    }

    public List<UUID> getWriteableCells() throws UnsupportedOperationException {
        requireDefiningCellPermissions();
        return _writeableCells;
    }

}
