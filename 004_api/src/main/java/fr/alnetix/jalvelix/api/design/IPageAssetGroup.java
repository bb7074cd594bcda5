package fr.alnetix.jalvelix.api.design;

import java.util.List;

/**
 * A page asset group is simple intepretable HTML elements such as stylesheet
 * link, scripts tags, meta tags, etc.
 * <p>
 * Typically, a page plugin service instance provides all the assets it needs
 * to attache as a list which is iterated using this interface.
 */
public interface IPageAssetGroup
    extends Iterable<IPageAsset> {

  /** Tells whether to use this group only this page. */
  public boolean isIndissociable();

  /** Gets the unique group name. */
  public String getGroupName();

  /** Gets all the linked assets. */
  public List<IPageAsset> getAssets();
}
