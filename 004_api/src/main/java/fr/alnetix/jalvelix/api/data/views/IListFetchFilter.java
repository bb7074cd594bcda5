package fr.alnetix.jalvelix.api.data.views;

import fr.alnetix.jalvelix.api.PluginService;

/**
 * An optional list fetch filter service that could restrict or otherwise
 * change its list view argument before the fetch happens.
 */
@PluginService
@FunctionalInterface
public interface IListFetchFilter {

  /**
   * Interception method.
   *
   * @param listView The list fetch current list view.
   * @return The list fetch updated list view.
   */
  public IListView beforeDataListFetch(
      IListView listView);
}
