package vsh.system.http;

import fr.alnetix.jalvelix.api.http.ICookie;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.Cookie;

/**
 * HTTP cookie service call attributes.
 */
public class HttpCookie implements ICookie {
    private final String _name;

    private volatile String _value;

    private volatile URI _path;

    private volatile String _domain;

    private volatile int _maxAge;

    private volatile boolean _httpOnly;

    private volatile boolean _secure;

    private volatile boolean _modifiable;

    /**
     * Initializes a new (read-only) HTTP cookie instance using the specified servlet cookie.
     * 
     * @param servletCookie source cookie instance.
     */
    HttpCookie(final Cookie servletCookie) {
        /* Creates a read-only instance. */
        this(servletCookie, false);
    }

    /**
     * Initializes a new {@link HttpCookie} instance with the specified name and value.
     * 
     * @param name cookie name.
     * @param value cookie value.
     */
    HttpCookie(final String name, final String value) {
        this(new Cookie(name, value), true);
        setSecure(false);
        setHttpOnly(false);
    }

    private HttpCookie(final Cookie cookie, final boolean modifiable) {
        super();
        assert cookie != null;
        _name = cookie.getName();
        _value = cookie.getValue();
        _modifiable = true;
        {
            final String path = cookie.getPath();
            if (path != null) {
                try {
                    setPath(new URI(cookie.getPath()));
                } catch (final URISyntaxException e) {
                    // A malformed cookie path is ignored.
                }
            }
        }
        setHttpOnly(cookie.isHttpOnly());
        setSecure(cookie.getSecure());
        setDomain(cookie.getDomain());
        setMaxAge(cookie.getMaxAge());
        _modifiable = modifiable;
    }

    /**
     * Converts to a servlet {@link Cookie} instance; this instance becomes read-only.
     * 
     * @return the servlet cookie instance.
     */
    Cookie toCookie() {
        _modifiable = false;
        final URI path = _path;
        final String domain = _domain;
        final Cookie cookie = new Cookie(_name, _value);
        cookie.setPath((path != null ? path.toString() : null));
        if (domain != null) {
            cookie.setDomain(domain);
        }
        cookie.setHttpOnly(_httpOnly);
        cookie.setSecure(_secure);
        cookie.setMaxAge(_maxAge);
        return cookie;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return _name;
    }

    /** {@inheritDoc} */
    @Override
    public String getValue() {
        return _value;
    }

    /** {@inheritDoc} */
    @Override
    public URI getPath() {
        return _path;
    }

    /** {@inheritDoc} */
    @Override
    public String getDomain() {
        return _domain;
    }

    /** {@inheritDoc} */
    @Override
    public int getMaxAge() {
        return _maxAge;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isHttpOnly() {
        return _httpOnly;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSecure() {
        return _secure;
    }

    private void checkModifiable() {
        if (!_modifiable) {
            throw new IllegalStateException("Cookie \"" + _name + "\" cannot modified.");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setValue(final String value) {
        checkModifiable();
        _value = (value != null ? value : "");
    }

    /** {@inheritDoc} */
    @Override
    public void setPath(final URI cookiePath) {
        checkModifiable();
        _path = cookiePath;
    }

    /** {@inheritDoc} */
    @Override
    public void setDomain(final String cookieDomain) {
        checkModifiable();
        _domain = cookieDomain;
    }

    /** {@inheritDoc} */
    @Override
    public void setMaxAge(final int maxAgeInSeconds) {
        checkModifiable();
        /* NB: values less than -1 are clamped to -1. */
        _maxAge = Math.max(maxAgeInSeconds, -1);
    }

    /** {@inheritDoc} */
    @Override
    public void setHttpOnly(final boolean httpOnly) {
        checkModifiable();
        _httpOnly = httpOnly;
    }

    /** {@inheritDoc} */
    @Override
    public void setSecure(final boolean requiresSecureProtocol) {
        checkModifiable();
        _secure = requiresSecureProtocol;
    }

    @Override
    public String toString() {
        return String.format("HttpCookie[name:=\"%s\",value:=\"%s\",maxAge:=%s,domain:=%s,path:=%s,secure:=%b]", _name,
                _value, _maxAge, _domain, _path, _secure);
    }
}
