package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.PluginService;
import fr.alnetix.jalvelix.api.data.IItem;
import fr.alnetix.jalvelix.api.data.IList;
import fr.alnetix.jalvelix.api.data.filter.IFilter;
import fr.alnetix.jalvelix.api.themes.ITemplateData;

import java.io.FilterWriter;
import java.io.Writer;
import java.util.List;

/**
 * A plugin service implementing page processor instances can modify the web
 * pages, the service fetches.
 */
@PluginService
public interface IPageProcessor {

  /**
   * Tells whether this page processor can process in the fetch context.
   *
   * @param context The page processor context which gives access to the user
   *                ticket (and the authentication and authorization services)
   *                and to a virtual map in which you can store technical
   *                references.
   * @return Set it to true to be called on this same context. This context is
   * transitive and is already in use.
   */
  public boolean canProcess(
      IPageProcessorContext context);

  // TODO: move filter and omit to the list service.

  /**
   * Interception method.
   *
   * @param context The page processor context which gives access to the user
   *                ticket (and the authentication and authorization services)
   *                and to a virtual map in which you can store technical
   *                references.
   * @param filter  The list currently being fetched condition.
   * @return The list condition which both will interact with an IList and its
   * side effect or null to omit the list.
   */
  default public IFilter beforeDataFilter(
      IPageProcessorContext context,
      IFilter filter) {
    // Per the contract above, null means omit the list. A processor that passes canProcess() but
    // does not override this hook therefore omits every list it is asked to filter.
    return null;
  }

  /**
   * Interception method.
   *
   * @param context The page processor context which gives access to the user
   *                ticket (and the authentication and authorization services)
   *                and to a virtual map in which you can store technical
   *                references.
   * @param items   The list items currently being stored.
   * @return The list items which both will interact with an IList and its
   * side effect or null to omit the store.
   */
  default public List<IItem> beforeDataStore(
      IPageProcessorContext context,
      List<IItem> items)
  {
    // Null means omit the store. Without an override, every store this processor is consulted on
    // is skipped.
    return null;
  }

  /**
   * Interception method.
   *
   * @param context The page processor context which gives access to the user
   *                ticket (and the authentication and authorization services)
   *                and to a virtual map in which you can store technical
   *                references.
   * @param list    The list currently being fetched.
   * @return The refreshed list or null to omit the list.
   */
  default public IList afterDataListFetch(
      IPageProcessorContext context,
      IList list) {
    // Null means omit the fetched list rather than keep it. To pass the list through, an override
    // must return its argument.
    return null;
  }

  /**
   * Interception method.
   *
   * @param context The page processor context which gives access to the user
   *                ticket (and the authentication and authorization services)
   *                and to a virtual map in which you can store technical
   *                references.
   * @param item    The item currently being fetched.
   * @return The refreshed item or null to omit the item.
   */
  default public IItem afterDataItemFetch(
      IPageProcessorContext context,
      IItem item) {
    // Null means omit the item. An override that only inspects the item must still return it to
    // keep it.
    return null;
  }

  /**
   * Interception method.
   *
   * @param context The page processor context which gives access to the user
   *                ticket (and the authentication and authorization services)
   *                and to a virtual map in which you can store technical
   *                references.
   * @param out     The templater writable text output stream currently being made.
   * @return A modifying filtered writable text output stream or null to disable
   * such filter.
   * <pre>public static class XmlWriter
   *     extends FilterWriter {
   *   public XmlWriter(Writer from) {
   *     super(from);
   *   }
   *   public void write(char[] str, int off, int len) {
   *     for (int index=off; index &lt; len; index += 1) {
   *       char cur = str[index];
   *       switch (cur) {
   *         case '&lt;':
   *           super.write("&amp;amp;lt;");
   *           break;
   *         case '&gt;':
   *           super.write("&amp;amp;gt;");
   *           break;
   *         case '&amp;':
   *           super.write("&amp;amp;amp;");
   *           break;
   *         default:
   *           super.write(cur);
   *       }
   *     }
   *   }
   * }
   * </pre>
   */
  default public FilterWriter filterTemplateMerge(
      IPageProcessorContext context,
      Writer out) {
    // Null disables filtering, so the template output is written through unchanged. An override
    // returns a FilterWriter wrapping out, like the example above.
    return null;
  }

  /**
   * Interception method. This method allows the processor to overload each page
   * processed references (errors, themes, etc.).
   *
   * @param context  The page processor context which gives access to the user
   *                 ticket (and the authentication and authorization services)
   *                 and to a virtual map in which you can store technical
   *                 references.
   * @param vars The templater current vars to update before the template
   *                 merge.
   */
  default public void beforeDataMerge(
      IPageProcessorContext context,
      ITemplateData vars) {
  }
}
