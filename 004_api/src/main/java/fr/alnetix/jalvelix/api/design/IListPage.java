package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.connector.FetchException;
import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.IList;
import fr.alnetix.jalvelix.api.data.filter.IFilter;
import fr.alnetix.jalvelix.api.data.sort.ISort;
import fr.alnetix.jalvelix.api.data.views.IListView;

import java.util.SortedSet;

/**
 * A list page links to an internal pre-existing list view. This list can be
 * used to retrieve the corresponding list view usables fetched by a another
 * page. In order to do so, these both pages must share the same page
 * design. Otherwise, those usables may not provide the same view on the
 * list.
 *
 * @see IListDesign
 */
public interface IListPage
    extends IDataPage, IAuthenticatedPage {

  // CONTEXT:

  /**
   * Sets the page context. This method is used by the page design service.
   * Please note that the context should be set on the fetched list page, not
   * the page used to build the page.
   *
   * @param pageDesignContext The page design context.
   */
  public void setPageContext(
      IListContext pageDesignContext)
      throws IllegalStateException;

  // PRODUCE:

  /**
   * Gets the master list view of this page.
   * <p>
   * To do: add a dependency in the service to prevent this unsafe link.
   */
  public IListView getMasterListView();

  /**
   * Produces the next list page by combining the current list view adaptations.
   * It only throws an AuthzException if our no-authorization POSIX-like model is
   * not fulfilled:
   * <ul>
   * <li>When fetchable cells are added to the usable, all these cells must be
   * selected by the AClo/AMark ticket.
   * <li>If the current ticket read-marks (~[key]) or write-marks (-[key]) are
   * weaker than the new ones.
   * <li>Remove ticket mark authorization (-~[key]) is forbidden if one can
   * remove fetchable columns or reduce the SQL SELECT WHERE clause OR if one
   * sets the visualization filters and if th new sort clause is not empty and
   * the write mark only adds new ticket authorizations.
   * </ul>
   *
   * @param filter             The new list condition rules.
   * @param sort               The new list sort rules.
   * @param fetchableCells     The new fetchable cells.
   * @param itemsPerPage       The number of items per page.
   * @param pageNumber         The page number.
   * @throws AuthzException With direct causes if the list is not readable nor
   * writeable.
   */
  public IListPage adapt(
      IFilter filter,
      ISort sort,
      SortedSet<ICell> fetchableCells,
      int itemsPerPage,
      int pageNumber);

  /**
   * Produces the next list page by combining the current page adaptations.
   * <p>
   * Please note that pages only exist for a single user.
   *
   * @param viewName     The new list view name or null to create a new one.
   * @param itemsPerPage The number of items per page.
   * @throws AuthzException With direct causes if the list is not readable nor
   * writeable.
   */
  public IListPage adapt(
      String viewName,
      int itemsPerPage);

  /**
   * Gets the items per page.
   * <p>
   * A page is a set of items carefully designed to load an HTML page quickly.
   */
  public int getPageItemCount();

  /** Gets the page number. */
  public int getPageNumber();

  // FETCH:

  /**
   * Fetches a page from the list source, resolving across joined tables and
   * authorizing fetch on individual rows in real-time.
   * <p>
   * The returned list is virtual: it extends over all the filtered list and
   * navigating across its pages is based on the corresponding page index.
   */
  public IList fetch()
      throws FetchException;

  /**
   * Updates the fetched list with a specific page.
   */
  public IList fetch(
      int pageNumber)
      throws FetchException;
}
