package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IQValue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Header value with its quality factor, as used by {@code Accept}-like request headers.
 */
public final class HttpQValue implements IQValue {
	//---- Constants ----
	// Parse quality values with both quality factor or default value.
	static final Pattern QVALUE_PARSE_PATTERN = Pattern.compile ("^\\s*([^;]+)(\\s*;(?:[^;]*;)*? ?q=((0|1)(\\.\\d+)?)?.*|\\s*;.*)?$");
	// Default quality value in case that it isn't specified, or parsed.
	static final float QVALUE_DEFAULT = 1.0f;

	//---- Fields ----
	private final String _value;
	private final float _quality;
	private final int _ordinal;
	private final boolean _defaultQuality;

	//---- Constructor(s) ----
	private HttpQValue (String value, int ordinal, float qualityFactor, boolean defaultQuality) {
		assert ((value != null) && (!value.isEmpty())) : "value required";
		assert ((qualityFactor >= 0.0f) && (qualityFactor <= 1.0f));
		this._value = value;
		this._ordinal = ordinal;
		this._quality = qualityFactor;
		this._defaultQuality = defaultQuality;
	}

	//---- Interface IQValue ----
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getValue () {
		return this._value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getQuality () {
		return this._quality;
	}

	//---- Static methods ----
	/**
	 * Converts Q-value header request in {@link List List&lt;IQValue&gt;}.
	 * @param headerValue Header user-request header value to parse.
	 * @return {@link List List&lt;IQValue&gt;} reference with Q-values included into request header.
	 */
	static List<IQValue> toQValues (String headerValue) {
		final List<IQValue> qvalues = new ArrayList<IQValue> (8);

		// Exit if there is no input header-value.
		if ((headerValue == null) || headerValue.isEmpty ()) {
			return qvalues;
		}

		// Parse user-request header.
		final List<String> tokens = new ArrayList<String> (8);
		final StringBuilder buffer = new StringBuilder (headerValue.length ());
		for (int i = 0, len = headerValue.length (); i < len; i++) {
			final char c = headerValue.charAt (i);

			// A comma always ends a token, because quoting is not recognised. Empty tokens, as in
			// "a, ,b", are dropped.
			if (',' == c) {
				if (HttpQValue.rtrim (buffer) > 0) {
					tokens.add (buffer.toString ());
					buffer.setLength (0);
				}
			} else {
				// Leading whitespace is skipped here; trailing whitespace is removed by rtrim.
				if (buffer.length () == 0) {
					if (!Character.isWhitespace (c)) {
						buffer.append (c);
					}

				} else {
					buffer.append (c);
				}
			}
		}
		if (HttpQValue.rtrim (buffer) > 0) {
			tokens.add (buffer.toString ());
		}

		if (tokens.isEmpty ()) {
			return qvalues;
		}

		// Create Header Q-value(s).
		for (String token:tokens) {
			final Matcher m = HttpQValue.QVALUE_PARSE_PATTERN.matcher (token);
			if (!m.matches ()) {
				continue;
			}

			final String v = m.group (1);
			float quality = HttpQValue.QVALUE_DEFAULT;
			boolean defaultQuality = true;
			try {
				// Group 3 is null when no q parameter is given, so parseFloat throws and the
				// default of 1.0 stays marked as default.
				quality = Float.parseFloat (m.group (3));
				// The pattern allows digits after 0 or 1, so "1.5" parses and is clamped to 1.0.
				quality = Math.max (0.0f, Math.min (1.0f, quality));
				defaultQuality = false;
			} catch (final RuntimeException exc) {}

			// The first occurrence wins, and a later duplicate value is dropped even if its
			// quality differs.
			if (!HttpQValue.contains (qvalues, v)) {
				// The ordinal counts kept values only, so unmatched or duplicate tokens leave no
				// gap.
				qvalues.add (new HttpQValue (v, qvalues.size (), quality, defaultQuality));
			}
		}

		return qvalues;
	}

	//---- Internal implementation ----
	private static int rtrim (StringBuilder buffer) {
		while (buffer.length () > 0) {
			final int lastIndex = buffer.length () - 1;
			final char c = buffer.charAt (lastIndex);

			if (!Character.isWhitespace (c)) {
				break;
			}
			buffer.deleteCharAt (lastIndex);
		}

		return buffer.length ();
	}

	static boolean contains (Iterable<IQValue> values, String value) {
		assert (values != null) : "required values:Iterable<IQValue>";
		for (IQValue v:values) {
			if (v.getValue ().equals (value)) {
				return true;
			}
		}
		return false;
	}

	//---- Interface Comparable<IQValue> ----
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo (IQValue o) {
		if (o == this) {
			return 0;
		} else if (o == null) {
			return Integer.MAX_VALUE;
		}
		// The operands are swapped so higher quality sorts first: "a;q=0.5, b" gives b, then a.
		int result = Float.compare (o.getQuality (), this._quality);

		// When both values have the default quality, keep their original order in the header.
		if ((result == 0) && (this._defaultQuality) && (o instanceof HttpQValue)) {
			final HttpQValue otherImpl = (HttpQValue) o;
			if (otherImpl._defaultQuality) {
				result = Integer.compare (this._ordinal, otherImpl._ordinal);
			}
		}

		// Same quality, different value - order by value.
		if (result == 0) {
			result = this._value.compareTo (o.getValue ());
		}

		return result;
	}

	//---- Override Object ----
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals (Object obj) {
		if (obj == this) {
			return true;
		} else if ((obj == null) || (!this.getClass ().equals (obj.getClass ()))) {
			return false;
		}
		final HttpQValue x = (HttpQValue) obj;
		// The ordinal and the default flag are ignored, so two parses of the same entry are equal.
		return (this._quality == x._quality) && (this._value.equals (x._value));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode () {
		// Quality is truncated to hundredths, and equal qualities give equal hashes, which keeps
		// this consistent with equals.
		return this._value.hashCode () ^ ((int) (this._quality * 100));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString () {
		return this._value + ";q=" + this._quality;
	}
}
