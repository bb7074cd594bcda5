package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.connector.FetchException;
import fr.alnetix.jalvelix.api.data.Defer;
import fr.alnetix.jalvelix.api.data.IItem;
import fr.alnetix.jalvelix.api.data.IKey;

import java.util.EnumSet;

/**
 * A form page links to an internal auto-produced key and source not in place on
 * the server. For a post (--&gt; create mode), it holds the source of the pre-existing
 * master item. For a get (--&gt; update mode), it holds the key of the editing item.
 * This key can be used to retrieve the master source of the pre-existing (or
 * just stored) master item.
 */
public interface IFormPage
    extends IDataPage, IAuthenticatedPage {

  // DEFAULT CONTEXT:

  /**
   * Sets the page default context. This method is used by the page design
   * service.
   *
   * @param pageDesignContext The page design context.
   */
  public void setPageContext(
      IFormContext pageDesignContext)
      throws IllegalStateException;

  // PRODUCE:

  /**
   * Adapts the page design to the requested mode.
   * <p>
   * Please note that the page returned or edited does not only change the
   * context: the page is fully linked to the customized units that create the
   * UI units. No matter the returned page is another method call or a new page
   * which is returned is the same as modifying the current page.
   *
   * @param defers The requested defers to be using by this page tree context
   *               design provider.
   */
  public IFormPage adapt(
      EnumSet<Defer> defers)
      throws UnsupportedOperationException;

  /**
   * Gets the key of the editing master item or an invalid key if this form
   * is a new form. This key combined with the ticket can be used to retrieve
   * the master item or make another form page for it.
   */
  public IKey getMasterKey();

  /**
   * Gets the editing master item or null if this form is a new form. This item
   * can be used to retrieve the corresponding usable fetched by a another form
   * page. In order to do so, these both form pages must share the same form
   * design. Otherwise, those usables may not provide the same view on
   * items. This is why it is not recommended to avoid using a master item.
   */
  public IItem getMasterItem()
      throws FetchException;

  /**
   * Gets whether the requested form is a creation form (post) or an update form
   * (get). The form design user interface can vary drastically for each mode.
   */
  public boolean isCreateForm();
}
