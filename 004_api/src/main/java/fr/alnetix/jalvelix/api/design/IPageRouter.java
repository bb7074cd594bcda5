package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.data.IFetchable;
import fr.alnetix.jalvelix.api.data.IKey;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.net.URI;

/**
 * The router selects a page securable according to a service and a prefix URI.
 * <p>
 * This class also hides the details of URI scheme. If tomorrow we switch to
 * another URI scheme, no needed page processor code change will be done. Of
 * course, we will take care of handling the unbookmarked previous URIs.
 */
public interface IPageRouter {

  /** The URI for creating the initial dashboard. */
  public static final String SETUP_URI =
      "/setup/";

  /**
   * Resolves a call for validation against the session ticket and all the
   * authentication and authorization services beginning by middle layer ones.
   * These validation are done in the http service code.
   * <p>
   * The validation is also authorized even if the session ticket type is not
   * concretely defined. One must provide a user ticket for a super user to make
   * this instance of page, the setup dashboard page.
   */
  public IAuthenticatedPage resolve(
      IHttpServiceCall call);

  /**
   * Gets the URI of a home page for a given user.
   * <p>
   * This method accepts null argument to mean that the fetch must use a default
   * in-memory view.
   */
  public URI getHomeAddress(
      IUser user);

  /**
   * Gets the URI of a dashboard page for a given page.
   */
  public URI getDashboardAddress(
      IDashboardPage page);

  /**
   * Gets the list page URI address to fetch a pre-made list view.
   * <p>
   * The list URI ends with the tuple {list.rsid, <i>key(route.source.list)</i>,
   * <i>key(source.list)</i>}.
   * <p>
   * This method returns null argument to mean that this URI is to set the JSON
   * content type and to never to be cached.
   * <p>
   * This method returns null argument if the requested list prefix is null or
   * if the requested list does not exist or user has not read authorization on
   * it. If so, we'll never get an error 500 at production.
   */
  public URI getListPageAddress(
      IListPage page,
      String target);

  /**
   * Gets the list page URI address to fetch a pre-made list view.
   * <p>
   * The list URI ends with the tuple {list.rsid, <i>key(route.source.list)</i>,
   * <i>key(source.list)</i>, page}.
   * <p>
   * This method returns null argument to mean that this URI is to set the JSON
   * content type and to never to be cached.
   * <p>
   * This method returns null argument if the requested list prefix is null or
   * if the requested list does not exist or user has not read authorization on
   * it. If so, we'll never get an error 500 at production.
   * <p>
   * This method accepts a null page item count and a null page number argument
   * to mean that this URI is to fetch the default page item count with this list
   * page number.
   */
  public URI getListPageAddress(
      IListPage page,
      String target,
      int pageItemCount,
      int pageNumber);

  /**
   * Gets the list page URI address for a given user.
   * <p>
   * This method accepts a null view name argument (IDataViewService.AUTO_VIEW_NAME)
   * to mean that the fetch must use a default in-memory view.
   * <p>
   * This method accepts null argument to mean that this URI is to set the JSON
   * content type and to never to be cached.
   */
  public URI getListPageAddress(
      IUser user,
      String target,
      IFetchable withSource,
      String listViewName,
      int pageItemCount,
      int pageNumber);

  /**
   * Gets the form page URI address to fetch a pre-made form view.
   * <p>
   * This method returns null argument to mean that this URI is to set the JSON
   * content type and to never to be cached.
   * <p>
   * This method returns null argument if the requested form prefix is null or if
   * the requested form does not exist or user has not read authorization on it.
   * If so, we'll never get an error 500 at production.
   */
  public URI getFormPageAddress(
      IFormPage page,
      String target);

  /**
   * Adapts the form page URI address for a given user.
   * <p>
   * This method accepts a null master source key argument to mean that this URI
   * is to set the JSON content type and to never to be cached.
   * <p>
   * This method accepts each master item key to mean that this URI is used to
   * get an update form page.
   */
  public URI getFormPageAddress(
      IUser user,
      String target,
      IFetchable withSource,
      IKey withMasterItemKey);

  // LOW POINT PUBLIC API:

  /** Tells whether the prefix is a valid URI address. */
  public boolean isValidUri(String prefix);

  /** Tells whether the prefix is a valid connect URI address. */
  public boolean isValidConnectUri(String prefix);
}
