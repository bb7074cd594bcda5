package fr.alnetix.jalvelix.api.data.sort;

import fr.alnetix.jalvelix.api.data.ICell;

import java.io.IOException;
import java.io.InputStream;

/**
 * A global sort builder for local and remote data sorting
 */
public interface ISortBuilder {

	/**
	 *
	 * @return <code>null</code> if this is not a valid sort yet (as a criteria builder), otherwise, the sort
	 */
	ISort toSort();

	/**
	 * Add criteria to the end of the criteria list (null-sorting cells are ignored)
	 *
	 * @param order
	 * @param sortCell
	 * @return this
	 * @throws IllegalArgumentException
	 */
	ISortBuilder add(Order order, ICell sortCell) throws IllegalArgumentException;

	/**
	 * Import a sort criteria from an input stream using an <b>external or internal implementation</b>. For example, wrapping a producer specific architecture.<br />
	 *
	 * @param inputStream
	 * @return the imported sort [not <code>null</code>]
	 * @throws IOException 	thrown if the input stream is closed before import
	 * @throws UnsupportedOperationException
	 */
	ISort importSort(InputStream inputStream) throws IOException;


	/**
	 * Import a sort from a generic object. For example, wrapping a producing specific architecture.<br />
	 * <b>All expressions are acceptable but will not preserve all the input sort.</b><br />
	 * Some residual criteria may exists
	 *
	 * @param sourceSort
	 * @return the imported sort [not <code>null</code>]
	 * @throws UnsupportedOperationException
	 */
	ISort importSort(Object sourceSort);

}
