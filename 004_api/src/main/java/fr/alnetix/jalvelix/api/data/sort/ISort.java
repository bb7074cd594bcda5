package fr.alnetix.jalvelix.api.data.sort;

import fr.alnetix.jalvelix.api.connector.IConnector;
import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.ISource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Sort holder
 */
public interface ISort extends Iterable<ISortCriteria> {

	/**
	 * @return the sorted set
	 */
	ISource getSource();

	/**
	 * Does this sort come from a connector?<br/>
	 * <code>null</code> if the sort is locally done, otherwise the connector that generates this sort
	 */
	IConnector getConnector();

	/**
	 * @return the sorting criteria
	 */
	List<ISortCriteria> getCriteria();


	/**
	 * Get the index of the given cell (regardless it's order direction)
	 *
	 * @param sortCell
	 * @return -1 if the cell is not in the sort criteria
	 */
	int indexOf(ICell sortCell);

	/**
	 * Get the order of the given cell
	 *
	 * @param sortCell
	 * @return <code>null</code> if the cell is not in the sort criteria
	 */
	Order orderOf(ICell sortCell);

	/**
	 * Export this sort to the specified output stream
	 *
	 * @param out
	 * @throws IOException
	 */
	void exportSort(OutputStream out) throws IOException;



	/**
	 * Export this sort as the specified type
	 *
	 * @param cls
	 * @return
	 */
	<T> T exportSortAs(Class<T> cls);
}
