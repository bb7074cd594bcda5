package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.auth.IAuthzService;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.auth.IUser;

import java.util.List;

/**
 * A page processor context to trace this context plugins.
 */
public interface IPageProcessorContext {

  /**
   * Gets the list page to which this context applies.
   */
  public IAuthenticatedPage getPage();

  /**
   * Gets the user to which this context applies.
   */
  public IUser getUser();

  /**
   * Gets the session ticket to which this context applies.
   */
  public ITicket getTicket();

  /**
   * Gets the list page authentication services.
   */
  public List<IAuthnService> getAuthnServices();

  /**
   * Gets the list page authorization services.
   */
  public List<IAuthzService> getAuthzServices();

  /**
   * Gets a virtual map in which you can store technical references using the
   * provided class name prefix to avoid collisions. One can also store a thread
   * local.
   * <p>
   * The context values are independent of the user. On the opposite, they
   * relate precisely to a specific list page design preview. In order to make the
   * things vastly slower for piracy, the values are also forbidden outside the
   * call for which they are established.
   */
  public Object get(
      String key);

  /**
   * Stores the object for the provided key name. One can store a thread local.
   */
  public void put(
      String key,
      Object ref);

  /**
   * Removes a technical reference using the provided class name prefix to
   * avoid collisions.
   */
  public void remove(
      String key);
}
