package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.types.INumberType;

import vsh.system.connector.Inventory;
import vsh.system.connector.JsonIO;

/**
 * AbstractNumberType definition as a base for the number types.
 */
public abstract class AbstractNumberType extends RemoteType 
									implements INumberType {

	/**
	 * Read from the "unsigned" node, or given directly by the second constructor.
	 */
	private final boolean _unsigned;
	
	protected AbstractNumberType(final Inventory inventory,
								final ICellStructure container,
								final ObjectNode json) {
		super(inventory, container);
		
		_unsigned = JsonIO.readBoolean(json, "unsigned");
	}

	/**
	 * Builds the type without JSON, for code that defines types directly.
	 */
	protected AbstractNumberType(final Inventory inventory,
			final ICellStructure container,
			final boolean unsigned) {
		super(inventory, container);
		
		_unsigned = unsigned;
	}

	/**
	 * A flag to determine whether numeric values are unsigned.
	 * <p>Special notes: left to false if the type does not support it.</p>
	 */
	public final boolean isUnsigned() {
		return _unsigned;
	}

}
