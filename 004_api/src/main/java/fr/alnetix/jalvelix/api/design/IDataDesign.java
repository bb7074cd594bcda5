package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.data.ISource;

import java.util.ConcurrentModificationException;
import java.util.UUID;

/**
 * A data design links the master source implicitly using the context ID as the
 * internal source ID.
 * <p>
 * Some data design services may require the source instance. One can use the
 * data service to exchange IDs against the instances.
 */
public interface IDataDesign extends IThemedDesign {

  // TODO: add SortedSet<ICell> getDisplayableCells()

  /**
   * Gets the ID of the master source.
   */
  public UUID getMasterSourceId();

  /**
   * Sets the master source of this form. This method is used by the data design
   * factory: you cannot update a source instance.
   *
   * @throws ConcurrentModificationException If the ID found in the data design
   *                                         source ID is not null.
   */
  public void setMasterSource(
      ISource masterSource)
      throws ConcurrentModificationException;
}
