/*
 * An IOException for an unexpected HTTP status that keeps the status code and an optional address.
 * A static block builds a sorted code-to-name table by reflection over fields of IHttpServiceCall
 * whose names start with HTTP_STATUS_; for example, a field HTTP_STATUS_NOT_FOUND holding 404
 * would map 404 to "NOT FOUND". getMessage uses that table to build a longer text than the one
 * passed to the superclass.
 */
package vsh.system.connector;

import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * HttpStatusException specifies an unexpected HTTP status code for the response.
 *
 */
public class HttpStatusException extends IOException {
	// describe all HTTP state codes from IHttpServiceCall
	static final Map<Integer, String> HTTP_STATUS_MAP;
	static {
		final String statusPrefix = "HTTP_STATUS_";
		final Field[] fields = IHttpServiceCall.class.getDeclaredFields();
		final Map<Integer, String> m = new THashMap<>(fields.length);
		for(Field field : fields) {
			final String fieldName = field.getName();
			if (fieldName.startsWith(statusPrefix)) {
				try {
					// getInt(null) succeeds only for static int-compatible fields, and any failure
					// skips that field; if two fields hold the same code, the one iterated later
					// wins.
					m.put(field.getInt(null), fieldName.substring(statusPrefix.length()).replace('_', ' '));
				} catch(Exception ex) {
					// just skip on security/bad map entries
				}
			}
		}
		// The TreeMap orders entries by code, and the wrapper makes the shared table read-only.
		HTTP_STATUS_MAP = Collections.unmodifiableMap(new TreeMap<>(m));
	}

	private final int _statusCode;
	private final String _address;

	public HttpStatusException(int httpStatusCode, String address) {
		// getMessage is overridden below, so callers of getMessage see, for example, "Received
		// unexpected HTTP 404 NOT FOUND, from: <address>" rather than this shorter text.
		super("HTTP "+httpStatusCode + (address != null ? ' '+address : ""));
		this._statusCode = httpStatusCode;
		this._address = address;
	}

	@Override
	public String getMessage() {
		StringBuilder msg = new StringBuilder(64)
			.append("Received unexpected HTTP ").append(_statusCode);
		String name = HTTP_STATUS_MAP.get(_statusCode);
		if (name != null)
			msg.append(' ').append(name);
		if (_address != null)
			msg.append(", from: ").append(_address);
		return msg.toString();
	}

	public int getStatusCode() {
		return _statusCode;
	}

	public String getAddress() {
		return _address;
	}
}
