package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.connector.FetchException;
import fr.alnetix.jalvelix.api.data.Defer;
import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.IData;
import fr.alnetix.jalvelix.api.data.IKey;
import fr.alnetix.jalvelix.api.data.IListStructure;
import fr.alnetix.jalvelix.api.data.ItemStoreException;
import fr.alnetix.jalvelix.api.data.ListFetchException;
import fr.alnetix.jalvelix.api.data.filter.IFilter;
import fr.alnetix.jalvelix.api.data.filter.ILogicFilter;
import fr.alnetix.jalvelix.api.data.sort.ISort;
import fr.alnetix.jalvelix.api.data.views.IRange;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A special collection type 
 */
public interface IArrayData extends IData<IArrayType>, IListStructure {

	/**
	 * Shortcut fetching all elements
	 *
	 * @throws ListFetchException
	 */
	List<IArrayItem> fetchItems() throws ListFetchException;

	/**
	 * Fetch a selection of elements of the set.
	 *
	 * @param filter
	 * @param sort
	 * @param range
	 * @param defers
	 * @throws ListFetchException
	 */
	List<IArrayItem> fetchItems(IFilter filter, ISort sort, IRange range, EnumSet<Defer> defers) throws ListFetchException;

	/**
	 * Fetch a selection of elements of the set.
	 *
	 * @param filter
	 * @param sort
	 * @param range
	 * @param defers
	 * @throws ListFetchException
	 */
	List<IArrayItem> fetchItems(IFilter filter, ISort sort, IRange range, Set<ICell> defers) throws ListFetchException;





	/**
	 * @return the total number of elements in this set
	 */
	long fetchCount() throws FetchException;

	/**
	 * Return the total number of elements in this set with respect to the given filter
	 *
	 * @return the total number of elements in this set
	 */
	long fetchCount(IFilter filter) throws FetchException;
	
	
	/**
	 * Create a temporary {@link IArrayItem array item} for this table
	 */
	IArrayItem createItem();	
	
	/**
	 * Delete the specified {@link IArrayItem array items} <b>and their elements</b> <em>array elements</em>
	 * @param items
	 */
	int delete(IArrayItem... items) throws ItemStoreException;
	
	/**
	 * Delete the specified key <em>array items</em> and their array elements
	 * @param keys
	 */
	int delete(IKey... keys) throws ItemStoreException;
	
	/**
	 * Delete <b>items and their elements</b> <em>array items</em> matching the filter
	 * @param filter
	 */
	int delete(ILogicFilter filter) throws ItemStoreException;
	
}
