package vsh.system.http;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * HTTP header item.
 */
public final class HttpHeaderItem implements Comparable<HttpHeaderItem> {
    // NB: Though the following pattern is not perfect it is robust enough to detect header fields
    // that doesn't comply to RFC 2616.
    // Note that the HTTP header field-name is case-insensitive.
    /** Header field pattern parser. */
    static final Pattern HEADER_NAME_PATTERN = Pattern.compile("^([a-z][a-z0-9]*)(-[a-z0-9]+)*$", Pattern.CASE_INSENSITIVE);

    /** HTTP date field format used in <b>Expires</b>, <b>Last-Modified</b>... */
    public final static String HEADER_DATE_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";

    /** Header name, as given. */
    private final String _key;

    private final String _value;

    /**
     * Instantiates a new HTTP header item.
     * 
     * @param name key
     * @param content value
     * @param allowEmptyValue tells whether an empty header value is allowed.
     */
    HttpHeaderItem(final String name, CharSequence content, final boolean allowEmptyValue) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Undefined HTTP header name");
        }
        if (content == null || content.length() == 0) {
            if (allowEmptyValue) {
                content = "";
            } else {
                throw new IllegalArgumentException("Undefined HTTP header value");
            }
        }
        if (!HEADER_NAME_PATTERN.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid HTTP header name: " + name);
        }
        _key = name;
        _value = content.toString();
    }

    /**
     * Gets the HTTP header key item.
     * 
     * @return the HTTP header key.
     */
    String getName() {
        return _key;
    }

    /**
     * Gets the HTTP header value.
     * 
     * @return the HTTP header value.
     */
    String getValue() {
        return _value;
    }

    @Override
    public int hashCode() {
        /* Consistent with the case-insensitive equals(Object). */
        return _key.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj == this || ((obj instanceof HttpHeaderItem) && _key.equalsIgnoreCase(((HttpHeaderItem) obj)._key));
    }

    /**
     * Builds HTTP header HTTP formatted text which is as follows:
     * 
     * <pre>
     * key + ':' + SPACE + value
     * </pre>
     * 
     * @return the HTTP header line.
     */
    @Override
    public String toString() {
        return new StringBuilder(_key.length() + _value.length() + 2).append(_key).append(':').append(' ').append(_value)
                .toString();
    }

    /**
     * Compares this HTTP header name with the specified object for order (case-sensitive).
     * 
     * @param o object to be compared.
     * @return a negative integer, zero, or a positive integer as this object is less than, equal
     *         to, or greater than the specified object.
     */
    @Override
    public int compareTo(final HttpHeaderItem o) {
        if (o == this) {
            return 0;
        }
        return _key.compareTo(o._key);
    }

}
