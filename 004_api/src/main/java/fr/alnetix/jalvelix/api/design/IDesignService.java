package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.SystemService;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.connector.IPlatformConnector;
import fr.alnetix.jalvelix.api.data.IKey;
import fr.alnetix.jalvelix.api.data.ISource;
import fr.alnetix.jalvelix.api.data.views.IListView;

import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * This service produces the list pages and the form pages from the key using
 * the suffix naming scheme to identify one object.
 */
@SystemService
public interface IDesignService {

  /** The default maximum user defined page item count in ListPage.adapt(). */
  public static final int DEFAULT_MAX_USER_DEFINED_PAGE_ITEM_COUNT =
      1000;

  // ROUTER:

  /** Gets the central service router. */
  IPageRouter getRouter();

  /** Gets the maximum allowed page item count if set by the user. */
  public int getMaximumUserDefinedPageItemCount();

  /** Gets all the active page guards. */
  public List<IPageGuard> getPageGuards();

  // PRODUCTION:

  /** Gets an user dashboard. */
  public IDashboardPage getDashboard(ITicket usingTicket);

  /** Gets all authorized pages for a user. */
  public List<IListPage> getListPages(ITicket usingTicket);

  /** Gets all authorized pages for a user. */
  public List<IListPage> getListPages(
      ITicket usingTicket,
      IPlatformConnector usingConnector);

  /**
   * Gets a list page.
   * <p>
   * This method is to be used in combination with selectListPage() hook.
   */
  public IListPage getListPage(
      IListView masterListView);

  /**
   * Gets a create form page.
   *
   * @param usingTicket        The user session ticket.
   * @param defaultMasterSource The default master source instance.
   */
  public IFormPage getCreateFormPage(
      ITicket usingTicket,
      ISource defaultMasterSource);

  /**
   * Gets an update form page.
   *
   * @param usingTicket        The user session ticket.
   * @param defaultMasterKey The default master source key instance.
   */
  public IFormPage getUpdateFormPage(
      ITicket usingTicket,
      IKey defaultMasterKey);

  // CRUD:

  /** Gets all persisted dashboard designs. */
  public List<IDashboardDesign> getDashboardDesigns();

  /**
   * Gets a persisted dashboard design.
   *
   * @param dashboardDesignName The requested dashboard design name.
   * @return The target dashboard design or null if no matching dashboard design
   * name.
   */
  public IDashboardDesign getDashboardDesign(
      String dashboardDesignName);

  /**
   * Creates a persisted dashboard design.
   *
   * @param dashboardDesignName The future dashboard design name.
   * @return The dashboard design page or null if no matching dashboard design
   * name.
   * @throws IllegalArgumentException        If the requested dashboard design
   *                                         name is not valid.
   * @throws ConcurrentModificationException If the provided dashboard design
   *                                         name already exists.
   */
  public IDashboardDesign addDashboardDesign(
      String dashboardDesignName)
      throws IllegalArgumentException, ConcurrentModificationException;

  /**
   * Removes a persisted dashboard design.
   *
   * @param dashboardDesignName The target dashboard design name.
   * @throws ConcurrentModificationException If the dashboard design name
   *                                         matches no persisted dashboard
   *                                         design name.
   */
  public void removeDashboardDesign(
      String dashboardDesignName)
      throws ConcurrentModificationException;

  /** Gets all persisted list designs. */
  public List<IListDesign> getListDesigns();

  /**
   * Gets a persisted list design.
   *
   * @param listDesignName The requested list design name.
   * @return The target list design or null if no matching list design name.
   */
  public IListDesign getListDesign(
      String listDesignName);

  /**
   * Creates a persisted list design.
   *
   * @param listDesignName The future list design name.
   * @return The list design page or null if no matching list design name.
   * @throws IllegalArgumentException        If the requested list design
   *                                         name is not valid.
   * @throws ConcurrentModificationException If the provided list design
   *                                         name already exists.
   */
  public IListDesign addListDesign(
      String listDesignName)
      throws IllegalArgumentException, ConcurrentModificationException;

  /**
   * Removes a persisted list design.
   *
   * @param listDesignName The target list design name.
   * @throws ConcurrentModificationException If the list design name
   *                                         matches no persisted list design
   *                                         name.
   */
  public void removeListDesign(
      String listDesignName)
      throws ConcurrentModificationException;

  /** Gets all persisted form designs. */
  public List<IFormDesign> getFormDesigns();

  /**
   * Gets a persisted form design.
   *
   * @param formDesignName The requested form design name.
   * @return The target form design or null if no matching form design name.
   */
  public IFormDesign getFormDesign(
      String formDesignName);

  /**
   * Creates a persisted form design.
   *
   * @param formDesignName The future form design name.
   * @return The form design page or null if no matching form design name.
   * @throws IllegalArgumentException        If the requested form design
   *                                         name is not valid.
   * @throws ConcurrentModificationException If the provided form design
   *                                         name already exists.
   */
  public IFormDesign addFormDesign(
      String formDesignName)
      throws IllegalArgumentException, ConcurrentModificationException;

  /**
   * Removes a persisted form design.
   *
   * @param formDesignName The target form design name.
   * @throws ConcurrentModificationException If the form design name
   *                                         matches no persisted form design
   *                                         name.
   */
  public void removeFormDesign(
      String formDesignName)
      throws ConcurrentModificationException;
}
