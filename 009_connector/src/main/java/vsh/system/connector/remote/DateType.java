/*
 * Defines the date cell type of a remote structure. It has no settings, so the JSON constructor
 * ignores its node, and both constructors only pass the inventory and container to RemoteType.
 */
package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.types.IDateType;

import vsh.system.connector.Inventory;

/**
 * DateType definition.
 */
public final class DateType extends RemoteType
                        implements IDateType {

    /**
     * toString returns this same name.
     */
    public final static String INVENTORY_TYPE = "DateType";

    DateType(final Inventory inventory,
             final ICellStructure container,
             final ObjectNode json) {
        super(inventory, container);
        // json not used
    }

    DateType(final Inventory inventory,
             final ICellStructure container) {
        super(inventory, container);
    }

    @Override
    public String toString() {
        return INVENTORY_TYPE;
    }
}
