/*
 * Declares read access to request headers. It names common headers and offers generic lookups that
 * return strings, lists, ints, dates or q-value lists. It also gives parsed views of Basic
 * credentials, cookies, acceptable media types, charsets and locales. It is Iterable<String>, so
 * it can drive a for-each loop.
 */
package fr.alnetix.jalvelix.api.http;

import fr.alnetix.jalvelix.api.auth.IBasicAuthn;
import fr.alnetix.jalvelix.api.fs.IMediaType;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public interface IRequestHeaders extends Iterable<String> {

  /** Cache-Control Header**/
  public static final String HEADER_CACHE_CONTROL = "Cache-Control";
  public static final String HEADER_ACCEPT = "Accept";
  public static final String HEADER_ACCEPT_CHARSET = "Accept-Charset";
  public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
  public static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
  public static final String HEADER_AUTHORIZATION = "Authorization";
  public static final String HEADER_HOST = "Host";
  public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
  public static final String HEADER_IF_UNMODIFIED_SINCE = "If-Unmodified-Since";
  public static final String HEADER_IF_MATCH = "If-Match";
  public static final String HEADER_IF_NONE_MATCH = "If-None-Match";
  public static final String HEADER_IF_RANGE = "If-Range";
  public static final String HEADER_RANGE = "Range";
  public static final String HEADER_REFERER = "Referer";
  public static final String HEADER_USER_AGENT = "User-Agent";

  public boolean contains(final CharSequence name);

  public Set<String> getHeaderNames();

  /**
   * Returns every value for the name as a List, while getHeader returns a single String.
   */
  public List<String> getHeaders(final CharSequence name);

  public String getHeader(final CharSequence name);

  public int getIntHeader(final CharSequence name);

  public int getIntHeader(final CharSequence name, final int defaultValue);

  /**
   * Get a Date Value, expressed in milliseconds, since January 1, 1970.
   */
  public long getDateHeader(final CharSequence name);

  /**
   * Returns the header as IQValue entries, which are Comparable and so can be sorted. In HTTP, an
   * entry such as text/html;q=0.8 carries the value text/html with quality 0.8.
   */
  public List<IQValue> getQValues(final CharSequence name);

  public IBasicAuthn getBasicAuthentication();

  /**
   * Overload that lets the caller choose the Charset used for the Basic credentials. The
   * no-argument form leaves that choice to the implementation.
   */
  public IBasicAuthn getBasicAuthentication(final Charset charset);

  public List<ICookie> getCookies();

  /**
   * Typed views of the Accept, Accept-Charset and Accept-Language families, returned as lists of
   * IMediaType, Charset and Locale.
   */
  public List<IMediaType> getAcceptableMediaTypes();

  public List<Charset> getAcceptableCharsets();

  public List<Locale> getAcceptableLocales();

}
