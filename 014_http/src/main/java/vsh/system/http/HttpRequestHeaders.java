/*
 * Wraps the headers and cookies of one servlet request. The constructor copies every cookie,
 * header name and header value once into unmodifiable lists, and later lookups scan those copies
 * without regard to case. The Q-value headers (Accept, Accept-Charset, Accept-Language,
 * Accept-Encoding, Content-Encoding) are split by HttpQValue.toQValues and cached per name. The
 * Accept-style ones are then sorted by quality and turned into media types, charsets, locales or
 * encodings, each cached in its own field. getHeader and getDateHeader record whether
 * If-Modified-Since was read, and isCheckedIfModifiedSince reports that flag.
 */
package vsh.system.http;

import fr.alnetix.jalvelix.api.auth.IBasicAuthn;
import fr.alnetix.jalvelix.api.fs.IMediaType;
import fr.alnetix.jalvelix.api.http.ICookie;
import fr.alnetix.jalvelix.api.http.IQValue;
import fr.alnetix.jalvelix.api.http.IRequestHeaders;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

/**
 * Request headers of an HTTP service call, read from the servlet request.
 */
public final class HttpRequestHeaders extends HttpHeaderList implements IRequestHeaders {
	// Parse a locale from an Accept-Language value (language, optional country).
	static final Pattern PARSE_LOCALE_PATTERN = Pattern.compile ("(?i)^([a-z]{2})((-|_)([a-z]{2}))?$");
	// Header names declared by the HEADER_ constants of IRequestHeaders.
	static final List<String> COMMON_HEADERS;
	static {
		// Runs once at class load. It reads the constants declared directly on IRequestHeaders
		// through reflection.
		final Field[] fields = IRequestHeaders.class.getDeclaredFields ();
		final List<String> list = new ArrayList<String> (fields.length);

		for (Field field:fields) {
			// Only fields whose names start with HEADER_ are kept; every other declared field is
			// skipped.
			if (!field.getName ().startsWith ("HEADER_")) {
				continue;
			}
			// A constant that is not a String fails the cast and is dropped by the catch below, so
			// it never reaches the list.
			try {
				// Interface constants are static, so no instance is needed.
				list.add ((String) field.get (null));
			} catch (Exception exc) {
				// Any exception discarded, since are not relevant here.
			}
		}

		// Read-only from here on, since every instance shares this list.
		COMMON_HEADERS = Collections.unmodifiableList (list);
	}
	//---- Internal implementation ----
	static String toCommonHeader (String headerName) {
		// Returns the constant's own spelling when it equals the given name ignoring case, and
		// otherwise the input unchanged. The first match in declared-field order wins.
		for (String h:HttpRequestHeaders.COMMON_HEADERS) {
			if (h.equalsIgnoreCase (headerName)) {
				return h;
			}
		}
		return headerName;
	}

	//---- Fields ----
	private final List<ICookie> _cookies;
	/**
	 * Holds one item per value, so a header that is sent several times appears several times here,
	 * in servlet enumeration order.
	 */
	private final List<HttpHeaderItem> _headers;
	/**
	 * Sorted by case-sensitive natural String order; names differing only in case stay separate
	 * entries.
	 */
	private final SortedSet<String> _headerNames;
	/**
	 * Keyed by the checked name exactly as the caller passed it, so "accept" and "Accept" get
	 * separate cache entries.
	 */
	private final Map<String, List<IQValue>> _qvalueCache;
	// Accept-based request header caching.
	private List<IMediaType> _acceptMediaTypeCache;
	private List<Charset> _acceptCharsetCache;
	private List<Locale> _acceptLocaleCache;
	private List<HttpContentEncoding> _acceptContentEncodingCache;
	private HttpContentEncoding _contentEncoding;
	private boolean _checkedIfModifiedSince; // Set once the If-Modified-Since header has been read.

	//---- Constructor(s) ----
	HttpRequestHeaders (HttpServiceCall call) {
		super (call);
		final HttpServletRequest req = call.getServletRequest ();
		// 1.) Init cookies.
		final Cookie[] servletCookies = req.getCookies ();
		// A request without cookies gets a shared empty list instead of null.
		if ((servletCookies == null) || (servletCookies.length == 0)) {
			this._cookies = Collections.emptyList ();
		} else {
			final List<ICookie> list = new ArrayList<ICookie> (servletCookies.length);
			for (Cookie cookie:servletCookies) {
				// Null entries in the servlet array are skipped so that every HttpCookie wraps a
				// real cookie.
				if (cookie == null) {
					continue;
				}
				list.add (new HttpCookie (cookie));
			}
			this._cookies = Collections.unmodifiableList (list);
		}
		// 2.) Init original headers.
		final List<HttpHeaderItem> headerList = new ArrayList<HttpHeaderItem> ();
		final List<String> headerNameList = new ArrayList<String> ();
		final Enumeration<?> headerNames = req.getHeaderNames ();
		// A null enumeration is treated as a request with no headers.
		while ((headerNames != null) && headerNames.hasMoreElements ()) {
			final String name = headerNames.nextElement ().toString ();

			headerNameList.add (name);

			final Enumeration<?> headerValues = req.getHeaders (name);
			while ((headerValues != null) && headerValues.hasMoreElements ()) {
				final String value = headerValues.nextElement ().toString ();
				headerList.add (new HttpHeaderItem (name, value, true));
			}
		}
		this._headers = Collections.unmodifiableList (headerList);
		// The TreeSet drops names that repeat exactly and gives the sorted order used by
		// iterator().
		this._headerNames = Collections.unmodifiableSortedSet (new TreeSet<String> (headerNameList));
		this._qvalueCache = new THashMap<String, List<IQValue>> (4);
		this._checkedIfModifiedSince = false;
	}

	//---- Interface IRequestHeaders ----
	/**
	 * {@inheritDoc}<br>
	 * <b>Note:</b>: Custom headers are parsed and included into search.
	 */
	public boolean contains (CharSequence headerName) {
		// An exact lookup is tried first with the canonical spelling. The loop below falls back to
		// a linear case-insensitive scan.
		final String h = HttpRequestHeaders.toCommonHeader (checkHeaderName (headerName));
		if (this._headerNames.contains (h)) {
			return true;
		}
		// TODO: Default Java sets are case-sensitive. Improve code.
		for (String it:this._headerNames) {
			if (it.equalsIgnoreCase (h)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator<String> iterator () {
		return this._headerNames.iterator ();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SortedSet<String> getHeaderNames () {
		return this._headerNames;
	}

	/**
	 * {@inheritDoc}<br>
	 */
	public List<String> getHeaders (CharSequence headerName) {
		final String h = checkHeaderName (headerName);
		// Builds a new mutable list of every value for the name, in request order. The list is
		// empty when the header is absent.
		final List<String> values = new ArrayList<String> (this._headers.size ());
		for (HttpHeaderItem it:this._headers) {
			if (it.getName ().equalsIgnoreCase (h)) {
				values.add (it.getValue ());
			}
		}
		return values;
	}

	private void trackHeaderAccess (String headerName) {
		// The flag only ever goes from false to true, so it records a read at any time during the
		// call.
		if ((!this._checkedIfModifiedSince) && ("If-Modified-Since".equalsIgnoreCase (headerName))) {
			this._checkedIfModifiedSince = true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHeader (CharSequence headerName) {
		final String h = checkHeaderName (headerName);

		// Tracker(s)
		trackHeaderAccess (h);

		// Only the first value in request order is returned; for a repeated header, use getHeaders
		// to see the rest.
		for (HttpHeaderItem it:this._headers) {
			if (it.getName ().equalsIgnoreCase (h)) {
				return it.getValue ();
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getIntHeader (CharSequence headerName) {
		// A missing header throws NullPointerException carrying the name. An unparsable value
		// throws NumberFormatException as name: "value".
		final String v = getHeader (headerName);
		if (v == null) {
			throw new NullPointerException (Objects.toString (headerName));
		}

		try {
			return Integer.parseInt (v, 10);
		} catch (final NumberFormatException exc) {
			throw new NumberFormatException (String.format ("%s: \"%s\"", headerName, v));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getIntHeader (CharSequence headerName, int defaultValue) {
		final String v = getHeader (headerName);
		// A missing, empty or non-decimal value yields defaultValue. For example, "12" gives 12
		// and "abc" gives the default.
		if ((v != null) && (!v.isEmpty ())) {
			try {
				return Integer.parseInt (v, 10);
			} catch (final NumberFormatException exc) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getDateHeader (CharSequence headerName) {
		final String h = checkHeaderName (headerName);

		// Tracker(s)
		trackHeaderAccess (h);

		try {
			// The servlet returns -1 for an absent header. Any parse exception is also mapped to
			// -1L, so callers cannot tell the two cases apart.
			return this._call.getServletRequest ().getDateHeader (h);
		} catch (final Exception exc) {
			return -1L;
		}
	}

	boolean isCheckedIfModifiedSince () {
		return this._checkedIfModifiedSince;
	}

	//---- :: ----
	/**
	 * {@inheritDoc}
	 */
	public List<IQValue> getQValues (CharSequence headerName) {
		final String h = checkHeaderName (headerName);
		// A cache hit returns the same unmodifiable list that was stored before.
		List<IQValue> list = this._qvalueCache.get (h);
		if (list != null) {
			return list;
		}

		final String value = getHeader (h);
		// A missing or empty header returns an empty list without caching it, so the next call
		// looks again.
		if ((value == null) || (value.isEmpty ())) {
			return Collections.emptyList ();
		}

		// Wrapped read-only because the list is cached and shared between callers.
		list = Collections.unmodifiableList (HttpQValue.toQValues (value));
		this._qvalueCache.put (h, list);
		return list;
	}

	//---- :: ----
	/**
	 * HTTP request with basic authentication.
	 */
	public IBasicAuthn getBasicAuthentication () {
		return getBasicAuthentication (null);
	}

	/**
	 * HTTP request with basic authentication, using value encoding.
	 */
	public IBasicAuthn getBasicAuthentication (Charset encoding) {
		final Logger log = this._call.getHttpService ().getLogger ();
		final String h = getHeader ("Authorization");
		// USE CASE (no user-authentication header provided).
		String prefix = null;
		// The length must be strictly greater than the prefix, so the value "Basic " alone gets no
		// prefix and returns null.
		if ((h != null) && (h.length () > "Basic ".length ())) {
			prefix = h.substring (0, "Basic ".length ());
		}
		// The scheme is compared ignoring case, so "basic xyz" is accepted too.
		if ((prefix != null) && (prefix.equalsIgnoreCase ("Basic "))) {
			// USE CASE Basic Authz
			try {
				// Everything after the prefix goes to BasicAuthn as it stands; any exception there
				// turns into a null result.
				return new BasicAuthn (h.substring ("Basic ".length ()), encoding);
			} catch (final Exception exc) {
				// Logged at warn level but only when debug is enabled. The credentials are
				// replaced by *** in the message.
				if (log.isDebugEnabled ()) {
					log.warn (String.format ("Cannot decode \"%s: %s\", due to %s", "Authorization", "***", exc));
				}
				return null;
			}
		}

		// A present header with another scheme is logged and yields null; an absent header yields
		// null silently.
		if ((log.isDebugEnabled ()) && (h != null)) {
			log.warn (String.format ("Cannot decode \"%s: %s\" (unsupported format).", "Authorization", "***"));
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ICookie> getCookies () {
		return this._cookies;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<IMediaType> getAcceptableMediaTypes () {
		// Filled only after a non-empty header has been converted; an empty header leaves the
		// cache null.
		if (this._acceptMediaTypeCache != null) {
			return this._acceptMediaTypeCache;
		}

		final HttpService httpSvc = this._call.getHttpService ();
		final Logger log = httpSvc.getLogger ();
		// Option #1: Extract header value, and return results, if any.
		List<IQValue> qValues = getQValues ("Accept");
		if (qValues.isEmpty ()) {
			return Collections.emptyList ();
		} else if (qValues.size () > 1) { // Sort input header rules, but only if there is more than one element.
			qValues = new ArrayList<IQValue> (qValues);
			Collections.sort (qValues);
		}

		final List<IMediaType> mediaTypes = new ArrayList<IMediaType> (qValues.size ());
		for (IQValue qValue:qValues) {
			try {
				String value = qValue.getValue ();
				if ((value.length () == 1) && ('*' == value.charAt (0))) {
					value = "*/*";
				}
				// Values that createMediaType rejects with a RuntimeException are dropped and
				// logged at debug level, so the result can be shorter than the header.
				mediaTypes.add (httpSvc.createMediaType (value));
			} catch (final RuntimeException exc) {
				if (log.isDebugEnabled ()) {
					log.debug (String.format ("Cannot convert %s value to %s: %s", "Accept", IMediaType.class.getSimpleName (), qValue));
				}
			}
		}
		final List<IMediaType> result = Collections.unmodifiableList (mediaTypes);
		this._acceptMediaTypeCache = result;
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Charset> getAcceptableCharsets () {
		if (this._acceptCharsetCache != null) {
			return this._acceptCharsetCache;
		}
		final HttpService httpSvc = this._call.getHttpService ();
		final Logger log = httpSvc.getLogger ();
		// Option #1: Extract header value, and return results, if any.
		List<IQValue> qValues = getQValues ("Accept-Charset");
		if (qValues.isEmpty ()) {
			return Collections.emptyList ();
		} else if (qValues.size () > 1) { // Sort input header rules, but only if there is more than one element.
			qValues = new ArrayList<IQValue> (qValues);
			Collections.sort (qValues);
		}

		List<Charset> charsets = new ArrayList<Charset> (qValues.size ());
		for (IQValue qValue:qValues) {
			try {
				// Unknown or illegal names throw and are dropped. For example, "*" is not a legal
				// charset name, so it never appears in the result.
				charsets.add (Charset.forName (qValue.getValue ()));
			} catch (final RuntimeException exc) {
				if (log.isDebugEnabled ()) {
					log.debug (String.format ("Cannot convert %s value to %s: %s", "Accept-Charset", Charset.class.getSimpleName (), qValue));
				}
			}
		}

		charsets = Collections.unmodifiableList (charsets);
		this._acceptCharsetCache = charsets;
		return charsets;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Locale> getAcceptableLocales () {
		if (this._acceptLocaleCache != null) {
			return this._acceptLocaleCache;
		}

		final HttpService httpSvc = this._call.getHttpService ();
		final Logger log = httpSvc.getLogger ();
		// Option #1: Extract header value, and return results, if any.
		List<IQValue> qValues = getQValues ("Accept-Language");
		if (qValues.isEmpty ()) {
			return Collections.emptyList ();
		} else if (qValues.size () > 1) { // Sort input header rules, but only if there is more than one element.
			qValues = new ArrayList<IQValue> (qValues);
			Collections.sort (qValues);
		}

		List<Locale> locales = new ArrayList<Locale> (qValues.size ());
		// Only locales that the running JVM offers can be returned.
		final List<Locale> available = Arrays.asList (Locale.getAvailableLocales ());
		for (IQValue qValue:qValues) {
			// The pattern accepts a two-letter language with an optional "-" or "_" and a
			// two-letter country. "en-US" and "en" match; "*" or "zh-Hant" are logged and skipped.
			final Matcher matcher = HttpRequestHeaders.PARSE_LOCALE_PATTERN.matcher (qValue.getValue ());

			if (!matcher.matches ()) {
				if (log.isDebugEnabled ()) {
					log.debug (String.format ("Cannot convert %s value to %s: %s", "Accept-Language", Locale.class.getSimpleName (), qValue));
				}
				continue;
			}

			// Group 1 is the language and group 4 the country; both are normalised to the case
			// that Locale reports.
			final String language = matcher.group (1).toLowerCase (Locale.ROOT);
			String country = matcher.group (4);

			if (country != null) {
				country = country.toUpperCase (Locale.ROOT);

				// The first available locale with the same language and country is taken. If none
				// exists, the entry is dropped.
				for (Locale locale:available) {
					if ((language.equals (locale.getLanguage ())) && (country.equals (locale.getCountry ()))) {
						locales.add (locale);
						break;
					}
				}
			} else {
				Locale candidate = null;

				// Keeps the last locale with the matching language, but stops at the first one
				// that has no country. For example, "fr" prefers plain French over French with a
				// country when both are available.
				for (Locale locale:available) {
					if ((language.equals (locale.getLanguage ()))) {
						candidate = locale;

						String localeCountry;
						if ((localeCountry = locale.getCountry ()) == null || localeCountry.isEmpty ()) {
							// Prefer the language-only locale, without country.
							break;
						}
					}
				}
				if (candidate != null) {
					locales.add (candidate);
				}
			}
		}
		locales = Collections.unmodifiableList (locales);
		this._acceptLocaleCache = locales;
		return locales;
	}

	List<HttpContentEncoding> getAcceptableContentEncodings () {
		if (this._acceptContentEncodingCache != null) {
			return this._acceptContentEncodingCache;
		}

		final HttpService httpSvc = this._call.getHttpService ();
		final Logger log = httpSvc.getLogger ();
		// Option #1: Extract header value, and return results, if any.
		List<IQValue> qValues = getQValues ("Accept-Encoding");
		if (qValues.isEmpty ()) {
			return Collections.emptyList ();
		} else if (qValues.size () > 1) { // Sort input header rules, but only if there is more than one element.
			qValues = new ArrayList<IQValue> (qValues);
			Collections.sort (qValues);
		}
		List<HttpContentEncoding> contentEncodings = new ArrayList<HttpContentEncoding> (qValues.size ());
		for (IQValue qValue:qValues) {
			try {
				final HttpContentEncoding contentEncoding = HttpContentEncoding.toValue (qValue);
				// Drops later entries equal to one already kept, so each encoding keeps its
				// highest-ranked position.
				if (!contentEncodings.contains (contentEncoding)) {
					contentEncodings.add (contentEncoding);
				}
			} catch (final RuntimeException exc) {
				if (log.isDebugEnabled ()) {
					log.debug (String.format ("Cannot process %s value: %s", "Accept-Encoding", qValue));
				}
			}
		}
		contentEncodings = Collections.unmodifiableList (contentEncodings);
		this._acceptContentEncodingCache = contentEncodings;

		return contentEncodings;
	}

	HttpContentEncoding getContentEncoding () throws IOException {
		// Only a non-null result is cached, so a request without Content-Encoding is scanned again
		// on each call.
		if (this._contentEncoding != null) {
			return this._contentEncoding;
		}
		HttpContentEncoding contentEncoding = null;
		// Uses header order, unsorted. The first value that toValue maps to non-null wins.
		for (IQValue qValue:getQValues ("Content-Encoding")) {
			try {
				if ((contentEncoding = HttpContentEncoding.toValue (qValue)) == null) {
					continue;
				}
				break;
			} catch (final IllegalArgumentException ignored) {
				// 415: Unsupported Media Type.
				this._call.sendError (415);
				throw new IOException (String.format ("HTTP \"%s: %s\" unsupported for request contents.", "Content-Encoding", qValue.getValue ()));
			}
		}
		if (contentEncoding != null) {
			this._contentEncoding = contentEncoding;
		}

		return contentEncoding;
	}
}
