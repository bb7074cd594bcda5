/*
 * Describes a relation cell type: a source type plus the IDs of a target source and a target cell,
 * read from JSON or passed in directly. The target source and cell are looked up through the
 * inventory only when getRelationCell is first called, and the results are kept in fields. The
 * composite accessors wrap the source type and the resolved cell in one-element read-only lists,
 * because isComposite always returns false.
 */
package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.ISource;
import fr.alnetix.jalvelix.api.data.IType;
import fr.alnetix.jalvelix.api.data.types.IRelationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import vsh.system.connector.Inventory;
import vsh.system.connector.JsonIO;

public final
class RelationType extends RemoteType implements IRelationType
{
	public static final String INVENTORY_TYPE = "RelationType";

	RelationType (
			final Inventory inventory, final ICellStructure container,
			final ObjectNode jsonData)
	{
		super (inventory, container);
		// Builds the source type from the nested "sourceType" node with the inherited defineType,
		// before the IDs are read.
		_sourceType = defineType (inventory, container, jsonData, "sourceType");
		// Each ID is read in binary or text form, depending on the inventory's data format.
		_targetSourceAttachId = JsonIO.readUuid (jsonData, inventory.isDataFormatBinary(), "targetSource");
		_targetCellId = JsonIO.readUuid (jsonData, inventory.isDataFormatBinary(), "targetCell");
		_compositeSourceTypes = null;
		_compositeTargetCells = null;
		_targetSource = null;
		_targetCell = null;
	}//---

	@Override
	public String toString()
	{
		return INVENTORY_TYPE;
	}//---

	/**
	 * Unlike the JSON constructor, this one rejects a null source type or a null ID with
	 * NullPointerException.
	 */
	RelationType (
			final Inventory inventory, final ICellStructure container, final IType sourceType,
			final UUID targetSourceAttachId, final UUID targetCellId)
	{
		super (inventory, container);
		_sourceType = Objects.requireNonNull (sourceType, "sourceType");
		_targetSourceAttachId = Objects.requireNonNull (targetSourceAttachId, "targetSourceAttachId");
		_targetCellId = Objects.requireNonNull (targetCellId, "targetCellId");
		_compositeSourceTypes = null;
		_compositeTargetCells = null;
		_targetSource = null;
		_targetCell = null;
	}//---

	public boolean isComposite()
	{
		return false;
	}//---

	public IType getRelationType()
	{
		return _sourceType;
	}//---

	public ICell getRelationCell()
	{
		// A failed lookup leaves _targetCell null, so a later call asks again. A source that was
		// found is kept, and only its getCell is retried.
		if (_targetCell == null)
		{
			if (_targetSource == null)
				_targetSource = _inventory.getRemoteSource (_targetSourceAttachId);
			if (_targetSource != null)
				_targetCell = _targetSource.getCell (_targetCellId);
		}
		return _targetCell;
	}//---

	public List<IType> getCompositeSourceTypes()
	{
		if (_compositeSourceTypes == null)
		{
			final List<IType> list = new ArrayList<> (1);
			list.add (_sourceType);
			// Wrapping the list keeps callers from changing the cached source-type list.
			_compositeSourceTypes = Collections.unmodifiableList (list);
		}
		return _compositeSourceTypes;
	}//---

	public List<ICell> getCompositeTargetCells()
	{
		if (_compositeTargetCells == null)
		{
			final ICell targetCell = getRelationCell();
			// An unresolved target yields an empty list that is not cached, so a later call can
			// build the list once the target resolves.
			if (targetCell == null)
				return Collections.emptyList();
			final List<ICell> list = new ArrayList<> (1);
			list.add (targetCell);
			_compositeTargetCells = Collections.unmodifiableList (list);
		}
		return _compositeTargetCells;
	}//---

	private final IType _sourceType;
	private List<IType> _compositeSourceTypes;
	private final UUID _targetSourceAttachId;
	private ISource _targetSource;
	private final UUID _targetCellId;
	private ICell _targetCell;
	private List<ICell> _compositeTargetCells;
}
