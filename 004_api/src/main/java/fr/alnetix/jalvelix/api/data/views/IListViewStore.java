package fr.alnetix.jalvelix.api.data.views;

import fr.alnetix.jalvelix.api.PluginService;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The list view store stores the list view designs in a global database.
 * <p>
 * One can identify most required services using the following naming scheme:
 * <ul>
 * <li>vs.data.list-view.store [maybe missing in the list view service case]
 * </ul>
 */
@PluginService
public interface IListViewStore {

  /**
   * Gets all the stored views as list view instances.
   *
   * @param withDataViewService The factory to use.
   * @throws IOException If an unrecoverable I/O error occurred.
   */
  List<IListView> getStoredViews(
      IListViewFactory withDataViewService)
      throws IOException;

  /**
   * Saves the list view.
   * <p>
   * The view is provided in its current state. It might be a JSON stored view.
   * In such a case, the implementor infers a view name for the view and saves
   * it. <font style="color:red; font-weight:bold">WARNING:</font> it is your
   * responsability to make several storage calls for a same view. The
   * JSON-stored view must be stored. This is not the case for all views. If it
   * is always the case, you should otherwise make a distinct function or just
   * not handle JSON-stored views in this function.
   *
   * @param listView The list view nested directories.
   * @throws IOException If an unrecoverable I/O error occurred.
   */
  void store(
      IListView listView)
      throws IOException;

  /**
   * Drops the list view.
   * <p>
   * The view is provided in its current state. It might be a JSON view, such as
   * the default view. In this case, you must not drop the view.
   *
   * @param listView The list view nested directories.
   * @throws IOException If an unrecoverable I/O error occurred.
   */
  void drop(
      IListView listView)
      throws IOException;

  /**
   * Gets the stored source ids. For each stored source id, there should be at
   * least one associated stored user id in the stored user ids. There should
   * not be stored user ids not associated to a stored source.
   *
   * @throws IOException If an unrecoverable I/O error occurred.
   * @see getStoredUsers(UUID)
   */
  public Set<UUID> getStoredSources()
      throws IOException;

  /**
   * Gets the stored (sub)directory ids. For each stored directory id, there
   * should be at least one associated stored user id in the stored user ids.
   * There should not be stored user ids not associated to a stored directory.
   *
   * @throws IOException If an unrecoverable I/O error occurred.
   * @see getStoredUsers(UUID)
   */
  public Set<UUID> getStoredDirectories()
      throws IOException;

  /**
   * Gets the stored user IDs for a specified source or directory.
   *
   * @param on The source or directory ID for which to get stored user IDs.
   * @throws IOException If an unrecoverable I/O error occurred.
   * @see getStoredSources(), getStoredDirectories()
   */
  public Set<String> getStoredUsers(
      UUID on)
      throws IOException;

  /**
   * Drops the stored views and the stored user IDs associated to a specified
   * dropped source.
   *
   * @throws IOException If an unrecoverable I/O error occurred.
   */
  public void dropSourceReferences(
      UUID sourceId)
      throws IOException;

  /**
   * Drops the stored views and the stored user IDs associated to a specified
   * dropped (sub)directory.
   *
   * @throws IOException If an unrecoverable I/O error occurred.
   */
  public void dropDirectoryReferences(
      UUID directoryId)
      throws IOException;

  /**
   * Drops the stored views and the stored user IDs associated to a specified
   * dropped user.
   *
   * @param directoryId The global unique identifier of the directory to which
   *                    is attached the principal.
   * @param user        The principal (or user) to drop.
   * @throws IOException If an unrecoverable I/O error occurred.
   */
  public void dropUserReferences(
      UUID directoryId,
      String user)
      throws IOException;
}
