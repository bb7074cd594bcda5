package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.types.IBinaryType;

import java.util.UUID;

import vsh.system.connector.Inventory;
import vsh.system.connector.JsonIO;

/**
 * BinaryType definition.
 */
public final class BinaryType extends RemoteType 
					implements IBinaryType {

	public final static String INVENTORY_TYPE = "BinaryType";

	private final boolean _largeObject;

	/**
	 * IDs of sibling cells in the same container holding the file name and file type. Either may
	 * be null.
	 */
	private final UUID _fileNameCellId;

	private final UUID _fileTypeCellId;

	private ICell _fileNameCell;

	private ICell _fileTypeCell;

	BinaryType(final Inventory inventory,
			final ICellStructure container,
			final ObjectNode json) {
		super(inventory, container);
		
		// Read from the "largeObject" node.
		_largeObject = JsonIO.readBoolean(json, "largeObject");
		
		// read fileNameCell & fileTypeCell:
		final boolean useBinaryFormat = inventory.isDataFormatBinary();

		_fileNameCellId = JsonIO.readUuid(json, useBinaryFormat, "fileNameCell");
		_fileTypeCellId = JsonIO.readUuid(json, useBinaryFormat, "fileTypeCell");

		// cache runtime data
		_fileNameCell = null;
		_fileTypeCell = null;
	}

	BinaryType(final Inventory inventory,
			final ICellStructure container,
			final boolean largeObject, 
			final UUID fileNameCellId, 
			final UUID fileTypeCellId) {
		super(inventory, container);
		// define fields:
		_largeObject = largeObject;
		_fileNameCellId = fileNameCellId;
		_fileTypeCellId = fileTypeCellId;
		
		// cache runtime data
		_fileNameCell = null;
		_fileTypeCell = null;
	}

	/**
	 * Return the fileNameCell of this container (if defined).
	 * <p>The filename cell and the parent binary cell are in the same container.</p>
	 */
	public ICell getFileNameCell() {
		// With no ID this always returns null. If the lookup returns null, it is retried on the
		// next call.
		if (_fileNameCell == null && _fileNameCellId != null) {
			_fileNameCell = _container.getCell(_fileNameCellId);
		}
		return _fileNameCell;
	}

	/**
	 * Return the fileTypeCell of this container (if defined).
	 */
	public ICell getFileTypeCell() {
		// Same lazy resolution as the file name cell.
		if (_fileTypeCell == null && _fileTypeCellId != null) {
			_fileTypeCell = _container.getCell(_fileTypeCellId);
		}
		return _fileTypeCell;
	}

	@Override
	public String toString() {
		return INVENTORY_TYPE;
	}

	/* Specific getter */

	/**
	 * A flag to indicate that this binary cell value is a large object.
	 * <p>
	 * Special notes: left to false if the type does not support it.
	 * </p>
	 */
	public boolean isLargeObject() {
		return _largeObject;
	}
}
