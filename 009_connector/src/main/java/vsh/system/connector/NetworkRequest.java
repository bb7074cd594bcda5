/*
 * Builds one HTTP call against a driver's connector endpoint, collects its headers and a buffered
 * body, then runs it through a cache-aware path. The constructor checks the method and the
 * relative URI and resolves the absolute URI from the driver's connector URI. Headers and
 * conditional times can change only until a cache key is assigned. execute() asks the driver's
 * cache first, may turn the call into a conditional GET, and falls back to a cached copy when the
 * network fails. The same object serves HttpClient as the HttpEntity, whose content is the
 * buffered body.
 */
package vsh.system.connector;

import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;

public final class NetworkRequest extends NetworkBuffer implements INetworkRequest, HttpEntity {

    private final NetworkDriver _driver;
    private final String        _method;
    /**
     * The driver's connector URI joined with the relative URI; used for cache invalidation,
     * toString and getUri.
     */
    private final URI           _absoluteUri;
    /**
     * The URI as the caller passed it, guaranteed to start with '/' and to have no host.
     */
    private final URI           _relativeUri;

    /**
     * setHeader keeps at most one entry per name, compared without regard to case; the two
     * conditional date headers are never stored here but held as longs below.
     */
    private List<Header>     _rqHeaders;
    /**
     * Stream handed out by getRequestStream, kept so that repeat calls return the same gzip
     * wrapper; reset by close().
     */
    private OutputStream     _rqStream;
    /**
     * Starts from the platform default and is switched off as soon as the caller sets
     * Accept-Encoding.
     */
    private boolean          _autoCompressEnabled;
    /**
     * Zero means unset; this field and _ifUnmodifiedSince are mutually exclusive, and execute()
     * may overwrite this one with a cached Last-Modified time.
     */
    private long             _ifModifiedSince;
    private long             _ifUnmodifiedSince;
    /**
     * Once assigned it freezes headers and conditional times, because the key was derived from
     * them.
     */
    private NetworkCacheKey  _cacheKey;

    private boolean _closed;

    /**
     * @param uri the connector URI, relative to the driver's endpoint and starting with '/'
     * @throws IOException if the method or the URI is unsupported
     */
    NetworkRequest(NetworkDriver driver, String method, String uri) throws IOException {
        super(driver.getPlatformService());

        // The method must be one of the driver's supported HTTP method names.
        if (!NetworkDriver.HTTP_METHOD_NAMES.contains(method)) {
            throw new IOException("Network driver cannot execute HTTP method: " + method);
        }
        // A null, empty or not slash-led URI is rejected before any parsing.
        if (Convert.isNullOrEmpty(uri) || uri.charAt(0) != '/') {
            throw new IOException("Network driver cannot call connector URI: " + uri);
        }

        _closed = false; //open

        try {
            _relativeUri = URI.create(uri);
        } catch (RuntimeException e) {
            throw new IOException("Invalid connector URI: " + uri, e);
        }
        // A leading slash alone is not enough: "//host/x" parses with a host, so it is rejected
        // here.
        if (_relativeUri.getHost() != null) {
            throw new IOException("Connector URI must be relative to endpoint, was: " + uri);
        }

        // The leading slash is dropped and the rest appended as is, so a connector URI "X/" plus
        // "/items" gives "X/items".
        if (uri.length() > 1) {
            uri = driver.getConnectorUri() + uri.substring(1);
        }
        else {
            uri = driver.getConnectorUri(); //special case: the URI is just "/"
        }
        _absoluteUri = URI.create(uri);

        PlatformService ps = driver.getPlatformService();
        _driver = driver;
        _method = method.intern();
        _rqHeaders = new ArrayList<Header>(8);
        _rqStream = null;
        _autoCompressEnabled = ps.isDefaultDataAutoCompress();
        _ifModifiedSince = 0;
        _ifUnmodifiedSince = 0;
        _cacheKey = null;
    }


    /**
     * Returns "METHOD [headers] uri" for the request.
     * @return a log-friendly "toString".
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(128)
            .append(_method)
            .append(' ')
            .append('[')
            ;
        final int initialSize = s.length();
        if (_ifModifiedSince > 0) {
            if (s.length() > initialSize) {
                s.append(';').append(' ');
            }
            s.append("If-Modified-Since")
                .append(':').append(' ')
                .append(rfc1123().format(_ifModifiedSince))
                ;
        }
        if (_ifUnmodifiedSince > 0) {
            if (s.length() > initialSize) {
                s.append(';').append(' ');
            }
            s.append("If-Unmodified-Since")
                .append(':').append(' ')
                .append(rfc1123().format(_ifUnmodifiedSince))
                ;
        }
        // add minimal header(s) influencing effective URI and caching
        for (Header header : _rqHeaders) {
            final String headerName = header.getName();
            // Only headers whose names match an Accept variant known to the cache key are shown,
            // keeping the log line short.
            for (String acceptHeader : NetworkCacheKey.ACCEPT_VARIANTS) {
                if (acceptHeader.equalsIgnoreCase(headerName)) {
                    if (s.length() > initialSize) {
                        s.append(';').append(' ');
                    }
                    s.append(headerName).append(':').append(' ')
                        .append(header.getValue())
                        ;
                }
            }
        }
        return s
            .append(']').append(' ')
            .append(_absoluteUri)
            .toString();
    }

    NetworkDriver getDriver() {
        return _driver;
    }

    @Override
    public String getHttpMethod() {
        return _method;
    }

    @Override
    public URI getUri() {
        return _absoluteUri;
    }

    URI getRelativeUri() {
        return _relativeUri;
    }

    @Override
    public void close() {
        _closed = true;
        _rqStream = null;
        // Releases the body buffer as well, so the entity content is gone after close.
        dropBuffer();
    }

    @Override
    public boolean isClosed() {
        return _closed;
    }


    NetworkCacheKey getCacheKey() {
        return _cacheKey;
    }

    /**
     * The cache key should be set to prevent further request header modifications.
     */
    void setCacheKey(NetworkCacheKey cacheKey) {
        if (cacheKey == null) {
            throw new NullPointerException("cacheKey");
        }
        // The key may be set only once; a second call fails even with an equal key.
        if (_cacheKey != null) {
            throw new IllegalStateException("Cache key already assigned.");
        }
        _cacheKey = cacheKey;
    }

    /**
     * Only POST, PUT and DELETE requests can contain an entity.
     * @return the message body stream, gzip-compressed if the Content-Encoding header asks for it
     * @throws IOException if the method cannot contain an entity or the Content-Encoding is unsupported
     */
    @Override
    public OutputStream getRequestStream() throws IOException {
        // Only POST, PUT and DELETE get a body stream; any other method fails before a buffer
        // stream is opened.
        if (!IHttpServiceCall.HTTP_METHOD_POST.equals(_method)
        && !IHttpServiceCall.HTTP_METHOD_PUT.equals(_method)
        && !IHttpServiceCall.HTTP_METHOD_DELETE.equals(_method)) {
            throw new IOException("HTTP " + _method + " request cannot contain an entity.");
        }
        // Content-Encoding is read only on the first call, so it must be set before then; later
        // header changes don't rewrap the stream.
        if (_rqStream != null) {
            return _rqStream;
        }
        OutputStream stream = getOutputStream();
        final String contentEncoding = ConnectorIO.firstHeaderValue(_rqHeaders, "Content-Encoding");
        if (null != contentEncoding) {
            // The match is exact and case-sensitive: "GZIP" or "deflate" is rejected.
            if (!contentEncoding.equals("gzip")) {
                throw new IOException("Unsupported Content-Encoding: " + contentEncoding);
            }
            // The gzip trailer is written only when this stream is closed, so the caller must
            // close it before the body length is final.
            stream = new GZIPOutputStream(stream);
        }
        _rqStream = stream;
        return stream;
    }


    /**
     * @param headerName the name of the header
     * @return the matching headers from the request
     */
    public List<Header> getHeader(String headerName) {
        return ConnectorIO.findHeaders(_rqHeaders, headerName);
    }

    private void checkCanModifyHeaders() {
        final NetworkCacheKey cacheKey = _cacheKey;
        if (cacheKey != null) {
            throw new IllegalStateException(
                "The request has been assigned a cache key, no further modifications allowed: " + cacheKey
                );
        }
    }

    @Override
    public void setHeader(String name, String value) {
        checkCanModifyHeaders();

        if (Convert.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("Header name must not be empty.");
        }
        // Only these exact spellings are sent to the typed setters.
        if ("If-Modified-Since".equals(name)) {
            throw new UnsupportedOperationException("Use method: setIfModifiedSince(time:long)");
        }
        if ("If-Unmodified-Since".equals(name)) {
            throw new UnsupportedOperationException("Use method: setIfUnmodifiedSince(time:long)");
        }
        // Any explicit Accept-Encoding value, even an empty one, turns auto-compress off.
        if ("Accept-Encoding".equalsIgnoreCase(name)) {
            _autoCompressEnabled = false;
        }
        // Drops every earlier header with the same name, ignoring case, so the new value replaces
        // rather than adds.
        if (!_rqHeaders.isEmpty()) {
            for (Iterator<Header> it = _rqHeaders.iterator(); it.hasNext();) {
                final Header h = it.next();
                if (name.equalsIgnoreCase(h.getName())) {
                    it.remove();
                }

            }
        }
        _rqHeaders.add(new BasicHeader(name, value));
    }

    /**
     * Applies the headers that have been added for this request into the given HttpClient instance.
     */
    void applyHeaders(HttpClientRequest hcReq) {
        // No-op for a null request or no headers; the conditional date fields are not applied
        // here.
        if (_rqHeaders.isEmpty() || hcReq == null) {
            return;
        }
        for (Header header : _rqHeaders) {
            hcReq.setHeader(header);
        }
    }

    @Override
    public void setDateHeader(String name, long value) {
        // Formatted as an RFC 1123 date; since it goes through setHeader, the two conditional
        // header names are still refused.
        setHeader(name, rfc1123().format(new Date(value)));
    }

    @Override
    public void setIntHeader(String name, int value) {
        setHeader(name, Integer.toString(value));
    }

    private void verifyFutureTime(String headerName, long time) {
        // A future time is allowed; it only triggers a warning, and only when debug logging is on.
        if (time > System.currentTimeMillis()) {
            final Logger log = _driver.getPlatformService().getLogger();
            if (log.isDebugEnabled()) {
                log.warn("Header \"" + headerName + "\" defined as future date: " + rfc1123().format(time));
            }
        }
    }

    @Override
    public long getIfModifiedSince() {
        return _ifModifiedSince;
    }

    @Override
    public void setIfModifiedSince(long time) {
        checkCanModifyHeaders();

        // Zero is accepted and leaves the value unset, which then allows If-Unmodified-Since to be
        // set.
        if (time < 0) {
            throw new IllegalArgumentException("time must be non-negative");
        }
        // Refused while the other conditional time is set, e.g. after setIfUnmodifiedSince(1000)
        // this call throws.
        if (_ifUnmodifiedSince > 0) {
            throw new UnsupportedOperationException(String.format("Headers \"%s\" and \"%s\" are mutually-exclusive.",
                "If-Modified-Since", "If-Unmodified-Since"));
        }
        verifyFutureTime("If-Modified-Since", time);
        _ifModifiedSince = time;
    }

    @Override
    public long getIfUnmodifiedSince() {
        return _ifUnmodifiedSince;
    }

    @Override
    public boolean isAutoCompressEnabled() {
        return _autoCompressEnabled;
    }

    @Override
    public void setAutoCompressEnabled(boolean enabled) {
        _autoCompressEnabled = enabled;
    }

    @Override
    public void setIfUnmodifiedSince(long time) {
        checkCanModifyHeaders();

        if (time < 0) {
            throw new IllegalArgumentException("time must be non-negative");
        }
        if (_ifModifiedSince > 0) {
            throw new UnsupportedOperationException(String.format("Headers \"%s\" and \"%s\" are mutually-exclusive.",
                "If-Modified-Since", "If-Unmodified-Since"));
        }
        verifyFutureTime("If-Unmodified-Since", time);
        _ifUnmodifiedSince = time;
    }



    @Override
    public INetworkResponse execute() throws IOException {
        final Logger log = _driver.getPlatformService().getLogger();
        final boolean debugEnabled = log.isDebugEnabled();
        // Trace output is used only when debug is also on.
        final boolean traceEnabled = debugEnabled && log.isTraceEnabled();

        final boolean isGet = _method.equals(IHttpServiceCall.HTTP_METHOD_GET);
        final boolean isHead = !isGet && _method.equals(IHttpServiceCall.HTTP_METHOD_HEAD); //optimize string compare
        final NetworkDriver driver = _driver;
        // The driver decides whether this request may use the cache; the cache is fetched only in
        // that case.
        final boolean cacheable = driver.isCacheable(this);
        final INetworkCache cache = cacheable ? driver.getCache() : null;
        // Records whether the caller asked for a conditional GET, before the code below may set
        // _ifModifiedSince itself.
        final boolean rqConditionalGet = isGet && _ifModifiedSince > 0;
        boolean doConditionalGet = cacheable && rqConditionalGet;

        // A mutating request on a cacheable URI invalidates the entry for that URI, so a later GET
        // refetches it.
        if (!cacheable && !isHead && !isGet && driver.isCacheable(_absoluteUri)) {
            // non-cacheable mutator request, force update of the affected cache entries
            driver.getCache().invalidate(_absoluteUri.toString());
        }

        // A null result is handled as a cache miss.
        INetworkResponse mem = (cacheable ? cache.execute(this) : null);
        if (mem instanceof CachedResponse) {
            long ctime = System.currentTimeMillis(); // request time
            long xtime = mem.getExpires();
            // The caller's conditional GET on an entry still fresh is answered from the cache:
            // with ctime 1000 and expires 2000 no network call is made.
            if (doConditionalGet && xtime > ctime) {
                // resource has not expired yet, skip sending the conditional GET, use cached response
                ((CachedResponse)mem).notModified();
                doConditionalGet = false;
                if (traceEnabled) {
                    log.trace(String.format("Cache hit: not expired, so skip conditional GET (%s: %s): %s",
                        "Expires", rfc1123().format(xtime), this));
                }
            }
            else if (!doConditionalGet && xtime < ctime) {
                // resource has expired, attempt conditional GET based on the cached modification time
                assert IHttpServiceCall.HTTP_METHOD_GET.equals(_method): "trying conditional GET, did not expect " + _method;
                // With Last-Modified 500 and no conditional time set, _ifModifiedSince becomes 500
                // and the call revalidates; a zero Last-Modified never passes, so the stale entry
                // is served as is.
                long mtime = mem.getLastModified();
                if (mtime > _ifModifiedSince && _ifUnmodifiedSince == 0) {
                    _ifModifiedSince = mtime;
                    doConditionalGet = true;
                    if (traceEnabled) {
                        log.trace(String.format("Cache hit: expired, so forcing conditional GET (%s: %s; %s: %s): %s",
                            "Last-Modified", rfc1123().format(mtime),
                            "Expires", rfc1123().format(xtime),
                            this));
                    }
                }
            }
        }
        // A hit that needs no revalidation is returned wrapped, without any network call.
        if (mem != null && !doConditionalGet) {
            // cache hit: use previously downloaded resource (cached)
            if (traceEnabled) {
                log.debug("Using cached resource (did not revalidate against remote resource).");
            }
            return asCachedResponse(mem);
        }
        if (cacheable && traceEnabled) {
            if (mem == null) {
                log.trace("Cache miss: " + this);
            }
            else {
                log.trace("Cache hit (before conditional GET): " + this);
            }
        }

        INetworkResponse net;
        try {
            net = driver.execute(this);
            // A cached entry reaching here means a conditional GET was sent, so the response can
            // refresh the entry.
            if (mem instanceof CachedResponse) {
                // this request was a conditional GET and can update the cache entry
                assert doConditionalGet;
                CachedResponse cacheEntry = (CachedResponse)mem;
                // An expired entry takes its new expiry from this response's Expires header.
                if (cacheEntry.isExpired()) {
                    long expiryTime = net.getExpires();
                    String expiryHeader = net.getFirstHeaderValue("Expires");
                    cacheEntry.extendValidity(expiryTime, expiryHeader);
                }
                // The entry is marked not modified only when the caller's own conditional GET got
                // 304.
                if (rqConditionalGet && 304 == net.getStatusCode()) {
                    cacheEntry.notModified();
                }
            }
        }
        catch (IOException e) {
            // Without a cached entry the network error propagates; with one, the stale copy is
            // returned.
            if (mem == null) {
                throw e; // no cached resource, propagate and fail
            }
            final String msg = "Using cached resource (network error); " + e;
            if (debugEnabled) {
                log.warn(msg, e);
            }
            else {
                log.warn(msg);
            }
            return asCachedResponse(mem);
        }

        // note: don't check for 304 status before the updates to the cache entry!
        final int statusCode = net.getStatusLine().getStatusCode();
        // A 304 after revalidation means the cached body is current and is returned in place of
        // the empty network reply.
        if (doConditionalGet && mem != null && 304 == statusCode) {
            // cache hit: remote resource has not been modified
            if (traceEnabled) {
                log.trace("Using cached resource (remote resource not modified).");
            }
            return asCachedResponse(mem);
        }
        // cache miss
        assert net != null: "network driver should throw exception, not return null";
        return net;
    }

    private INetworkResponse asCachedResponse(INetworkResponse impl) {
        // Only a plain NetworkResponse is wrapped; any other response, such as a CachedResponse,
        // is returned unchanged.
        return impl instanceof NetworkResponse ? new CachedResponse(_driver, (NetworkResponse)impl) : impl;
    }


    // -----------------------------------------------------------------------------------------------------------------
    // NetworkRequest implements org.apache.http.HttpEntity
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isChunked() {
        return false; // we know the length in advance so we can use the Content-Length header
    }

    @Override
    public long getContentLength() {
        // Content-Length is the buffer's current size, so the body must be fully written, and a
        // gzip stream closed, before sending.
        return getCurrentBufferSize();
    }

    @Override
    public Header getContentType() {
        return ConnectorIO.firstHeader(_rqHeaders, "Content-Type");
    }

    @Override
    public Header getContentEncoding() {
        return ConnectorIO.firstHeader(_rqHeaders, "Content-Encoding");
    }


    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        return getInputStream();
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        if (outstream == null) {
            throw new IOException("Cannot write to null stream.");
        }
        InputStream content = null;
        try {
            content = getContent();
            IOUtils.copy(content, outstream);
        }
        finally {
            // Closes both the content and the target stream, including the one passed in by the
            // caller.
            ConnectorIO.close(content, outstream);
        }
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    @Deprecated
    public void consumeContent() throws IOException {
        // nothing to consume
    }


}
