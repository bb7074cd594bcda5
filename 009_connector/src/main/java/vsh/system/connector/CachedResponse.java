/*
 * Wraps a response held in the connector's cache so it can be served again with two changes: a
 * merged Via header that adds this server and the cache as hops, and an optional 304 status set
 * through notModified. Body, dates, expiry and the original status line come from the wrapped
 * NetworkResponse. The Via facade is built lazily, only when a lookup names Via or toString runs,
 * and getAllHeaders returns the rebuilt list only after that. close marks this wrapper and closes
 * the cached response once; unwrap hands back the cached object itself.
 */
package vsh.system.connector;

import fr.alnetix.jalvelix.api.http.IHttpEndPoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;

public class CachedResponse implements INetworkResponse {

    //--------------------------------------------------------------------------
    // members
    //--------------------------------------------------------------------------

    private final NetworkDriver _driver;
    /**
     * The cached response being re-served; most reads delegate to it unchanged.
     */
    private final NetworkResponse _cached;

    /**
     * Null until maybeBuildFacade runs for a Via lookup; after that it holds the cached headers
     * without Via plus one merged Via header.
     */
    private List<Header> _facadeHeaders;
    private String _facadeVia;
    /**
     * Once true it stays true; see notModified.
     */
    private boolean _overrideNotModified;
    private boolean _closed;

    //--------------------------------------------------------------------------
    // constructor
    //--------------------------------------------------------------------------

    CachedResponse(final NetworkDriver driver, final NetworkResponse cached) {
        assert (null != driver) : "required network driver";
        assert (null != cached) : "required network response from cache";
        _overrideNotModified = false;
        _closed = false;
        _driver = driver;
        _cached = cached;
        _facadeHeaders = null;
        _facadeVia = null;
    }

    @Override
    public String toString() {
        // Forces the Via facade to be built so that _facadeVia is set for the output below.
        maybeBuildFacade("Via");
        final StatusLine statusLine = getStatusLine();
        return String.format("%d (%d %s) | %d | %s %s | %s: %s",
                getStatusCode(),
                statusLine.getStatusCode(),
                statusLine.getReasonPhrase(),
                _cached.getCurrentBufferSize(),
                _cached.getMethod(),
                _cached.getUri(),
                "Via",
                _facadeVia);
    }

    //--------------------------------------------------------------------------
    // convert to truly cached response
    //--------------------------------------------------------------------------

    NetworkResponse unwrap() {
        return _cached;
    }

    //--------------------------------------------------------------------------
    // headers
    //--------------------------------------------------------------------------

    private void maybeBuildFacade(String headerName) {
        // Built at most once; later calls find _facadeHeaders set and return at once, whatever
        // header is asked for.
        if (_facadeHeaders == null) {
            // Lookups of other headers, and the null passed by getAllHeaders, leave the facade
            // unbuilt and fall through to the cached headers.
            if (headerName == null || !"Via".equalsIgnoreCase(headerName)) {
                return;
            }
            List<Header> originalHeaders = _cached.getAllHeaders();
            ArrayList<Header> all = new ArrayList<>(originalHeaders.size() + 1);
            List<String> via = new ArrayList<>(4);
            // cull Via headers
            for (final Header h : originalHeaders) {
                if (!"Via".equalsIgnoreCase(h.getName())) {
                    all.add(h);
                } else {
                    // Each Via header may list several hops; they are split, trimmed, lowercased
                    // and de-duplicated, keeping the order in which they were first seen.
                    String[] split = ConnectorIO.REGEX_COMMA.split(h.getValue());
                    for (String v : split) {
                        v = v.trim().toLowerCase();
                        if (v.length() > 0 && !via.contains(v)) {
                            via.add(v);
                        }
                    }
                }
            }
            // add new Via header
            IHttpEndPoint serverEndPoint = _driver.getPlatformService().getConfigService().getServerEndPoint();
            // The server's own host is added as "1.1 <host>" unless that hop is already listed;
            // with no configured end point or an empty host name this step is skipped.
            if (serverEndPoint != null) {
                String viaThis = serverEndPoint.getHostName();
                if (viaThis != null && !viaThis.isEmpty()) {
                    viaThis = "1.1 " + viaThis.toLowerCase(Locale.ROOT);
                    if (!via.contains(viaThis)) {
                        via.add(viaThis);
                    }
                }
            }
            // The cache hop is appended last on every build. Example: cached "1.1 Proxy, 1.1
            // proxy" and host "Node1" give "1.1 proxy, 1.1 node1, 1.1 cache.vsh".
            via.add("1.1 cache.vsh");
            // format
            StringBuilder value = new StringBuilder(64);
            for (final Iterator<String> it = via.iterator(); it.hasNext();) {
                value.append(it.next());
                if (it.hasNext()) {
                    value.append(',').append(' ');
                }
            }
            value.trimToSize();
            _facadeVia = value.toString();
            // The merged header goes after all other headers, so it ends up last in the facade
            // list.
            all.add(new BasicHeader("Via", _facadeVia));
            all.trimToSize();
            _facadeHeaders = all;
        }
    }

    @Override
    public List<Header> getAllHeaders() {
        maybeBuildFacade(null);
        // Returns the cached list unless a Via lookup or toString has already built the facade.
        return (_facadeHeaders != null) ? (_facadeHeaders) : (_cached.getAllHeaders());
    }

    @Override
    public List<Header> getHeader(String headerName) {
        maybeBuildFacade(headerName);
        return (_facadeHeaders != null)
                ? (ConnectorIO.findHeaders(_facadeHeaders, headerName))
                : _cached.getHeader(headerName);
    }

    @Override
    public Header getFirstHeader(String headerName) {
        maybeBuildFacade(headerName);
        return (_facadeHeaders != null)
                ? (ConnectorIO.firstHeader(_facadeHeaders, headerName))
                : (_cached.getFirstHeader(headerName));
    }

    @Override
    public String getFirstHeaderValue(String headerName) {
        maybeBuildFacade(headerName);
        return (_facadeHeaders != null)
                ? (ConnectorIO.firstHeaderValue(_facadeHeaders, headerName))
                : (_cached.getFirstHeaderValue(headerName));
    }

    //--------------------------------------------------------------------------
    // request info
    //--------------------------------------------------------------------------

    @Override
    public String getMethod() {
        return _cached.getMethod();
    }

    @Override
    public URI getUri() {
        return _cached.getUri();
    }

    /**
     * Allowed only when the cached status is 2xx: a cached 200 can be reported as 304, but a
     * cached 404 throws IOException. Repeat calls after a success do nothing.
     */
    void notModified() throws IOException {
        if (!_overrideNotModified) {
            final int cachedStatusCode = _cached.getStatusCode();
            if (cachedStatusCode < 200 || cachedStatusCode >= 300) {
                throw new IOException("Cannot override HTTP " + cachedStatusCode + " with NOT MODIFIED.");
            } else {
                _overrideNotModified = true;
            }
        }
    }

    @Override
    public int getStatusCode() {
        // "304 Not Modified" is only set through notModified(); the cached response keeps its own status.
        return _overrideNotModified
                ? HttpStatus.SC_NOT_MODIFIED
                : _cached.getStatusCode();
    }

    @Override
    public StatusLine getStatusLine() {
        return _cached.getStatusLine();
    }

    @Override
    public Date getDateHeader(final String headerName) {
        return _cached.getDateHeader(headerName);
    }

    @Override
    public Long getLongHeader(String headerName) {
        return _cached.getLongHeader(headerName);
    }

    @Override
    public long getLastModified() {
        return _cached.getLastModified();
    }

    @Override
    public long getExpires() {
        return _cached.getExpires();
    }

    @Override
    public boolean isExpired() {
        return _cached.isExpired();
    }

    void extendValidity(final long expiryTime, final String expiryHeader) {
        // Changes the expiry on the wrapped cached response itself, not on this wrapper.
        _cached.extendValidity(expiryTime, expiryHeader);
    }

    //--------------------------------------------------------------------------
    // content
    //--------------------------------------------------------------------------

    @Override
    public InputStream getContent() throws IOException {
        // The check receives this wrapper, which reports 304 after notModified rather than the
        // cached status.
        NetworkResponse.checkContentStatus(this);
        return _cached.getContent();
    }

    @Override
    public void writeTo(final OutputStream stream, final boolean close) throws IOException {
        // Delegates straight to the cached response, without the status check that getContent
        // makes.
        _cached.writeTo(stream, close);
    }

    //--------------------------------------------------------------------------
    // close
    //--------------------------------------------------------------------------

    @Override
    public void close() throws IOException {
        // Idempotent: the cached response is closed only on the first call.
        if (_closed) {
            return;
        } else {
            _closed = true;
            _cached.close();
        }
    }

    @Override
    public boolean isClosed() {
        return _closed;
    }

}
