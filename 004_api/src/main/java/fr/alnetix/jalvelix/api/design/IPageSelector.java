package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.PluginService;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.data.IKey;
import fr.alnetix.jalvelix.api.data.ISource;
import fr.alnetix.jalvelix.api.data.views.IListView;

import java.util.List;

/**
 * A list page selector plugin service to throw a set of CCO listeners
 * prohibited list page processors.
 * <p>
 * Typically, extension service will cache the decision in the page context and
 * read it in the page processor.
 */
@PluginService
public interface IPageSelector {

  /**
   * Selects a dashboard page.
   *
   * @param page            The input page.
   * @param usingTicket     The session ticket.
   * @return The page to return or null to disable it.
   */
  public default IDashboardPage selectDashboardPage(
      IDashboardPage page,
      ITicket usingTicket) {
    // Returns the input page unchanged. Only an override returning null disables the dashboard.
    return page;
  }

  /**
   * Selects a create form page.
   *
   * @param page            The input page.
   * @param usingTicket     The session ticket.
   * @param defaultMasterSource The default master source instance.
   * @return The page to return or null to disable it.
   */
  public default IFormPage selectCreateFormPage(
      IFormPage page,
      ITicket usingTicket,
      ISource defaultMasterSource) {
    // Pass-through default. Overrides return null to disable the create form.
    return page;
  }

  /**
   * Selects an update form page.
   *
   * @param page            The input page.
   * @param usingTicket     The session ticket.
   * @param defaultMasterKey The default master source key instance.
   * @return The page to return or null to disable it.
   */
  public default IFormPage selectUpdateFormPage(
      IFormPage page,
      ITicket usingTicket,
      IKey defaultMasterKey) {
    // Pass-through default. Overrides return null to disable the update form.
    return page;
  }

  /**
   * Selects a list page.
   *
   * @param page    The input page.
   * @param forListView The list view.
   * @return The page to return or null to disable it.
   */
  public default IListPage selectListPage(
      IListPage page,
      IListView forListView) {
    // Pass-through default that ignores forListView. Only an override can substitute or disable
    // the page.
    return page;
  }

  /**
   * Selects the list pages of a user dashboard.
   *
   * @param pages   The input pages.
   * @param usingTicket The session ticket.
   * @return The valid page array.
   */
  public default List<IListPage> selectListPages(
      List<IListPage> pages,
      ITicket usingTicket) {
    // Returns the same list instance, so callers see no filtering unless a selector overrides
    // this.
    return pages;
  }
}
