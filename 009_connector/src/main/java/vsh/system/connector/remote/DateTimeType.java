package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.types.IDateTimeType;

import vsh.system.connector.Inventory;
import vsh.system.connector.JsonIO;

/**
 * DateTimeType definition.
 */
public final class DateTimeType extends RemoteType
							implements IDateTimeType {

	public final static String INVENTORY_TYPE = "DateTimeType";

	/**
	 * Read from the JSON node "modTime", whose name differs from the field.
	 */
	private final boolean _lastModified;

	DateTimeType(final Inventory inventory,
			final ICellStructure container,
			final ObjectNode json) {
		super(inventory, container);
		
		_lastModified = JsonIO.readBoolean(json, "modTime");
	}

	/**
	 * Builds the type without JSON, with the flag given directly.
	 */
	DateTimeType(final Inventory inventory,
			final ICellStructure container,
			final boolean lastModified) {
		super(inventory, container);
		_lastModified = lastModified;
	}

	@Override
	public String toString() {
		return INVENTORY_TYPE;
	}

	/* Specific getters: */

	/**
	 * A flag to mark this cell as the last modification dateTime.
	 * <p>
	 * Special notes: left to false if the type does not support it.
	 * </p>
	 */
	public boolean isLastModified() {
		return _lastModified;
	}

}
