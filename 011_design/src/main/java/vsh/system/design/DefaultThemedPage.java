/*
 * Builds the data that a themed page template renders from. The constructor takes a design's
 * template, stylesheets with their media, assets and dictionaries, and fails at once when the
 * design resolved fewer or more elements than it references. push later copies these into a
 * template data object for one HTTP call: URIs built from the call, the stylesheet list, the asset
 * list widened with each asset's group members, a dictionary hash whose first entry fixes the
 * locale for the rest, and vendor product fields.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.design.IPageAsset;
import fr.alnetix.jalvelix.api.design.IPageAssetGroup;
import fr.alnetix.jalvelix.api.design.IThemedDesign;
import fr.alnetix.jalvelix.api.design.IThemedPage;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.locale.ILocaleService;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;
import fr.alnetix.jalvelix.api.themes.IStyleSheet;
import fr.alnetix.jalvelix.api.themes.ITemplateData;
import fr.alnetix.jalvelix.api.themes.ITemplateDictionary;
import fr.alnetix.jalvelix.api.themes.ITemplateFile;
import fr.alnetix.jalvelix.api.themes.ITemplateHash;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.osgi.framework.Version;

public class DefaultThemedPage implements IThemedPage
{
  /**
   * push uses these shared zero-length arrays when a list is empty, so it makes no new array on
   * each call.
   */
  public static final IPageAsset[] EMPTY_PAGE_ASSET_ARRAY = new IPageAsset[0];

  public static final IStyleSheet[] EMPTY_STYLESHEET_ARRAY = new IStyleSheet[0];

  public static final ITemplateDictionary[] EMPTY_DICTIONARY_ARRAY = new ITemplateDictionary[0];

  private final DesignService _designService;

  private final ITemplateFile _template;

  private final List<IStyleSheet> _styleSheets;

  /**
   * Holds only stylesheets whose media string is non-empty, so getStyleMedia yields null for any
   * other stylesheet.
   */
  private final Map<IStyleSheet, String> _styleSheetMediaMap;

  private final List<IPageAsset> _pageAssets;

  private final List<IDictionary> _dictionaries;

  public DefaultThemedPage(final DesignService designService, final IThemedDesign design)
  {
    _designService = Objects.requireNonNull(designService, "designService");
    // The design is checked for null before getTemplate is called, and a missing template throws
    // with the design's template id in the message.
    _template = Objects.requireNonNull(design, "design").getTemplate();
    if (_template == null)
      throw new IllegalStateException("Template unavailable: " + design.getTemplateId());

    _styleSheets = design.getStyleSheets();
    // For example, three stylesheet ids with only two resolved stylesheets throws
    // "design.styleSheets: bad list size (2).".
    checkDesignElementsAvailable("styleSheets", _styleSheets, design.getStyleSheetIds());
    if (_styleSheets.isEmpty())
      _styleSheetMediaMap = Collections.emptyMap();
    else
    {
      final Map<IStyleSheet, String> pageStyleSheets =
          new THashMap<IStyleSheet, String>(_styleSheets.size());
      for (IStyleSheet styleSheet : _styleSheets)
      {
        String media = design.getStyleMedia(styleSheet);
        if (media != null && !media.isEmpty())
          pageStyleSheets.put(styleSheet, media);
      }

      _styleSheetMediaMap = pageStyleSheets;
    }

    _pageAssets = design.getAssets();
    checkDesignElementsAvailable("assets", _pageAssets, design.getAssetIds());
    _dictionaries = design.getDictionaries();
    checkDesignElementsAvailable("dictionaries", _dictionaries, design.getDictionaryIds());
  }

  /**
   * Compares only the two counts, not which elements were resolved.
   */
  private void checkDesignElementsAvailable(final String elementType,
      final List<?> designElements, final List<UUID> attachIds)
  {
    if (designElements.size() != attachIds.size())
      throw new IllegalStateException(String.format(
          "design.%s: bad list size (%d).", elementType, Integer.valueOf(designElements.size())));
  }

  protected final DesignService getDesignService()
  {
    return _designService;
  }

  @Override
  public void push(final ITemplateData data, final IHttpServiceCall call)
  {

    // call is not checked, but it must be non-null because createUri is called on it just below.
    Objects.requireNonNull(data, ITemplateData.class.getSimpleName());
    data.put(IHttpTemplateFunction.KEY_HTTP_SERVICE_CALL, call);
    data.put("page", this);

    // URI's
    final String themePackName = _template.getPackage().getPackageName();
    // For a theme package named "dark" this passes "/theme/dark/media/" to createUri.
    data.put("themeMediaUri", call.createUri("/theme/" + themePackName
        + '/' + "media" + '/'));

    data.put("mediaUri", call.createUri("/media/"));
    data.put("contextUri", call.createUri("/"));

    // StyleSheets
    final IStyleSheet[] styleSheets;
    if (_styleSheets.isEmpty())
      styleSheets = EMPTY_STYLESHEET_ARRAY;
    else
      styleSheets = _styleSheets.toArray(new IStyleSheet[_styleSheets.size()]);
    data.createList("styleSheet", styleSheets);

    // -----------------
    // Page assets
    // -----------------

    final IPageAsset[] pageAssets;
    if (_pageAssets.isEmpty())
      pageAssets = EMPTY_PAGE_ASSET_ARRAY;
    else
    {
      final List<IPageAsset> pageAssetList =
          new ArrayList<IPageAsset>(Math.max(_pageAssets.size() * 2, 8));
      for (IPageAsset asset : _pageAssets)
      {
        // contains is a linear scan that keeps first-appearance order: assets A (group {A, B}) and
        // C give A, B, C.
        if (!pageAssetList.contains(asset))
          pageAssetList.add(asset);

        IPageAssetGroup group = asset.getGroup();
        if (group == null)
          continue;

        for (IPageAsset groupAsset : group.getAssets())
        {
          if (!pageAssetList.contains(groupAsset))
            pageAssetList.add(groupAsset);
        }
      }

      pageAssets = pageAssetList.toArray(new IPageAsset[pageAssetList.size()]);
    }
    data.createList("asset", pageAssets);

    // Dictionaries
    final ITemplateHash<String, ITemplateDictionary> dictionaries = data.createHash("dictionary");
    // When there are no dictionaries, the "dictionary" hash is still created and stays empty.
    if (!_dictionaries.isEmpty())
    {
      final int count = _dictionaries.size();
      // A name set is needed only when there is more than one dictionary, since a single one
      // cannot collide.
      final Set<String> dictNames = count > 1 ? new THashSet<String>(count) : null;

      ILocaleService localeService = _designService.getLocaleService();
      IHttpTemplateFunction udict = _designService.getUDictFunction();
      /*
       * The first dictionary is resolved through the udict function, which
       * determines the locale used for the following ones.
       */
      Locale locale = null;
      for (int i = 0; i < count; i++)
      {
        final IDictionary dict = _dictionaries.get(i);
        final String name = dict.getDictionaryName();
        if (count > 1)
        {
          if (dictNames.contains(name))
            throw new UnsupportedOperationException("Dictionary name collision: " + name);
          dictNames.add(name);
        }

        // Every dictionary after index 0 reuses the locale of the first, or English when that
        // locale is null.
        if (i > 0)
        {
          if (locale == null)
            locale = Locale.ENGLISH;

          dictionaries.put(name, localeService.toTemplateDictionary(dict, locale));
        }
        else
        {
          // The udict function is assumed to return an ITemplateDictionary; any other result fails
          // the cast.
          ITemplateDictionary td =
              (ITemplateDictionary) udict.execute(call, Arrays.asList(dict));
          locale = td.getDictionaryLocale();
          dictionaries.put(name, td);
        }
      }
    }

    // Vendor informations
    final ITemplateDictionary vendorDictionary =
        (ITemplateDictionary) _designService.getUDictFunction().execute(call,
            Arrays.asList("vendor"));

    // The vendor values come from the dictionary resolved by the udict function for "vendor", so
    // they follow that function's locale choice.
    final ITemplateHash<String, Object> vendor = data.createHash("vendor");

    // The "dict" key holds the resolved vendor dictionary.
    vendor.put("dict", vendorDictionary);

    for (String key : Arrays.asList("productName", "productVendor"))
      vendor.put(key, vendorDictionary.get(key));

    // Use dict version if present
    String productVersion = vendorDictionary.get("productVersion");
    // A missing or empty dictionary version falls back to the service's attach version, and a null
    // attach version gives Version.emptyVersion, which prints as "0.0.0".
    if (productVersion == null || productVersion.isEmpty())
    {
      // Attach version may be null
      Version v = _designService.getAttachVersion();
      if (v == null)
        v = Version.emptyVersion;
      productVersion = v.toString();
    }
    vendor.put("productVersion", productVersion);
  }

  @Override
  public final ITemplateFile getTemplate()
  {
    return _template;
  }

  /**
   * Returns the list obtained from the design, the same one push reads.
   */
  public final List<IStyleSheet> getStyleSheets()
  {
    return _styleSheets;
  }

  public String getStyleMedia(IStyleSheet styleSheet)
  {
    // Returns null for a stylesheet with no media or one that is not on this page.
    return _styleSheetMediaMap.get(styleSheet);
  }

  public final List<IPageAsset> getAssets()
  {
    return _pageAssets;
  }

  public final List<IDictionary> getDictionaries()
  {
    return _dictionaries;
  }
}
