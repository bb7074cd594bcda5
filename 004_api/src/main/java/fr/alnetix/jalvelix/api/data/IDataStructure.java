/*
 * A keyed structure, iterable over its data entries, whose cells are held in sorted sets. The
 * default lookups filter getCells() or getData(). Their first-match results follow sorted-set
 * order and return null when nothing matches. addCell and removeCell change which cells the
 * structure holds, and either may fail with StructureException.
 */
package fr.alnetix.jalvelix.api.data;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public interface IDataStructure extends Iterable<IData> {
	
	public IKey getKey();

	public IData getDataFor(ICell cell);

	default IData getDataFor(Predicate<? super ICell> predicate) {
		Objects.requireNonNull(predicate, "predicate");
		final ICell cell = getCell(predicate);
		// Resolves the first matching cell and then its data. When no cell matches it returns null
		// rather than calling getDataFor with null.
		return (cell != null) ? getDataFor(cell) : null;
	}

	public List<IData> getData();

	default List<IData> getData(Predicate<? super IData> predicate) {
		Objects.requireNonNull(predicate, "predicate");
		return getData().stream().filter(predicate).collect(Collectors.toList());
	}

	// Cell retrieval:

	public SortedSet<ICell> getCells();

	default SortedSet<ICell> getCells(Predicate<? super ICell> predicate) {
		Objects.requireNonNull(predicate, "predicate");
		final List<ICell> cells = getCells().stream().filter(predicate).collect(Collectors.toList());
		// An empty result returns the shared immutable empty sorted set. Otherwise a new TreeSet
		// is built, which orders the cells by their natural ordering.
		return (cells.isEmpty()) ? Collections.emptySortedSet() : new TreeSet<>(cells);
	}

	default ICell getCell(Predicate<? super ICell> predicate) {
		Objects.requireNonNull(predicate, "predicate");
		return getCells().stream().filter(predicate).findFirst().orElse(null);
	}

	default ICell getCell(String cellName) {
		Objects.requireNonNull(cellName, "cellName");
	    // Linear scan by exact, case-sensitive name. The first match in sorted order wins, and
	    // null is returned when there is none.
	    for (final ICell cell : getCells()) {
	        if (cellName.equals(cell.getName()))
	            return cell;
	    }
	    return null;
	}

	public SortedSet<ICell> getFixedCells();

	public SortedSet<ICell> getExtraCells();

	// Changing structure:

	public IData addCell(ICell cell) throws StructureException;

	public void removeCell(ICell cell) throws StructureException;
}
