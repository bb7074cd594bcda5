package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.IAttachable;
import fr.alnetix.jalvelix.api.PluginService;

/**
 * A page asset is simple intepretable HTML elements such as stylesheet link,
 * scripts tags, meta tags, etc.
 */
@PluginService
public interface IPageAsset
    extends IAttachable {

  // WELL KNOWN MEDIA TYPES:

  /** The media type for stylesheets. */
  public static final String MEDIA_CSS =
      "text/css";

  /** The media type for JS scripts. */
  public static final String MEDIA_JAVASCRIPT =
      "text/javascript";

  /** The media type for RSS flux. */
  public static final String MEDIA_RSS_FEED =
      "application/rss+xml";

  /** The media type for Atom flux. */
  public static final String MEDIA_ATOM_FEED =
      "application/atom+xml";

  // WELL KNOWN RELS:

  /** An alternate version of the referenced document. */
  public static final String REL_ALTERNATE =
      "alternate";

  /** A stylesheet. */
  public static final String REL_STYLESHEET =
      "stylesheet";

  /** The first document in a selection. */
  public static final String REL_START =
      "start";

  /** The next document in a selected series. */
  public static final String REL_NEXT =
      "next";

  /** The previous document in a selection. */
  public static final String REL_PREV =
      "prev";

  /** A table of contents. */
  public static final String REL_CONTENTS =
      "contents";

  /** An index. */
  public static final String REL_INDEX =
      "index";

  /** A glossary of terms. */
  public static final String REL_GLOSSARY =
      "glossary";

  /** A copyright statement for the current document. */
  public static final String REL_COPYRIGHT =
      "copyright";

  /** A chapter in a selection. */
  public static final String REL_CHAPTER =
      "chapter";

  /** A section in a selection. */
  public static final String REL_SECTION =
      "section";

  /** A subsection in a selection. */
  public static final String REL_SUBSECTION =
      "subsection";

  /** An appendix in a selection. */
  public static final String REL_APPENDIX =
      "appendix";

  /** A document giving help. */
  public static final String REL_HELP =
      "help";

  /** A bookmark for the page. */
  public static final String REL_BOOKMARK =
      "bookmark";

  /** Give a hint that the referenced target should be pre-fetched. */
  public static final String REL_PREFETCH =
      "prefetch";

  /** Gets the page asset related assets group. */
  IPageAssetGroup getGroup();

  /**
   * Gets the unique asset name. This name is valid only if this asset is
   * attached to the provided abstract page asset group.
   */
  public String getAssetName();

  /**
   * Gets the resource URI (href) if the asset is linked.
   * <p>
   * If non null, the address could reference a local resource. It is not the
   * case for the JavaScript code.
   */
  public String getAddress();

  /**
   * Gets the relation between the current document and the referenced resource.
   * <p>
   * Several relations can be applicable to the same resource by comma
   * separation.
   */
  public String getRelation();

  /**
   * Gets the resource MIME type or an empty string if none.
   * <p>
   * Generally used with HTML 'rel' attribute but not with JavaScript tags.
   *
   * @see http://www.iana.org/assignments/media-types/
   */
  public String getMediaType();

  /**
   * Gets the resource spec request title or an empty string if none.
   * <p>
   * Generally used with HTML 'rel' attribute but not with JavaScript tags.
   */
  public String getTitle();

  /**
   * Gets the the date and time when the asset was just modified.
   */
  public long getLastModified();
}
