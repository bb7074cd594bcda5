/*
 * Defines the decimal cell type of a remote structure, with a precision, a scale and the unsigned
 * flag kept by AbstractNumberType. Values come either from the JSON keys "precision" and "scale"
 * or straight from the constructor arguments. Both paths end in checkDefinition, which rejects
 * negative values with IllegalArgumentException.
 */
package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.types.IDecimalType;

import vsh.system.connector.Inventory;
import vsh.system.connector.JsonIO;

/**
 * DecimalType definition.
 */
public final class DecimalType extends AbstractNumberType
							implements IDecimalType {

	public final static String INVENTORY_TYPE = "DecimalType";

	private final int _precision;

	private final int _scale;

	DecimalType(final Inventory inventory,
			final ICellStructure container,
			final ObjectNode json) {
		super(inventory, container, json);
		
		_precision = JsonIO.readInt(json, "precision");
		_scale = JsonIO.readInt(json, "scale");
	
		// Runs only after both fields are set. For example, precision 10 with scale -1 fails on
		// the scale check, while 0 is accepted for either field.
		checkDefinition();
	}

	DecimalType(final Inventory inventory,
			final ICellStructure container,
			final boolean unsigned,
			final int precision,
			final int scale) {
		super(inventory, container, unsigned);
		_precision = precision;
		_scale = scale;
		
		checkDefinition();
	}

	@Override
	public String toString() {
		return INVENTORY_TYPE;
	}

	private void checkDefinition() {
		if (_precision < 0) {
			throw new IllegalArgumentException(
					"DecimalType: precision must be >= 0, was: " + _precision);
		}
		if (_scale < 0) {
			throw new IllegalArgumentException(
					"DecimalType: scale must be >= 0, was: " + _scale);
		}
	}

	public int getPrecision() {
		return _precision;
	}

	public int getScale() {
		return _scale;
	}
}
