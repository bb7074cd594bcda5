package fr.alnetix.jalvelix.api.data.views;

import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.filter.IFilter;
import fr.alnetix.jalvelix.api.data.sort.ISort;

import java.util.SortedSet;

/**
 * A list view factory services provide in memory coherent list instances by
 * management a database reference unique list view instance.
 */
public interface IListViewFactory {

  /**
   * Creates a new list view from the (deserialized) reference directory.
   * <p/>
   * The reference instance has no sub-directory.
   *
   * @return The underlying reference list view.
   */
  public IListView getReferenceListView();

  /**
   * Creates a new list view.
   *
   * @param viewName         The requested view name.
   * @param withFilter       The initial filter condition.
   * @param withSort         The initial sort specifications.
   * @param withFetchables   The fetchable cells.
   * @param withDisplayables The diplayable cells.
   * @param itemsPerPage     The number of items per page.
   */
  public IListView create(
      String viewName,
      IFilter withFilter,
      ISort withSort,
      SortedSet<ICell> withFetchables,
      SortedSet<ICell> withDisplayables,
      int itemsPerPage);
}
