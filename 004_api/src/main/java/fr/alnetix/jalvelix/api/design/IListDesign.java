package fr.alnetix.jalvelix.api.design;

import java.util.ConcurrentModificationException;

/**
 * A list design links the master source implicitly using the context ID as the
 * internal source ID.
 */
public interface IListDesign extends IDataDesign {

  /** Gets the default items per page. */
  public int getPageItemCount();

  /**
   * Sets the default number of items per page.
   *
   * @throws ConcurrentModificationException If the ID found in the data design
   *                                         source ID is not null.
   */
  public void setPageItemCount(
      int defaultPageItemCount)
      throws ConcurrentModificationException;
}
