/*
 * Defines the floating-point cell type of a remote structure. On top of the unsigned flag kept by
 * AbstractNumberType, it holds a float32 flag, read from the JSON key "float32" or passed in
 * directly.
 */
package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.types.IFloatType;

import vsh.system.connector.Inventory;
import vsh.system.connector.JsonIO;

/**
 * FloatType definition.
 */
public final class FloatType extends AbstractNumberType
							implements IFloatType {

	public final static String INVENTORY_TYPE = "FloatType";

	private final boolean _float32;

	FloatType(final Inventory inventory,
			final ICellStructure container,
			final ObjectNode json) {
		super(inventory, container, json);
		
		_float32 = JsonIO.readBoolean(json, "float32");
	}

	FloatType(final Inventory inventory,
			final ICellStructure container,
			final boolean unsigned,
			final boolean float32) {
		// The unsigned flag goes to AbstractNumberType; only float32 is stored here.
		super(inventory, container, unsigned);
		_float32 = float32;
	}

	@Override
	public String toString() {
		return INVENTORY_TYPE;
	}

	/* Type-specific getter: */

	public boolean isFloat32() {
		return _float32;
	}
}
