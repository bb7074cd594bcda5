/*
 * Defines the boolean cell type of a remote structure. It carries no settings of its own, so both
 * constructors only hand the inventory and container to RemoteType.
 */
package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.types.IBooleanType;

import vsh.system.connector.Inventory;

/**
 * BooleanType definition.
 */
public final class BooleanType extends RemoteType implements IBooleanType {

	/**
	 * Also the value that toString returns.
	 */
	public final static String INVENTORY_TYPE = "BooleanType";

	BooleanType(final Inventory inventory,
			final ICellStructure container,
			final ObjectNode json) {
		super(inventory, container);
		// json not used
	}

	BooleanType(final Inventory inventory,
			final ICellStructure container) {
		super(inventory, container);
	}

	@Override
	public String toString() {
		return INVENTORY_TYPE;
	}
}
