/*
 * Declares write access to response headers. It names common headers and has separate add and set
 * operations for String, int and date (millisecond long) values, so one name can be given one
 * value or several. It also reads values back by name, counts them, adds cookies and declares
 * varying headers through vary. Every write is declared to throw IOException, while the read
 * methods are not.
 */
package fr.alnetix.jalvelix.api.http;

import java.io.IOException;
import java.util.List;

public interface IResponseHeaders {

  /** Cache-Control Header**/
  public static final String HEADER_CACHE_CONTROL = "Cache-Control";

  /** Age Header**/
  public static final String HEADER_AGE = "Age";

  /** ETag Header**/
  public static final String HEADER_ETAG = "ETag";

  /** Location Header **/
  public static final String HEADER_LOCATION = "Location";

  /** Retry-After Header **/
  public static final String HEADER_RETRY_AFTER = "Retry-After";

  /** Server Header **/
  public static final String HEADER_SERVER = "Server";

  /** WWW-Authenticate Header **/
  public static final String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";

  /** Allow Header **/
  public static final String HEADER_ALLOW = "Allow";
  public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
  public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
  public static final String HEADER_CONTENT_LANGUAGE = "Content-Language";
  /**
   * In HTTP, Content-Length is a byte count. IHttpServiceCall.setContentLength takes it as a long.
   */
  public static final String HEADER_CONTENT_LENGTH = "Content-Length";
  public static final String HEADER_CONTENT_LOCATION = "Content-Location";
  public static final String HEADER_CONTENT_MD5 = "Content-MD5";
  public static final String HEADER_CONTENT_TYPE = "Content-Type";
  public static final String HEADER_EXPIRES = "Expires";
  public static final String HEADER_LAST_MODIFIED = "Last-Modified";

  public static final String HEADER_LINK = "Link";
  public static final String HEADER_VIA = "Via";

  /**
   * Name of a header outside the standard set, kept beside the standard ones so callers can set it
   * with setHeader.
   */
  public static final String X_FRAME_OPTIONS = "X-Frame-Options";

  public static final String X_CONTENT_TYPE_OPTIONS = "X-Content-Type-Options";

  /**
   * Returns how many values are held for the name, as an int.
   */
  public int count(final String name);

  /**
   * The add methods sit beside the set methods below. add is the form that allows several values
   * under one name, which getHeaders returns as a List.
   */
  public void addHeader(final String name, final CharSequence value) throws IOException;

  public void addIntHeader(final String name, final int value) throws IOException;

  public void addDateHeader(final String name, final long dateMillis) throws IOException;

  public String getHeader(final String name);

  public List<String> getHeaders(final String name);

  public void setHeader(final String name, final CharSequence value) throws IOException;

  public void setIntHeader(final String name, final int value) throws IOException;

  public void setDateHeader(final String name, final long dateMillis) throws IOException;

  /**
   * Returns the created ICookie. The overload below adds maxAge as an int.
   */
  public ICookie addCookie(final String name, final String value) throws IOException;

  public ICookie addCookie(final String name, final String value, final int maxAge) throws IOException;

  /** Declare Variable Data Header. */
  public void vary(final String header) throws IOException;

}
