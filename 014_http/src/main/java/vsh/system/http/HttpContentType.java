package vsh.system.http;

import fr.alnetix.jalvelix.api.fs.IMediaType;
import fr.alnetix.jalvelix.api.http.IContentType;

import java.nio.charset.Charset;

/**
 * Default implementation of {@link IContentType}.
 */
public class HttpContentType implements IContentType {

    /** Type attribute. */
    private final IMediaType _mediaType;
    /** Character encoding attribute, may be <code>null</code>. */
    final private Charset _charset;

    /**
     * Initializes a new instance.
     * 
     * @param mediaType associated media type.
     */
    HttpContentType(final IMediaType mediaType) {
        this(mediaType, (Charset) null);
    }

    /**
     * Initializes a new instance.
     * 
     * @param mediaType associated media type.
     * @param encoding character encoding label.
     */
    HttpContentType(final IMediaType mediaType, final String encoding) {
        this(mediaType, (encoding != null ? Charset.forName(encoding) : null));
    }

    /**
     * Initializes a new instance.
     * 
     * @param mediaType associated media type.
     * @param encoding character encoding.
     */
    HttpContentType(final IMediaType mediaType, final Charset encoding) {
        if (mediaType == null) {
            throw new IllegalArgumentException("Media type must not be null.");
        }
        if (encoding != null && !mediaType.isText() && !mediaType.isApplication()) {
            throw new IllegalArgumentException(String.format("Expected a specific subtype of text/* or application/* "
                    + "(was \"%s\") when character encoding is not null (was \"%s\").", mediaType, encoding));
        }
        _mediaType = mediaType;
        _charset = encoding;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasCharset() {
        return _charset != null;
    }

    /** {@inheritDoc} */
    @Override
    public Charset getCharset() {
        return _charset;
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return _mediaType.getType();
    }

    /** {@inheritDoc} */
    @Override
    public String getSubtype() {
        return _mediaType.getSubtype();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAnyType() {
        return _mediaType.isAnyType();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAnySubtype() {
        return _mediaType.isAnySubtype();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isText() {
        return _mediaType.isText();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isApplication() {
        return _mediaType.isApplication();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isImage() {
        return _mediaType.isImage();
    }

    /** {@inheritDoc} */
    @Override
    public String toString(final String encoding) {
        return _mediaType.toString(encoding);
    }

    /** {@inheritDoc} */
    @Override
    public String toString(final Charset encoding) {
        return _mediaType.toString(encoding);
    }

    @Override
    public int hashCode() {
        return _mediaType.hashCode() ^ (_charset != null ? _charset.hashCode() : 0);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        final HttpContentType x = (HttpContentType) obj;
        if (_charset == null && x._charset == null) {
            /* Neither defines a charset, compare media types only. */
            return _mediaType.equals(x._mediaType);
        } else {
            /* Both media type and charset must match. */
            return _mediaType.equals(x._mediaType) && null != _charset && null != x._charset
                    && _charset.equals(x._charset);
        }
    }

    @Override
    public String toString() {
        return _charset != null ? toString(_charset) : _mediaType.toString();
    }
}
