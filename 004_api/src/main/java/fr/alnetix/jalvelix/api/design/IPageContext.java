package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.themes.ITemplateData;

import java.io.FilterWriter;
import java.io.Writer;

/**
 * A page context resides on a server instance, in the global memory. It is
 * typically attached to an user session as long as this user is using the
 * provided this page of the provided class. It can be bound to a set of page
 * contexts for several users. The page generator class produces the page using
 * this page contexts in an unknown arbitrary order.
 * <p>
 * A page can be rendered several times; the implementation must gather all the
 * unelapsed information related to pending form submission to allow the user to
 * resubmit the manually cancelled form without notice. Such a pattern is
 * provided by a well-known tool named Tellem: most web site services uses
 * <b>onbeforeunload</b> Javascript event callbacks for this purpose; only the
 * browser history pre-loading prevent the use of this Javascript code. Both
 * pieces of code can be combined by the implementation to recover from all the
 * possible user technologies disabling. Despite our recommendation, the
 * implementation can decide to no enable #4.
 * <p>
 * You should clear all the form context attributes on a manual cancellation. In
 * this case, you should also release all user usable resources.
 *
 */
public interface IPageContext {

  /**
   * Gets an attribute previously if this context.
   *
   * @param key The context attribute.
   */
  public Object get(
      String key);

  /**
   * Interception method.
   *
   * @param vars The templater current vars to update before the template
   *             merge.
   */
  public void beforeDataMerge(
      ITemplateData vars);

  /**
   * Interception method.
   *
   * @param out The templater writable text output stream currently being made.
   * @return A modifying filtered writable text output stream.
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
  public FilterWriter filterTemplateMerge(
      final Writer out);
}
