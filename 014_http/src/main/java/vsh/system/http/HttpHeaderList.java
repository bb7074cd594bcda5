package vsh.system.http;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * HTTP header list controller (abstract).
 */
public abstract class HttpHeaderList {
	/** HTTP header field-name format. */
	protected final static Pattern HEADER_NAME_FORMAT = Pattern.compile("(?i)^([a-z0-9]+)(-[a-z0-9]+)*$");

	/**
	 * HTTP service call the headers belong to.
	 */
	protected final HttpServiceCall _call;

	/* Lazily created RFC 1123 date formatter. */
	private SimpleDateFormat _dateFormatRFC1123;

	/**
	 * Initializes a {@link HttpHeaderList} instance.
	 * 
	 * @param call associated HTTP response in a servlet service context.
	 */
	protected HttpHeaderList(final HttpServiceCall call) {
		super();
		assert call != null;
		_call = call;
		_dateFormatRFC1123 = null;
	}

	/**
	 * Gets a RFC 1123 SimpleDateFormat instance.
	 * 
	 * @return the cached {@link SimpleDateFormat} for RFC 1123
	 *         {@link HttpHeaderItem#HEADER_DATE_RFC1123 dates}.
	 */
	// Note that SimpleDateFormat is not thread safe.
	protected SimpleDateFormat rfc1123() {
		SimpleDateFormat df = _dateFormatRFC1123;
		if (_dateFormatRFC1123 == null) {
			df = createDateFormatter(HttpHeaderItem.HEADER_DATE_RFC1123);
			_dateFormatRFC1123 = df;
		}
		return df;
	}

	static SimpleDateFormat createDateFormatter(final String pattern) {
		final SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df;
	}

	/**
	 * Checks the specified header name (field name format). The
	 * <i>field-name</i> is case-insensitive.
	 * 
	 * @param headerName name to check.
	 * @return the header field-name as a string.
	 */
	static String checkHeaderName(final CharSequence headerName) {
		if (headerName == null || headerName.length() == 0) {
			throw new IllegalArgumentException("HTTP header name cannot be null or empty.");
		}
		if (!HEADER_NAME_FORMAT.matcher(headerName).matches()) {
			throw new IllegalArgumentException("HTTP header name must match pattern: " + HEADER_NAME_FORMAT);
		}
		return headerName.toString();
	}
}
