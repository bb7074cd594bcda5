package fr.alnetix.jalvelix.api.design;

import java.util.List;

/**
 * A dashboard page presents to logged users a set of authorized list pages.
 */
public interface IDashboardPage extends IThemedPage, IAuthenticatedPage {

  // CONTEXT:

  /**
   * Sets the page context. This method is used by the page design service.
   *
   * @param pageDesignContext The page design context.
   */
  public void setPageContext(
      IDashboardContext pageDesignContext)
      throws IllegalStateException;

  // DASHBOARD:

  /** Gets all the authorized pages for the user. */
  public List<IListPage> getPages();
}
