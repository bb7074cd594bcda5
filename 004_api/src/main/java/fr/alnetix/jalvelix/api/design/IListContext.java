package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.data.IItem;
import fr.alnetix.jalvelix.api.data.IList;
import fr.alnetix.jalvelix.api.data.ItemStoreException;
import fr.alnetix.jalvelix.api.data.ListFetchException;
import fr.alnetix.jalvelix.api.data.filter.IFilter;

import java.util.List;

/**
 * A list context resides on a server instance, in the global memory. An
 * user authenticated session has a set of contexts for each list page it is
 * authorized for.
 * <p>
 * These list contexts are automatically produced by the implementation of the
 * context factory.
 */
public interface IListContext
    extends IPageContext {

  /**
   * Interception method.
   *
   * @param filter The list currently being fetched condition.
   * @return The list condition which both will interact with an IList and its
   * side effect.
   * @throws ListFetchException if you forbid the fetch.
   */
  public IFilter beforeDataFilter(
      IFilter filter)
      throws ListFetchException;

  /**
   * Interception method.
   *
   * @param items The list items currently being stored.
   * @return The list items which both will interact with an IList and its
   * side effect.
   * @throws ItemStoreException if you forbid the store.
   */
  public List<IItem> beforeDataStore(
      List<IItem> items)
      throws ItemStoreException;

  /**
   * Interception method.
   *
   * @param list The list currently being fetched.
   * @return The refreshed list.
   * @throws ListFetchException if you forbid the fetch.
   */
  public IList afterDataListFetch(
      IList list)
      throws ListFetchException;
}
