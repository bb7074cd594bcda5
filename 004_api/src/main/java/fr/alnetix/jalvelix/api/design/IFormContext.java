package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.data.IItem;
import fr.alnetix.jalvelix.api.data.ItemFetchException;
import fr.alnetix.jalvelix.api.data.ItemStoreException;

/**
 * A form context resides on a server instance, in the global memory. An
 * user authenticated session has a set of contexts for each form it is
 * authorized for.
 * <p>
 * These form contexts are automatically produced by the implementation of the
 * context factory. The context is a transitive object, which must exist only
 * during the data store or fetch interception call.
 */
public interface IFormContext
    extends IPageContext {

  /**
   * Interception method.
   *
   * @param item The form item currently being stored.
   * @return The form item which both will interact with an IItemStore and its
   * side effect.
   * @throws ItemStoreException if you forbid the store.
   */
  public IItem beforeDataStore(
      IItem item)
      throws ItemStoreException;

  /**
   * Interception method.
   *
   * @param item The form item currently being fetched.
   * @return The refreshed form item.
   * @throws ItemFetchException if you forbid the fetch.
   */
  public IItem afterDataItemFetch(
      IItem item)
      throws ItemFetchException;
}
