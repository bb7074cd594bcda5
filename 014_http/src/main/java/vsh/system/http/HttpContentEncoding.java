package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IQValue;

import java.util.Locale;

/**
 * A fixed list of known HTTP content encoding options.
 */
public enum HttpContentEncoding {
    /** No transformation. */
    identity(true /* supported */),
    /** GNU zip. */
    gzip(true /* supported */),
    /** ZLIB. */
    deflate(true /* supported */),
    /** UNIX <code>compress</code>. */
    compress(true /* supported */),
    /**
     * Brotli (br).
     * 
     * @see #sdch
     * @see #peerdist
     */
    br(false),
    /**
     * Microsoft BranchCache (PeerDist).
     * 
     * @see #sdch
     * @see #br
     */
    peerdist(false),
    /**
     * Google's SDCH &mdash; <cite>A Shared Dictionary Compression for HTTP</cite>.
     * 
     * @see #br
     * @see #peerdist
     */
    sdch(false);

    /** Support. */
    private final boolean _supported;

    /**
     * Constructs a new instance.
     * 
     * @param supported if {@code true} the value is supported.
     */
    HttpContentEncoding(final boolean supported) {
        _supported = supported;
    }

    /**
     * Converts an <code>Accept-Encoding</code> quality value to a {@link HttpContentEncoding
     * content encoding} value.
     * 
     * @param v the <code>Accept-Encoding</code> value instance.
     * @return the {@link HttpContentEncoding content encoding} value.
     * @throws NullPointerException if <code>v</code> or its value is null.
     * @throws IllegalArgumentException if the value is not a known encoding.
     */
    public static HttpContentEncoding toValue(final IQValue v) {
        return toValue(v != null ? v.getValue() : null);
    }

    /**
     * Converts an <code>Accept-Encoding</code> parameter value to an {@link HttpContentEncoding
     * content encoding} value.
     * 
     * @param v the <code>Accept-Encoding</code> value instance.
     * @return the {@link HttpContentEncoding content encoding} value.
     * @throws NullPointerException if <code>v</code> is null.
     * @throws IllegalArgumentException if the value is not a known encoding.
     */
    public static HttpContentEncoding toValue(String v) {
        if (v != null && v.length() > 2 && v.regionMatches(true, 0, "x-", 0, 2)) {
            /* Remove the "x-" prefix (e.g. "x-gzip"). */
            v = v.substring(2);
        }
        return valueOf((v != null ? v.toLowerCase(Locale.ROOT) : null));
    }

    /**
     * Indicates if the encoding is known by the application and correctly supported.
     * 
     * @return true if the encoding is correctly supported.
     */
    public boolean isSupported() {
        return _supported;
    }
}
