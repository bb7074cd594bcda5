package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.IKey;
import fr.alnetix.jalvelix.api.data.types.IArrayType;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.UUID;

import vsh.system.connector.Inventory;
import vsh.system.connector.JsonIO;

/**
 * ArrayType definition referencing the real array definition,
 * resolved at runtime.
 */
public final class ArrayType extends RemoteType 
						implements IArrayType {

	public final static String INVENTORY_TYPE = "ArrayType";

	/**
	 * The target array is known only by ID. It is looked up from the inventory on first use and
	 * then cached.
	 */
	private final UUID _arrayId;
	// runtime resolved array
	private RemoteArray _array = null;
	
	ArrayType(final Inventory inventory,
			final ICellStructure container,
			final ObjectNode json) {
		super(inventory, container);
		// read needed array info from config:
		_arrayId = JsonIO.readUuid(json,
				inventory.isDataFormatBinary(),
				"array"
				);
	}

	ArrayType(final Inventory inventory,
			final ICellStructure container,
			final UUID arrayId) {
		super(inventory, container);
		// define used array:
		_arrayId = Objects.requireNonNull(arrayId, "arrayId");
	}

	@Override
	public String toString() {
		return INVENTORY_TYPE;
	}
	
	/**
	 * While unresolved, every call repeats the inventory lookup. Once found, the array is kept.
	 * The flag selects throwing versus returning null.
	 */
	private RemoteArray array(final boolean throwUnsupportedOperationExceptionIfUnresolved) {
		if (_array == null) {
			_array = _inventory.getRemoteArray(_arrayId);
		}
		
		if (_array == null && throwUnsupportedOperationExceptionIfUnresolved) {
			throw new UnsupportedOperationException("Cannot find definition for array " + _arrayId);
		}
		return _array;
	}

	/**
	 * All key factories need the resolved array and throw UnsupportedOperationException if it
	 * cannot be found.
	 */
	public IKey createKey(final int intKey)
			throws UnsupportedOperationException {
		// throw exception if unresolved:
		return array(true).createKey(intKey);
	}

	public IKey createKey(final Map<String, Object> compositeKeyValue)
			throws IllegalArgumentException {
		// throw exception if unresolved:
		return array(true).createKey(compositeKeyValue);
	}

	public IKey createKey(String stringKey)
			throws UnsupportedOperationException {
		// throw exception if unresolved:
		return array(true).createKey(stringKey);
	}

	public IKey createKey(final UUID uuidKey)
			throws UnsupportedOperationException {
		// throw exception if unresolved:
		return array(true).createKey(uuidKey);
	}

	/**
	 * Resolve the cell by its id.<br/>
	 * Can be null if the array or the cell has not been resolved.
	 */
	public ICell getCell(final UUID cellId) {
		// return null if unknown:
		final RemoteArray array = array(false);
		return (array != null) ? array.getCell(cellId) : null;
	}

	public ICell getCell(final String cellName) {
		// return null if unknown:
		final RemoteArray array = array(false);
		return (array != null) ? array.getCell(cellName) : null;	}

	/**
	 * An unresolved array reads as having no cells and no dynamic cells.
	 */
	public SortedSet<ICell> getFixedCells() {
		// return empty set if unknown:
		final RemoteArray array = array(false);
		return (array != null) ? array.getFixedCells() : Collections.emptySortedSet();
	}

	public SortedSet<ICell> getOptionalCells() {
		// return empty set if unknown:
		final RemoteArray array = array(false);
		return (array != null) ? array.getOptionalCells() : Collections.emptySortedSet();
	}

	public boolean hasDynamicCells() {
		// return false if unknown:
		final RemoteArray array = array(false);
		return (array != null) ? array.hasDynamicCells() : false;
	}

}
