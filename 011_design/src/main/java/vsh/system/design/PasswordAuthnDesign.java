/*
 * Builds the password sign-on design from its JSON configuration and a page guard, then exposes
 * the values through getters. The constructor checks the guard, reads the four URIs and checks
 * them against each other. It then reads the two length limits, the redirecting extensions and the
 * collections flag. Readers throw ConfigException on a wrongly typed value and name _guard in the
 * message, so _guard is assigned first. All state is set in the constructor and only read
 * afterwards.
 */
package vsh.system.design;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.config.ConfigException;
import fr.alnetix.jalvelix.api.design.IPasswordAuthnDesign;

import gnu.trove.set.hash.THashSet;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class PasswordAuthnDesign extends AbstractThemedDesign implements IPasswordAuthnDesign {

	public static final UUID SIGNON_DESIGN_ID =
			new UUID(1548645122959360052L, -8449368638987173944L);

	public static final String SIGNON_DESIGN_NAME = "signon";

	/**
	 * Only lowercase ASCII letters and digits match, and the reluctant quantifier also lets the
	 * empty string through; entries that fail are skipped without error in
	 * readRedirectingExtensions.
	 */
	static final Pattern VALID_REDIRECT_EXTENSION = Pattern.compile("^[a-z0-9]*?$");

	private final PageGuard _guard;

	private String _connectUri;
	private String _signOnUri;
	private String _signOffUri;
	private String _exitUri;

	private Set<String> _redirectingExtensions;
	private boolean _redirectingCollections;

	private int _maxPrincipalLength;
	private int _maxCredentialsLength;

	PasswordAuthnDesign(
			final DesignContext designContext,
			final PageGuard guard,
			final ObjectNode json)
			throws ConfigException {
		super(designContext, SIGNON_DESIGN_NAME, SIGNON_DESIGN_ID, json);
		// The guard must be non-null, report password authentication and be named "password";
		// anything else fails before any JSON is read.
		if (guard == null || !guard.isPasswordAuthn() || !"password".equals(guard.getName()))
			throw new ConfigException("Unexpected page guard: " + guard);
		else
			_guard = guard;

		// Missing or non-text entries read as empty strings, never null, so the equals calls below
		// cannot throw.
		_connectUri = readUri(_json, "connectUri");
		_signOnUri = readUri(_json, "signOnUri");
		_signOffUri = readUri(_json, "signOffUri");
		_exitUri = readUri(_json, "exitUri");

		// Two missing URIs also count as equal here, since both read as "", so at least one of
		// sign-on and sign-off must be configured.
		if (_signOffUri.equals(_signOnUri))
			throw new ConfigException(String.format("Page guard \"%s\" defines same URI (\"%s\") for sign-on and sign-off; this is not allowed.",
					guard.getName(), _signOffUri));
		// A sign-off URI shared with exit is not fatal: the exit URI is cleared to "" and only a
		// warning is logged.
		if (_signOffUri.equals(_exitUri) && PageRouter.isValidUriImpl(_signOffUri)) {
			final Logger log = designContext._designService.getLogger();
			log.warn("Page guard \"{}\" defines same URI (\"{}\") for sign-off and exit; this is not allowed, so ignoring configured exit URI.",
					guard.getName(), _signOffUri);
			_exitUri = "";
		}

		_maxPrincipalLength = readMaxLength(_json, "maxPrincipalLength", 0xff);
		_maxCredentialsLength = readMaxLength(_json, "maxCredentialsLength", 0xff);

		// These resets are overwritten straight away; readRedirectingExtensions assigns its field
		// on every path through its finally block, so null never survives construction.
		_redirectingExtensions = null; // Reset
		readRedirectingExtensions(); // May throw
		_redirectingCollections = false; // Reset
		readRedirectingCollections();
	}

	@Override
	public String toString() {
		return String.format("%s[%s:=\"%s\";%s:=%s]",
				IPasswordAuthnDesign.class.getSimpleName(),
				"designName", getDesignName(),
				"attachId", getAttachId());
	}

	/*
	 * IPasswordAuthnDesign
	 */

	@Override
	public Set<String> getRedirectingExtensions() {
		return _redirectingExtensions;
	}

	@Override
	public boolean isRedirectingCollections() {
		return _redirectingCollections;
	}

	@Override
	public String getConnectUri() {
		return _connectUri;
	}

	@Override
	public String getSignOnUri() {
		return _signOnUri;
	}

	@Override
	public String getSignOffUri() {
		return _signOffUri;
	}

	@Override
	public String getExitUri() {
		return _exitUri;
	}

	@Override
	public int getMaxPrincipalLength() {
		return _maxPrincipalLength;
	}

	@Override
	public int getMaxCredentialsLength() {
		return _maxCredentialsLength;
	}

	/*
	 * Private assets
	 */

	private int readMaxLength(
			final ObjectNode json,
			final String fieldName,
			final int defaultValue)
			throws ConfigException {
		final JsonNode node = json.get(fieldName);
		// Absent and JSON null give the default (0xff, i.e. 255, for both callers); an int is
		// clamped at zero, so -5 becomes 0; a string, a float or a number Jackson does not hold as
		// an int throws.
		if (node == null || node.isNull())
			return defaultValue;
		else if (node.isInt())
			return Math.max(0, node.asInt());
		else
			throw new ConfigException(
					String.format("Page guard \"%s\", invalid \"%s\" attribute: expected integer or null.",
							_guard.getName(), fieldName));
	}

	private String readUri(final ObjectNode json, final String fieldName) {
		final JsonNode nd = json.get(fieldName);
		return nd != null && nd.isTextual() ? nd.asText() : "";
	}

	/**
	 * A missing attribute or an empty array leaves the empty set; a non-array or any non-text
	 * element throws; duplicates collapse in the set.
	 */
	private void readRedirectingExtensions() throws ConfigException {
		Set<String> set = null;
		try {
			final JsonNode ndRedirectingExtensions = _json.get("redirectingExtensions");
			if (ndRedirectingExtensions == null)
				return;

			if (!ndRedirectingExtensions.isArray())
				throw new ConfigException(String.format("Page guard \"%s\", invalid \"%s\" attribute: expected array.",
						_guard.getName(), "redirectingExtensions"));

			if (ndRedirectingExtensions.size() <= 0)
				return;

			set = new THashSet<String>(ndRedirectingExtensions.size());
			for (final JsonNode n: ndRedirectingExtensions) {
				if (!n.isTextual())
					throw new ConfigException(String.format("Page guard \"%s\", invalid \"%s\" attribute: contains invalid values.",
							_guard.getName(), "redirectingExtensions"));
				final String extn = n.asText();
				if (VALID_REDIRECT_EXTENSION.matcher(extn).matches())
					set.add(extn);
			}

			// Two or more entries move into a TreeSet ordered by PageGuard.STRLEN_COMPARATOR, so
			// iteration follows that comparator, and entries it ranks equal keep only one copy.
			if (set.size() > 1) {
				final TreeSet<String> s2 = new TreeSet<String>(PageGuard.STRLEN_COMPARATOR);
				s2.addAll(set);
				set = s2;
			}
		}
		finally {
			// Runs on early returns and thrown exceptions alike, giving an unmodifiable set or the
			// shared empty set.
			_redirectingExtensions = set == null || set.isEmpty() ? Collections.<String>emptySet() :
				Collections.unmodifiableSet(set);
		}
	}

	/**
	 * Absent keeps the false set by the constructor; JSON null or any non-boolean throws with the
	 * value in the message.
	 */
	private void readRedirectingCollections() {
		final JsonNode ndRedirectingCollections = _json.get("redirectingCollections");
		if (ndRedirectingCollections != null) {
			if (ndRedirectingCollections.isBoolean())
				_redirectingCollections = ndRedirectingCollections.booleanValue();
			else
				throw new ConfigException(String.format("Page guard \"%s\" has invalid \"%s\" property: %s",
						_guard.getName(), "redirectingCollections", ndRedirectingCollections));
		}
	}
}
