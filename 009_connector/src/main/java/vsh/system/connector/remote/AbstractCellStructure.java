package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.IKey;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;

import vsh.system.connector.DataFormatException;
import vsh.system.connector.IPlatformConnectorCellStructure;
import vsh.system.connector.Inventory;
import vsh.system.connector.InventoryItem;
import vsh.system.connector.JsonIO;

/**
 * Abstract common class of RemoteSource and RemoteArray.
 * 
 * <p>
 * It defines the cells for a remote array or source. It also offers cells
 * access and utility methods.
 */
public abstract class AbstractCellStructure extends InventoryItem	
					implements IPlatformConnectorCellStructure {

	/**
	 * Node names read from the structure definition JSON.
	 */
	public static final String NODE_ID = "id";

	public static final String NODE_NAME = "name";

	public static final String NODE_LABELS = "labels";

	public static final String NODE_CELLS = "cells";

	final static String NODE_KEY = "key";

	final static String NODE_IDENTITY = "identity";

	protected final UUID _id;
	
	private final SortedSet<ICell> _cells;

	private final Map<UUID, ICell> _cellsById;

	private final Map<String, ICell> _cellsByName;

	private final List<ICell> _keyCells;

	private final List<ICell> _identityCells;

	/**
	 * Order matters: cells are built first, because key and identity cells are resolved by ID
	 * through _cellsById.
	 */
	protected AbstractCellStructure(final Inventory inventory,
									final ObjectNode json) {
		
		super(inventory);

		// Cache the binary/text format
		final boolean useBinaryFormat = inventory.isDataFormatBinary();

		// Use proper logger message
		final Logger log = inventory.getConnector().getPlatformService().getLogger();

		/*
		 * 1. Identifiant unique
		 * -------------------- 
		 * The structure UUID primary key.
		 */
		_id = JsonIO.readUuid(json, useBinaryFormat, NODE_ID);
		
		/*
		 * 2. Colonnes
		 * ---------- 
		 * Get immutable fixed cells.
		 * 
		 * - _cellsById & _cellsByName are immutable => no cache synchronization needed
		 * - _cellsById & _cellsByName are associated to the _cells for fast access !
		 * 
		 * Ignore optional or dynamic cells 
		 * as remote source & array definitions are immutable.
		 */
		Set<ICell> cells = null;
		
		// A missing or null "cells" node yields empty cells, maps and cell lists; any other
		// non-array node is rejected.
		final JsonNode ndCells = json.get(NODE_CELLS);
		
		if (ndCells != null && !ndCells.isNull()) {
			if (!ndCells.isArray()) {
				throw new DataFormatException(String.format(
						"%s: node \"%s\" must be an array, was: %s",
						toString(inventory, json), NODE_CELLS, ndCells));
			}
			
			// use exact array size to avoid rehash 
			cells = new THashSet<ICell>(ndCells.size());
			
			// Any failure while defining a cell is wrapped. cells.size() is the failing index only
			// if no earlier cell compared equal to another in the set.
			try {
				
				int index = 0;
				for (final JsonNode ndCell : ndCells) {
					// A non-object element fails this cast and is reported through the catch
					// below.
					final ObjectNode jsonCell = (ObjectNode)ndCell;
					
					final RemoteType cellType = RemoteType.defineType(
							inventory, this, jsonCell, "type");
					
					// Each cell gets its zero-based position in the JSON array.
					final RemoteCell cell = new RemoteCell(
							inventory, this, cellType, jsonCell, index++);
					
					cells.add(cell);
				}
			
			} catch (RuntimeException re) {
				throw new DataFormatException(String.format(
						"%s: failed to define cell[%d], due to %s",
						toString(inventory, json), cells.size(), re), re);
			}
		}
		
		if (cells == null || cells.isEmpty()) {
			_cells = Collections.<ICell>emptySortedSet();
			_cellsById = Collections.<UUID, ICell>emptyMap();
			_cellsByName = Collections.<String, ICell>emptyMap();
			
		} else {
			// TreeSet orders cells by their natural ordering, so cells must be comparable.
			final SortedSet<ICell> sortedCells = new TreeSet<ICell>(cells);
			_cells = Collections.<ICell>unmodifiableSortedSet(sortedCells);				

			final int size = cells.size();
			final Map<UUID, ICell> byId = new THashMap<UUID, ICell>(size);
			final Map<String, ICell> byName = new THashMap<String, ICell>(size);
			
			// With a repeated ID or name, a later cell overwrites an earlier one. The map then has
			// fewer entries than cells, and only a warning is logged.
			for (final ICell cell : cells) {
				byId.put(cell.getId(), cell);
				byName.put(cell.getName(), cell);
			}
			// Use immutable maps:
			_cellsById = Collections.unmodifiableMap(byId);
			if (_cellsById.size() != size) {
				log.warn(toString(inventory, json) + ": non-unique cell IDs; "
						+ nonUniqueCellIds());
			}
			_cellsByName = Collections.unmodifiableMap(byName);
			if (_cellsByName.size() != size) {
				log.warn(toString(inventory, json) + ": non-unique cell names; "
						+ nonUniqueCellNames());
			}
		}

		/*
		 * 3. La clé primaire composite
		 * ---------------------------- 
		 * The composite cell UUID primary key.
		 * 
		 * There are no optional or dynamic cells so key cells are fixed too ! 
		 * Unresolved cells are logged.
		 */
		final List<UUID> keyCellIds = JsonIO.readUuidArray(json, NODE_KEY, useBinaryFormat);

		// Unresolved IDs are skipped with a warning. A repeated ID is kept once, in order of first
		// occurrence.
		if (keyCellIds.isEmpty()) {
			_keyCells = Collections.<ICell>emptyList();
			
		} else {
			final List<ICell> keyCells = new ArrayList<ICell>(keyCellIds.size());
			
			for (final UUID id : keyCellIds) {
				final ICell c = _cellsById.get(id);
				
				if (c == null) {
					log.warn(toString(inventory, json) + ": cannot resolve key cell " + id);
					
				} else {
					if (!keyCells.contains(c)) {
						keyCells.add(c);						
					}
				}
			}
			_keyCells = Collections.<ICell>unmodifiableList(keyCells);
		}
		
		/*
		 * 4. La clé d'intégrité
		 * --------------------- 
		 * The composite cell UUID integrity key.
		 * 
		 * There are no optional or dynamic cells so _key cells are fixed too ! 
		 * Unresolved cells are logged
		 */
		final List<UUID> identityCellIds = JsonIO.readUuidArray(json, NODE_IDENTITY, useBinaryFormat);

		// Same resolution rules as the key cells: unresolved IDs are skipped and repeats are
		// dropped.
		if (identityCellIds.isEmpty()) {
			_identityCells = Collections.<ICell>emptyList();
			
		} else {
			final List<ICell> identityCells = new ArrayList<ICell>(identityCellIds.size());
			
			for (final UUID id : identityCellIds) {
				final ICell c = _cellsById.get(id);
				
				if (c == null) {
					log.warn(toString(inventory, json) + ": cannot resolve identity cell " + id);
					
				} else {
					if (!identityCells.contains(c)) {
						identityCells.add(c);						
					}
				}
			}
			_identityCells = Collections.<ICell>unmodifiableList(identityCells);
		}
		
		// Resolve the constraint cells eagerly:
		if (cells != null && !cells.isEmpty()) {
			// use proper typed cell !
			for (final ICell cell : cells) {
				((RemoteCell)cell).getConstraintCells();				
			}
		}
	}
	
	/**
	 * Reads from the JSON, not from fields, so it works inside the constructor before the cell
	 * fields are assigned. It prefers the name, then the ID, then the raw JSON.
	 */
	private String toString(final Inventory inventory, 
			final ObjectNode json) {
		// Use proper logger message
		final StringBuilder s = new StringBuilder(64);
		
		if (this instanceof RemoteSource) {
			s.append("Source ");
			
		} else if (this instanceof RemoteArray) {
			s.append("Array ");
			
		} else {
			s.append(this.toString());
			// With assertions enabled, the message insert runs and AssertionError is thrown.
			// Otherwise this returns the plain toString text.
			assert false : s.insert(0, "unexpected type: ");
			return s.toString();
		}

		final String text = JsonIO.readText(json, NODE_NAME);
		if (text != null) {
			return s.append(text).toString(); // name
		}
		final UUID uuid = JsonIO.readUuid(json, inventory.isDataFormatBinary(), NODE_ID);
		if (uuid != null) {
			return s.append(uuid).toString(); // id
		}
		return s.append(json).toString();
	}

	/**
	 * Hash depends only on the structure UUID.
	 */
	@Override
	public int hashCode() {
		return _id.hashCode();
	}

	final Inventory getInventory() {
		return inventory;
	}
		
	@Override
	public final ICell getCell(final UUID cellId) {
		return _cellsById.get(cellId);
	}

	/**
	 * With duplicate names, this returns whichever cell was put last into the name map.
	 */
	public final ICell getCell(final String cellName) {
		return _cellsByName.get(cellName);
	}
	
	/**
	 * {@inheritDoc}
	 * @implSpec
	 * Returns an <em>unmodifiable</em> sorted set of fixed cells.
	 */
	public final SortedSet<ICell> getFixedCells() {
		return _cells;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final SortedSet<ICell> getOptionalCells() {
		// Always empty: only fixed cells are read from the definition.
		return Collections.<ICell>emptySortedSet();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final boolean hasDynamicCells() {
		return false;
	}
	
	/* Specific getters: */

	/**
	 * Get the key (composite or not) cells for this structure.
	 */
	@Override
	public List<ICell> getKeyCells() {
		return _keyCells;
	}

	@Override
	public List<ICell> getIdentityCells() {
		return _identityCells;
	}

	/**
	 * This connector does not support UUID keys.
	 * 
	 * @param uuidKey
	 *            this parameter is ignored
	 * @return this method never ends up, an UnsupportedOperationException is
	 *         thrown instead.
	 * @throws UnsupportedOperationException
	 *             always
	 */
	public final IKey createKey(final UUID uuidKey)
	throws UnsupportedOperationException {
		// Always throws.
		throw new UnsupportedOperationException
			("This connector does not support UUID key types.");
	}

	/**
	 * Return a set of recurrent cell names.
	 * 
	 * @return a set (empty = ok); never null
	 */
	private Set<String> nonUniqueCellNames() {
		
		final THashSet<String> seen = new THashSet<String>(_cellsByName.size());
		
		// Capacity is the number of surplus cells, e.g. 5 cells with 3 distinct names gives 2.
		final THashSet<String> duplicates = 
				new THashSet<String>(_cells.size() - _cellsByName.size());
	
		for (final ICell c : _cells) {
			final String name = c.getName();
			
			if (seen.contains(name)) {
				duplicates.add(name);
				
			} else {
				seen.add(name);
			}
		}
		return duplicates;
	}

	/**
	 * Return a set of recurrent cell IDs.
	 * 
	 * @return a set (empty = ok); never null
	 */
	private Set<UUID> nonUniqueCellIds() {
		
		final THashSet<UUID> seen = new THashSet<UUID>(_cellsById.size());
		
		// Same sizing as for names: cells minus distinct IDs.
		final THashSet<UUID> duplicates = 
				new THashSet<UUID>(_cells.size() - _cellsById.size());

		for (final ICell c : _cells) {
			final UUID id = c.getId();
			
			if (seen.contains(id)) {
				duplicates.add(id);
				
			} else {
				seen.add(id);
			}
		}
		return duplicates;
	}
}
