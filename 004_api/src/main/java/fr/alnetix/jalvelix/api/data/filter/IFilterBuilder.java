package fr.alnetix.jalvelix.api.data.filter;

import java.io.IOException;
import java.io.InputStream;

/**
 * A global filter builder for local and remote data filtering
 */
public interface IFilterBuilder {

	/**
	 * Search criteria
	 *
	 * @param queryText
	 * @return
	 * @throws UnsupportedOperationException
	 */
	ISearchFilter search(String queryText) throws UnsupportedOperationException;


	/**
	 * @return the conjunction operator for accumulating criteria
	 * @throws UnsupportedOperationException
	 */
	IConjunction all() throws UnsupportedOperationException;


	/**
	 * @return the disjunction operator for accumulating criteria
	 * @throws UnsupportedOperationException
	 */
	IDisjunction any() throws UnsupportedOperationException;


	/**
	 * Import a filter from an input stream using an unknown external format. For example, wrapping a producer specific architecture.
	 *
	 * @param inputStream
	 * @return the imported filter
	 * @throws IOException
	 */
	IFilter importFilter(InputStream inputStream) throws IOException;


	/**
	 * Create a filter from a type or a data object
	 *
	 * @param typeOrData
	 * @return
	 */
	IFilter importFilter(Object typeOrData);

}
