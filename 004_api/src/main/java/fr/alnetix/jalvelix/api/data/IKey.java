/*
 * Identifies a record within a cell structure through named cell values. Its single-value
 * accessors for a generic, int or UUID value throw UnsupportedOperationException when the key does
 * not offer that form.
 */
package fr.alnetix.jalvelix.api.data;

import java.util.List;
import java.util.UUID;

public interface IKey {

	public ICellStructure getCellStructure();

	public IDataStructure getDataStructure();

	public boolean isFetched();

	// Key values:
	public List<String> getCellNames();

	public Object getCellValue(String name) throws IllegalArgumentException;

	public Object getCellValue() throws UnsupportedOperationException;

	public int getIntValue() throws UnsupportedOperationException;

	public UUID getUuidValue() throws UnsupportedOperationException;
}
