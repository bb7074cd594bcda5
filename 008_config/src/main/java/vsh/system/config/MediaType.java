package vsh.system.config;

import fr.alnetix.jalvelix.api.fs.IMediaType;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * <p>Provides functionality to validate and standardize system behavior for the
 * creation, maintenance and consumption of media types, also known as
 * MIME types.</p>
 * 
 */
public final class MediaType
implements IMediaType
{
  // cf. "grammar" rules in [ https://tools.ietf.org/html/rfc6838#section-4.2 ]
  static final Pattern MEDIA_TYPE_PATTERN
    = Pattern.compile("^([a-z][-_.a-z0-9]+|\\*)/([-+_.a-z0-9]+|\\*)$",
      Pattern.CASE_INSENSITIVE);

  // partial types are used for searching for type "families", such as "image/*".
  static final Pattern PARTIAL_TYPE_PATTERN
    = Pattern.compile("^([-+_.a-z0-9]+|\\*)$", Pattern.CASE_INSENSITIVE);

  /**
   * Interned, so identity comparison with other interned literals holds.
   */
  public static final String DEFAULT_DATA_MEDIA_TYPE = "application/octet-stream".intern();

  private final String _type;
  private final String _subtype;
  private final String _mediaType;

  /**
   * Only the type is lowercased. The subtype keeps its case, so equals and hashCode are
   * case-sensitive on the subtype.
   */
  MediaType(String type, String subtype)
  {
    assert(type != null) : "required type:String";
    assert(subtype != null) : "required subtype:String";

    // media type names are case insensitive, so the type is normalized
    // to lower case here.
    type = type.toLowerCase(Locale.ROOT);

    if(!PARTIAL_TYPE_PATTERN.matcher(type).matches()) {
      throw new IllegalArgumentException(String.format(
        "Invalid media type string: \"%s\".  Must match pattern: %s",
        type, PARTIAL_TYPE_PATTERN));
    }
    if("*".equals(type)) {
      // "*/*" is possible but enforce "*/*" rather than e.g. "*/foo"
      subtype = "*";
    }
    else if(!PARTIAL_TYPE_PATTERN.matcher(subtype).matches()) {
      throw new IllegalArgumentException(String.format(
        "Invalid media type string: \"%s\".  Must match pattern: %s",
        subtype, PARTIAL_TYPE_PATTERN));
    }

    _type = type;
    _subtype = subtype;

    // This combined string is the single basis for toString, equals and hashCode.
    _mediaType = type + '/' + subtype;
  }

  @Override
  public String getType()
  {
    return _type;
  }

  @Override
  public String getSubtype()
  {
    return _subtype;
  }

  public boolean isAnyType()
  {
    return "*".equals(_type);
  }

  public boolean isAnySubtype()
  {
    return "*".equals(_subtype);
  }

  public boolean isText()
  {
    return "text".equals(_type);
  }

  public boolean isApplication()
  {
    return "application".equals(_type);
  }

  public boolean isImage()
  {
    return "image".equals(_type);
  }

  @Override
  public String toString()
  {
    return _mediaType;
  }

  @Override
  public int hashCode()
  {
    return _mediaType.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    // Comparing classes and then toString is enough here, because toString returns _mediaType and
    // the class is final.
    return (obj == this) || ((obj != null) && this.getClass().equals(obj.getClass())
      && _mediaType.equals(obj.toString()));
  }

  /**
   * <p>Generates a normalized MIME string including the given {@code encoding}
   * as a <tt>charset</tt> media type parameter.</p>
   * 
   * <p>Only MIME types in the {@code text/*} and {@code application/*}
   * categories use the <tt>charset</tt> media type parameter.</p>
   * 
   * @param encoding Name of the charset to include.
   * 
   * @throws IllegalArgumentException If the media type category is not
   * {@code text} or {@code application}.
   * 
   * @see #toString(Charset)
   */
  public String toString(final String encoding)
  {
    // Charset.forName rejects null, illegal and unsupported names with IllegalArgumentException
    // subclasses. It does so before the category check runs.
    return toString(Charset.forName(encoding));
  }

  /**
   * <p>Generates a normalized MIME string including the given {@code encoding}
   * as a <tt>charset</tt> media type parameter.</p>
   * 
   * <p>Only MIME types in the {@code text/*} and {@code application/*}
   * categories use the <tt>charset</tt> media type parameter.</p>
   * 
   * @param encoding Charset to include.
   * 
   * @throws IllegalArgumentException If the media type category is not
   * {@code text} or {@code application}, or if {@code encoding} is null.
   */
  public String toString(final Charset encoding)
  {
    if(!isText() && !isApplication()) {
      throw new IllegalArgumentException("Cannot apply charset to media type " + _mediaType);
    }

    if(encoding == null) {
      throw new IllegalArgumentException("Charset encoding must not be null.");
    }

    // The canonical charset name is used, so "utf8" on text/plain gives "text/plain;
    // charset=UTF-8".
    return _mediaType + "; charset=" + encoding.name();
  }
}
