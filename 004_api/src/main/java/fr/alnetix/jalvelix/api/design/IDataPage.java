package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.data.ISource;

/**
 * A data page links to an internal pre-existing source.
 */
public interface IDataPage extends IThemedPage {

  /** Gets the master source of this form. */
  public ISource getMasterSource();
}
