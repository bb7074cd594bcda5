/*
 * Builds the identity of a cacheable request from its HTTP method, relative URI and the values of
 * the four Accept headers, joined into one string that drives equality, hashing and ordering; the
 * URI alone decides which entries an invalidation reaches.
 */
package vsh.system.connector;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;

public final class NetworkCacheKey implements Comparable<NetworkCacheKey> {

  static final List<Integer> CACHEABLE_STATUS = Collections.unmodifiableList(
          Arrays.asList(HttpStatus.SC_OK, HttpStatus.SC_NO_CONTENT));

  static final List<String> ACCEPT_VARIANTS = Collections.unmodifiableList(
          Arrays.asList(
                  HttpHeaders.ACCEPT,
                  HttpHeaders.ACCEPT_CHARSET,
                  HttpHeaders.ACCEPT_ENCODING,
                  HttpHeaders.ACCEPT_LANGUAGE)
          );

  static final List<String> MISC_VARIANTS = Collections.unmodifiableList(Arrays.asList(
              "X-If-Inventory-Version",
              HttpHeaders.REFERER
              ));

  private final String _key;
  private final String _method;
  private final String _uri;

  NetworkCacheKey(final NetworkRequest rq) {
    assert null != rq : "required rq:NetworkRequest";
    _method = rq.getHttpMethod();
    _uri = rq.getRelativeUri().toString();
    final StringBuilder key = new StringBuilder(128).append(_method).append(' ').append(_uri);

    final SortedSet<String> headerValues = new TreeSet<>();
    // For GET /a with Accept values text/html and application/json the key is "GET /a", then
    // "\nAccept: application/json" and "\nAccept: text/html"; the sorted set drops duplicates and
    // fixes the order, so request header order does not change the key, and absent headers add
    // nothing.
    for (final String headerName : ACCEPT_VARIANTS) {
      assert headerValues.isEmpty() : "expected empty header set";

      final List<Header> headers = rq.getHeader(headerName);
      if (headers.isEmpty()) {
        continue;
      }

      for (final Header header : headers) {
        headerValues.add(header.getValue());
      }

      for (final String value : headerValues) {
        key.append('\n').append(headerName).append(':').append(' ').append(value);
      }

      headerValues.clear(); // keep the assert clause safe for the next header name
    }

    _key = key.toString();
  }

  @Override
  public String toString() {
    // show a single line value:
    return _key.replace('\n', ';');
  }

  @Override
  public int hashCode() {
    // guaranteed consistent with equals().
    return _key.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    return (obj == this) || ((obj instanceof NetworkCacheKey) && (_key.equals(((NetworkCacheKey) obj)._key)));
  }

  @Override
  public int compareTo(final NetworkCacheKey o) {
    if (o == this) {
      return 0;
    } // else: continue:

    // Orders by method, then URI, then the full key, returning zero only when all three match.
    int result = _method.compareTo(o._method);
    if (result == 0) {
      result = _uri.compareTo(o._uri);
    }
    if (result == 0) {
      result = _key.compareTo(o._key);
    }

    return result;
  }

  String getUri() {
    return _uri;
  }

  boolean canBeInvalidatedBy(final String uri) {
    // Needs a URI starting with '/': "/docs" matches only "/docs", while "/docs/" matches "/docs/"
    // and every URI below it, whatever the method or headers.
    return (uri != null) && (!uri.isEmpty()) && (uri.charAt(0) == '/') && (
            // exact match of the cached uri
            (_uri.equals(uri)) ||
            // uri ending with '/' invalidates every cached uri below it
            (
              (uri.charAt(uri.length() - 1) == '/') &&
              (_uri.startsWith(uri))
            )
          );
  }

}
