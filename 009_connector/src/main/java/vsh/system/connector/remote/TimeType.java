/*
 * Marks a cell as holding time values; it has no properties of its own, and only its name text
 * differs from the base type.
 */
package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.types.ITimeType;

import vsh.system.connector.Inventory;

public final class TimeType extends RemoteType implements ITimeType
{
    public static final String INVENTORY_TYPE = "TimeType";
    
    /**
     * The definition node is accepted for the factory but not read.
     */
    TimeType( final Inventory inventory, final ICellStructure container, final ObjectNode json ){
        super( inventory, container );
    }

    TimeType( final Inventory inventory, final ICellStructure container ){
        super( inventory, container );
    }
    
    @Override
    public String toString() {
        return "TimeType";
    }
}
