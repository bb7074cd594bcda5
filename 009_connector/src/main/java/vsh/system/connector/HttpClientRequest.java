/*
 * Builds an Apache HttpClient request from a NetworkRequest by copying its URI and the driver's
 * request config, then setting Basic authorization, user agent, at most one conditional date
 * header and optional gzip acceptance, and finally the request's own headers, which may override
 * the earlier ones. The static factory picks the entity-enclosing subclass only when the content
 * length is positive. The HTTP method and toString are read from the wrapped NetworkRequest on
 * each call. The cache key and cacheability are delegated to that request and its driver.
 */
package vsh.system.connector;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HTTP;
import org.slf4j.Logger;

/**
 * Extended {@link org.apache.http.client.methods.HttpRequestBase} with additional
 * debug output and cache management methods, built from a {@link NetworkRequest}.
 *
 */
public class HttpClientRequest extends HttpRequestBase {

	public static HttpClientRequest create(NetworkRequest rq) throws IOException
	{
		// A length of 0 or below gives a request with no body, so a POST with zero bytes is sent
		// without an entity.
		return rq.getContentLength() > 0 ? new EntityRequest(rq) : new HttpClientRequest(rq);
	}

	private static class EntityRequest extends HttpClientRequest implements HttpEntityEnclosingRequest {

		private HttpEntity _entity;

		private EntityRequest(NetworkRequest rq) throws IOException {
			super(rq);
			// The NetworkRequest itself is passed as the HttpEntity, so the body comes from the
			// same object that supplied the URI and headers.
			setEntity(rq);
		}

		@Override
		public HttpEntity getEntity() {
			return _entity;
		}

		@Override
		public void setEntity(HttpEntity entity) {
			_entity = entity;
		}

		@Override
		public boolean expectContinue() {
			final Header expect = getFirstHeader(HttpHeaders.EXPECT);
			// True only when an Expect header exists and its value matches "100-continue" ignoring
			// case; with no Expect header the body is sent right away.
			return expect != null && HTTP.EXPECT_CONTINUE.equalsIgnoreCase(expect.getValue());
		}
	}

	private final NetworkRequest _request;

	private HttpClientRequest(NetworkRequest rq) throws IOException
	{
		assert null != rq : "required rq:NetworkRequest";
		_request = rq;
		final URI uri = rq.getUri();
		setURI(uri);

		NetworkDriver driver = rq.getDriver();
		RequestConfig rqConfig = driver.getRequestConfig();
		if (rqConfig != null)
			setConfig(rqConfig);

		final Logger log = driver.getPlatformService().getLogger();

		final String clientId = driver.getClientIdentification(),
					 clientAuth = driver.getClientAuthorization();
		// The credential is "clientId:clientAuth" encoded as UTF-8 bytes and then Base64, and the
		// encoded bytes are read back as ASCII text after the "BASIC " prefix.
		final String basicAuth = "BASIC "+new String(Base64.encodeBase64((clientId + ':' + clientAuth).getBytes(StandardCharsets.UTF_8)),StandardCharsets.US_ASCII);
		setHeader(HttpHeaders.AUTHORIZATION, basicAuth);
		setHeader(HttpHeaders.USER_AGENT, driver.getClientUserAgent());

		final long ifUnmodifiedSince = rq.getIfUnmodifiedSince(),
				   ifModifiedSince = rq.getIfModifiedSince();
		if (ifUnmodifiedSince > 0 && ifModifiedSince > 0 && log.isDebugEnabled())
			log.warn(String.format("Headers \"%1$s\", \"%2$s\" are mutually exclusive; only \"%1$s\" will be applied for %3$s",
								   HttpHeaders.IF_UNMODIFIED_SINCE, HttpHeaders.IF_MODIFIED_SINCE,
								   uri));
		// Values of 0 or below mean unset, and If-Unmodified-Since takes precedence: with both
		// set, only it is sent, formatted through the request's RFC 1123 formatter.
		if (ifUnmodifiedSince > 0)
			setHeader(HttpHeaders.IF_UNMODIFIED_SINCE, rq.rfc1123().format(new Date(ifUnmodifiedSince)));
		else if (ifModifiedSince > 0)
			setHeader(HttpHeaders.IF_MODIFIED_SINCE, rq.rfc1123().format(new Date(ifModifiedSince)));

		// Gzip is only requested here, and the user headers applied right after can still replace
		// this Accept-Encoding value.
		if (rq.isAutoCompressEnabled())
			setHeader(HttpHeaders.ACCEPT_ENCODING, INetworkRequest.CONTENT_ENCODING_GZIP);

		// append user header(s) (may override existing)
		rq.applyHeaders(this);
	}

	@Override
	public String toString() {
		return _request.getHttpMethod()+' '+_request.getUri();
	}

	@Override
	public String getMethod() { return _request.getHttpMethod(); }

	NetworkRequest getNetworkRequest() {
		return _request;
	}

	NetworkCacheKey getCacheKey()
	{
		return _request.getCacheKey();
	}

	boolean isCacheable() {
		// Whether a response may be cached is decided by the driver for this specific request.
		return _request.getDriver().isCacheable(_request);
	}
}
