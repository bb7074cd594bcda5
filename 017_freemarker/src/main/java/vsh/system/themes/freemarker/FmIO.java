/*
 * Holds the folder, suffix, encoding and config-entry names used for FreeMarker theme files, plus
 * static checks on plain names. The checks decide whether a name is usable as a zip, template,
 * stylesheet, style package or file name. The package and file name checks first reject null,
 * empty, ".", ".." and "~", then apply patterns inherited from CommonIO.
 */
package vsh.system.themes.freemarker;

import fr.alnetix.jalvelix.common.CommonIO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FmIO extends CommonIO {
  static final String TEMPLATE_FILE_ENCODING = "UTF-8";
  static final String THEME_MEDIA_FOLDER = "media";
  static final String THEME_STYLE_FOLDER = "style";
  static final String ZIP_SUFFIX = ".zip";
  static final String FTL_SUFFIX = ".ftl";
  static final String CSS_SUFFIX = ".css";
  static final String IMPORT_CONFIG_ENTRY = "META-INF/ftl-import.json";
  static final Pattern PATTERN_SPLIT_PATH = Pattern.compile("/");

  static final String NODE_TEMPLATE_SYSTEM = "system";
  static final String NODE_NAME = "name";
  static final String NODE_ATTACH_ID = "attachId";
  static final String NODE_ATTACH_VERSION = "attachVersion";
  static final String NODE_PERSISTENT = "persistent";
  static final String NODE_TEMPLATES = "templates";
  static final String NODE_MEDIA_FILES = "media";
  static final String NODE_EXTRA_FILES = "files";
  static final String NODE_STYLE_PACKS = "style";
  static final String NODE_STYLESHEETS = "styleSheets";

  private FmIO() { }

  static boolean isZipFileName(String name) {
    return acceptWithSuffix(name, ZIP_SUFFIX);
  }

  static boolean isTemplateFileName(String name) {
    return acceptWithSuffix(name, FTL_SUFFIX);
  }

  static boolean isStyleSheetFileName(String name) {
    return acceptWithSuffix(name, CSS_SUFFIX);
  }

  static boolean isStylePackageFileName(String name) {
    if (!acceptInPath(name)) { return false; }
    Matcher matcher = PACKAGE_NAME_REGEX.matcher(name);
    return matcher.matches();
  }

  static boolean isAllowedAsFileName(String name) {
    if (!acceptInPath(name)) { return false; }
    Matcher matcher = PATTERN_INVALID_PATH.matcher(name);
    // The name is refused only when the whole of it matches the invalid-path pattern.
    return (!matcher.matches());
  }

  private static boolean acceptWithSuffix(String name, String suffix) {
    // The name must be a single segment, longer than its suffix, with a case-sensitive suffix
    // match: "page.ftl" passes, while ".ftl", "a/page.ftl" and "page.FTL" fail.
    return ((name != null) && (name.indexOf('/')==-1) && (name.length() > suffix.length()) && name.endsWith(suffix));
  }

  private static boolean acceptInPath(String name) {
    return ((name != null) && !name.isEmpty()
        && !".".equals(name)
        && !"..".equals(name)
        && !"~".equals(name)
        );
  }
}
