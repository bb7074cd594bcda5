package vsh.system.formatting;

import fr.alnetix.jalvelix.api.themes.ITemplateFunction;

import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * <code>str:nl2br</code> function replaces newline characters in
 * <code>str</code> by
 * <code>&lt;br /&gt;</code> HTML Tag.
 */
public final class Nl2brFunction implements ITemplateFunction {

  public static final String DEFAULT_FUNCTION_NAME = "nl2br";
  private final Supplier<Logger> _logProvider;

  Nl2brFunction(Supplier<Logger> logProvider) {
    super();
    assert null != logProvider : "required logProvider";
    _logProvider = logProvider;
  }

  @Override
  public String getName(String forTemplateSystemName) {
    return DEFAULT_FUNCTION_NAME;
  }

  /**
   * Replaces line breaks (<code>\n</code>, <code>\r</code> or
   * <code>\r\n</code>) in the plain text given as first argument by HTML
   * <code>&lt;br /&gt;</code> tag. Multiple replacements (ie. several
   * contiguous new line characters:
   * <code>\n\n</code>) are encoded by adding a non-breaking space (
   * <code>&amp;nbsp;</code>) before each
   * <code>&lt;br /&gt;</code> break after the first.<br/>
   * <br/>
   * Only the first of specified arguments is considered, others are ignored.<br/>
   * <br/>
   * For reference, please refer to function API detailed syntax:
   * {@inheritDoc}
   */
  @Override
  public Object execute(final List<?> arguments) {
    assert arguments != null : "required arguments:List<?>";

    final Logger log = _logProvider.get();
    // A missing or non-String first argument yields an empty string rather than null.
    final Object objArg = (arguments.size() >= 1 ? arguments.get(0) : null);
    final String strArg = ((objArg instanceof String) ? (String) objArg : null);

    if (strArg == null) {
      if ((log != null) && log.isDebugEnabled()) {
        log.debug(String.format("%s(%s): requires single string argument.", DEFAULT_FUNCTION_NAME,
                arguments));
      }
      return "";
    }
    if ((arguments.size() > 1) && (log != null) && log.isDebugEnabled()) {
      log.debug(String.format(
              "%s(%s): too many arguments (expected: 1) -> ignoring extra arguments.",
              DEFAULT_FUNCTION_NAME, arguments));
    }

    // An empty input is returned unchanged.
    if (strArg.isEmpty()) {
      return strArg;
    }

    final int len = strArg.length();
    // Capacity allows 10% growth plus 10; e.g. 100 chars gives 120, and the builder grows beyond
    // that if needed.
    final StringBuilder out = new StringBuilder(((int) (len * 1.1)) + 10);
    boolean prevNL = false;

    for (int i = 0; i < len; i++) {
      final char c = strArg.charAt(i);
      switch (c) {
        // "\r\n" counts as one break, while "\r\r" and "\n\r" count as two.
        case '\r':
          // Every break after the first in a run gets "&nbsp;" before it; e.g. "a\n\nb" becomes
          // "a<br />&nbsp;<br />b".
          if (prevNL) {
            out.append("&nbsp;");
          }
          out.append("<br />");
          // A following '\n' belongs to the same line break.
          if ((i < (len - 1)) && ('\n' == strArg.charAt(i + 1))) {
            i++;
          }
          prevNL = true;
          break;

        case '\n':
          if (prevNL) {
            out.append("&nbsp;");
          }
          out.append("<br />");
          prevNL = true;
          break;

        default:
          // Any other character, including a space, ends the run of breaks.
          prevNL = false;
          out.append(c);
      }
    }

    return out.toString();
  }

  @Override
  public String toString() {
    return DEFAULT_FUNCTION_NAME + "(text:String)";
  }

}
