package fr.alnetix.jalvelix.api.data.views;

import fr.alnetix.jalvelix.api.SystemService;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.connector.IConnector;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The data view service creates list views according to a specific DSL.
 */
@SystemService
public interface IDataViewService {

  /** The automatic view name. */
  public static final String AUTO_VIEW_NAME =
      "auto";

  /** The default view name. */
  public static final String DEFAULT_VIEW_NAME =
      "default";

  /** The standard number of remotely fetched items per page. */
  public static final int ITEMS_PER_PAGE =
      50;

  /**
   * Gets all list views authorized for the ticket, whatever the current
   * connector.
   *
   * @param ticket The session ticket.
   */
  public List<IListView> getListViews(ITicket ticket);

  /**
   * Gets all list views authorized for the ticket and matching the connector.
   *
   * @param ticket    The session ticket.
   * @param connector The current connector.
   */
  public List<IListView> getListViews(ITicket ticket, IConnector connector);

  /**
   * Gets all stored views of a master list view.
   *
   * @param masterListView The master list view.
   */
  public List<IListView> getStoredViews(IListView masterListView);

  /**
   * Gets a stored view by its name.
   *
   * @param masterListView The master list view.
   * @param viewName       The view name.
   */
  public IListView getStoredView(IListView masterListView, String viewName);

  /**
   * Imports a list view from an readable JSON stream. The TICKET and SOURCE
   * parameters references will be exchanged against the principal service
   * instances from which the service was created.
   *
   * @param from The JSON input stream.
   * @throws IOException If an unrecoverable I/O error occurred.
   */
  public IListView importListView(
      InputStream from)
      throws IOException;
}
