/*
 * Wraps one HTTP response from the connector's network driver. Status line and headers are copied
 * once, when the object is built, and the constructor also decides whether the response may be
 * cached. A cacheable response has its whole body copied into the inherited buffer so the content
 * can be read again later. Otherwise the body stays on the live entity, wrapped in ContentStream,
 * and can be read once. getContent and writeTo read from whichever source exists, decoding gzip,
 * while close and evicted release the stream, entity and buffer in step with the driver's cache.
 */
package vsh.system.connector;

import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

public final class NetworkResponse
    extends NetworkBuffer
    implements INetworkResponse
{
    private final NetworkDriver _driver;

    private final StatusLine _statusLine;

    private final String _rqMethod;

    private final URI _absoluteUri;

    private final URI _relativeUri;

    private final NetworkCacheKey _cacheKey;

    private final boolean _rsCacheable;

    /**
     * Volatile and replaced as a whole, never edited in place, so a reader always gets one
     * complete unmodifiable list even while extendValidity publishes a new one.
     */
    private volatile List<Header> _rsHeaders;

    /**
     * Epoch milliseconds from the latest valid Expires header, or 0 when none parsed; after
     * construction it changes only inside extendValidity, under _lock.
     */
    private long _expiresTime;

    /**
     * Epoch milliseconds from the latest valid Last-Modified header, or 0 when none parsed.
     */
    private long _lastModTime;

    private final Object _lock;

    /**
     * Set only for non-cacheable responses with a body, and held until close so the entity can be
     * consumed then.
     */
    private HttpEntity _contentEntity;

    /**
     * Live body stream for non-cacheable responses; null when the body was buffered, was absent,
     * or after ContentStream.close, which clears this field.
     */
    private InputStream _contentStream;

    private boolean _closed;

    NetworkResponse(final HttpClientRequest rq, final HttpResponse rs)
        throws IOException
    {
        super(rq.getNetworkRequest().getDriver().getPlatformService());

        if (null == rs) {
            throw new NullPointerException("HttpResponse");
        }

        _lock = new Object();
        _closed = false;

        _driver = rq.getNetworkRequest().getDriver();

        Object statusLine = rs.getStatusLine();
        if (null == statusLine) {
            throw new NullPointerException("StatusLine");
        }
        // Any other StatusLine implementation is copied into a new BasicStatusLine with the same
        // protocol version, code and reason phrase.
        if (!BasicStatusLine.class.equals(statusLine.getClass())) {
            statusLine =
                new BasicStatusLine(((StatusLine) statusLine).getProtocolVersion(),
                    ((StatusLine) statusLine).getStatusCode(),
                    ((StatusLine) statusLine).getReasonPhrase());
        }
        _statusLine = (StatusLine) statusLine;

        _expiresTime = 0;
        _lastModTime = 0;

        final Header[] headerArray = rs.getAllHeaders();
        // A null header array counts as zero headers and yields the shared empty list; null
        // entries inside the array are skipped.
        final int headerCount = (headerArray != null ? headerArray.length : 0);
        final List<Header> headerList =
            (headerCount > 0 ? new ArrayList<Header>(headerCount)
                            : Collections.<Header> emptyList());
        if (headerCount > 0)
        {
            for (final Header h : headerArray)
            {
                if (h != null)
                {
                    final String name = h.getName();
                    final String value = h.getValue();
                    if (BasicHeader.class.equals(h.getClass()))
                    {
                        headerList.add(h);
                    }
                    else
                    {
                        // duplicate header and re-type as BasicHeader
                        headerList.add(new BasicHeader(name, value));
                    }

                    // keep the latest valid "Expires" and "Last-Modified" values
                    if ("Expires".equalsIgnoreCase(name))
                    {
                        try
                        {
                            // Parse failures are swallowed and leave the previous value, so
                            // Expires values of 5000, then an unparseable one, then 3000 (epoch
                            // millis) end as 5000.
                            _expiresTime =
                                Math.max(_expiresTime, DateUtils.parseDate(value)
                                    .getTime());
                        }
                        catch (final Exception ignore)
                        {
                        }
                    }
                    else if ("Last-Modified".equalsIgnoreCase(name))
                    {
                        try
                        {
                            _lastModTime =
                                Math.max(_lastModTime, DateUtils.parseDate(value)
                                    .getTime());
                        }
                        catch (final Exception ignore)
                        {
                        }
                    }
                }
            }
        }

        _rsHeaders = Collections.unmodifiableList(headerList);

        _rqMethod = rq.getMethod().intern();
        _absoluteUri = rq.getURI();
        _relativeUri = rq.getNetworkRequest().getRelativeUri();

        // Cacheable only when the request is cacheable, the status is in
        // NetworkCacheKey.CACHEABLE_STATUS, the request supplies a cache key, and no Cache-Control
        // header below forbids it.
        boolean rsCacheable =
            rq.isCacheable() &&
                NetworkCacheKey.CACHEABLE_STATUS.contains(((StatusLine) statusLine)
                    .getStatusCode());

        if (rsCacheable)
        {
            // _cacheKey keeps the request key even if Cache-Control later clears cacheability;
            // getCacheKey hides it then, while extendValidity still sees it.
            if ((_cacheKey = rq.getCacheKey()) == null) {
                rsCacheable = false;
            }
        }
        else {
            _cacheKey = null;
        }

        // Cache-Control is checked for every response still cacheable at this point. Matching is
        // on lowercase substrings, so "No-Store" and "private, no-cache" both count.
        if (rsCacheable)
        {
            // do not cache response if some no-cache indicator has been set
            for (final Header cc : getHeader("Cache-Control"))
            {
                String v = cc.getValue().toLowerCase(Locale.ROOT);
                if (v.contains("no-cache") || v.contains("no-store"))
                {
                    rsCacheable = false;
                    break;
                }
            }
        }

        _rsCacheable = rsCacheable;

        _contentEntity = null;
        _contentStream = null;

        // For HEAD and PUT the entity is ignored entirely, so such responses end with neither a
        // stream nor a buffer.
        boolean checkEntity =
            !IHttpServiceCall.HTTP_METHOD_HEAD.equals(_rqMethod) &&
                !IHttpServiceCall.HTTP_METHOD_PUT.equals(_rqMethod);

        boolean keepBuffer = false;
        if (checkEntity)
        {
            if (rsCacheable)
            {
                // The cacheable body is copied fully into the inherited buffer now. The finally
                // block closes both streams and consumes the entity whether or not the copy
                // succeeds, and a copy failure propagates out of the constructor.
                HttpEntity entity = rs.getEntity();
                InputStream source = null;
                OutputStream target = null;
                try
                {
                    if (entity != null)
                    {
                        keepBuffer = true;
                        source = entity.getContent();
                        target = getOutputStream();
                        org.apache.commons.io.IOUtils.copy(source, target);
                    }
                }
                finally
                {
                    ConnectorIO.close(source, target);
                    if (entity != null) {
                        EntityUtils.consumeQuietly(entity);
                    }
                }
            }
            else
            {

                // The non-cacheable body is left unread on the entity and exposed through
                // ContentStream, so it can be read at most once.
                _contentEntity = rs.getEntity();
                if (_contentEntity != null) {
                    _contentStream = new ContentStream(_contentEntity.getContent());
                }
            }
        }

        // The buffer is kept only when a cacheable entity was copied; every other path drops it,
        // leaving either streaming mode or no content at all.
        if (!keepBuffer)
        {
            dropBuffer();
            assert !isBuffering() : "did not expect buffering mode";
            assert _contentEntity == null || isStreaming() : "expected streaming mode unless no content entity";
        }
    }

    @Override
    public String toString()
    {
        // Renders code, reason phrase, current buffer size, method and absolute URI, e.g. "200 OK
        // | 512 | GET " followed by the URI.
        return String.format("%d %s | %d | %s %s",
            _statusLine.getStatusCode(), _statusLine.getReasonPhrase(),
            getCurrentBufferSize(), _rqMethod, _absoluteUri);
    }

    @Override
    public void close()
    {
        // The stream is closed before the entity is consumed. The buffer is dropped only when the
        // cache does not hold this response, so a cached response keeps its content after close.
        _closed = true;

        if (_contentStream != null)
        {
            ConnectorIO.close(_contentStream);
            _contentStream = null;
        }

        if (_contentEntity != null)
        {
            EntityUtils.consumeQuietly(_contentEntity);
            _contentEntity = null;
        }

        if (!_driver.getCache().isCached(this)) {
            // dispose of resources when this response is not cached
            dropBuffer();
        }
    }

    void evicted()
    {
        // Must run only after the cache has let go of this response; close then treats it as
        // uncached and drops the buffer, which the second assertion checks reached size zero.
        assert !_driver.getCache().isCached(this) : "cannot drop cached resources, the cache still refers to this network response";

        close();
        assert 0 == getCurrentBufferSize() : "cached resources must be disposed of";
    }

    @Override
    public boolean isClosed()
    {
        return _closed;
    }

    /**
     * Returns the network request method.
     * 
     * @return the method
     */

    @Override
    public String getMethod()
    {
        return _rqMethod;
    }

    /**
     * Returns the absolute network request URI.
     * 
     * @return the URI
     */

    @Override
    public URI getUri()
    {
        return _absoluteUri;
    }

    /**
     * Returns the relative network request URI (relative to driver endpoint path).
     * 
     * @return the URI
     */

    URI getRelativeUri()
    {
        return _relativeUri;
    }

    NetworkCacheKey getCacheKey()
    {
        // Null unless the response is cacheable, even when a request key was stored.
        return _rsCacheable ? _cacheKey : null;
    }

    /**
     * Returns whether the resource can be cached or not.
     * 
     * @return true if the response can be cached
     */

    boolean isCacheable()
    {
        return _rsCacheable;
    }

    /**
     * Returns whether the content is currently being streamed from the service call
     * rather than read from a buffer.
     * 
     * @return true if streaming
     */

    public boolean isStreaming()
    {
        return _contentStream != null;
    }

    /**
     * Returns the network response status code (same as {@link #getStatusLine()} code).
     * 
     * @return the status-line code
     */

    @Override
    public int getStatusCode()
    {
        return _statusLine.getStatusCode();
    }

    /**
     * Returns the response status line.
     * 
     * @return the HTTP status line
     */

    @Override
    public StatusLine getStatusLine()
    {
        return _statusLine;
    }

    /**
     * Returns the "Last-Modified" timestamp of content.
     * 
     * @return the last modified timestamp, or 0 if header was not specified, or was
     *         invalid
     */

    @Override
    public long getLastModified()
    {
        return _lastModTime;
    }

    /**
     * Returns the "Expires" timestamp.
     * 
     * @return the last expires timestamp
     */

    @Override
    public long getExpires()
    {
        // Read under _lock to pair with the check-and-update in extendValidity.
        synchronized (_lock) {
            return _expiresTime;
        }
    }

    /**
     * Returns whether the response has expired or not.
     * 
     * @return true if the response has expired, false otherwise.
     */

    @Override
    public boolean isExpired()
    {
        long ctime = System.currentTimeMillis();

        synchronized (_lock) {
            // Strictly earlier than now counts as expired. With _expiresTime 1000, it is expired
            // at now 1500 but not at now 1000. A response with no valid Expires header (0) is
            // expired until its validity is extended.
            return _expiresTime < ctime;
        }
    }

    void extendValidity(long expiryTime, String expiryHeader)
    {
        // Only a response built with a request cache key may be extended; any other throws.
        if (_cacheKey == null) {
            throw new UnsupportedOperationException(
                "Cannot extend validity for uncached resources.");
        }

        // Non-positive times are ignored without error.
        if (expiryTime <= 0) {
            return;
        }

        if (expiryHeader == null || expiryHeader.isEmpty())
        {
            // With no header text supplied, the Expires value is formatted from expiryTime in RFC
            // 1123 form using the driver's formatter.
            SimpleDateFormat df =
                NetworkDriver.createDateFormatter(NetworkDriver.HEADER_DATE_RFC1123);
            expiryHeader = df.format(new Date(expiryTime));
        }

        // extend expiry timestamp
        synchronized (_lock)
        {
            // Expiry only moves forward: with _expiresTime 2000, a call with 1500 changes nothing,
            // while one with 3000 sets it and rewrites the header.
            if (expiryTime <= _expiresTime) {
                return;
            }

            _expiresTime = expiryTime;

            Logger log = _platformSvc.getLogger();
            if (log.isTraceEnabled()) {
                log.trace("Cache: extended validity for " + _absoluteUri);
            }

            // replace "Expires" header
            boolean headerReplaced = false;

            // A fresh list is built and published at the end instead of editing _rsHeaders, so
            // concurrent readers keep a consistent list. Only the first Expires header is
            // replaced; later ones are copied unchanged.
            List<Header> headers = new ArrayList<Header>(_rsHeaders.size());
            for (Header h : _rsHeaders)
            {
                String n = h.getName();

                if (!headerReplaced && "Expires".equalsIgnoreCase(n))
                {
                    // replace with new timestamp
                    headers.add(new BasicHeader("Expires", expiryHeader));
                    headerReplaced = true;
                }
                else {
                    // keep existing header
                    headers.add(h);
                }
            }

            assert headerReplaced : "Expires";

            _rsHeaders = Collections.unmodifiableList(headers);
        }
    }

    /**
     * Returns HTTP network response headers, as unmodifiable view.
     * 
     * @return the headers
     */

    @Override
    public List<Header> getAllHeaders()
    {
        return _rsHeaders;
    }

    /**
     * Finds network response headers with specified <code>headerName</code>.
     * 
     * @param headerName
     *        the header/property name
     * @return the matching headers
     */

    @Override
    public List<Header> getHeader(String headerName)
    {
        return ConnectorIO.findHeaders(_rsHeaders, headerName);
    }

    /**
     * Finds the first network response header with specified <code>headerName</code>.
     * 
     * @return the header or null if no such header is set
     */

    @Override
    public Header getFirstHeader(String headerName)
    {
        return ConnectorIO.firstHeader(_rsHeaders, headerName);
    }

    /**
     * Finds the value of the first network response header with specified
     * <code>headerName</code>.
     * 
     * @param headerName
     *        the header/property name
     * @return the header/property value or null if no such property is set
     */

    @Override
    public String getFirstHeaderValue(String headerName)
    {
        return ConnectorIO.firstHeaderValue(_rsHeaders, headerName);
    }

    /**
     * Finds the first network response header with specified <code>headerName</code>
     * whose value can be parsed as a {@link Date}.
     * 
     * @param headerName
     *        the header/property name
     * @return the header/property date value or <code>null</code> if header property is
     *         unknown or has invalid value
     */

    @Override
    public Date getDateHeader(String headerName)
    {
        // Headers are scanned in order and the first whose value parses is returned. Unparseable
        // values are logged at debug level and skipped, so a later valid duplicate can still be
        // returned.
        Objects.requireNonNull(headerName, "headerName");

        for (Header h : _rsHeaders)
        {
            if (headerName.equalsIgnoreCase(h.getName()))
            {
                String value = h.getValue();
                try {
                    return DateUtils.parseDate(value);
                }
                catch (IllegalArgumentException ex)
                {
                    Logger log = _platformSvc.getLogger();
                    if (log.isDebugEnabled())
                    {
                        log.debug(String.format(
                            "Cannot parse \"%s: %s\" (from [%s]) as date, due to: %s",
                            headerName, value, _absoluteUri, ex));
                    }
                }
            }
        }

        return null;
    }

    /**
     * Finds the first network response header with specified <code>headerName</code>
     * whose value can be parsed as a <code>long</code>.
     * 
     * @param headerName
     *        the header/property name
     * @return the header/property long value or <code>null</code> if header property is
     *         unknown or has invalid value
     */

    @Override
    public Long getLongHeader(String headerName)
    {
        // Same scan as getDateHeader: with values "12a" then "12", the first fails to parse and 12
        // is returned; null when nothing parses.
        Objects.requireNonNull(headerName, "headerName");

        for (Header h : _rsHeaders)
        {
            if (headerName.equalsIgnoreCase(h.getName()))
            {
                String value = h.getValue();
                try {
                    return new Long(value);
                }
                catch (RuntimeException ex)
                {
                    Logger log = _platformSvc.getLogger();
                    if (log.isDebugEnabled())
                    {
                        log.debug(String.format(
                            "Cannot parse \"%s: %s\" (from [%s]) as number, due to: %s",
                            headerName, value, _absoluteUri, ex));
                    }
                }
            }
        }

        return null;
    }

    /**
     * Throws IOException for the statuses listed below. Every other code passes, including 200 and
     * error codes such as 404 or 500, so an error body can still be read.
     */
    static void checkContentStatus(INetworkResponse response)
        throws IOException
    {
        final int sc = response.getStatusCode();
        switch (sc)
        {
            case HttpStatus.SC_CREATED: // 201
            case HttpStatus.SC_ACCEPTED: // 202
            case HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION: // 203
            case HttpStatus.SC_NO_CONTENT: // 204
            case HttpStatus.SC_RESET_CONTENT: // 205
            case HttpStatus.SC_MOVED_PERMANENTLY: // 301
            case HttpStatus.SC_MOVED_TEMPORARILY: // 302
            case HttpStatus.SC_SEE_OTHER: // 303
            case HttpStatus.SC_NOT_MODIFIED: // 304
            case HttpStatus.SC_TEMPORARY_REDIRECT: // 307
                throw new IOException(
                    "Content cannot be read when HTTP status is " + sc);

            default:
                // returned normally
                return;
        }
    }

    @Override
    public InputStream getContent()
        throws IOException
    {
        // Non-cacheable content exists only as _contentStream. Once that stream has been closed,
        // or when there was no entity, or the method was HEAD or PUT, nothing can be read.
        if (!_rsCacheable && _contentStream == null) {
            throw new IOException(String.format(
                "Content already read from response: %s %s", _rqMethod, _absoluteUri));
        }

        assert !isBuffering() || !isStreaming() : "cannot read from stream and buffer at same time";

        // The status check comes before any stream is chosen, so a 304 fails even when a buffer
        // exists.
        checkContentStatus(this);

        String contentEncoding =
            getFirstHeaderValue(HttpHeaders.CONTENT_ENCODING);

        // A streaming response returns its single live stream; a cacheable one reads from the
        // inherited buffer.
        InputStream stream =
            (_contentStream != null ? _contentStream : getInputStream());

        if (contentEncoding != null)
        {
            Logger log = _platformSvc.getLogger();

            // Only the exact lowercase value "gzip" triggers decoding; other casings or lists of
            // encodings are returned undecoded. GZIPInputStream reads the gzip header when it is
            // built, so a bad header fails here and the source stream is closed before rethrowing.
            if ("gzip".equals(contentEncoding))
            {
                try
                {
                    stream = new GZIPInputStream(stream);
                    if (log.isTraceEnabled()) {
                        log.trace(String.format(
                            "Automatic decompression of %s: %s",
                            HttpHeaders.CONTENT_ENCODING, contentEncoding));
                    }
                }
                catch (IOException e)
                {
                    ConnectorIO.close(stream);
                    log.warn(String.format("Cannot get content with \"%s: %s\", due to %s",
                        HttpHeaders.CONTENT_ENCODING, contentEncoding, e));
                    throw e;
                }
            }
            else if (log.isTraceEnabled())
            {
                // other content encodings are not decompressed
                log.trace(String.format(
                    "No automatic decompression for %s: %s",
                    HttpHeaders.CONTENT_ENCODING, contentEncoding));
            }
        }

        return stream;
    }

    @Override
    public void writeTo(OutputStream stream, boolean close)
        throws IOException
    {
        if (stream == null) {
            throw new IOException("Cannot write to null stream.");
        }

        InputStream content = null;
        // The content stream is closed in every case, the target stream only when close is true.
        try
        {
            content = getContent();
            org.apache.commons.io.IOUtils.copy(content, stream);
        }
        finally
        {
            if (close) {
                ConnectorIO.close(content, stream);
            }
            else {
                ConnectorIO.close(content);
            }
        }
    }

    /**
     * Forwards every read, skip and mark operation to the entity stream. Its only own behaviour is
     * close, which clears the outer _contentStream so the response leaves streaming mode, and
     * throws if called a second time.
     */
    private final class ContentStream
        extends InputStream
    {
        private final InputStream _stream;

        private ContentStream(InputStream stream)
        {
            assert null != stream : "required stream";
            _stream = stream;
        }

        @Override
        public String toString()
        {
            return String.format("ContentStream[%s %s]", _rqMethod, _absoluteUri);
        }

        @Override
        public int read()
            throws IOException
        {
            return _stream.read();
        }

        @Override
        public int read(byte[] b)
            throws IOException
        {
            return _stream.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len)
            throws IOException
        {
            return _stream.read(b, off, len);
        }

        @Override
        public long skip(long n)
            throws IOException
        {
            return _stream.skip(n);
        }

        @Override
        public int available()
            throws IOException
        {
            return _stream.available();
        }

        @Override
        public void close()
            throws IOException
        {
            // Open or closed is recorded by the outer field, not the wrapped stream. It is cleared
            // before the wrapped stream is closed, so isStreaming turns false even if closing
            // fails.
            InputStream contentStream = _contentStream;
            if (contentStream != null)
            {
                _contentStream = null;
                ConnectorIO.close(_stream);
            }
            else {
                throw new IOException("ContentStream already closed.");
            }
        }

        @Override
        public synchronized void mark(int readlimit)
        {
            _stream.mark(readlimit);
        }

        @Override
        public synchronized void reset()
            throws IOException
        {
            _stream.reset();
        }

        @Override
        public boolean markSupported()
        {
            return _stream.markSupported();
        }
    }
}
