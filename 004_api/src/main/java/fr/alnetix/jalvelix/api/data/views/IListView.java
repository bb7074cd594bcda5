package fr.alnetix.jalvelix.api.data.views;

import fr.alnetix.jalvelix.api.auth.AuthzException;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.connector.FetchException;
import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.IFetchable;
import fr.alnetix.jalvelix.api.data.IIntersection;
import fr.alnetix.jalvelix.api.data.IList;
import fr.alnetix.jalvelix.api.data.ISource;
import fr.alnetix.jalvelix.api.data.ListFetchException;
import fr.alnetix.jalvelix.api.data.filter.IFilter;
import fr.alnetix.jalvelix.api.data.sort.ISort;

import java.io.IOException;
import java.io.OutputStream;
import java.util.SortedSet;

/**
 * A virtual list of items from a fetchable source, currently filtered, sorted,
 * cropped and paginated.
 *
 * @see IFetchable
 */
public interface IListView {

  /**
   * Fetches all the items authorized for the ticket matching the list view
   * filter criteria.
   *
   * @param pageSize the page size, 0 means the default number of items per page
   * @See getPageItemCount()
   */
  public IList toList(
      long pageSize)
      throws AuthzException, ListFetchException;

  /**
   * Fetches all the items authorized for the ticket matching the list view
   * filter criteria and stored in the requested page.
   * <p>
   * A page is a set of items carefully designed to load a UI quickly to the
   * user. It is delimited by firstIndex and lastIndex indices, as returned by
   * the fetchable size() method. Each page is indexed according to the page
   * size and the standard number of items per page (#50). For example, the page
   * index '1' will fetch all the items such that '0 <= firstIndex <= 49'.
   * <p>
   * Please note that page indices are maximum security: if you lacks one
   * non-authorized item within a page, you'll cannot even fetch this page.
   *
   * @param pageIndex the page index.
   */
  public IList toPage(
      int pageIndex)
      throws AuthzException, ListFetchException;

  // THE METHODS BELOW ARE NOT PART OF THE LIST API

  /**
   * Gets the master service.
   */
  public IDataViewService getViewService();

  // VIEW MANAGEMENT:

  /**
   * Gets the view name.
   */
  public String getViewName();

  /**
   * Gets the page item count.
   *
   * @return The page item count.
   */
  public int getPageItemCount();

  /**
   * Gets the page count for a given list size.
   *
   * @param pageSize The list size.
   * @return the page count.
   */
  public long getPageCount(
      long pageSize)
      throws AuthzException, FetchException;

  // AUTHORIZATIONS:

  /**
   * Gets the allowed ticket for this list view.
   */
  public ITicket getTicket();

  /**
   * Gets the list recipient user.
   */
  public IUser getOwner();

  // FETCH SOURCE:

  /**
   * Gets the intersection master source. This method is a facility for
   * getFetchSource() and the intersection getMasterSource() method.
   */
  default public ISource getMasterSource() {
    // Casts a non-ISource fetch source to IIntersection, so any other IFetchable type fails with a
    // ClassCastException and a null fetch source fails on the getMasterSource() call. On the
    // intersection path getFetchSource() runs twice, so it must return the same object each time.
    return ((getFetchSource() instanceof ISource) ?
        (ISource) getFetchSource() :
        ((IIntersection) getFetchSource())
            .getMasterSource());
  }

  /**
   * Gets the fetched source, whatever a source or an intersection.
   */
  public IFetchable getFetchSource();

  /**
   * Gets the underlying fetchable cells.
   *
   * @see getDisplayableCells()
   */
  default public SortedSet<ICell> getFetchableCells() {
    // By default the fetchable cells are exactly the displayable cells, which trivially meets the
    // rule that every displayable cell is also fetchable. Implementations that fetch extra cells,
    // such as hidden join or sort columns, must override this and keep the displayable set a
    // subset of it.
    return getDisplayableCells();
  }

  /**
   * Gets the list item cells. All cells are ordered and outer-join cells are
   * marked as not filterable.
   * <p>
   * Any cell in this ordered set must be part of the list fetchable cells set.
   */
  public SortedSet<ICell> getDisplayableCells();

  // FILTER AND ORDER BY:

  /**
   * Gets the current filter condition or null if none.
   */
  public IFilter getFilter();

  /**
   * Gets the current sort specifications or null if none.
   */
  public ISort getSort();

  // INTERACTION WITH THE LIST VIEW SERVICE:

  /**
   * Adapt the view according to the provided settings. The source reference is
   * kept unchanged. This method also accepts null arguments to avoid any new
   * view creation.
   *
   * @param itemsPerPage The desired number of items per page.
   */
  public IListView adapt(
      IFilter withFilter,
      ISort withSort,
      SortedSet<ICell> withFetchableCells,
      SortedSet<ICell> withDisplayableCells,
      int itemsPerPage);

  /**
   * Saves the view in the service database for later use, using the provided
   * name.
   *
   * @param viewName The requested view name.
   */
  public IListView store(
      String viewName)
      throws IOException;

  /**
   * Removes the view from the service database. Useless if the view has been
   * not stored. Furthermore, the default view is never stored so cannot be
   * dropped.
   */
  public void drop()
      throws IOException;

  // JSON EXCHANGES:

  /**
   * Exports the list view to a writable JSON stream. One can use the study
   * service later to import the list view. Please note that the TICKET and
   * SOURCE references will be kept by short names and resolved by using the
   * principal data objects.
   *
   * @param outputStream The JSON output stream.
   * @throws IOException If an unrecoverable I/O error occurred.
   */
  public void exportListView(
      OutputStream outputStream)
      throws IOException;
}
