package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.PluginService;
import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.data.IFetchable;
import fr.alnetix.jalvelix.api.data.IKey;

import java.net.URI;

/**
 * A list page selector plugin service to change the routes instances.
 */
@PluginService
public interface IPageRouteSelector {

  /**
   * Gets the home URI address for a specified user.
   *
   * @param inputAddress The input address.
   * @param principal    The authenticated principal.
   * @return The address of the requested home page or null to keep the provided
   * input address.
   */
  default public URI selectHomeAddress(
      URI inputAddress,
      IUser principal) {
    // Null keeps the input address. A selector overriding none of these methods leaves every route
    // unchanged, and overriding one method does not affect the others.
    return null;
  }

  /**
   * Gets the dashboard URI address for a specified user.
   * <p>
   * This method accepts the null dashboard name argument.
   *
   * @param inputAddress The input address.
   * @param principal    The authenticated principal.
   * @return The address of the requested dashboard page or null to keep the
   * provided input address.
   */
  default public URI selectDashboardAddress(
      URI inputAddress,
      IUser principal)
  {
    // Null keeps the input address. The principal is still passed when no dashboard is named.
    return null;
  }

  /**
   * Gets the list page URI address for a specified user.
   * <p>
   * This method accepts a null view name argument (AUTO_VIEW_NAME) to mean that
   * the fetch must use a default in-memory view.
   *
   * @param inputAddress The input address.
   * @param principal    The authenticated principal.
   * @param routeName    The request route name.
   * @param withSource   The view source.
   * @param listViewName The view name or null for an in-memory automatic view.
   * @param pageItemCount The requested page size.
   * @return The address of the requested list page or null to keep the provided
   * input address.
   */
  default public URI selectListPageAddress(
      URI inputAddress,
      IUser principal,
      String routeName,
      IFetchable withSource,
      String listViewName,
      int pageItemCount,
      int pageNumber)
  {
    // Null keeps the input address. A null listViewName stands for the in-memory automatic view,
    // so overrides must accept it.
    return null;
  }

  /**
   * Gets the form page URI address for a specified user.
   * <p>
   * This method accepts a null master source key argument to mean that this URI
   * is to set the JSON content type and <em>NEVER To BE CACHED</em>.
   * <p>
   * This method accepts a source argument to mean that this URI is used to get a
   * create form page.
   *
   * @param inputAddress   The input address.
   * @param principal      The authenticated principal.
   * @param routeName      The request route name.
   * @param defaultSource  The default input source.
   * @param defaultItemKey The default input item key.
   * @return The address of the requested form page or null to keep the provided
   * input address.
   */
  default public URI selectFormPageAddress(
      URI inputAddress,
      IUser principal,
      String routeName,
      IFetchable defaultSource,
      IKey defaultItemKey)
  {
    // Null keeps the input address. defaultItemKey may be null and a source given to request a
    // create form, so overrides must handle either argument missing.
    return null;
  }
}
