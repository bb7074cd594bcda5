package fr.alnetix.jalvelix.api.data.views;

import fr.alnetix.jalvelix.api.PluginService;
import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.connector.IConnector;

import java.util.List;

/**
 * An optional plugin list view filter that could reduce the list view array
 * returned when fetching list view.
 */
@PluginService
@FunctionalInterface
public interface IListViewFilter {

  /**
   * Interception method.
   *
   * @param user        The current user (never null).
   * @param connector   The fetch connector.
   * @param listViews   The non filtered list views.
   * @return The filtered list views.
   */
  public List<IListView> filterListViews(
      IUser user,
      IConnector connector,
      List<IListView> listViews);
}
