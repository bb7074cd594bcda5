/*
 * Builds and runs HTTP requests against one connector endpoint through a configured Apache
 * HttpClient, and keeps per-endpoint state learned from the responses. Each execute call sends the
 * request, re-reads the authentication realm and retries once on a 401, then estimates clock drift
 * from the host time header, checks the inventory version header, and wraps the response, passing
 * cacheable ones to the network cache. The realm, taken from that retry or from a HEAD ping, feeds
 * the SHA-256 client authorization digest and the reported server version. A drift beyond the
 * limit and a rising inventory version both invalidate the cache from the root path "/". Pool size
 * and timeouts can change at run time, and dispose closes the client and swaps in a NullCache.
 */
package vsh.system.connector;

import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.slf4j.Logger;

/**
 * Executes {@link INetworkRequest}s against a connector service, tracking the server
 * authentication realm, the client/server clock drift and the server inventory version.
 * 
 * @see INetworkRequest
 * @see INetworkResponse
 */
public final class NetworkDriver
{
	/**   
	 * @see IHttpServiceCall#HTTP_METHOD_GET
	 * @see IHttpServiceCall#HTTP_METHOD_HEAD
	 * @see IHttpServiceCall#HTTP_METHOD_PUT
	 * @see IHttpServiceCall#HTTP_METHOD_POST
	 * @see IHttpServiceCall#HTTP_METHOD_DELETE
	 * @see IHttpServiceCall#HTTP_METHOD_OPTIONS
	 */
	static final List<String> HTTP_METHOD_NAMES = Collections.unmodifiableList(Arrays.asList(
		IHttpServiceCall.HTTP_METHOD_GET, IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_POST, 
		IHttpServiceCall.HTTP_METHOD_PUT, IHttpServiceCall.HTTP_METHOD_DELETE, IHttpServiceCall.HTTP_METHOD_OPTIONS
	));
	
	/**
	 * Parsed as a base-10 long in checkCacheValidity; a value above the highest one seen so far
	 * invalidates the cache, except for the very first value.
	 */
	public static final String HEADER_INVENTORY_VERSION = "X-Inventory-Version";
	
	/**
	 * @see #HEADER_INVENTORY_VERSION
	 */
	public static final String HEADER_IF_INVENTORY_VERSION = "X-If-Inventory-Version";
	
	/**
	 * Parsed as a base-10 long and compared directly with System.currentTimeMillis, so it is
	 * expected in the same epoch milliseconds.
	 */
	public static final String HEADER_HOST_TIME = "X-Host-Time";
	
	/**
	 * Used with createDateFormatter, which fixes the US locale and UTC so day and month names and
	 * the zone parse the same on every host.
	 */
	public static final String HEADER_DATE_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz".intern();
	
	public static final int DEFAULT_SOCKET_TIMEOUT = 5000;

	public static final int DEFAULT_CONNECTION_TIMEOUT = 250;
	
	/**
	 * In milliseconds.
	 */
	public static final int DEFAULT_CLOCK_DRIFT_LIMIT = 20;
	
	static final int MIN_NETWORK_TIMEOUT = 20;

	static final String AUTO_COMPRESSION = "gzip";
	/**
	 * see {@link #getClientAuthorization()}, {@link #getClientIdentification()}.
	 */
	static final String CLIENT_AUTH_DIGEST_ALGO = "SHA-256";
	
	/**
	 * Anchored and case-insensitive; group 1 is everything between the first quote after realm=
	 * and the closing quote at the end, e.g. Basic realm="a; b" gives a; b.
	 */
	private final Pattern WWW_AUTHENTICATE_PATTERN = Pattern.compile("(?i)^BASIC realm=\"(.+?)\"$");
	
	/**
	 * Guards changes to realm and inventory version properties.
	 */
	private final Object _lock;
	/**
	 * Set once by dispose; volatile so runMaintenance and isDisposed on other threads see it.
	 */
	private volatile boolean _disposed;
	private final PlatformService _ps;
	private final ConnectorEndPoint _serverEndPoint;
	private final String _serverConnectorUri;
	/**
	 * Null until ping or a 401 retry stores a parsed realm, and reset to null by the thread
	 * handling a 401; readers copy it to a local first because it can change between reads.
	 */
	private volatile Realm _serverRealm;
	/**
	 * Filled lazily by getClientIdentification; the constructor calls that method, so it is set
	 * before any request is built.
	 */
	private String _clientId;
	private String _clientUA;
	/**
	 * One digest instance for all threads, so getClientAuthorization holds its monitor for each
	 * digest call.
	 */
	private final MessageDigest _sha256;
	private final CloseableHttpClient _http;
	/**
	 * Non-null only in high-capacity mode; doSetNetworkPoolSize ignores a null pool, so in basic
	 * mode a size change is only validated.
	 */
	private final PoolingHttpClientConnectionManager _pool;
	/**
	 * Last size applied to the pool; starts at 0 so the first valid size always applies.
	 */
	private volatile int _previousPoolSize;
	/**
	 * Timeouts built into the client's default request config; setNetworkTimeouts compares new
	 * values against them.
	 */
	private final int _initialConnectTimeout;
	private final int _initialSocketTimeout;
	private volatile int _previousConnectTimeout;
	private volatile int _previousSocketTimeout;
	/**
	 * Non-null only while the current timeouts differ from the initial ones held in the client's
	 * default config.
	 */
	private RequestConfig _requestConfig;
	/**
	 * NetworkCache in high-capacity mode, otherwise NullCache; dispose replaces it with a
	 * NullCache.
	 */
	private INetworkCache _cache;
	/**
	 * Last evaluated drift in milliseconds: negative when the server clock is ahead of the client,
	 * positive when the client clock is ahead, 0 when the server time fell inside the request
	 * window.
	 */
	private int _clockDrift;
	/**
	 * Set by the first response seen, with or without a usable header, so the first-time log
	 * message appears once.
	 */
	private boolean _clockDriftChecked;
	/**
	 * Becomes true on the first nonzero drift and never goes back.
	 */
	private boolean _clockDriftDetected;
	/**
	 * False until a drift is evaluated within the limit, and also set false when the first
	 * response lacks a usable host time.
	 */
	private volatile boolean _clockDriftWithinLimit;
	/**
	 * Significance last logged by isClockDriftSignificant, so only changes are logged.
	 */
	private volatile boolean _clockDriftSignificantRecordedState;
	/**
	 * Client time of the last cache invalidation caused by excessive drift, 0 if none yet.
	 */
	private final AtomicLong _clockDriftExceededAt;
	/**
	 * Highest inventory version seen; 0 means no header has been read yet.
	 */
	private volatile long _inventoryVersion;
	
	/**
	 * Requires a bundle reachable through the platform service, else NullPointerException;
	 * highCapacity picks a pooled connection manager with a NetworkCache, otherwise a single basic
	 * connection with a NullCache.
	 */
	NetworkDriver(PlatformService platformService, ConnectorEndPoint endPoint, boolean highCapacity) {
		assert null != platformService : "required platformService:IPlatformService";
		assert null != endPoint : "required endPoint:IHttpEndPoint";
		final BundleContext bundleContext = platformService.getBundleContext();
		final Bundle bundle = bundleContext != null ? bundleContext.getBundle() : null;
		if (bundle == null) throw new NullPointerException("bundle");

		_lock = new Object();
		_disposed = false;
		_ps = platformService;
		_serverEndPoint = endPoint;
		try {
			_sha256 = MessageDigest.getInstance(CLIENT_AUTH_DIGEST_ALGO);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(
				"Cannot create client authorization header: " + CLIENT_AUTH_DIGEST_ALGO + " support expected by default, but no instance available.", e);
		}
		// Needs _ps, so it must stay after that assignment.
		getClientIdentification();
		// The connector URI is the endpoint text with connector/ appended; ping sends its HEAD
		// there.
		_serverConnectorUri = endPoint.toString() + "connector/";
		_serverRealm = null;
		_clientUA = String.format("JalveLix (%1$s/%2$s)", bundle.getSymbolicName(), bundle.getVersion());
		// Retries, redirects, cookies, auth caching and content compression are all off, so a 401
		// reaches execute unchanged and is handled there.
		final HttpClientBuilder builder = HttpClients.custom()
			.useSystemProperties()
			.disableAuthCaching()
			.disableAutomaticRetries()
			.disableContentCompression()
			.disableCookieManagement()
			.disableRedirectHandling();
		// Reset before doSetNetworkPoolSize, which skips a size equal to this value.
		_previousPoolSize = 0;				
		if (highCapacity) {
			int poolSize = _ps.getNetworkPoolSize();
			_pool = new PoolingHttpClientConnectionManager();						
			// Throws IllegalArgumentException if the platform reports a pool size below 1.
			doSetNetworkPoolSize(poolSize, _pool);
			builder.setConnectionManager(_pool);
		} else {
			_pool = null;
			builder.setConnectionManager(new BasicHttpClientConnectionManager());
		}
		builder.setDefaultSocketConfig(SocketConfig.custom()
			.setTcpNoDelay(true)
			.build());
		
		// The assignments inside the arguments record the initial timeouts while building the
		// default config from them.
		builder.setDefaultRequestConfig(this.createRequestConfig( 
			(_initialConnectTimeout = _ps.getNetworkConnectionTimeout()), 
			(_initialSocketTimeout = _ps.getNetworkSocketTimeout())
		));
		_previousConnectTimeout = _initialConnectTimeout;
		_previousSocketTimeout = _initialSocketTimeout;
		// Null because the initial timeouts are already in the default config.
		_requestConfig = null;		
		_http = builder.build();
		_clockDrift = 0;
		_clockDriftChecked = false;
		_clockDriftDetected = false;
		_clockDriftWithinLimit = false;
		_clockDriftSignificantRecordedState = false;
		_clockDriftExceededAt = new AtomicLong(0L);
		_inventoryVersion = 0L;
		_cache = highCapacity ? new NetworkCache(this) : new NullCache();
	}
	
	/**
	 * Authentication, cookies and redirects are also off per request, matching the client builder,
	 * so an override config changes only the two timeouts.
	 */
	private RequestConfig createRequestConfig(int connectTimeout, int socketTimeout) {
		return RequestConfig.custom()
			.setAuthenticationEnabled(false)
			.setCookieSpec("ignoreCookies")
			.setRedirectsEnabled(false)
			.setSocketTimeout(socketTimeout)
			.setConnectTimeout(connectTimeout)
			.build();
	}
	
	RequestConfig getRequestConfig() {
		return _requestConfig;
	}
	
	/**
	 * Computed once: the canonical local host name, or a fixed prefix with the bundle version when
	 * the lookup fails.
	 */
	String getClientIdentification() {		
		if (_clientId == null) {
			boolean fallback = false;
			try {
				_clientId = InetAddress.getLocalHost().getCanonicalHostName();
			} catch (UnknownHostException e) {
				fallback = true;
			}
			// A colon in the host name, e.g. an IPv6 literal, also triggers the fallback. With
			// fallback set, the short-circuit skips the null _clientId. The result is
			// "JalveLix/?" when no bundle is available.
			if (fallback || _clientId.indexOf(':') >= 0) {
				final BundleContext context = _ps.getBundleContext();
				final Bundle bundle = context != null ? context.getBundle() : null;
				final String version = bundle != null ? bundle.getVersion().toString() : "?";
				_clientId = "JalveLix/" + version;
			}
		}
		return _clientId;
	}
	
	String getClientUserAgent() {
		return _clientUA;
	}
	
	/**
	 * Hex-encoded digest of the client identification and the server realm; pings the server if the realm is not yet known.
	 * @see #getClientIdentification()
	 */
	String getClientAuthorization() throws IOException {
		// Read once into a local so a concurrent reset by execute cannot turn it null between
		// check and use.
		Realm serverRealm = _serverRealm;
		if (serverRealm == null) {
			ping();
			serverRealm = _serverRealm;
			if (serverRealm == null) {
				throw new IOException("Cannot create client authorization header: unable to determine server authentication realm.");
			}
		}
		// For a client id hostA and realm R the digest input is the UTF-8 bytes of hostA@R;
		// SHA-256 yields 32 bytes, so 64 hex characters.
		final byte[] input = (getClientIdentification() + '@' + serverRealm).getBytes("UTF-8");
		// MessageDigest is not thread-safe; digest also resets it, so each call starts clean.
		synchronized (_sha256) {
			return Hex.encodeHexString(_sha256.digest(input));
		}
	}
	
	@Override
	public String toString() {		
		final Realm realm = _serverRealm;
		return String.format("Client \"%s\" for \"%s\" on %s", getClientIdentification(), realm != null ? realm : "?", _serverEndPoint);
	}
	
	/**
	 * Unlike getClientAuthorization, a failed ping is swallowed and null is returned.
	 */
	Version getVersion() {
		Realm serverRealm = _serverRealm;
		if (null == serverRealm) {
			try {
				ping();
				serverRealm = _serverRealm;
			} catch (IOException e2) {
				// version stays unknown
			}
		}
		return serverRealm != null ? serverRealm.getVersion() : null;
	}
	
	PlatformService getPlatformService() {
		return _ps;
	}
	
	void runMaintenance() {
		if (_disposed) return;
		if (_cache instanceof NetworkCache) {
			((NetworkCache) _cache).runMaintenance();
		}
	}
	
	/**
	 * Synchronized so concurrent calls keep _previousPoolSize in step with the pool's limits.
	 */
	synchronized void setNetworkPoolSize(int networkPoolSize) {
		doSetNetworkPoolSize(networkPoolSize, _pool);
	}
	
	/**
	 * Acts only on a change. With initial 250/5000, a call with 500/5000 builds an override
	 * config; a later call with 250/5000 sets it back to null.
	 */
	synchronized void setNetworkTimeouts(int connectTimeout, int socketTimeout) {
		if (connectTimeout != _previousConnectTimeout || socketTimeout != _previousSocketTimeout) {
			if (connectTimeout == _initialConnectTimeout && socketTimeout == _initialSocketTimeout) {
				_requestConfig = null;
			} else {
				_requestConfig = this.createRequestConfig(connectTimeout, socketTimeout);
			}
			_previousConnectTimeout = connectTimeout;
			_previousSocketTimeout = socketTimeout;
		}
	}
	
	/**
	 * @param networkPoolSize New size for the pool.
	 * @param cm The connection pool.
	 */
	private void doSetNetworkPoolSize(int networkPoolSize, PoolingHttpClientConnectionManager cm) {
		// Checked even in basic mode, where no pool exists.
		if (networkPoolSize < 1) {
			throw new IllegalArgumentException("Network connection pool size must be greater than 0, was specified as " + networkPoolSize);
		}
		// Per-route and total limits are set equal, so one route may use every pooled connection.
		if (cm != null && networkPoolSize != _previousPoolSize) {
			cm.setDefaultMaxPerRoute(networkPoolSize);
			cm.setMaxTotal(networkPoolSize);
			_previousPoolSize = networkPoolSize;
		}
	}
	
	/**
	 * A second call returns at once; the cache is swapped for a NullCache before invalidation so
	 * callers of getCache stop receiving the old one.
	 */
	void dispose() {
		if (_disposed) return;
		_disposed = true;
		final Logger log = _ps.getLogger();
		try {
			_http.close();
		} catch (IOException e) {
			log.error("Failed to close HTTP client, due to " + e, e);
		}
		final INetworkCache cache = _cache;
		if (!(cache instanceof NullCache)) {
			_cache = new NullCache();
			cache.invalidate("/");
		}
	}
	
	boolean isDisposed() {
		return _disposed;
	}
	
	/**
	 * Only GET requests are cacheable.
	 */
	boolean isCacheable(INetworkRequest rq) {
		// Cacheable only when it is a GET, a NetworkRequest, has a relative URI without query or
		// fragment, and carries no Range header.
		if (rq == null) return false;
		if (!IHttpServiceCall.HTTP_METHOD_GET.equals(rq.getHttpMethod())) {
			return false;
		}
		if (rq instanceof NetworkRequest) {
			final NetworkRequest rqImpl = (NetworkRequest) rq;
			if (!this.isCacheable(rqImpl.getRelativeUri())) {
				return false;
			}
			if (!rqImpl.getHeader("Range").isEmpty()) {
				return false;
			}
			// Builds and stores the cache key on the request now, so later lookups reuse it.
			this.getCacheKey(rq);
			return true;
		}
		return false;
	}
	
	boolean isCacheable(URI uri) {
		return (uri != null) && !uri.isAbsolute() && (uri.getRawQuery() == null) && (uri.getFragment() == null);
	}	
	
	boolean isCacheable(INetworkResponse rs) {
		return (rs instanceof NetworkResponse) && ((NetworkResponse) rs).isCacheable(); 
	}
	
	/**
	 * The key is created once and stored on the request; other request types get null.
	 */
	NetworkCacheKey getCacheKey(INetworkRequest rq) {
		if (!(rq instanceof NetworkRequest)) return null;

		final NetworkRequest rqImpl = (NetworkRequest) rq;
		NetworkCacheKey cacheKey = rqImpl.getCacheKey();
		if (cacheKey == null) {
			cacheKey = new NetworkCacheKey(rqImpl);
			rqImpl.setCacheKey(cacheKey);
		}
		return cacheKey;
	}
	
	INetworkCache getCache() {
		return _cache;
	}
	
	public String getConnectorUri() {
		return _serverConnectorUri;
	}
	
	public INetworkRequest newHead(String relativeUri) throws IOException {
		return new NetworkRequest(this, IHttpServiceCall.HTTP_METHOD_HEAD, relativeUri);
	}
	
	public INetworkRequest newGet(String relativeUri) throws IOException {
		return new NetworkRequest(this, IHttpServiceCall.HTTP_METHOD_GET, relativeUri);
	}
	
	public INetworkRequest newPost(String relativeUri) throws IOException {
		return new NetworkRequest(this, IHttpServiceCall.HTTP_METHOD_POST, relativeUri);
	}
	
	public INetworkRequest newPut(String relativeUri) throws IOException {
		return new NetworkRequest(this, IHttpServiceCall.HTTP_METHOD_PUT, relativeUri);
	}
	
	public INetworkRequest newDelete(String relativeUri) throws IOException {
		return new NetworkRequest(this, IHttpServiceCall.HTTP_METHOD_DELETE, relativeUri);
	}
	
	/**
	 * @return A new {@link JsonRequestAdapter}.
	 */
	public JsonRequestAdapter createJsonRequestAdapter(INetworkRequest networkRequest, boolean acceptJsonResponse) {
		return new JsonRequestAdapter(this, networkRequest, acceptJsonResponse);
	}
	
	/**
	 * @return A new {@link JsonResponseAdapter}.
	 */
	public JsonResponseAdapter createJsonResponseAdapter(INetworkResponse networkResponse) throws IOException {
		return new JsonResponseAdapter(this, networkResponse);
	}

	/**
	 * @see #HEADER_DATE_RFC1123 
	 */
	static SimpleDateFormat createDateFormatter(String pattern) {
		// A new formatter on each call, since SimpleDateFormat keeps mutable parse state and is
		// not thread-safe.
		final SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df;
	}
	
	INetworkResponse execute(INetworkRequest networkRequest) throws IOException {
		// Only the NetworkRequest implementation can be turned into an HttpClientRequest; others
		// fail with an IOException.
		if (!(networkRequest instanceof NetworkRequest)) {
			throw new IOException("Did not expect " + (networkRequest != null ? networkRequest.getClass().getName() : null)
				+ " implementation; cannot execute: " + networkRequest);
		}
		// Realm seen before sending; after a 401 it shows whether another thread has already
		// changed the realm.
		final Realm initialServerRealm = _serverRealm;
		HttpClientRequest rq = HttpClientRequest.create((NetworkRequest) networkRequest);
		long rqTime;
		CloseableHttpResponse response;
		try {
			// Taken right before sending, so the drift window starts at the send.
			rqTime = System.currentTimeMillis();
			response = _http.execute(rq);
		} catch (IOException e) {
			// Aborting releases the connection held by the failed request.
			rq.abort();
			throw e;
		}
		StatusLine statusLine = response.getStatusLine();
		if (401 == statusLine.getStatusCode()) {
			final Header authHeader = response.getFirstHeader("WWW-Authenticate");
			// Draining the body lets the connection be reused for the retry.
			EntityUtils.consumeQuietly(response.getEntity());
			// only the thread that still sees the realm it started with re-reads the realm
			Realm currentServerRealm = _serverRealm;
			if (currentServerRealm == null || !currentServerRealm.equals(initialServerRealm)) {
				// realm already reset or changed by another request; wait briefly before retrying
				try { Thread.sleep(25); } catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted when waiting to ping connector for new authentication challenge.");
				}
			} else {
				// Clearing first sends other threads hitting a 401 into the sleep branch; the null
				// check inside the lock stops a second header read if another thread already
				// stored a realm.
				_serverRealm = null;
				synchronized (_lock) {
					if (_serverRealm == null) {
						// readRealm throws on a missing or malformed header, leaving the realm
						// null so the next getClientAuthorization pings.
						_serverRealm = readRealm(authHeader);
					}
				}
			}
			// A fresh request is built for the single retry; a second 401 ends with an
			// IOException.
			rq = HttpClientRequest.create((NetworkRequest) networkRequest);
			try {
				rqTime = System.currentTimeMillis();
				response = _http.execute(rq);
			} catch (IOException e) {
				rq.abort();
				throw e;
			}
			statusLine = response.getStatusLine();
			if (401 == statusLine.getStatusCode()) {
				EntityUtils.consumeQuietly(response.getEntity());
				throw new IOException("Unauthorized: " + rq.getURI());
			}
		}
		// Drift is checked first because checkCacheValidity skips inventory checks while
		// _clockDriftWithinLimit is false.
		this.checkClockDrift(rqTime, response);
		this.checkCacheValidity(response);
		final NetworkResponse networkResponse = new NetworkResponse(rq, response);
		// Cacheable responses go through the cache, whose returned object is what the caller
		// receives.
		return networkResponse.isCacheable() ? _cache.cache(networkResponse) : networkResponse;
	}
	
	/**
	 * Estimates the clock drift from the server host time header and invalidates the cache
	 * (at most once per minute) while the drift exceeds the configured limit.
	 */
	private void checkClockDrift(long rqTime, HttpResponse rs) {
		// Skipped in basic mode, so _clockDriftWithinLimit stays false there.
		if (_cache instanceof NullCache) {
			return;
		}
		final long ctime = System.currentTimeMillis();
		final long latency = ctime - rqTime;
		long rsTime = 0L;
		try {
			rsTime = Long.parseLong(rs.getFirstHeader(HEADER_HOST_TIME).getValue(), 10);
		} catch (RuntimeException e) {
			// missing or malformed header
		}
		// Also reached for a missing or unparsable header, which leaves rsTime at 0.
		if (rsTime < 1) {
			if (!_clockDriftChecked) {
				_clockDriftChecked = true;
				_clockDriftWithinLimit = false;
				_ps.getLogger().warn("Cannot measure clock drift, missing header: " + HEADER_HOST_TIME);
			}
			return;
		}
		// the server time should lie between request start and response arrival;
		// the drift is how far it falls outside that window
		int clockDrift = 0;
		// With rqTime 1000 and ctime 1040: rsTime 1070 gives -30, rsTime 950 gives 50, and rsTime
		// 1020 lies inside the window and gives 0.
		if (ctime < rsTime) {
			clockDrift = (int) (ctime - rsTime);
			assert clockDrift < 0 : "server clock ahead of client";
		} else if (rsTime < rqTime) {
			clockDrift = (int) (rqTime - rsTime);
			assert clockDrift > 0 : "client clock ahead of server";
		}
		if (!_clockDriftChecked) {
			_clockDriftChecked = true;
			final Logger log = _ps.getLogger();
			if (clockDrift == 0) {
				_clockDriftWithinLimit = true;
				if (log.isDebugEnabled()) {
					log.debug(String.format("No clock drift detected when connecting to \"%1$s\" (with initial latency of %2$dms).",
						_serverEndPoint, latency
					));
				}
			} else {
				log.warn(String.format("Clock drift detected, running %4$s \"%1$s\" (by about %3$dms, estimated with overall initial latency of %2$dms).",
					_serverEndPoint, latency, Math.abs(clockDrift), (clockDrift < 0 ? "behind" : "ahead of")
				));
			}
		}
		// Nothing is re-evaluated while the drift stays the same, so a steady excessive drift does
		// not invalidate again. A drift of 0 is also re-evaluated while _clockDriftWithinLimit is
		// false, e.g. after an earlier response without a usable host time header.
		if (clockDrift != _clockDrift || (clockDrift == 0 && !_clockDriftWithinLimit)) {
			// The limit is read on each evaluation, so a new limit takes effect at the next drift
			// change.
			final int limit  = _ps.getNetworkClockDriftLimit();
			// With a limit of 20 ms, a drift of 19 or -19 is within, while 20 or -20 is not.
			final boolean withinLimit = clockDrift == 0 || Math.abs(clockDrift) < limit;
			if (!withinLimit) {
				// etime is the start of the current minute. With ctime 125000, etime is 120000; a
				// last exceed at 119999 allows invalidation and stores 125000; at 170000 nothing
				// happens; at 185000 etime is 180000 and it invalidates again.
				final long etime = (ctime - ctime % 60000L);
				if (_clockDriftExceededAt.get() < etime) {
					_clockDriftExceededAt.set(ctime);
					_cache.invalidate("/");
				}
			}
			if (_clockDriftWithinLimit != withinLimit) {
				_clockDriftWithinLimit = withinLimit;
			}
			if (clockDrift != 0 && !_clockDriftDetected) {
				_clockDriftDetected = true;
			}
			_clockDrift = clockDrift;
		}
	}
	
	/**
	 * Logs only on a change of state. The logged drift is clamped to at least or at most the
	 * limit, so a drift of 15 still counted as significant under a limit of 20 is logged as 20.
	 */
	boolean isClockDriftSignificant() {
		final boolean significant = this.isClockDriftSignificantImpl();
		if (significant != _clockDriftSignificantRecordedState) {
			_clockDriftSignificantRecordedState = significant;
			final int limit = _ps.getNetworkClockDriftLimit();
			final Logger log = _ps.getLogger();
			if (significant) {
				log.warn(String.format("Estimated clock drift (%dms) exceeds current limit (%dms); connector network cache is now considered unreliable.",
					Math.max(Math.abs(_clockDrift), limit), limit
				));
			} else if (log.isInfoEnabled()) {
				log.info(String.format("Estimated clock drift (%dms) is within current limit (%dms); connector network cache is now enabled.",
					Math.min(Math.abs(_clockDrift), limit), limit
				));
			}
		}
		return significant;
	}

	private boolean isClockDriftSignificantImpl() {
		if (!_clockDriftDetected) {
			return false;
		}
		if (!_clockDriftWithinLimit) {
			return true;
		}
		// still significant within a minute of the clock drift limit last being exceeded
		final long ctime = System.currentTimeMillis();
		final long etime = _clockDriftExceededAt.get();
		// Exceeded at 125000 and now 170000 gives 45000, under 60000, so still significant.
		return (ctime - etime < 60000L);
	}
	
	private void checkCacheValidity(HttpResponse rs) {
		// Inventory versions are ignored in basic mode and while the drift is out of limit.
		if (_cache instanceof NullCache || !_clockDriftWithinLimit) {
			return;
		}
		final Header hdrInventoryVersion = rs.getFirstHeader(HEADER_INVENTORY_VERSION);
		if (hdrInventoryVersion != null) {
			long inventoryVersion = 0L;
			boolean invalidateCache = false;
			try {
				inventoryVersion = Long.parseLong(hdrInventoryVersion.getValue(), 10);
				// The lock makes the compare and update one step across threads.
				synchronized (_lock) {
					if (inventoryVersion > _inventoryVersion) {
						// The first version only sets a baseline: 0 to 100 records it, 100 to 150
						// invalidates, 150 to 120 is ignored.
						invalidateCache = (_inventoryVersion > 0L);
						_inventoryVersion = inventoryVersion;
					}
				}
			} catch (RuntimeException e) {
				// malformed header; cache is left as is
			}
			if (invalidateCache) {
				final Logger log = _ps.getLogger();
				if (log.isDebugEnabled()) {
					// The version is formatted as a date-time through %tF, %tT and %tL, which
					// treat it as epoch milliseconds.
					log.debug(String.format("Detected updated inventory (%tFT%<tT.%<tL) on %s", inventoryVersion, _serverEndPoint));
				}
				// The platform is told before the cache is cleared.
				_ps.inventoryUpdated(this);
				_cache.invalidate("/");
			}
		}
	}
	
	/**
	 * Reads the server authentication realm from the connector's 401 challenge.
	 * @throws IOException 
	 */
	void ping() throws IOException {
		// Sends a HEAD with the client user agent and Connection close; only a 401 is accepted,
		// and any other status, 200 included, throws HttpStatusException.
		final Logger log = _ps.getLogger();
		final String uri = this.getConnectorUri();
		final HttpHead head = new HttpHead(uri);
		head.setHeader("User-Agent", _clientUA);
		head.setHeader("Connection", "close");
		if (log.isTraceEnabled()) log.trace("Checking connection: " + uri);
		
		CloseableHttpResponse response;		
		try {
			response = _http.execute(head);
		} catch (IOException e) {
			head.abort();
			throw e;
		}
		int statusCode = response.getStatusLine().getStatusCode();		
		if (log.isTraceEnabled()) {
			log.trace("Received HTTP " + statusCode + " for: " + uri);
		}
		if (401 != statusCode) {
			throw new HttpStatusException(statusCode, uri);
		}
		final Header authHeader = response.getFirstHeader("WWW-Authenticate");
		final Realm objRealm = this.readRealm(authHeader);
		if (log.isDebugEnabled()) {
			log.debug(String.format("Connector endpoint version %s at \"%s\".", objRealm.getVersion(), uri));
		}
		// Stored only after the header parses, so a failed ping leaves the previous value.
		_serverRealm = objRealm;
	}
	
	/**
	 * Fails with IOException when the header is missing, does not match the Basic realm pattern,
	 * or the realm text has the wrong format.
	 */
	private Realm readRealm(Header authHeader) throws IOException {
		final Logger log = _ps.getLogger();
		if (authHeader == null) {
			throw new IOException("No WWW-Authenticate response header.");
		}
		final Matcher authMatcher = WWW_AUTHENTICATE_PATTERN.matcher(authHeader.getValue());
		if (!authMatcher.matches()) {
			throw new IOException("Unexpected WWW-Authenticate response header: " + authHeader.getValue());
		}
		final String strRealm = authMatcher.group(1);
		if (log.isTraceEnabled()) log.trace("Checking protocol: " + strRealm);
		try {
			return new Realm(strRealm);
		} catch (IllegalArgumentException e) {
			// Realm reports format errors as IllegalArgumentException; wrapping keeps callers on
			// the IOException path.
			throw new IOException("Unexpected WWW-Authenticate response header: " + authHeader.getValue(), e);
		}
	}	
	
	/**
	 * Each side is closed independently and failures are only logged, so a failing request close
	 * still lets the response close.
	 */
	void close(INetworkRequest rq, INetworkResponse rs) {
		final Logger log = _ps.getLogger();
		if (rq != null && !rq.isClosed()) {
			try {
				rq.close();
			} catch (Exception e) {
				log.error("Failed to clean up after network request to \"" + rq.getUri() + "\", due to " + e);
			}
		}
		if (rs != null && !rs.isClosed()) {
			try {
				rs.close();
			} catch (Exception e) {
				log.error("Failed to clean up network response, due to " + e);
			}
		}
	}

	private static void requireResponse(INetworkResponse response) throws IOException {
		if (response == null) {
			throw new IOException("required response");
		}
	}

	/**
	 * @param response 		Must not be null
	 * @param validHttpStatusCodes Must not be empty or null
	 */
	static void requireStatusIn(INetworkResponse response, int... validHttpStatusCodes) throws IOException {
		requireResponse(response);
		if (validHttpStatusCodes == null || validHttpStatusCodes.length == 0) {
			throw new IllegalArgumentException("No valid HTTP status specified");
		}
		final int statusCode = response.getStatusCode();
		// Each code is range-checked only as the loop reaches it; with codes 200, 204 and status
		// 204 it returns on the second.
		for (int validStatus : validHttpStatusCodes) {
			if (validStatus < 0 || validStatus >= 600) {
				throw new IllegalArgumentException("Invalid HTTP status: " + validStatus);
			}
			if (statusCode == validStatus)
				return;
		}
		throw new HttpStatusException(statusCode, response.getUri().toString());
	}

	static String requireHeader(INetworkResponse response, String headerName) throws IOException {
		requireResponse(response);
		final String value = response.getFirstHeaderValue(headerName);
		if (null != value) return value;
		throw new IOException("Required header \"" + headerName + "\" not provided.");
	}

	static Date requireDateHeader(INetworkResponse rs, String headerName) throws IOException {
		requireResponse(rs);
		// Null stands for a missing or unparsable header; the message includes the raw value.
		final Date value = rs.getDateHeader(headerName);
		if (null != value) return value;
		throw new IOException(String.format("[%s %s] Cannot parse header \"%s\" as date: %s",
			rs.getMethod(), rs.getUri(), headerName, rs.getHeader(headerName)
		));
	}

	static long requireLongHeader(INetworkResponse rs, String headerName) throws IOException {
		requireResponse(rs);
		// Null stands for a missing or non-numeric header; unboxing happens only after the null
		// check.
		final Long value = rs.getLongHeader(headerName);
		if (null != value) return value;
		throw new IOException(String.format("[%s %s] Cannot parse header \"%s\" as number: %s",
			rs.getMethod(), rs.getUri(), headerName, rs.getHeader(headerName)
		));
	}
	
	/**
	 * Parsed server realm: a fixed prefix, a slash, a three-part numeric version, then a suffix of
	 * text, a semicolon and digits. Equality and hash use the whole realm string.
	 */
	static final class Realm {
		private static final Pattern REALM_PATTERN = Pattern.compile("^OpenAGE/(\\d+\\.\\d+\\.\\d+); ((.+?); (\\d+?))$");
		private final Version _version;
		private final String _suffix;		
		private final String _realm;
		
		Realm(String realm) {
			if (realm == null) {
				throw new IllegalArgumentException("Undefined authentication realm (null).");
			}
			Matcher m = REALM_PATTERN.matcher(realm);
			if (!m.matches()) {
				throw new IllegalArgumentException("Unexpected authentication realm (bad format): " + realm);
			}
			// For a realm whose version part is 1.2.3 and suffix alpha; 42, the version is 1.2.3
			// and getSuffix returns alpha; 42.
			_version = Version.parseVersion(m.group(1));
			_suffix = m.group(2);
			_realm = realm;
		}
		
		@Override
		public int hashCode() {
			return _realm.hashCode();
		}
		
		Version getVersion() {
			return _version;
		}
		
		String getSuffix() {
			return _suffix;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof Realm)) return false;
			Realm x = (Realm) obj;
			return _realm.equals(x._realm);
		}
		
		@Override
		public String toString() {
			return _realm;
		}
	}
}
