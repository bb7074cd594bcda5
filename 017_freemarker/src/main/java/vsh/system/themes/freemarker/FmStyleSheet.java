/*
 * Models one style sheet file in a style package, identified by its file name and attach id.
 * getContent re-reads the file from the package's contents directory on every call, so edits on
 * disk show up without reinstalling the sheet. The attach version is not stored but fetched from
 * the template system on each use, and equality, hashing and ordering all depend on it. Equality
 * also requires the same owning package, while the hash uses only attach id and version.
 */
package vsh.system.themes.freemarker;

import fr.alnetix.jalvelix.api.themes.IStylePackage;
import fr.alnetix.jalvelix.api.themes.IStyleSheet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

import org.osgi.framework.Version;

/**
 * Style sheet instance.
 */
public class FmStyleSheet implements IStyleSheet {
  /**
   * The style package containing this style sheet
   */
  private final FmStylePackage _stylePackage;

  /**
   * The local file name within contents folder.
   */
  private final String _styleName;

  /**
   * The style attach id
   */
  private final UUID _attachId;

  /**
   * Create a new style instance
   * 
   * @param stylePackage The style package. Required
   * @param name Style name (is also the file relative path). Required.
   * @param uuid Attach id. Required.
   */
  FmStyleSheet(final FmStylePackage stylePackage, final String name, final UUID uuid) 
  {
    assert stylePackage!=null
      : "required stylePackage:IStylePackage";
    assert name!=null
      : "required name:String";
    assert uuid!=null
      : "required attachId:UUID";

    _stylePackage = stylePackage;
    _styleName = name;
    _attachId = uuid;
  }

  @Override
  public IStylePackage getPackage() {
    return _stylePackage;
  }

  @Override
  public String getName() {
    return _styleName;
  }

  public String getContent() throws IOException {
    /*
     * Find the file.
     */
    final File file = new File(_stylePackage.getStyleContentsDir(), _styleName);
    // A missing path or a directory throws instead of returning empty text, so callers can tell a
    // vanished file from an empty one.
    if (!file.isFile()) {
      throw new FileNotFoundException("Cannot find stylesheet: "
          + _stylePackage.getPackageName()+'/'+_styleName);
    }

    /*
     * Read content into buffer
     */
    final StringBuilder content = new StringBuilder((int) file.length());

    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
      String line;
      while ((line=reader.readLine())!=null) {
        // A newline goes only between lines, so CRLF endings come back as LF and a trailing
        // newline is dropped; for example "a\r\nb\n" reads as "a\nb".
        if (content.length()!=0) {
          content.append('\n');
        }
        content.append(line);
      }
    } finally {
      FmIO.close(reader);
    }

    return content.toString();
  }

  @Override
  public UUID getAttachId() {
    return _attachId;
  }

  @Override
  public Version getAttachVersion() {
    // Looked up on each call, so it follows the template system's current version.
    return _stylePackage.getTemplateSystem().getVersion();
  }

  @Override
  public String toString() {
    try {
      return String.format(
          "IStyleSheet[file:=\"%s\";package:=\"%s/%s/%s\";attachId:=%s;attachVersion:=%s]",
          _styleName,
          "ftl",
          _stylePackage.getTemplatePackage().getPackageName(),
          _stylePackage.getPackageName(),
          _attachId,
          getAttachVersion());
    } catch (RuntimeException e) {
      // Fallback when building the description throws, so toString itself never fails with a
      // RuntimeException.
      return String.format("%s@%s", getClass().getName(),
          System.identityHashCode(this));
    }
  }

  @Override
  public int hashCode() {
    return _attachId.hashCode() ^ getAttachVersion().hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj==this) {
      return true;
    }
    if (!(obj instanceof FmStyleSheet)) {
      return false;
    }
    final FmStyleSheet x = (FmStyleSheet) obj;
    return x._styleName.equals(_styleName)
        && x._attachId.equals(_attachId)
        && x.getAttachVersion().equals(getAttachVersion())
        && x.getPackage().equals(getPackage());
  }

  @Override
  public int compareTo(final IStyleSheet o) {
    if (o==this) {
      return 0;
    }
    if (o==null) {
      return +1;
    }
    // The argument must be an FmStyleSheet; any other IStyleSheet implementation fails this cast
    // with ClassCastException.
    final FmStyleSheet x = (FmStyleSheet) o;
    // Sorts by attach version, then file name, then attach id, so two sheets compare as 0 only
    // when all three match.
    int result = getAttachVersion().compareTo(o.getAttachVersion());
    if (result==0) {
      result = _styleName.compareTo(x._styleName);
    }
    if (result==0) {
      result = _attachId.compareTo(x._attachId);
    }
    return result;
  }
}
