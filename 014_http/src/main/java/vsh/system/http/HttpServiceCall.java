package vsh.system.http;

import static java.util.Locale.ROOT;

import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.auth.IAuthzService;
import fr.alnetix.jalvelix.api.fs.IMediaType;
import fr.alnetix.jalvelix.api.fs.IPath;
import fr.alnetix.jalvelix.api.http.DispositionType;
import fr.alnetix.jalvelix.api.http.IAddress;
import fr.alnetix.jalvelix.api.http.IContentType;
import fr.alnetix.jalvelix.api.http.ICookie;
import fr.alnetix.jalvelix.api.http.IFormConstraints;
import fr.alnetix.jalvelix.api.http.IFormPart;
import fr.alnetix.jalvelix.api.http.IHttpAttributes;
import fr.alnetix.jalvelix.api.http.IHttpService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.http.IRequestHeaders;
import fr.alnetix.jalvelix.api.http.IResponseHeaders;

import gnu.trove.map.hash.THashMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * Core HTTP service call functionality
 */
public final class HttpServiceCall implements IHttpServiceCall {

	public static final Charset DEFAULT_REQUEST_CHARSET = StandardCharsets.ISO_8859_1;
	public static final Charset DEFAULT_RESPONSE_CHARSET = StandardCharsets.UTF_8;
	public static final String TEXT_MEDIA_TYPE = "text/plain".intern();
	public static final String DATA_MEDIA_TYPE = "application/octet-stream".intern();
	public static final String DEFAULT_MEDIA_TYPE = TEXT_MEDIA_TYPE;
	/**
	 * Lists application subtypes that are already compressed; maybeDisableAutoCompress turns off
	 * automatic compression for them.
	 */
	private static final List<String> APPLICATION_COMPRESSION_SUBTYPES = Collections
			.unmodifiableList(Arrays.asList("zip", "gzip", "x-gzip", "x-compressed-tar", "x-bzip", "x-7z-compressed",
					"font-woff", "font-woff2"));
	static final Map<Integer, String> HTTP_STATUS_MAP;
	static final List<String> HTTP_METHOD_NAME_LIST;
	private static final int[] EMPTY_RESPONSE_STATUS = new int[] { 204, 205, 301, 302, 303, 304, 307, 301 };
	private static final Pattern SANITIZE_PATTERN1;
	private static final Pattern SANITIZE_PATTERN2;

	static {
		// Builds the status-text map and the known-method list by reflection over the constants of
		// IHttpServiceCall. Renaming a constant therefore changes the derived text, and removing
		// its prefix drops it from both tables.
		String statusPrefix = "HTTP_STATUS_", methodPrefix = "HTTP_METHOD_";
		Field[] fields = IHttpServiceCall.class.getDeclaredFields();
		String fieldName;
		Map<Integer, String> httpStatusMap = new THashMap<>(fields.length);
		List<String> httpMethodList = new ArrayList<>(fields.length);
		for (Field field : fields) {
			fieldName = field.getName();
			if (fieldName.startsWith(statusPrefix)) {
				try {
					// Status text is the field name after the prefix, with underscores turned into
					// spaces. For example, a field HTTP_STATUS_NOT_FOUND holding 404 maps 404 to
					// "NOT FOUND". A field that is not readable as int is skipped silently.
					httpStatusMap.put(field.getInt(null), fieldName.substring(statusPrefix.length()).replace('_', ' '));
				} catch (Exception e) {
				}
			} else if (fieldName.startsWith(methodPrefix)) {
				try {
					// Only fields that hold a String are kept; any other field makes the cast fail
					// and is skipped.
					httpMethodList.add((String) field.get(null));
				} catch (Exception e) {
				}
			}
		}
		// The TreeMap copy orders the status map by numeric code. The method list keeps whatever
		// order getDeclaredFields returns, which is not specified.
		HTTP_STATUS_MAP = Collections.unmodifiableMap(new TreeMap<>(httpStatusMap));
		HTTP_METHOD_NAME_LIST = Collections.unmodifiableList(httpMethodList);
		// EMPTY_RESPONSE_STATUS must stay sorted because checkHttpCompliance looks codes up with
		// Arrays.binarySearch. Sorting here lets new codes be added to the literal in any order.
		Arrays.sort(EMPTY_RESPONSE_STATUS);
		// Used after NFD normalization, which splits an accented letter into its base letter plus
		// combining marks. Removing the marks turns "é" into "e".
		SANITIZE_PATTERN1 = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		// Each run of non-ASCII, control, whitespace, wildcard, quote, path or separator
		// characters collapses into one underscore. For example, "a: b" becomes "a_b".
		SANITIZE_PATTERN2 = Pattern
				.compile("(\\P{ASCII}|\\p{Cntrl}|\\?|\\*|\\s|\\\\|/|:|;|\\^|\\||<|>|\"|')+");
	}
	private final HttpService _httpSvc;
	private final IAddress _address;
	private final HttpServletRequest _httpReq;
	private final HttpServletResponse _httpRes;
	private final HttpRequestHeaders _reqHeaders;
	private final HttpResponseHeaders _resHeaders;
	private final URI _uri;
	private final URL _url;
	private final HttpAttributes _attributes;
	private List<String> _allowMethods;
	private String _httpMethod;
	private boolean _headersCommitted;
	/**
	 * _httpStatus is the status planned or sent; _sentStatus is non-zero only after sendError or
	 * sendRedirect, and then blocks further changes.
	 */
	private int _httpStatus, _sentStatus;
	private boolean _reqRead;
	private Charset _reqCharset;
	private HttpRequestStream _reqStream;
	private HttpResponseStream _resStream;
	private DispositionType _dispositionType;
	private List<IFormPart> _uploadItems;
	private final IFormConstraints _uploadConstraints;
	private boolean _noAutoCompress;

	/**
	 * Instantiates a new HTTP call context for the given context, using the given
	 * underlying service called via the underlying servlet request/response.
	 * 
	 * @param httpService  the underlying service that must be invoked to reply the
	 *                     outcome the HTTP call for the given URL
	 * @param address      address of the service call, without the service HTTP
	 *                     context path
	 * @param httpRequest  the underlying servlet request
	 * @param httpResponse the underlying servlet response
	 */
	HttpServiceCall(final HttpService httpService, final IAddress address, final HttpServletRequest httpRequest,
			final HttpServletResponse httpResponse) throws IOException {
		assert httpService != null : "required httpService:HttpService";
		assert httpRequest != null : "required httpRequest:HttpServletRequest";
		assert httpResponse != null : "required httpResponse:HttpServletResponse";
		assert address != null : "required address:IAddress";
		this._httpSvc = httpService;
		this._httpReq = httpRequest;
		this._httpRes = httpResponse;
		this._address = address;
		this._allowMethods = null;
		// Uppercased once with the ROOT locale; every later method comparison relies on this form.
		this._httpMethod = httpRequest.getMethod().toUpperCase(ROOT);
		this._uri = toURI(address, httpService);
		this._url = toURL(address, httpService);
		this._reqHeaders = new HttpRequestHeaders(this);
		this._resHeaders = new HttpResponseHeaders(this);
		this._attributes = new HttpAttributes(this);
		this._headersCommitted = false;
		this._sentStatus = 0;
		// 200 is the default expected status. _sentStatus stays 0 until sendError or sendRedirect
		// records a sent status.
		this._httpStatus = 200;
		this._reqRead = false;
		this._reqStream = null;
		this._resStream = null;
		this._dispositionType = null;
		this._uploadItems = null;
		this._uploadConstraints = new FileUploadConstraints();
		this._noAutoCompress = false;
	}

	/**
	 * Disposes of all resource attributed to this object
	 */
	void dispose() {
		// Swaps in an empty list before disposing, so listFileUploadItems returns nothing rather
		// than reparsing a consumed body.
		List<IFormPart> uploadItems = this._uploadItems;
		if (uploadItems != null && !uploadItems.isEmpty()) {
			// Iterates over a copy so that replacing the field does not affect this loop.
			uploadItems = new ArrayList<>(uploadItems);
			this._uploadItems = Collections.emptyList();
			for (final IFormPart item : uploadItems) {
				if (item instanceof FormPart) {
					// A failure in one part is ignored so the remaining parts are still disposed.
					try {
						((FormPart) item).dispose();
					} catch (final RuntimeException e) {
					}
				}
			}
		}
	}

	/**
	 * Proactive housekeeping operations: closes the HTTP response body if it has
	 * not been already, then consumes and closes the HTTP request body if it has
	 * not been read already.
	 */
	@Override
	public void close() throws IOException {
		// close response first:
		this.getResponseBody(null, true);
		// then also close request to avoid pending request permanently blocked:
		this.getRequestBody(null, true);
	}

	/**
	 * Commits the buffered response headers at most once. It is skipped once sendError has
	 * recorded a sent status, so headers set on _resHeaders after that point are never committed.
	 */
	private void maybeCommitHeaders() {
		if (!this._headersCommitted && this._sentStatus == 0) {
			this._headersCommitted = true;
			this._resHeaders.commit();
		}
	}

	/**
	 * Joins the service base path and the call address into the request URI. Invalid syntax is
	 * reported as an IOException.
	 */
	static URI toURI(final IAddress address, final IHttpService httpService) throws IOException {
		final String base = httpService.getBasePath();
		final String addr = HttpCallAddress.toString(address);
		assert base != null && base.length() >= 1 : "basePath too short";
		assert addr != null && addr.length() >= 1 : "address too short";
		final StringBuilder uri = new StringBuilder(base.length() + addr.length());
		uri.append(base);
		if (addr.length() > 0) {
			// The last character of the base is dropped without checking it, so the base path is
			// expected to end with '/'. For example, base "/app/" and address "/docs" give
			// "/app/docs".
			if ('/' == addr.charAt(0)) {
				// deletes end slash before starting slash:
				uri.deleteCharAt(uri.length() - 1);
			}
			uri.append(addr);
		}
		try {
			return new URI(uri.toString());
		} catch (URISyntaxException e) {
			throw new IOException("Invalid URI: " + uri, e);
		}
	}

	/**
	 * Builds the absolute URL from the service protocol, host, port and base path plus the call
	 * address. The builder capacity is only a sizing hint.
	 */
	static URL toURL(final IAddress parsedAddress, final IHttpService httpService) throws IOException {
		final String protocol = httpService.getProtocol();
		final String hostName = httpService.getHostName();
		final int port = httpService.getHostPort();
		final String address = HttpCallAddress.toString(parsedAddress);
		final String basePath = httpService.getBasePath();
		final boolean isDefaultPort = ("http".equals(protocol) && 80 == port) || ("https".equals(protocol) && 443 == port);
		final StringBuilder builder = new StringBuilder(
				3 + (isDefaultPort ? 0 : 6) + protocol.length() + hostName.length() + address.length());
		builder.append(protocol).append("://").append(hostName);
		if (!isDefaultPort) {
			builder.append(':').append(port);
		}
		builder.append(basePath);
		if (address.length() > 0) {
			// Same joining rule as toURI: the base path's final character is removed when the
			// address starts with '/'.
			if ('/' == address.charAt(0)) {
				// deletes end slash before starting slash:
				builder.deleteCharAt(builder.length() - 1);
			}
			builder.append(address);
		}
		return new URL(builder.toString());
	}

	@Override
	public final HttpService getHttpService() {
		return this._httpSvc;
	}

	final HttpServletRequest getServletRequest() {
		return this._httpReq;
	}

	final HttpServletResponse getServletResponse() {
		return this._httpRes;
	}

	/**
	 * Gets the context path, without the initial context root (which can be
	 * retrieved via {@link IHttpService#getBasePath()}).
	 * 
	 * @return the parsed context path
	 */
	public final String getContextAddress() {
		return HttpCallAddress.toString(this._address);
	}

	/**
	 * Returns an address for a sub-context inside this HTTP context.
	 * 
	 * @param relativeUri relative URI to create the address for
	 * @return the address for the specified URL, without the base context path
	 * @see URI#isAbsolute()
	 */
	@Override
	public IAddress createAddress(final CharSequence relativeUri) {
		return this._httpSvc.createAddress(relativeUri);
	}

	/**
	 * Returns an URL for a sub-context inside this HTTP context.
	 * 
	 * @param relativeUri relative URI to create the address for
	 * @return the URI for the specified relative URI
	 * @see URI#isAbsolute()
	 */
	@Override
	public URI createUri(final CharSequence relativeUri) {
		return this._httpSvc.createUri(relativeUri);
	}

	/**
	 * Gets the address for the HTTP service call, without the HTTP context path.
	 * 
	 * @return relative address for the HTTP request, after base context path
	 */
	@Override
	public final IAddress getAddress() {
		return this._address;
	}

	/**
	 * Gets the full URI (not including protocol, host and port) for the HTTP
	 * service call. For example, {@code "https://host.example/context/path"} is the
	 * URL while {@code "/context/path"} is the corresponding URI.
	 * 
	 * @return a URI, never {@code null}
	 */
	public final URI getUri() {
		return this._uri;
	}

	/**
	 * Gets the full URL (including protocol, host and port) for the HTTP service
	 * call.
	 * 
	 * @return a URL, never {@code null}
	 */
	public final URL getUrl() {
		return this._url;
	}

	/**
	 * Returns the modifiable HTTP attribute set of this call.
	 * 
	 * @return non-{@code null} HTTP attribute set
	 */
	@Override
	public final IHttpAttributes getAttributes() {
		return this._attributes;
	}

	@Override
	public List<IAuthnService> getAuthnServices() {
		return this._attributes.getAuthnServices();
	}

	@Override
	public List<IAuthzService> getAuthzServices() {
		return this._attributes.getAuthzServices();
	}

	/**
	 * Returns the view on the request headers.
	 * 
	 * @return a read-only view on the HTTP request headers
	 */
	public final IRequestHeaders getRequestHeaders() {
		return this._reqHeaders;
	}

	/**
	 * Gets the ordered set of all unique HTTP request header names.
	 * 
	 * @return sorted set of header names without duplicates
	 */
	@Override
	public final SortedSet<String> getHeaderNames() {
		return this._reqHeaders.getHeaderNames();
	}

	/**
	 * Gets the value of the specified request header as a {@code String}. If the
	 * request did not include a header of the specified name, this method returns
	 * {@code null}.
	 * 
	 * @param name {@code String} specifying the header name
	 * 
	 * @return a {@code String} containing the value of the requested header, or
	 *         {@code null} if the request does not have a header of that name
	 */
	public final String getHeader(final CharSequence name) {
		return this._reqHeaders.getHeader(name);
	}

	public final int getIntHeader(final CharSequence headerName) {
		return this._reqHeaders.getIntHeader(headerName);
	}

	public int getIntHeader(final CharSequence name, final int defaultValue) {
		return this._reqHeaders.getIntHeader(name, defaultValue);
	}

	/**
	 * Returns the value of the specified request header as a {@code long} value that
	 * represents a {@code Date} object. Use this method with headers that contain
	 * dates, such as {@code If-Modified-Since}.
	 * 
	 * @param headerName a {@code String} specifying the name of the header
	 * 
	 * @return a {@code long} value representing the date specified in the header
	 *         expressed as the number of milliseconds since January 1, 1970 GMT
	 */
	public final long getDateHeader(final CharSequence headerName) {
		return this._reqHeaders.getDateHeader(headerName);
	}

	public long getIfModifiedSince() {
		return this._reqHeaders.getDateHeader("If-Modified-Since");
	}

	public long getIfUnmodifiedSince() {
		return this._reqHeaders.getDateHeader("If-Unmodified-Since");
	}

	/**
	 * Gets the cookies included with this HTTP request call, whatever their purpose
	 * is.
	 * 
	 * @return list of cookies
	 */
	public final List<ICookie> getCookies() {
		return this._reqHeaders.getCookies();
	}

	/**
	 * Returns the view on the response headers.
	 * 
	 * @return the view on the HTTP response headers
	 */
	public final IResponseHeaders getResponseHeaders() {
		return this._resHeaders;
	}

	public void setHeader(final String name, final CharSequence value) throws HttpHeadersCommittedException {
		this._resHeaders.setHeader(name, value);
	}

	public void setIntHeader(final String name, final int value) throws HttpHeadersCommittedException {
		this._resHeaders.setIntHeader(name, value);
	}

	public void setDateHeader(final String name, final long value) throws HttpHeadersCommittedException {
		this._resHeaders.setDateHeader(name, value);
	}

	@Override
	public IContentType createContentType(final String contentType) {
		String mediaType = contentType;
		String charset = null;
		// A charset parameter is split off only for text types. "application/json; charset=utf-8"
		// is passed on whole with a null charset.
		if (mediaType.startsWith("text")) {
			// Search Content-Type charset parameter, only for text media types
			int splitAt = mediaType.indexOf(';');
			// The ';' must come after "text". For a text type, all parameters are dropped from the
			// media type even when none of them is charset.
			if (splitAt > "text".length()) {
				mediaType = mediaType.substring(0, splitAt);
				String suffix = contentType.substring(splitAt + 1).toLowerCase(ROOT);
				// Takes the charset value, lowercased, up to the next ';'. For example, "text/html;
				// charset=UTF-8" gives media type "text/html" and charset "utf-8". "text/plain;
				// format=flowed" gives "text/plain" and a null charset.
				if (suffix.contains("charset=")) {
					splitAt = suffix.indexOf("charset=") + "charset=".length();
					charset = suffix.substring(splitAt);
					if (charset.indexOf(';') >= 0)
						charset = charset.substring(0, charset.indexOf(';'));
					charset = charset.trim();
				}
			}
		}
		return this._httpSvc.createContentType(mediaType, charset);
	}

	@Override
	public IContentType createContentType(final String mediaType, final String charset) {
		return this._httpSvc.createContentType(mediaType, charset);
	}

	@Override
	public IContentType createContentType(final IMediaType mediaType, Charset charset) {
		return this._httpSvc.createContentType(mediaType, charset);
	}

	@Override
	public String createCompatibleFileName(final CharSequence fileName) {
		return toCompatibleFileName(fileName);
	}

	/**
	 * Returns null for null input. Otherwise it produces a name made only of ASCII letters, digits
	 * and the few punctuation marks no pattern removes.
	 */
	static String toCompatibleFileName(final CharSequence fileName) {
		if (fileName == null) {
			return null;
		}

		CharSequence str = fileName;
		// NFD, then mark removal, then replacement. Reordering these would turn accented letters
		// into "_" instead of their base letter. For example, "Résumé final.pdf" becomes
		// "Resume_final.pdf".
		str = Normalizer.normalize(str, Normalizer.Form.NFD);
		str = SANITIZE_PATTERN1.matcher(str).replaceAll("");
		str = SANITIZE_PATTERN2.matcher(str).replaceAll("_");
		// Only ASCII can survive the second pattern, so the result always fits ISO-8859-1.
		assert StandardCharsets.ISO_8859_1.newEncoder().canEncode(str)
				: "sanitization failed to remove all unwanted characters";

		return str.toString();
	}

	@Override
	public boolean isFileUpload() {
		// Multipart detection is delegated to commons-fileupload, which also requires a POST
		// request. A multipart PUT is therefore read as a plain body.
		return ServletFileUpload.isMultipartContent(this._httpReq);
	}

	/**
	 * Parsing happens once: the first call consumes the whole body and later calls return the same
	 * list. After dispose, the list is empty.
	 */
	@Override
	public List<IFormPart> listFileUploadItems() throws IOException {
		if (this._uploadItems != null) {
			return this._uploadItems;
		}
		// The availability check comes before the multipart check, so a body already read reports
		// "already" rather than "no files".
		this.checkRequestEntityAvailable();
		if (!ServletFileUpload.isMultipartContent(this._httpReq)) {
			throw new HttpUploadException("Request does not contain any uploaded files.");
		}
		// _reqRead is set before parsing. If parsing throws, _uploadItems stays null and every
		// retry fails with "already accessed".
		this._reqRead = true;
		final FileUploadContext ctx = new FileUploadContext(this);
		final List<IFormPart> items = FormPart.parseMultiPartRequest(ctx);
		this._uploadItems = items;
		return items;
	}

	@Override
	public IFormPart getFileUpload(final CharSequence fieldName) throws IOException {
		if (fieldName == null) {
			throw new NullPointerException("fieldName");
		}
		final String n = (fieldName instanceof String ? (String) fieldName : fieldName.toString());
		for (final IFormPart f : this.listFileUploadItems()) {
			// Only non-empty file parts match, so an unfilled file input (size 0) yields null. The
			// first matching part wins.
			if (!f.isFormField() && f.getSize() > 0L && n.equals(f.getFieldName())) {
				return f;
			}
		}
		return null;
	}

	@Override
	public IFormConstraints getFileUploadConstraints() {
		return this._uploadConstraints;
	}

	@Override
	public List<String> getAllowMethods() {
		return this._allowMethods;
	}

	/**
	 * Restricts the HTTP methods allowed for the called HTTP URL. Known HTTP
	 * methods are accepted as given; other method names are accepted only if made
	 * of uppercase letters. If no method name is given, all known HTTP methods are
	 * allowed. <br>
	 * This sets the {@code Allow} response header, and sends an HTTP 405 error if
	 * the current HTTP method is not allowed.
	 * 
	 * @param httpMethodNames HTTP method names
	 * 
	 * @return {@code true} if the current HTTP method is allowed
	 * @throws HttpHeadersCommittedException if the HTTP headers have already been
	 *                                       committed
	 * @throws IOException                   if a method name is {@code null} or
	 *                                       invalid, or if some I/O error occurs
	 *                                       while writing the response
	 */
	@Override
	public boolean allowMethods(final String... httpMethodNames) throws IOException {
		// Must run before headers are committed, because it sets the Allow header and may send a
		// 405.
		if (this.isCommitted()) {
			throw new HttpHeadersCommittedException();
		}
		final Logger log = this._httpSvc.getLogger();
		final Set<String> methodNameSet = new TreeSet<>();
		if (httpMethodNames != null) {
			Pattern httpMethodPattern = null;
			for (String name : httpMethodNames) {
				if (name == null) {
					throw new IOException("HTTP method names cannot be null: " + Arrays.toString(httpMethodNames));
				}
				// Names are uppercased with the ROOT locale. "get" and "GET" are then the same,
				// and locale rules such as the Turkish dotted i do not apply.
				name = name.toUpperCase(ROOT);
				if (HTTP_METHOD_NAME_LIST.contains(name)) {
					// add known HTTP method
					methodNameSet.add(name);
				} else {
					// but only allow methods that have valid format:
					if (httpMethodPattern == null) {
						// Compiled only when an unknown method appears. A name like "PURGE"
						// passes; "M-SEARCH" or "GET2" throws.
						httpMethodPattern = Pattern.compile("^[A-Z]+$");
					}
					if (httpMethodPattern.matcher(name).matches()) {
						methodNameSet.add(name);
						if (log.isTraceEnabled()) {
							log.trace("Allowing unknown HTTP method: {}", name);
						}
					} else {
						throw new IOException(
								String.format("Cannot allow HTTP method \"%s\": method name and format are not supported.", name));
					}
				}
			}
		}
		// A null or empty argument list allows every known method.
		if (methodNameSet.isEmpty()) {
			methodNameSet.addAll(HTTP_METHOD_NAME_LIST);
			if (log.isTraceEnabled()) {
				log.trace("Allowing all known HTTP methods (including WebDAV methods).");
			}
		}
		assert !methodNameSet.isEmpty();
		assert this._httpMethod != null;
		// _httpMethod was uppercased with the same ROOT rule, so this is an exact match.
		final boolean allowed = methodNameSet.contains(this._httpMethod);
		// Store allowed HTTP methods
		this._allowMethods = Collections.unmodifiableList(new ArrayList<>(methodNameSet));
		// Set corresponding 'Allow' header list of HTTP methods:
		final StringBuilder hdrValue = new StringBuilder(methodNameSet.size() * 8);
		// The TreeSet yields a sorted, duplicate-free header. For example, allowMethods("post",
		// "GET", "get") gives "Allow: GET, POST".
		for (String name : methodNameSet) {
			if (hdrValue.length() > 0) {
				hdrValue.append(',').append(' ');
			}
			hdrValue.append(name);
		}
		// The Allow header is set before sendError(405), which commits the response; a 405 without
		// Allow only triggers a warning.
		this._resHeaders.setHeader("Allow", hdrValue);
		// sendError also closes the call, so a false return means the response is finished.
		if (!allowed) {
			if (log.isDebugEnabled()) {
				log.debug("HTTP {} method not allowed for {}", this._httpMethod, this._uri);
			}
			// a 405 should be sent with an "Allow" header field
			this.sendError(405);
		} else if (log.isTraceEnabled()) {
			log.trace("HTTP methods {} allowed for {}", this._allowMethods, this._uri);
		}
		return allowed;
	}

	/**
	 * Gets the HTTP method used for the current request.
	 * 
	 * @return an uppercase string containing the HTTP method name, such as
	 *         {@link #HTTP_METHOD_GET}, {@link #HTTP_METHOD_POST},
	 *         {@link #HTTP_METHOD_OPTIONS}, etc.
	 */
	@Override
	public final String getHttpMethod() {
		return this._httpMethod;
	}

	@Override
	public boolean isHead() {
		return HTTP_METHOD_HEAD.equals(this._httpMethod);
	}

	@Override
	public boolean isGet() {
		return HTTP_METHOD_GET.equals(this._httpMethod);
	}

	@Override
	public boolean isPost() {
		return HTTP_METHOD_POST.equals(this._httpMethod);
	}

	@Override
	public boolean isPut() {
		return HTTP_METHOD_PUT.equals(this._httpMethod);
	}

	@Override
	public boolean isDelete() {
		return HTTP_METHOD_DELETE.equals(this._httpMethod);
	}

	/**
	 * Gets the HTTP status code expected to be sent, or already sent, in the HTTP
	 * response.
	 * 
	 * @return the HTTP status code.
	 * @see #setHttpStatusCode(int)
	 */
	public final int getHttpStatusCode() {
		return this._httpStatus;
	}

	/**
	 * Prepares to send the expected HTTP status code. The status code can be changed
	 * unless the headers or a status have already been committed.
	 * <p>
	 * For HTTP compliance, you should check the expected HTTP method and ensure it
	 * is allowed for the succeeding response, using {@link #allowMethods(String...)}
	 * before committing HTTP headers;
	 * 
	 * @param statusCode the HTTP status code
	 * @throws IllegalStateException if the HTTP headers or an HTTP status have
	 *                               already been committed
	 */
	@Override
	public void setHttpStatusCode(final int statusCode) {
		if (this._headersCommitted) {
			throw new IllegalStateException("HTTP headers already committed.");
		}
		if (this._sentStatus != 0) {
			throw new IllegalStateException("HTTP status " + this._sentStatus + " already committed.");
		}
		this._httpRes.setStatus(statusCode);
		this._httpStatus = statusCode;
	}

	/**
	 * Rewrites only a "Form too large" IllegalStateException raised for a URL-encoded POST or PUT,
	 * pointing to multipart/form-data. Any other exception is returned unchanged for the caller to
	 * throw.
	 */
	private RuntimeException interceptParameterIllegalStateException(final IllegalStateException e) {
		// replace "Form too large" errors of URL-encoded forms with an explanatory
		// exception
		if (this.isPost() || this.isPut()) {
			String contentType = this._httpReq.getContentType();
			if (contentType != null) {
				contentType = contentType.toLowerCase(ROOT);
				final String message = e.getMessage();
				// The content type was lowercased, so a parameter such as "; charset=..." still
				// matches through the prefix test.
				if (null != message && contentType.startsWith("application/x-www-form-urlencoded")
						&& message.startsWith("Form too large")) {
					final String newMessage = String.format(
							"Maximum size for %1$s request with \"%2$s: %3$s\" was exceeded; consider using \"%2$s: %4$s\" instead.",
							this._httpMethod, "Content-Type", "application/x-www-form-urlencoded",
							"multipart/form-data");
					return new UnsupportedOperationException(newMessage, e);
				}
			}
		}
		return e;
	}

	/**
	 * Returns the value of a request parameter as a {@link String}, or {@code null}
	 * if the parameter does not exist. For multipart requests, form fields are
	 * searched first.
	 * <p>
	 * You should only use this method when you are sure the parameter has only one
	 * value. If the parameter might have more than one value, use
	 * {@link #getParameterValues(CharSequence)}.
	 * 
	 * @param parameterName a {@link CharSequence} specifying the name of the
	 *                      parameter
	 * 
	 * @return a {@link String} representing the single value of the parameter, or
	 *         {@code null} if the parameter does not exist.
	 * 
	 * @see #getParameterNames()
	 */
	@Override
	public final String getParameter(final CharSequence parameterName) {
		if (parameterName == null) {
			throw new NullPointerException("parameterName");
		}
		final String name = parameterName.toString();
		// For multipart requests, form fields are searched first. If none matches, the lookup
		// falls through to the servlet parameters, which cover the query string.
		if (this.isFileUpload()) {
			try {
				for (final IFormPart part : this.listFileUploadItems()) {
					if (part.isFormField() && name.equals(part.getFieldName())) {
						return part.getString();
					}
				}
			} catch (IOException e) {
				this._httpSvc.getLogger().warn("Failed to read \"{}\" parameter from multipart form, due to {}", name,
						Objects.toString(e));
				return null;
			}
		}
		// Marks the body as read, because the servlet container may consume a URL-encoded body to
		// resolve parameters. A later getRequestStream then fails.
		this._reqRead = true;
		try {
			return this._httpReq.getParameter(name);
		} catch (IllegalStateException e) {
			throw this.interceptParameterIllegalStateException(e);
		}
	}

	/**
	 * A missing parameter throws NullPointerException carrying the name. A non-numeric value
	 * throws NumberFormatException as name: "value".
	 */
	@Override
	public int getIntParameter(CharSequence parameterName) {
		final String v = this.getParameter(parameterName);
		if (v == null) {
			throw new NullPointerException(Objects.toString(parameterName));
		}
		try {
			// Base 10 with no trimming, so " 5" or "" also throw.
			return Integer.parseInt(v, 10);
		} catch (NumberFormatException e) {
			throw new NumberFormatException(String.format("%s: \"" + "%s" + '"', parameterName, v));
		}
	}

	/**
	 * Missing, empty or non-numeric values all yield defaultValue.
	 */
	@Override
	public int getIntParameter(final CharSequence parameterName, final int defaultValue) {
		final String v = this.getParameter(parameterName);
		if (v == null || v.isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(v, 10);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Override
	public IntStream getIntParameterStream(final CharSequence parameterName) {
		final String v = this.getParameter(parameterName);
		final IntStream.Builder builder = IntStream.builder();
		if (v != null && !v.isEmpty()) {
			// Only ',' separates tokens, so "1,2,3" gives 1, 2, 3. A token that is not an int
			// makes nextInt throw InputMismatchException. A missing or empty value gives an empty
			// stream.
			try (Scanner scanner = new Scanner(v).useDelimiter(",")) {
				while (scanner.hasNext()) {
					builder.add(scanner.nextInt(10));
				}
			}
		}
		return builder.build();
	}

	/**
	 * Returns an list containing the names of the parameters contained in this
	 * request. If the request has no parameters, the method returns an empty list.
	 * 
	 * @return an list of {@code String} objects, each {@code String} containing the
	 *         name of a request parameter; or an empty list if the request has no
	 *         parameters
	 * @see #getParameter(CharSequence)
	 */
	@Override
	public final List<String> getParameterNames() {
		if (this.isFileUpload()) {
			try {
				final List<IFormPart> parts = this.listFileUploadItems();
				final List<String> names = new ArrayList<>(parts.size());
				for (final IFormPart part : parts) {
					if (part.isFormField()) {
						names.add(part.getFieldName());
					}
				}
				// Multipart names are sorted and duplicate-free and include only form fields, not
				// query parameters. Non-multipart names keep the servlet order.
				return new ArrayList<>(new TreeSet<>(names));
			} catch (IOException e) {
				this._httpSvc.getLogger().warn("Failed to read parameter names from multipart form, due to {}",
						Objects.toString(e));
			}
			// On a multipart read failure this returns null, not an empty list.
			return null;
		}
		this._reqRead = true;
		try {
			List<String> list = new ArrayList<String>();
			final Enumeration<?> names = this._httpReq.getParameterNames();
			while (names.hasMoreElements()) {
				list.add(names.nextElement().toString());
			}
			return list;
		} catch (IllegalStateException e) {
			throw this.interceptParameterIllegalStateException(e);
		}
	}

	/**
	 * Returns an list of {@code String} objects containing all the values the given
	 * request parameter has, or {@code null} if the parameter does not exist.
	 * 
	 * <p>
	 * If the parameter has a single value, the list has a length of 1.
	 * 
	 * @param parameterName a {@code String} containing the name of the parameter
	 *                      whose value is requested
	 * 
	 * @return an list of {@code String} objects containing the parameter's values
	 * @see #getParameter(CharSequence)
	 */
	@Override
	public final List<String> getParameterValues(final CharSequence parameterName) {
		if (parameterName == null) {
			throw new NullPointerException("parameterName");
		}
		final String name = parameterName.toString();
		if (this.isFileUpload()) {
			try {
				final List<IFormPart> parts = this.listFileUploadItems();
				final List<String> values = new ArrayList<>(parts.size());
				for (final IFormPart part : parts) {
					if (part.isFormField() && name.equals(part.getFieldName())) {
						values.add(part.getString());
					}
				}
				// For multipart requests, an absent parameter gives an empty list. The servlet
				// branch returns null instead.
				return values;
			} catch (IOException e) {
				this._httpSvc.getLogger().warn("Failed to read \"{}\" parameter values from multipart form, due to {}",
						name, Objects.toString(e));
			}
			return null;
		}
		this._reqRead = true;
		try {
			final String[] values = this._httpReq.getParameterValues(name);
			if (values == null) {
				return null;
			}
			List<String> list = new ArrayList<String>(values.length);
			Collections.addAll(list, values);
			return list;
		} catch (IllegalStateException e) {
			throw this.interceptParameterIllegalStateException(e);
		}
	}

	/**
	 * Returns the query string that is contained in the HTTP request URL after the
	 * path. This method returns {@code null} if the URL does not have a query
	 * string.
	 * 
	 * @return a {@link String} containing the query string or {@code null} if the
	 *         URL contains no query string.
	 */
	public final String getQueryString() {
		return this._httpReq.getQueryString();
	}

	/**
	 * Returns the body of the request as a binary input stream. Only one of
	 * {@link #getRequestReader()} and {@link #getRequestStream()} may be called for
	 * a given instance of an {@link IHttpServiceCall}.
	 * <p>
	 * To read the body of the request as character data, use the
	 * {@link #getRequestReader()}.
	 * 
	 * @return a {@link HttpRequestStream} containing the body of the request
	 * @throws IOException if the request body was already accessed, or if an input
	 *                     or output exception occurred
	 */
	@Override
	public final HttpRequestStream getRequestStream() throws IOException {
		return this.getRequestBody(null, false);
	}

	/**
	 * Returns a {@link BufferedReader}, using the request character encoding, or if
	 * none, IETF RFC 3875-compliant default encoding
	 * {@link #DEFAULT_REQUEST_CHARSET ISO-8859-1}. Only one of
	 * {@link #getRequestReader()} and {@link #getRequestStream()} may be called for
	 * a given instance of an {@link IHttpServiceCall}.
	 * 
	 * @return a {@link BufferedReader}, with encoding as specified in the HTTP
	 *         request
	 * @throws IOException if the request body was already accessed, or if an input
	 *                     or output exception occurred
	 * @see #getRequestStream()
	 */
	@Override
	public final BufferedReader getRequestReader() throws IOException {
		final Logger log = this._httpSvc.getLogger();
		Charset charset = this.getRequestCharset();
		if (charset == null) {
			if (log.isDebugEnabled()) {
				log.debug("Using default encoding {} to read request body, as per IETF RFC 3875.",
						DEFAULT_REQUEST_CHARSET.name());
			}
			charset = DEFAULT_REQUEST_CHARSET;
		}
		return this.getRequestBody(charset.name(), false).getReader();
	}

	@Override
	public void setRequestCharset(final Charset encoding) {
		if (encoding == null) {
			throw new IllegalArgumentException("Request character encoding cannot be set to null.");
		}
		final Logger log = this._httpSvc.getLogger();
		// The attempt still goes ahead after the warning; whether the servlet container applies it
		// at that point is up to the container.
		if (this._reqRead) {
			log.warn("Already read all or part of request, too late to set character encoding to: {}", encoding.name());
		}
		try {
			this._httpReq.setCharacterEncoding(encoding.name());
			// Recorded only if the servlet request accepted the encoding. On failure, the previous
			// value is kept and only a warning is logged.
			this._reqCharset = encoding;
			if (log.isTraceEnabled()) {
				log.trace("Set request character encoding to \"{}\".", encoding.name());
			}
		} catch (Exception e) {
			log.warn("Failed to set request character encoding to \"{}\": {}.", encoding.name(), Objects.toString(e));
		}
	}

	@Override
	public Charset getRequestCharset() {
		try {
			Charset reqCharset = this._reqCharset;
			if (reqCharset == null) {
				try {
					final String contentType = this._httpReq.getHeader("Content-Type");
					if (contentType != null) {
						// The charset is parsed only when "charset=" appears after a ';'. For
						// example, "text/plain; charset=UTF-8" yields UTF-8, which is cached.
						int seekFrom = contentType.indexOf(';'), foundAt = seekFrom > 0 ? contentType.indexOf("charset=", seekFrom) : -1;
						if (foundAt > 1) {
							// createContentType extracts a charset only for text types, so other
							// types fall through to the servlet encoding.
							reqCharset = this.createContentType(contentType).getCharset();
							if (reqCharset != null) {
								this._reqCharset = reqCharset;
								return reqCharset;
							}
						}
					}
				} catch (IllegalArgumentException e) {
				}
			}
			// Fall back to the servlet request character encoding; null is returned if
			// it is missing or unsupported:
			if (reqCharset == null) {
				// A null or unknown encoding makes Charset.forName throw. The catch below turns
				// that into a null result.
				final String encoding = this._httpReq.getCharacterEncoding();
				reqCharset = Charset.forName(encoding);
			}
			return reqCharset;
		} catch (RuntimeException e) {
			// Any runtime failure while resolving the charset gives null. The reader then falls
			// back to ISO-8859-1.
			return null;
		}
	}

	private HttpRequestStream getRequestBody(final String optionalReaderEncoding, final boolean closeImmediately)
			throws IOException {
		// Used by close(): drains and closes an untouched body so the connection is not left
		// waiting on unread input. Read errors are ignored.
		if (closeImmediately) {
			if (!this._reqRead) {
				// Mark request body as read:
				this._reqRead = true;
				// Close request body immediately:
				try {
					this._reqStream = new HttpRequestStream(this._httpReq.getInputStream(), null);
					// read+close:
					this._reqStream.close();
				} catch (IOException e) {
				}
			}
			return null;
		}
		// Throws if any earlier access set _reqRead. Only one of getRequestStream and
		// getRequestReader can succeed per call.
		this.checkRequestEntityAvailable();
		if (this._reqStream == null) {
			// Mark request body as read:
			this._reqRead = true;
			// Build request input stream from servlet input stream
			InputStream stream;
			final HttpContentEncoding reqContentEncoding = this._reqHeaders.getContentEncoding();
			if (reqContentEncoding == null) {
				// Only gzip is decoded. GZIPInputStream reads the gzip header in its constructor,
				// so a non-gzip body fails right here.
				stream = this._httpReq.getInputStream();
			} else if (HttpContentEncoding.gzip == reqContentEncoding) {
				// Enable GZIP'd request data:
				stream = new GZIPInputStream(this._httpReq.getInputStream());
			} else {
				// No other encodings are supported for request entities:
				this.sendError(415);
				// The 415 has already been sent and the call closed before this exception is
				// thrown.
				throw new IOException(String.format("HTTP \"%s: %s\" unsupported for request contents.",
						"Content-Encoding", reqContentEncoding));
			}
			this._reqStream = new HttpRequestStream(stream, optionalReaderEncoding);
		}
		if (this._reqStream.isClosed()) {
			throw new IOException("HTTP request contents already read.");
		}
		return this._reqStream;
	}

	/**
	 * Returns a binary stream to write the body of the response. The returned
	 * stream must be closed by the caller in order to commit the response.
	 * <p>
	 * If no content type has been set explicitly, it is set to
	 * {@link #DATA_MEDIA_TYPE}.
	 * 
	 * @return a {@link HttpResponseStream}
	 * @throws IOException if the response has already been sent, or if some I/O
	 *                     error occurs while writing the response body
	 */
	@Override
	public final HttpResponseStream getResponseStream() throws IOException {
		if (this._resStream == null && this._resHeaders.isImplicitContentType()) {
			// No explicit content type: use the binary data media type
			this.setContentType(DATA_MEDIA_TYPE);
		}
		return this.getResponseBody(null, false);
	}

	/**
	 * Returns a text writer to write the body of the response, using the character
	 * set of the response content type, or {@link #DEFAULT_RESPONSE_CHARSET} if
	 * none was specified; in that case, a text content type is updated to include
	 * {@link #DEFAULT_RESPONSE_CHARSET} as character set.
	 * 
	 * @return a {@link BufferedWriter} to write text data
	 * 
	 * @throws IOException if an output exception occurred
	 */
	@Override
	public final BufferedWriter getResponseWriter() throws IOException {
		assert DEFAULT_MEDIA_TYPE.startsWith("text/") : "DEFAULT_MEDIA_TYPE should derive from text/*";

		String charsetName = null;
		// The writer charset is chosen only for the first body access. Later calls reuse the
		// existing stream and its encoding.
		if (this._resStream == null) {
			IContentType ct = this._resHeaders.getContentType();
			// For example, "text/html" with no charset is rewritten to carry UTF-8 before the
			// headers are committed.
			if (ct.isText() && !ct.hasCharset()) {
				// use default character set if no explicit character set is set:
				charsetName = DEFAULT_RESPONSE_CHARSET.name();
				ct = this.createContentType(ct.getType(), charsetName);
				this.setContentType(ct);
			}
			// Non-text types without a charset are still written in UTF-8, but their header is
			// left unchanged.
			if (charsetName == null) {
				// set charset name to be used:
				charsetName = (ct.hasCharset() ? ct.getCharset() : DEFAULT_RESPONSE_CHARSET).name();
			}
			// An implicit content type is written out explicitly, so the committed headers always
			// carry the type used for the writer.
			if (!this._headersCommitted && 0 == this._resHeaders.count("Content-Type")) {
				this._resHeaders.setHeader("Content-Type", ct.toString());
			}
		}
		return this.getResponseBody(charsetName, false).getWriter();
	}

	/**
	 * @param optionalWriterEncoding optional character encoding of the response
	 *                               writer
	 * @param closeImmediately       {@code true} if output stream must be closed
	 *                               immediately; {@code false} otherwise
	 * @return the response stream, or {@code null} if it was closed immediately
	 * @throws IOException if the response cannot be written
	 */
	private HttpResponseStream getResponseBody(final String optionalWriterEncoding, final boolean closeImmediately)
			throws IOException {
		final Logger log = this._httpSvc.getLogger();
		final boolean traceEnabled = log.isTraceEnabled();
		// Sends an empty body if nothing was written yet. Does nothing if the body is already
		// closed, so repeated close() calls have no further effect.
		if (closeImmediately) {
			// Check whether response body should be closed immediately
			if (!this.isResponseClosed()) {
				// Commits headers before the empty body is written. After sendError this is a
				// no-op because _sentStatus is already set.
				this.maybeCommitHeaders();
				if (this._resStream == null) {
					this._resStream = new HttpResponseStream(this._httpRes.getOutputStream(), null);
					if (traceEnabled) {
						log.trace("Sending empty response message body.");
					}
				}
				this._resStream.close();
			}
			return null;
		}
		// A response that is already closed, or a status sent by sendError or sendRedirect, makes
		// any further body request fail.
		this.checkResponseClosed();
		if (this._resStream == null) {
			HttpContentEncoding contentEncoding = null;
			// Skip automatic compression for already-compressed content types
			this.maybeDisableAutoCompress();
			// When auto-compression is off, an explicit Content-Encoding header is still sent but
			// the body is not wrapped. The caller must then write already-encoded bytes.
			if (!this._noAutoCompress) {
				// Use an explicit Content-Encoding if set, otherwise negotiate one
				// from the request Accept-Encoding header:
				final String explicitContentEncoding = this._resHeaders.getHeader("Content-Encoding");
				if (explicitContentEncoding != null) {
					try {
						contentEncoding = HttpContentEncoding.toValue(explicitContentEncoding);
						if (traceEnabled) {
							log.trace("Content encoding \"{}\" is defined.", contentEncoding);
						}
					} catch (IllegalArgumentException e) {
						if (log.isDebugEnabled()) {
							log.warn("Cannot automatically apply {}: {}", "Content-Encoding", explicitContentEncoding);
						}
					}
				} else {
					// Header "Accept-Encoding" gives the list of supported content encodings:
					final List<HttpContentEncoding> acceptableContentEncodings = this._reqHeaders.getAcceptableContentEncodings();
					// The first supported encoding in the list returned by the request headers
					// wins. If none is supported, the body goes out unencoded.
					if (!acceptableContentEncodings.isEmpty()) {
						for (HttpContentEncoding acceptable : acceptableContentEncodings) {
							if (acceptable.isSupported()) {
								contentEncoding = acceptable;
								break;
							}
						}
						if (contentEncoding != null) {
							// An acceptable encoding was found, so set content encoding for
							// automatic compression:
							if (traceEnabled) {
								log.trace("Content encoding \"{}\" automatically selected.", contentEncoding);
							}
							this._resHeaders.setHeader("Content-Encoding", contentEncoding.toString());
						}
						// Vary is added whenever the client listed encodings, even if none could
						// be used, so caches key on Accept-Encoding either way.
						this._resHeaders.vary("Accept-Encoding");
					}
				}
			}
			// Commit HTTP headers and start building response body
			this.maybeCommitHeaders();
			// Enforce HTTP compliance
			this.checkHttpCompliance();
			OutputStream stream = this._httpRes.getOutputStream();
			if (contentEncoding != null) {
				switch (contentEncoding) {
				case gzip:
					// GZIPOutputStream writes the gzip header as soon as it is constructed.
					stream = new GZIPOutputStream(stream);
					break;
				case deflate:
					stream = new DeflaterOutputStream(stream, new Deflater(Deflater.BEST_COMPRESSION)) {
						@Override
						public void close() throws IOException {
							try {
								super.close();
							} finally {
								this.def.end();
							}
						}
					};
					break;
				case compress:
					final ZipOutputStream zip = new ZipOutputStream(stream);
					stream = zip;
					zip.setLevel(Deflater.BEST_COMPRESSION);
					// The entry name is the logging MDC "call" value, so it must be set on this
					// thread. ZipEntry rejects a null name.
					zip.putNextEntry(new ZipEntry(MDC.get("call")));
					break;
				case identity:
					// unchanged response stream
					break;
				default:
					assert false : "Unexpected Content-Encoding: " + contentEncoding;
					contentEncoding = null; // clear any unexpected encoding
				}
			}
			this._resStream = new HttpResponseStream(stream, optionalWriterEncoding);
			if (traceEnabled) {
				if (contentEncoding != null) {
					log.trace("Starting {}-encoded response message body...", contentEncoding);
				} else {
					log.trace("Starting response message body...");
				}
			}
		}
		return this._resStream;
	}

	/**
	 * Checks HTTP requirements before committing response body.
	 * 
	 * @throws IOException if no response body may be sent
	 */
	private void checkHttpCompliance() throws IOException {
		// Only warnings are logged, except for two cases: a 1xx status or a status listed in
		// EMPTY_RESPONSE_STATUS, and a HEAD request. Both refuse a body.
		assert this._headersCommitted && this._resStream == null : "method invoked in unexpected context";
		final Logger log = this._httpSvc.getLogger();
		if (this._allowMethods == null) {
			log.warn(
					"No restrictions defined for HTTP methods (currently responding to {} request); refer to IHttpServiceCall.allowMethods(...). Unexpected behavior may result.",
					this._httpMethod);
		}
		this.checkHttpComplianceMethodNotAllowed();
		// A 304 response counts as having checked If-Modified-Since; otherwise the request headers
		// object must record the check.
		if (this._httpStatus != 304 && this._reqHeaders.contains("If-Modified-Since")
				&& !this._reqHeaders.isCheckedIfModifiedSince()) {
			log.warn("Did not check {} request header: this should be checked in order to optimize resource usage.",
					"If-Modified-Since");
		}
		final List<IMediaType> accept = this._reqHeaders.getAcceptableMediaTypes();
		if (!accept.isEmpty()) {
			boolean match = false;
			IContentType contentType = null;
			String type = null, subtype = null;
			for (IMediaType mediaType : accept) {
				// Match types and subtypes allowing wildcard "*",
				if (mediaType.isAnyType()) {
					// "wildcard" matches any type and any subtype:
					match = true;
					break;
				}
				if (contentType == null) {
					// get local media type:
					contentType = this._resHeaders.getContentType();
					type = contentType.getType().toLowerCase(ROOT);
					subtype = contentType.getSubtype().toLowerCase(ROOT);
				}
				// perform basic media type comparison:
				if (type.equalsIgnoreCase(mediaType.getType())) {
					if (mediaType.isAnySubtype()) {
						// this would be matching subtype:
						match = true;
						break;
					}
					// further compare subtype:
					if (subtype.equalsIgnoreCase(mediaType.getSubtype())) {
						// a in X/Y request mediatype matched in X/Y response mediatype
						match = true;
						break;
					}
				}
			}
			if (!match) {
				log.warn("Sent \"{}: {}\", but this does not match {}: {}",
						new Object[] { "Content-Type", contentType, "Accept", accept });
			}
		}
		// For example, a 204 or a 101 status throws here. To end such a call, use close(), which
		// sends an empty body without this check.
		if ((this._httpStatus >= 100 && this._httpStatus < 200)
				|| Arrays.binarySearch(EMPTY_RESPONSE_STATUS, this._httpStatus) >= 0) {
			throw new IOException(String.format(
					"Sent HTTP %s %s status, so cannot send response message body, as required for HTTP compliance; refer to IHttpServiceCall.close().",
					this._httpStatus, HTTP_STATUS_MAP.get(this._httpStatus)));
		}
		if (HTTP_METHOD_HEAD.equals(this._httpMethod)) {
			throw new IOException(String.format(
					"Responding to HTTP %s request, so cannot send response message body, as required for HTTP compliance; refer to IHttpServiceCall.close().",
					HTTP_METHOD_HEAD));
		}
	}

	private void checkHttpComplianceMethodNotAllowed() {
		if (this._httpStatus == 405 && this._resHeaders.count("Allow") == 0) {
			this._httpSvc.getLogger().warn(
					"Sent HTTP {} {} status, but did not send \"{}: #Method\" header, as required for HTTP compliance.",
					new Object[] { this._httpStatus, HTTP_STATUS_MAP.get(this._httpStatus), "Allow" });
		}
	}

	/**
	 * Tells if HTTP headers have already been sent as part of this HTTP response.
	 * 
	 * @return {@code true} if HTTP headers have already been sent as part of this
	 *         HTTP response; {@code false} otherwise
	 */
	@Override
	public final boolean isCommitted() {
		return this._headersCommitted;
	}

	/**
	 * Tells if the request body has already been read by closing its stream.
	 * 
	 * @return {@code true} if the request body have already been read by calling
	 *         {@link HttpRequestStream#close()}; {@code false} otherwise
	 */
	public final boolean isRequestClosed() {
		return this._reqStream != null && this._reqStream.isClosed();
	}

	/**
	 * Tells if the response body stream has already been committed and cannot be
	 * modified.
	 * 
	 * @return {@code true} if the response body has already been committed (that is,
	 *         it was closed)
	 */
	public final boolean isResponseClosed() {
		return this._resStream != null && this._resStream.isClosed();
	}

	@Override
	public void setExpires(final long timeMillis) throws IOException {
		this._resHeaders.setDateHeader("Expires", timeMillis);
	}

	/**
	 * Sets the time when the resource addressed by this request was most modified.
	 * 
	 * @param timeMillis time stamp according to {@link System#currentTimeMillis()}
	 */
	@Override
	public void setLastModified(final long timeMillis) throws IOException {
		this._resHeaders.setDateHeader("Last-Modified", timeMillis);
	}

	/**
	 * Sets the response HTTP content type. If the given content type includes a
	 * character encoding explicitly, that value sets the response encoding.
	 * 
	 * @param contentType content type, possibly including a character encoding
	 */
	@Override
	public final void setContentType(final IContentType contentType) throws IOException {
		this._resHeaders.setHeader("Content-Type", contentType != null ? contentType.toString() : null);
	}

	/**
	 * Sets the response HTTP content type. If the given content type includes a
	 * character encoding explicitly, that value sets the response encoding.
	 * 
	 * @param contentType content type, possibly including a character encoding
	 */
	@Override
	public final void setContentType(String contentType) throws IOException {
		final IContentType ct = contentType != null ? this.createContentType(contentType) : null;
		this.setContentType(ct);
	}

	@Override
	public void setContentLanguage(final Locale contentLocale) throws IOException {
		String lang;
		if (contentLocale != null) {
			final String language = contentLocale.getLanguage(), country = contentLocale.getCountry();
			lang = country.isEmpty() ? language : language + '-' + country;
		} else {
			lang = null;
		}
		this._resHeaders.setHeader("Content-Language", lang);
	}

	@Override
	public void setContentLength(final long contentLength) throws IOException {
		if (contentLength < 0) {
			throw new IllegalArgumentException("Content-Length cannot be " + contentLength);
		}
		this._resHeaders.setHeader("Content-Length", Long.toString(contentLength));
	}

	/**
	 * Encodes the specified URL by including the session ID in it, or, if
	 * encoding is not needed, returns the URL unchanged, as decided by the
	 * underlying servlet response.
	 *
	 * @param url the url to be encoded
	 * @return the encoded URL if encoding is needed; the unchanged URL otherwise, or
	 *         {@code null} if the given URL is {@code null}
	 */
	public final String encodeUrl(CharSequence url) {
		return url != null ? this._httpRes.encodeURL(url.toString()) : null;
	}

	private void checkRequestEntityAvailable() throws IOException {
		if (this._reqStream != null && this._reqStream.isClosed()) {
			throw new IOException("Cannot access request body: already read.");
		}
		if (this._reqRead) {
			// Previously called either actual binary or reader request streams:
			throw new IOException("Cannot access request body: already accessed.");
		}
		if (HTTP_METHOD_TRACE.equals(this._httpMethod)) {
			// TRACE requests cannot have a body
			throw new IOException("Cannot access request body: HTTP method is " + HTTP_METHOD_TRACE);
		}
		final Logger log = this._httpSvc.getLogger();
		if (log.isDebugEnabled() && Arrays.asList(HTTP_METHOD_HEAD, HTTP_METHOD_GET, HTTP_METHOD_OPTIONS)
				.contains(this._httpMethod)) {
			log.warn(
					"Trying to read the request entity body for a {} request. For strict HTTP compliance, this is unusual behavior.",
					this._httpMethod);
		}
	}

	/**
	 * Checks whether an HTTP status or the response body have already been sent and
	 * the HTTP response cannot be modified anymore.
	 * 
	 * @throws IOException if the HTTP response cannot be modified anymore
	 */
	private void checkResponseClosed() throws IOException {
		if (this._sentStatus > 0) {
			throw new IOException(String.format("Cannot modify response: HTTP status %d has already been sent.",
					this._sentStatus));
		}
		if (this._resStream != null && this._resStream.isClosed()) {
			throw new IOException("Cannot modify response: HTTP headers and content have already been sent.");
		}
	}

	/**
	 * Sends an error response to the client using the specified status code, then
	 * closes the call. After using this method, the response should be considered
	 * to be committed and should not be written to.
	 * 
	 * @param errorStatusCode the error code, from 400 to 999
	 *
	 * @throws IOException if the status code is not an error code, if some I/O
	 *                     error occurs or if the HTTP response has already been
	 *                     sent
	 */
	@Override
	public void sendError(final int errorStatusCode) throws IOException {
		this.checkResponseClosed();
		// Only 400 to 999 are accepted. A 3xx must go through sendRedirect, and other codes
		// through setHttpStatusCode.
		if (errorStatusCode < 400 || errorStatusCode >= 1000) {
			throw new IOException(errorStatusCode + " is not a valid HTTP error code.");
		}
		try {
			// These headers go straight to the servlet response, because _resHeaders is never
			// committed once a status has been sent.
			if (!this._headersCommitted) {
				String serverHeader = this._resHeaders.getHeader("Server");
				if (serverHeader == null || serverHeader.trim().isEmpty()) {
					// A blank or missing Server header is replaced by the service default.
					serverHeader = this._httpSvc.getHttpServerHeader().getValue();
				}
				this._httpRes.setHeader("Server", serverHeader);
				final String dateHeaderValue = this._resHeaders.rfc1123().format(new Date(System.currentTimeMillis()));
				// An explicit Last-Modified is kept; otherwise it becomes the error time, matching
				// Expires, so the error is not cached.
				if (this._resHeaders.isImplicitLastModified()) {
					this._httpRes.setHeader("Last-Modified", dateHeaderValue);
				}
				// Set "Expires" and "Cache-Control" to prevent caching of the error:
				this._httpRes.setHeader("Expires", dateHeaderValue);
				this._httpRes.setHeader("Cache-Control", "no-cache, no-store");
			}
			this._httpRes.sendError(errorStatusCode);
			// Recorded only after the servlet call succeeds. An IllegalStateException from an
			// already committed servlet response becomes an IOException below.
			this._sentStatus = errorStatusCode;
			this._httpStatus = errorStatusCode;
			switch (errorStatusCode) {
			case 405:
				this.checkHttpComplianceMethodNotAllowed();
				break;
			}
			// Sends no body, because maybeCommitHeaders is skipped once a status is sent, and
			// drains any unread request body.
			this.close();
		} catch (IllegalStateException e) {
			throw new IOException("Too late to change HTTP status code to " + errorStatusCode, e);
		}
	}

	/**
	 * Sends challenge for Basic authentication with {@code HTTP 401} status code,
	 * with the <tt>WWW-Authenticate</tt> header for the realm that must be
	 * authenticated, in order to authorize access to the resource.
	 * <p>
	 * By using this method, the http response is automatically closed.
	 * 
	 * @param realm the realm string to display inside quotes in the HTTP response
	 *              header {@code WWW-Authenticate}
	 * 
	 * @throws IOException           if the realm is {@code null} or empty, or if
	 *                               the response was already committed
	 * @throws IllegalStateException if the HTTP status was already committed
	 * 
	 * @see #sendError(int)
	 */
	@Override
	public void sendBasicChallenge(final CharSequence realm) throws IOException {
		if (realm == null || realm.length() == 0) {
			throw new IOException("Authentication realm required, but was not specified.");
		}
		// The realm is inserted between quotes as given.
		this._resHeaders.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + '"');
		// Prevents cached copies of the challenge:
		if (this._resHeaders.isImplicitLastModified()) {
			// An explicit Last-Modified keeps the caller's cache settings; only an implicit one
			// leads to no-cache and the current time.
			this.noCache();
			this.setLastModified(System.currentTimeMillis());
		}
		// Uses the normal status path rather than sendError, so close() commits the buffered
		// headers and sends an empty body.
		this.setHttpStatusCode(401);
		this.close();
	}

	/**
	 * Sends the contents of a file to the client as the response to this request.
	 * The content type for the file is taken from the file media type.
	 * 
	 * @param source a {@link IPath} for the requested resource
	 * 
	 * @throws FileNotFoundException if the specified <var>source</var> does not
	 *                               correspond to a readable regular file
	 * @throws IOException           if the file cannot be sent
	 */
	@Override
	public final void sendData(final IPath source) throws IOException {
		this.sendData(source, null);
	}

	/**
	 * Sends a data file as HTTP response.
	 * 
	 * @param source           a path for the requested resource to which the
	 *                         caller has read access
	 * @param usingContentType optional content-type string; if {@code null} it will
	 *                         be the media type of the source path
	 * @throws FileNotFoundException if the specified <var>source</var> does not
	 *                               correspond to a readable regular file
	 * @throws IOException           if the file cannot be sent
	 */
	@Override
	public void sendData(final IPath source, final String usingContentType) throws IOException {
		checkFileSourceBeforeSending(source);
		IContentType ct;
		if (usingContentType == null) {
			// Evaluates default mimetype according to file extension:
			ct = new HttpContentType(source.getMediaType());
		} else {
			// Apply the given content type:
			ct = this.createContentType(usingContentType);
		}
		this.sendData(source.getInputStream(), ct);
	}

	private static void checkFileSourceBeforeSending(final IPath source) throws FileNotFoundException {
		if (source == null) {
			throw new FileNotFoundException("Cannot send data using null source path.");
		}
		if (!source.isFile() || !source.isReadable()) {
			throw new FileNotFoundException("Cannot send data: not a readable file: " + source);
		}
	}

	/**
	 * Sends a data file as HTTP response.
	 * 
	 * @param source the file to download, to which the caller has read access
	 * @throws FileNotFoundException if the specified <var>source</var> does not
	 *                               correspond to a readable regular file
	 * @throws IOException           if the file cannot be sent
	 * @see #sendData(File,String)
	 */
	@Override
	public final void sendData(final File source) throws IOException {
		this.sendData(source, null);
	}

	/**
	 * Sends a data file as HTTP response.
	 * 
	 * @param source           the file to download, to which the caller has read
	 *                         access
	 * @param usingContentType content type string; if {@code null} it will be
	 *                         inferred according to file name
	 * @throws FileNotFoundException if the specified <var>source</var> does not
	 *                               correspond to a readable regular file
	 * @throws IOException           if the file cannot be sent
	 */
	@Override
	public void sendData(final File source, final String usingContentType) throws IOException {
		checkFileSourceBeforeSending(source);
		IContentType ct;
		if (usingContentType == null) {
			// Evaluates default mimetype according to file path name:
			ct = new HttpContentType(this._httpSvc.getFileMediaType(source.getName()));
		} else {
			// Apply the given content type:
			ct = this.createContentType(usingContentType);
		}
		this.sendData(new InstrumentedFileInputStream(source), ct);
	}

	private static void checkFileSourceBeforeSending(final File source) throws FileNotFoundException {
		if (source == null) {
			throw new FileNotFoundException("Cannot send data using null source file.");
		}
		if (!source.isFile() || !source.canRead()) {
			throw new FileNotFoundException("Cannot send data: not a readable file: " + source);
		}
	}

	/**
	 * Sends the contents of a provided {@link InputStream} as HTTP response.
	 * <p>
	 * When no content type was set, the {@link #DATA_MEDIA_TYPE} data media type
	 * is used.
	 * 
	 * @param source the stream to send to the HTTP client
	 * @throws IOException if the source stream could not be read, or the HTTP data
	 *                     could not be copied to request response stream
	 */
	@Override
	public final void sendData(final InputStream source) throws IOException {
		this.sendData(source, (IContentType) null);
	}

	/**
	 * Sends the contents of a provided {@link InputStream} as HTTP response.
	 * 
	 * @param source           the input stream to copy from
	 * @param usingContentType response content type
	 * @throws FileNotFoundException if {@code source==null}
	 * @throws IOException           if the source stream could not be read, or the
	 *                               HTTP data could not be copied to request
	 *                               response stream
	 */
	@Override
	public void sendData(final InputStream source, final String usingContentType) throws IOException {
		final IContentType ct = usingContentType != null ? this.createContentType(usingContentType) : null;
		this.sendData(source, ct);
	}

	/**
	 * Sends the contents of a provided {@link InputStream} as HTTP response, then
	 * closes both the source and the response stream.
	 * 
	 * @param source           the input stream to copy from
	 * @param usingContentType response content type; if {@code null}, the current
	 *                         content type is kept, or {@link #DATA_MEDIA_TYPE} is
	 *                         used if none was set
	 * 
	 * @throws FileNotFoundException if {@code source==null}
	 * @throws IOException           if the source stream could not be read, or if
	 *                               the byte data could not be transferred to the
	 *                               response body
	 */
	void sendData(InputStream source, final IContentType usingContentType) throws IOException {
		// A null source throws FileNotFoundException before any header or status check.
		if (source == null) {
			throw new FileNotFoundException("Cannot send data using null source stream.");
		}
		this.checkResponseClosed();
		final Logger log = this._httpSvc.getLogger();
		// Once headers are committed, the given content type cannot be applied and a mismatch is
		// only logged.
		if (this.isCommitted()) {
			// Headers already sent: only warn if the given Content-Type differs from the
			// committed one
			final IContentType ct = this._resHeaders.getContentType();
			assert ct != null : "expected Content-Type";
			if (usingContentType != null && !usingContentType.equals(ct)) {
				log.warn("Sending data using content type \"{}\", possible conflict with already-committed HTTP {} header \"{}\".",
						new Object[] { usingContentType, "Content-Type", ct });
			}
		} else {
			// Apply the given content type
			if (usingContentType != null) {
				this.setContentType(usingContentType);
			} else if (this._resHeaders.isImplicitContentType()) {
				// An implicit type falls back to application/octet-stream; an explicit one is kept
				// when no type is given.
				this.setContentType(DATA_MEDIA_TYPE);
			}
			// Convert input stream to an instrumented one
			final InstrumentedInputStream instrumentedSource;
			// The source is wrapped so it can report a last-modified time. A wrapped stream
			// replaces the original and is what gets closed.
			if (source instanceof InstrumentedInputStream) {
				instrumentedSource = (InstrumentedInputStream) source;
			} else {
				instrumentedSource = new InstrumentedDataInputStream(source);
				source = instrumentedSource;
			}
			if (this._resHeaders.isImplicitLastModified()) {
				// set the resource last modification date according to the source:
				long lastModified = instrumentedSource.getLastModified();
				// A source without a usable time (0 or negative) is stamped with the current time.
				if (lastModified <= 0) {
					lastModified = System.currentTimeMillis();
				}
				this._resHeaders.setDateHeader("Last-Modified", lastModified);
			}
			if (log.isTraceEnabled()) {
				log.trace("Sending data using {}: {}", "Content-Type", this._resHeaders.getContentType());
				log.trace("Sending data using {}: {}", "Last-Modified", this._resHeaders.getLastModified());
			}
		}
		// Headers must be fully set before this call, which commits them and may choose a
		// compression encoding.
		final HttpResponseStream target;
		try {
			target = this.getResponseStream();
		} catch (IOException | RuntimeException e) {
			close(source);
			throw e;
		}
		try {
			// Starts transfer
			int count;
			final byte buffer[] = new byte[2048];
			while ((count = source.read(buffer)) != -1) {
				target.write(buffer, 0, count);
			}
		} finally {
			// Both streams are closed even when the copy fails. Closing the target commits the
			// response. close() swallows IOExceptions, so failures at close time are not reported.
			close(source);
			close(target);
		}
		if (log.isTraceEnabled()) {
			log.trace("Sent {} byte(s) as: {}", target.getContentLength(), this._resHeaders.getContentType());
		}
		assert target.isClosed() : "target not closed";
	}

	/**
	 * Internally evaluates the optional HTTP response content-type for the given
	 * source.
	 * 
	 * @param usingContentType (optional) declared content type for this text data
	 *                         source
	 * @return the applied content type, or {@code null} if none was given
	 * @throws IOException if the content type is neither text nor application, or
	 *                     if the response headers were already committed
	 */
	private IContentType applyHeaderContentTypeForSendText(final String usingContentType) throws IOException {
		final Logger log = this._httpSvc.getLogger();
		// Content-Type: override/validate sent data with the given content type:
		IContentType ct;
		ct = usingContentType != null ? this.createContentType(usingContentType) : null;
		if (ct != null) {
			if (!ct.isText() && !ct.isApplication()) {
				throw new IOException(String.format("Cannot send text for %s: %s", "Content-Type", ct));
			}
			this.setContentType(ct);
			if (log.isTraceEnabled()) {
				log.trace("Sending text using {}: {}", "Content-Type", this._resHeaders.getContentType());
			}
		}
		return ct;
	}

	private long applyHeaderLastModifiedForSendText() throws HttpHeadersCommittedException {
		final Logger log = this._httpSvc.getLogger();
		// Last-Modified: evaluate
		long lm = this._resHeaders.getLastModified();
		// An implicit Last-Modified becomes the current time, so the text response is stamped with
		// the send time.
		if (this._resHeaders.isImplicitLastModified()) {
			lm = System.currentTimeMillis();
			this._resHeaders.setDateHeader("Last-Modified", lm);
		}
		if (log.isTraceEnabled()) {
			log.trace("Sending text using {}: %{}", "Last-Modified", this._resHeaders.getLastModified());
		}
		return lm;
	}

	private void maybeDisableAutoCompress() {
		if (this._noAutoCompress) {
			return;
		}
		// Once auto-compression is disabled it stays disabled; this only ever turns it off.
		final IContentType contentType = this._resHeaders.getContentType();
		final String subtype = contentType.getSubtype();
		// Subtypes are compared as given against the lowercase list. "application/zip" disables
		// compression, while "application/json" keeps it.
		if (contentType.isApplication()) {
			// already-compressed application formats:
			this._noAutoCompress = APPLICATION_COMPRESSION_SUBTYPES.contains(subtype);
		} else if (contentType.isImage()) {
			// images are not compressed again, except SVG:
			this._noAutoCompress = !subtype.startsWith("svg");
		}
		// For example, image/png is sent uncompressed, while image/svg+xml may still be gzipped.
		if (this._noAutoCompress) {
			final Logger log = this._httpSvc.getLogger();
			if (log.isTraceEnabled()) {
				log.trace("No automatic compression for {}", contentType);
			}
		}
	}

	/**
	 * Disables automatic compression of the response body, regardless of the
	 * negotiated content encoding.
	 * <p>
	 * This option must be set before HTTP headers are committed.
	 * 
	 * @throws HttpHeadersCommittedException if HTTP headers were already committed
	 */
	@Override
	public void noAutoCompress() throws IOException {
		// The setting is only read when the body stream is created, which happens at the header
		// commit.
		if (this._headersCommitted) {
			throw new HttpHeadersCommittedException();
		}
		final Logger log = this._httpSvc.getLogger();
		if (log.isTraceEnabled()) {
			log.trace("Disabled automatic compression for response.");
		}
		this._noAutoCompress = true;
	}

	@Override
	public void noCache() throws HttpHeadersCommittedException {
		// Expires is set to the current time, so the response counts as already stale.
		this._resHeaders.setHeader("Cache-Control", "no-cache, no-store");
		this._resHeaders.setDateHeader("Expires", System.currentTimeMillis());
	}

	/**
	 * Sends the provided source text as the response body, then closes the
	 * response stream.
	 * 
	 * @param source source text
	 * @throws IOException if the text source could not be read, or if the HTTP data
	 *                     could not be copied to request response stream
	 */
	@Override
	public final void sendText(final CharSequence source) throws IOException {
		this.sendText(source, null);
	}

	/**
	 * Sends the provided source text as the response body, then closes the
	 * response stream.
	 * 
	 * @param source           source text
	 * @param usingContentType content MIME-type; if {@code null} the current
	 *                         content type is kept
	 * @throws IOException if the text could not be sent
	 */
	@Override
	public void sendText(final CharSequence source, final String usingContentType) throws IOException {
		// A closed response is checked before the null source, so it takes precedence in the error
		// reported.
		this.checkResponseClosed();
		if (source == null) {
			throw new FileNotFoundException("Source text must not be null.");
		}
		// Sends given data using the given Content-Type, if not null
		this.applyHeaderContentTypeForSendText(usingContentType);
		// The Content-Type and Last-Modified headers are applied first, because getResponseWriter
		// commits the headers.
		this.applyHeaderLastModifiedForSendText();
		BufferedWriter writer = null;
		try {
			writer = this.getResponseWriter();
			writer.append(source);
		} finally {
			close(writer);
		}
	}

	/**
	 * Sends the text read from the provided source as the response body, then
	 * closes both the source and the response stream.
	 * 
	 * @param source source text
	 * @throws IOException if the text source could not be read, or if the HTTP data
	 *                     could not be copied to request response stream
	 */
	public final void sendText(final Reader source) throws IOException {
		this.sendText(source, null);
	}

	/**
	 * Sends the text read from the provided source as the response body, then
	 * closes both the source and the response stream.
	 * 
	 * @param source           source text
	 * @param usingContentType content MIME-type; if {@code null} the current
	 *                         content type is kept
	 * @throws IOException if the text could not be read or sent
	 */
	public void sendText(final Reader source, final String usingContentType) throws IOException {
		this.checkResponseClosed();
		if (source == null) {
			throw new FileNotFoundException("Source text reader must not be null.");
		}
		// Sends given data using the given Content-Type, if not null
		this.applyHeaderContentTypeForSendText(usingContentType);
		this.applyHeaderLastModifiedForSendText();
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			// An existing BufferedReader is used as is. Otherwise a 2048-character buffer wraps
			// the source, matching the copy buffer.
			reader = source instanceof BufferedReader ? (BufferedReader) source : new BufferedReader(source, 1024 * 2);
			writer = this.getResponseWriter();
			// copy characters as-is, keeping line terminators:
			final char[] buffer = new char[1024 * 2];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, count);
			}
		} finally {
			close(reader);
			close(writer);
		}
	}

	/**
	 * Redirects the response to the given URI. A URI without host must be an
	 * absolute path starting with {@code /}; otherwise, an absolute URL may be used
	 * to redirect the client to an external resource.
	 * 
	 * @param uri an absolute URL, or an absolute path
	 * 
	 * @throws IOException if the URI is invalid, if the HTTP headers were already
	 *                     committed, or if some kind of I/O error occurs
	 */
	@Override
	public void sendRedirect(CharSequence uri) throws IOException {
		// Both a sent status and committed headers block a redirect, since the status and Location
		// cannot change after that.
		this.checkResponseClosed();
		if (this.isCommitted()) {
			throw new IOException("HTTP headers already committed, cannot redirect to: " + uri);
		}
		this._httpSvc.getLogger();
		if (uri == null || uri.length() == 0) {
			throw new IOException("Cannot redirect to null or empty URI.");
		}
		// check for valid URI to redirect to:
		try {
			final URI asObject = new URI(uri.toString());
			// A URI with a host is rewritten to its URL form. A URI without a host must be an
			// absolute path: "/docs/x" passes, while "docs/x" or "?a=1" is rejected.
			if (asObject.getHost() != null) {
				uri = asObject.toURL().toExternalForm();
			} else {
				uri = asObject.toString();
				if (uri.length() == 0 || uri.charAt(0) != '/') {
					throw new IOException("Invalid redirect URI: " + uri);
				}
			}
		} catch (URISyntaxException e) {
			throw new IOException("Invalid redirect URI: " + uri, e);
		}
		// The status code used comes from the service and is recorded as sent, so later body or
		// status changes fail.
		final int redirectCode = this._httpSvc.sendRedirect(this._httpReq, this._httpRes, uri.toString());
		this.maybeCommitHeaders();
		this._sentStatus = redirectCode;
		// Sends no body and drains any unread request body.
		this.close();
	}

	/**
	 * The session ID is put into the URL only when the service does not use session cookies and a
	 * session exists.
	 */
	private String withEncodedSessionIdIfRequired(URI uriInContextPath) {
		// encode the session id only when session cookies are not used:
		return (this._httpSvc.isUsingSessionCookies() || !this._attributes.hasSession()) ? uriInContextPath.toString()
				: this._httpSvc.encodeSessionId(this, uriInContextPath);
	}

	@Override
	public void sendRedirect(final IAddress uri) throws IOException {
		if (uri == null) {
			throw new IOException("Cannot redirect to null URI.");
		}
		// The address is resolved against the service base path through toURI before the session
		// ID is added.
		this.sendRedirect(this.withEncodedSessionIdIfRequired(toURI(uri, this._httpSvc)));
	}

	/**
	 * Redirects the response to the given URI.
	 * 
	 * @param uri an absolute URI, or a URI without host whose path starts with
	 *            {@code /}
	 * 
	 * @throws IOException if the URI is {@code null} or invalid, or if some kind of
	 *                     I/O error occurs
	 */
	@Override
	public void sendRedirect(final URI uri) throws IOException {
		if (uri == null) {
			throw new IOException("Cannot redirect to null URI.");
		}
		// Only host-less URIs get the session ID. Absolute URLs are passed on unchanged.
		if (uri.getHost() == null) {
			this.sendRedirect(this.withEncodedSessionIdIfRequired(uri));
		} else {
			this.sendRedirect(uri.toString());
		}
	}

	/**
	 * Sends the content data of the given path as a downloadable file.
	 * 
	 * @param usingFileName    the filename (without the parent path) to be used for
	 *                         the downloaded file; if {@code null}, the source file
	 *                         name is used
	 * @param usingContentType the content type string; if {@code null}, the source
	 *                         media type is used
	 * @param source           a {@link IPath} for the requested resource
	 * 
	 * @throws FileNotFoundException if the specified <var>source</var> does not
	 *                               correspond to a readable regular file
	 * @throws IOException           if some kind of I/O error occurs while sending
	 *                               the file
	 */
	@Override
	public void sendFileDownload(final CharSequence usingFileName, final String usingContentType, final IPath source)
			throws IOException {
		checkFileSourceBeforeSending(source);
		IContentType ct;
		if (usingContentType == null) {
			// Evaluates default mimetype according to file extension:
			ct = new HttpContentType(source.getMediaType());
		} else {
			// Apply the given content type:
			ct = this.createContentType(usingContentType);
		}
		this.sendFileDownload(usingFileName != null ? usingFileName : source.getFileName(), ct, source.getInputStream());
	}

	/**
	 * Sends the content data of the given file as a downloadable file
	 * 
	 * @param usingFileName    the filename (without the parent path) to be used for
	 *                         the downloaded file; if {@code null}, the source file
	 *                         name is used
	 * @param usingContentType (optional) declared content type for this data source
	 * @param source           a file to which the caller has read access
	 * @throws FileNotFoundException if the given <var>source</var> does not
	 *                               correspond to a readable regular file
	 * @throws IOException           if some kind of I/O error occurs while sending
	 *                               the file
	 */
	@Override
	public void sendFileDownload(final CharSequence usingFileName, final String usingContentType, final File source)
			throws IOException {
		checkFileSourceBeforeSending(source);
		IContentType ct;
		if (usingContentType == null) {
			// Evaluates default mimetype according to file path name:
			ct = new HttpContentType(this._httpSvc.getFileMediaType(source.getName()));
		} else {
			// Apply the given content type:
			ct = this.createContentType(usingContentType);
		}
		this.sendFileDownload(usingFileName != null ? usingFileName : source.getName(), ct,
				new InstrumentedFileInputStream(source));
	}

	/**
	 * Sends the content data of the given stream as a downloadable file
	 * 
	 * @param usingFileName    the filename (without the parent path) to be used for
	 *                         the downloaded file
	 * @param usingContentType (optional) declared content type for this data
	 *                         source; if {@code null}, it is inferred from the file
	 *                         name
	 * @param stream           the data stream of the file to be downloaded
	 * @throws IOException if some kind of I/O error occurs while sending the file
	 */
	@Override
	public void sendFileDownload(final CharSequence usingFileName, final String usingContentType,
			final InputStream stream) throws IOException {
		IContentType ct;
		if (usingContentType != null) {
			ct = this.createContentType(usingContentType);
		} else if (usingFileName != null) {
			// The type is taken from the explicit argument, else from the file name, else left
			// null. A null type later becomes application/octet-stream.
			ct = new HttpContentType(this._httpSvc.getFileMediaType(usingFileName));
		} else {
			ct = null;
		}
		this.sendFileDownload(usingFileName, ct, stream);
	}

	void sendFileDownload(final CharSequence usingFileName, IContentType usingContentType, final InputStream stream) throws IOException {
		// An explicit response Content-Type is not replaced here.
		boolean explicitContentType = !this._resHeaders.isImplicitContentType();
		if (usingContentType == null && !explicitContentType) {
			// No content type available: set a generic content type
			usingContentType = this.createContentType(DATA_MEDIA_TYPE);
		}
		if (!explicitContentType) {
			this.setContentType(usingContentType);
		}
		// If 'usingFileName' was not given, a file name is generated for the content
		// type:
		this.prepareFileDownload(usingFileName, usingContentType);
		// Content-Disposition must already be set here, because sendData commits the headers.
		this.sendData(stream, usingContentType);
	}

	/**
	 * Sets the disposition type used in the Content-Disposition header of the
	 * forthcoming response HTTP file download.
	 * 
	 * @param dispositionType An {@link DispositionType#inline inline} or an
	 *                        {@link DispositionType#attachment attachment} type.
	 * @throws IOException if HTTP headers were already committed
	 */
	@Override
	public void setDispositionType(final DispositionType dispositionType) throws IOException {
		if (this._headersCommitted) {
			throw new HttpHeadersCommittedException();
		}
		this._dispositionType = dispositionType;
	}

	/**
	 * Sets the Content-Disposition response header for a file download. The file
	 * name is sanitized, quoted if it contains spaces, and encoded as per RFC 5987
	 * if it contains non-ASCII characters.
	 * <p>
	 * If no usable file name is available, a file name is generated for the
	 * content type.
	 * 
	 * @param usingFileName    file name of the download, or {@code null}
	 * @param usingContentType content type of the download
	 * @throws HttpHeadersCommittedException if HTTP headers were already committed
	 * @throws UnsupportedEncodingException  if the file name cannot be encoded
	 */
	private void prepareFileDownload(CharSequence usingFileName, IContentType usingContentType)
			throws HttpHeadersCommittedException, UnsupportedEncodingException {
		boolean requiresEncoding = false;
		boolean hasSpaces = false;
		if (usingFileName == null) {
			usingFileName = this._httpSvc.createFileName(usingContentType);
		} else {
			// Remove undesired characters
			final int ufnLength = usingFileName.length();
			final StringBuilder sanitizer = new StringBuilder(ufnLength);
			char c;
			for (int i = 0; i < ufnLength; i++) {
				c = usingFileName.charAt(i);
				// Control characters below 32 are dropped. Character 127 is not below 32, so it is
				// kept.
				if (c < 32) {
					// Skip control chars
					continue;
				}
				// Any character above 127 switches the header to the filename* form for the whole
				// name.
				if (c > 127) {
					// If not ASCII, it requires explicit encoding
					if (!requiresEncoding) {
						requiresEncoding = true;
					}
				}
				// These characters are dropped rather than replaced. For example, "a/b:c.txt"
				// becomes "abc.txt".
				switch (c) {
				case '/':
				case '\\':
				case '?':
				case '"':
				case '*':
				case ':':
				case ';':
				case '<':
				case '>':
				case '|':
					// Skip unsafe chars
					continue;
				case ' ':
					hasSpaces = true;
				}
				sanitizer.append(c);
			}
			// A name with nothing left after sanitizing, such as "///", is replaced by a generated
			// name for the content type.
			if (sanitizer.length() > 0) {
				usingFileName = sanitizer;
			} else {
				usingFileName = this._httpSvc.createFileName(usingContentType);
			}
		}
		// Callers must set an explicit Content-Type before this point.
		assert !this._resHeaders.isImplicitContentType() : "Content-Type";
		DispositionType dispositionType = this._dispositionType;
		if (dispositionType == null) {
			// If Content-Disposition type was not explicitly set, the
			// "attachment" type is assumed:
			dispositionType = DispositionType.attachment;
		}
		if (requiresEncoding) {
			// URLEncoder uses form encoding in UTF-8, and spaces are then written as %20. For
			// example, "é a.pdf" gives "attachment; filename*=UTF-8''%C3%A9%20a.pdf".
			this._resHeaders.setHeader("Content-Disposition",
					dispositionType + "; filename*=UTF-8''" + URLEncoder.encode(usingFileName.toString(), "UTF-8").replace("+", "%20"));
		} else {
			CharSequence dispositionName;
			// For example, "my report.pdf" gives "attachment; filename="my report.pdf"". Names
			// without spaces go out unquoted.
			if (hasSpaces) {
				final StringBuilder ufn = usingFileName instanceof StringBuilder ? (StringBuilder) usingFileName
						: new StringBuilder(usingFileName.length() + 2).append(usingFileName);
				// Add filename quotes
				ufn.ensureCapacity(usingFileName.length() + 2);
				// When usingFileName is the sanitizer buffer, it is quoted in place.
				ufn.append('"').insert(0, '"');
				dispositionName = ufn.toString();
			} else {
				dispositionName = usingFileName;
			}
			this._resHeaders.setHeader("Content-Disposition", dispositionType + "; filename=" + dispositionName);
		}
	}

	private void prepareStreamingFileDownload(final CharSequence downloadFileName, IContentType downloadContentType)
			throws IOException {
		boolean explicitContentType = !this._resHeaders.isImplicitContentType();
		if (downloadContentType == null && !explicitContentType) {
			// With no type given and none set, the type is derived from the download file name.
			downloadContentType = this._httpSvc.getFileContentType(downloadFileName);
		}
		if (!explicitContentType) {
			this.setContentType(downloadContentType);
		}
		this.prepareFileDownload(downloadFileName, downloadContentType);
	}

	@Override
	public OutputStream getResponseStream(final CharSequence downloadFileName,
			final IContentType downloadContentType) throws IOException {
		// Content-Type and Content-Disposition must be set before getResponseStream commits the
		// headers.
		this.prepareStreamingFileDownload(downloadFileName, downloadContentType);
		return this.getResponseStream();
	}

	@Override
	public BufferedWriter getResponseWriter(final CharSequence downloadFileName, final IContentType downloadContentType)
			throws IOException {
		this.prepareStreamingFileDownload(downloadFileName, downloadContentType);
		return this.getResponseWriter();
	}

	@Override
	public String toString() {
		String url;
		try {
			// A URL that cannot be rendered is shown as null rather than breaking toString.
			url = this._url.toExternalForm();
		} catch (RuntimeException e) {
			url = null;
		}
		return String.format("%s[%s;%s]", IHttpServiceCall.class.getSimpleName(), MDC.get("call"), url);
	}

	/**
	 * Closes internal streams, if any.
	 * 
	 * @param c stream to be closed
	 */
	static void close(final Closeable c) {
		// A null stream is ignored, and close failures are swallowed so cleanup in finally blocks
		// cannot mask an earlier exception.
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Gets the standard HTTP status text for the given HTTP status code.
	 * 
	 * @param statusCode HTTP status code
	 * @return an user-friendly status text, or an empty string if code is unknown
	 */
	static String toStatusText(final int statusCode) {
		// Unknown codes give an empty string, never null.
		final String text = HTTP_STATUS_MAP.get(statusCode);
		return text != null ? text : "";
	}
}
