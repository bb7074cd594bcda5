/*
 * Defines a structure's cells, split into fixed and optional sets, plus a dynamic-cells flag. It
 * builds keys from a position, name, id or value map. The single-value forms may throw
 * UnsupportedOperationException, and the map form may throw IllegalArgumentException.
 */
package fr.alnetix.jalvelix.api.data;

import java.util.Map;
import java.util.SortedSet;
import java.util.UUID;

public interface ICellStructure {

	// Keys:
	public IKey createKey(int position) throws UnsupportedOperationException;

	public IKey createKey(String name) throws UnsupportedOperationException;

	public IKey createKey(UUID id) throws UnsupportedOperationException;

	public IKey createKey(Map<String, Object> values) throws IllegalArgumentException;

	// Cells:
	public ICell getCell(UUID id);

	public ICell getCell(String name);

	public SortedSet<ICell> getFixedCells();

	public SortedSet<ICell> getOptionalCells();

	public boolean hasDynamicCells();
}
