/*
 * Builds a page guard from one JSON configuration object and answers questions about it: whether
 * it is enabled, which authentication services apply, which URL path prefixes it guards or
 * exempts, and how users sign on. The constructor picks the sign-on mode from which keys are
 * present, then reads service IDs, included paths and excluded paths in that order, because
 * exclusions are checked against the already normalized inclusions. Service sets are rebuilt on
 * each call from the design service's optional dependency registry and filtered by the configured
 * IDs. In the doAs mode, authenticate reads principal and credentials from the stored JSON each
 * time it runs.
 */
package vsh.system.design;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.auth.IPasswordAuthnService;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.config.ConfigException;
import fr.alnetix.jalvelix.api.connector.IPlatformAuthnService;
import fr.alnetix.jalvelix.api.design.IPageGuard;
import fr.alnetix.jalvelix.api.design.IPageGuardPredicate;
import fr.alnetix.jalvelix.api.design.IPasswordAuthnDesign;
import fr.alnetix.jalvelix.api.http.IAddressableService;

import gnu.trove.set.hash.THashSet;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

public class PageGuard implements IPageGuard {

	public static final int DEFAULT_SERVICE_RANKING = 38005;
	public static final String PASSWORD = "password";
	public static final String PUBLIC = "public";
	public static final int DEFAULT_MAX_PRINCIPAL_LENGTH = 255;
	public static final int DEFAULT_MAX_CREDENTIALS_LENGTH = 255;

	static final String NODE_ENABLE = "enable";
	static final String NODE_SERVICES = "services";
	static final String NODE_GUARD = "guard";
	static final String NODE_EXCEPT = "except";

	static final String NODE_SIGNON_URI = "signOnUri";
	static final String NODE_SIGNOFF_URI = "signOffUri";
	static final String NODE_EXIT_URI = "exitUri";

	static final String NODE_REDIRECTING_EXTENSIONS = "redirectingExtensions";
	static final String NODE_REDIRECTING_COLLECTIONS = "redirectingCollections";

	static final String NODE_MAX_PRINCIPAL_LENGTH = "maxPrincipalLength";
	static final String NODE_MAX_CREDENTIALS_LENGTH = "maxCredentialsLength";

	static final String NODE_CONNECT_URI = "connectUri";
	static final String NODE_DO_AS = "doAs";
	static final String NODE_USE_TRUST = "useTrust";

	/**
	 * Orders strings by length, shortest first, and breaks ties by natural string order, so only
	 * equal strings compare as 0; for example "/b/" sorts after "/a/" but before "/a/b/".
	 */
	static final Comparator<String> STRLEN_COMPARATOR = (o1, o2) -> {
		if (o1.equals(o2))
			return 0;

		final int l1 = o1.length(), l2 = o2.length();
		return (l1 == l2) ? o1.compareTo(o2) : Integer.compare(l1, l2);
	};

	private final DesignContext _designContext;

	private final ObjectNode _json;

	private final String _name;

	/**
	 * Set once in the constructor; password and automatic authentication exclude each other, and
	 * doAs is a kind of automatic authentication.
	 */
	private final boolean _enabled, _passwordAuthn, _autoAuthn, _doAsAuthn;

	/**
	 * The first flag keeps the doAs configuration error from being logged more than once per
	 * guard; the second is true only when doAs.useTrust is the boolean true.
	 */
	private boolean _hasLoggedDoAsAuthnConfigError, _usingTrust;

	/**
	 * Never null after construction: an absent or empty services array leaves an empty set, which
	 * means no filtering.
	 */
	private Set<UUID> _authnServiceIds;

	/**
	 * Both hold validated paths that start and end with '/', or are empty lists, and are never
	 * null after construction.
	 */
	private List<String> _inclusivePaths, _exclusivePaths;

	private PasswordAuthnDesign _passwordAuthnDesign;

	PageGuard(DesignContext designContext, String name, ObjectNode node) {
		assert null != designContext : "designContext";
		assert null != name : "name";
		assert null != node : "node";

		_designContext = designContext;
		_json = node;
		_name = name;

		final JsonNode ndEnable = node.get(NODE_ENABLE);
		// Anything other than a JSON boolean true, including a missing key or the string "true",
		// leaves the guard disabled.
		_enabled = ndEnable != null && ndEnable.isBoolean() && ndEnable.booleanValue();

		// Password sign-on is chosen only when signOnUri is a string; otherwise the guard
		// authenticates automatically.
		_passwordAuthn = node.has(NODE_SIGNON_URI)
				&& node.get(NODE_SIGNON_URI).isTextual();

		_autoAuthn = !_passwordAuthn;

		_doAsAuthn = _autoAuthn && node.has(NODE_DO_AS) && node.get(NODE_DO_AS).isObject();

		_hasLoggedDoAsAuthnConfigError = false;
		_usingTrust = false;

		_authnServiceIds = null;
		_inclusivePaths = null;
		_exclusivePaths = null;
		_passwordAuthnDesign = null;

		// Order matters: readExclusivePaths checks each exclusion against _inclusivePaths, so the
		// inclusions must be read first. A ConfigException from any of these aborts construction.
		readAuthnServiceIds();
		readInclusivePaths();
		readExclusivePaths();

		// Password configuration is read last, after service IDs and paths are set, since the
		// PasswordAuthnDesign receives this guard. A doAs key that is not an object leaves
		// _doAsAuthn false and is then ignored without error.
		if (_passwordAuthn)
			readPasswordAuthnConfig();
		else {
			if (node.has(NODE_DO_AS))
				readAutoUserAuthnConfig();
		}
	}

	@Override
	public String toString() {
		return String.format("%s[name:=\"%s\"]", IPageGuard.class.getSimpleName(), _name);
	}

	@Override
	public int hashCode() {
		return _name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Identity rests on the name alone, matching hashCode, so two guards with the same name
		// but different configuration are equal.
		return (obj == this) || (obj instanceof PageGuard && _name.equals(((PageGuard) obj)._name));
	}

	@Override
	public final String getName() {
		return _name;
	}

	public DesignContext getDesignContext() {
		return _designContext;
	}

	public DesignService getDesignService() {
		return _designContext._designService;
	}

	@Override
	public final boolean isEnabled() {
		return _enabled;
	}

	public final boolean isUsingSpecificAuthnServices() {
		return !_authnServiceIds.isEmpty();
	}

	public final Set<UUID> getAuthnServiceIds() {
		return _authnServiceIds;
	}

	/**
	 * Returns a new mutable set of the listed services whose attach ID is in _authnServiceIds, or
	 * of all of them when no IDs are configured; an empty input gives the shared empty set. For
	 * example, with IDs {A} and services attached to A and B, only the first is kept.
	 */
	private <T extends IAuthnService> Set<T> selectAuthnServices(List<T> list) {
		if (list.isEmpty())
			return Collections.emptySet();

		final Set<T> set = new THashSet<>(list.size());
		if (this.isUsingSpecificAuthnServices()) {
			final Set<UUID> authnServiceIds = _authnServiceIds;
			if (authnServiceIds.isEmpty())
				return Collections.emptySet();

			// Filter
			for (T svc : list) {
				if (authnServiceIds.contains(svc.getAttachId()))
					set.add(svc);
			}

			return set;
		}

		// No service UUID specified, use all
		set.addAll(list);
		return set;
	}

	public final Set<IAuthnService> getAuthnServices() {
		return this.selectAuthnServices(
				_designContext._designService.getOptionalDependencyRegistry().getAuthnServices());
	}

	public final Set<IPasswordAuthnService> getPasswordAuthnServices() {
		return this.selectAuthnServices(
				_designContext._designService.getOptionalDependencyRegistry().getPasswordAuthnServices());
	}

	public final Set<IPlatformAuthnService> getPlatformAuthnServices() {
		return this.selectAuthnServices(
				_designContext._designService.getOptionalDependencyRegistry().getPlatformAuthnServices());
	}

	/**
	 * Predicates come straight from the registry and are not filtered by this guard's service IDs.
	 */
	public final List<IPageGuardPredicate> getPageGuardPredicates() {
		return this.getDesignService().getOptionalDependencyRegistry().getPageGuardPredicates();
	}

	public final List<String> getInclusivePaths() {
		return _inclusivePaths;
	}

	public final List<String> getExclusivePaths() {
		return _exclusivePaths;
	}

	@Override
	public final boolean isPasswordAuthn() {
		return _passwordAuthn;
	}

	public final boolean isAutoAuthn() {
		return _autoAuthn;
	}

	public final boolean isDoAsAuthn() {
		return _doAsAuthn;
	}

	public final boolean isUsingTrust() {
		return _usingTrust;
	}

	/**
	 * Signs in the configured doAs user through the given service. Throws when the guard has no
	 * doAs object; returns null when the guard is disabled, when useTrust is set but the service
	 * is not an IPlatformAuthnService, or when the principal or, without trust, the credentials
	 * are missing or empty.
	 */
	public final ITicket authenticate(IPasswordAuthnService authn) {
		Objects.requireNonNull(authn, "IPasswordAuthnService");

		if (!_doAsAuthn) {
			throw new UnsupportedOperationException(String.format(
					"Page guard \"%s\" does not provide \"%s\" authentication.", _name, NODE_DO_AS));
		}

		if (!_enabled || _usingTrust && !(authn instanceof IPlatformAuthnService))
			return null;

		final Logger log = _designContext._designService.getLogger();

		// The doAs node is an object here, since _doAsAuthn required that; its fields are read
		// anew on each call.
		final ObjectNode ndDoAs = _json.with(NODE_DO_AS);
		final JsonNode ndPrincipal = ndDoAs.path("principal");
		final JsonNode ndCredentials = ndDoAs.path("credentials");

		final String principal = ndPrincipal.isTextual() ? ndPrincipal.asText() : null;
		// With trust, credentials are never read, so only the principal has to be present.
		final char[] credentials = !_usingTrust && ndCredentials.isTextual() ? ndCredentials.asText().toCharArray() : null;
		if (null == principal || principal.isEmpty() || !_usingTrust && (null == credentials || 0 == credentials.length)) {
			// The error is logged only on the first failed call; later calls return null silently.
			if (!_hasLoggedDoAsAuthnConfigError) {
				log.error(String.format("Page guard \"%s\" has invalid \"%s\" authentication configuration.",
						_name, NODE_DO_AS));

				_hasLoggedDoAsAuthnConfigError = true;
			}

			return null;
		}

		// The cast cannot fail: with trust, a non-platform service already returned null above.
		return _usingTrust ? ((IPlatformAuthnService) authn).authenticateWithTrust(principal) :
						authn.authenticate(principal, credentials);
	}

	@Override
	public final IPasswordAuthnDesign getPasswordAuthnDesign() {
		return _passwordAuthn ? _passwordAuthnDesign : null;
	}

	/**
	 * Reads the optional services array of attach IDs. A non-array value throws ConfigException; a
	 * repeated ID is warned about with its array index and kept once.
	 */
	private void readAuthnServiceIds()
			throws ConfigException {

		Set<UUID> set = null;

		try {
			final JsonNode ndServices = _json.get(NODE_SERVICES);
			if (null != ndServices) {
				if (!ndServices.isArray()) {
					throw new ConfigException(String.format("Page guard \"%s\", invalid \"%s\" attribute: expected array.",
							_name, NODE_SERVICES));
				}

				set = new THashSet<>(ndServices.size());
				int i = -1; {
					UUID authnSvcAttachId;
					for (JsonNode n : ndServices) {
						i++;

						authnSvcAttachId = DesignFactory.readUuid(n, true, "%s[%s]", NODE_SERVICES, i);

						if (set.contains(authnSvcAttachId)) {
							// Warn duplicate, ignore
							warnDuplicateAuthnService(i);
							continue;
						}

						set.add(authnSvcAttachId);
					}
				}
			}
		} finally {
			// Runs even when reading throws, so _authnServiceIds is never left null; an empty set
			// becomes the shared empty set and any other is wrapped read-only.
			_authnServiceIds = (null == set || set.isEmpty()) ? Collections.emptySet() :
				Collections.unmodifiableSet(set);
		}
	}

	private boolean pathContainsAddressSpaceSyntax(String path) {
		return path.indexOf('*') != -1 || path.contains("::");
	}

	/**
	 * Returns the path unchanged when valid, else null. It must start with '/' and, unless it is
	 * just "/", end with '/'; so "/" and "/a/b/" pass while "/a" and "a/" fail.
	 */
	private String toValidatedPath(String path) {
		if (null == path || path.isEmpty())
			return null;

		if ('/' != path.charAt(0) || path.length() > 1 && '/' != path.charAt(path.length() - 1)) {
			warnPathFormatInvalid(path);

			return null;
		}

		// Contains address space (service) syntax
		if (pathContainsAddressSpaceSyntax(path)) {
			warnPathContainsAddressSpaceSyntax(path);

			return null;
		}

		// Check URI syntax
		try {
			// Only the parse matters: a URISyntaxException rejects characters such as spaces, and
			// the built URI is discarded.
			new java.net.URI(path);

		} catch (URISyntaxException e) {
			warnPathFormatInvalid(path, e);

			return null;
		}

		return path;
	}

	/**
	 * Removes paths which start with a shorter path of the same list, keeping a single copy of duplicates.
	 * @param paths
	 */
	private void normalizePaths(List<String> paths) {
		if (paths.size() < 2) {
			// Nothing to do
			return;
		}

		// Sort paths in ascending order of length
		final List<String> sorted = new ArrayList<>(paths);

		// Shortest first means any prefix of a path sits at a lower index, so each path is checked
		// only against those before it. Since every validated path ends in '/', a string prefix is
		// a whole-segment prefix: "/a/" covers "/a/b/" but not "/ab/".
		Collections.sort(sorted, STRLEN_COMPARATOR);

		String longer;
		for (int longerIndex = sorted.size() - 1; longerIndex > 0; longerIndex--) {
			longer = sorted.get(longerIndex);
			for (int shorterIndex = longerIndex - 1; shorterIndex >= 0; shorterIndex--) {
				String shorter = sorted.get(shorterIndex);

				// Removal goes through the original list by value, dropping its first equal entry,
				// so survivors keep configuration order; for ["/a/", "/a/", "/a/b/"], "/a/b/" and
				// one "/a/" go, leaving ["/a/"].
				if (longer.startsWith(shorter) || longer.equals(shorter)) {
					// Longer path is redundant, remove
					paths.remove(longer);
					break;
				}
			}
		}
	}

	/**
	 * Returns null when the field is absent, otherwise the valid text entries in configuration
	 * order with covered paths dropped. A non-array value throws ConfigException; a non-text or
	 * rejected entry is warned about with its index and skipped.
	 */
	private ArrayList<String> readAndNormalizeArrayOfPaths(String fieldName) {
		ArrayList<String> list = null;

		final JsonNode array = _json.get(fieldName);
		if (null != array) {
			if (!array.isArray()) {
				throw new ConfigException(
						String.format("Page guard \"%s\", invalid \"%s\" attribute: expected array.", _name,
								fieldName));
			}

			list = new ArrayList<String>(array.size());
			int i = -1;
			for (JsonNode n : array) {
				i++;
				String path =
						n.isTextual() ? toValidatedPath(n.asText()) : null;

				if (null == path) {
					warnInvalidPath(fieldName, i);
					continue;
				}

				list.add(path);
			}

			// Normalize: drop paths already covered by a shorter one
			normalizePaths(list);
		}

		return list;
	}

	private void readInclusivePaths()
			throws ConfigException {

		ArrayList<String> list = null;

		try {
			list = readAndNormalizeArrayOfPaths(NODE_GUARD);
		} finally {
			// Set in finally so _inclusivePaths is never left null, even when reading throws.
			_inclusivePaths = (null == list || list.isEmpty()) ? Collections.emptyList() :
				Collections.unmodifiableList(list);
		}
	}

	private void readExclusivePaths()
			throws ConfigException {

		ArrayList<String> list = null;

		try {
			list = readAndNormalizeArrayOfPaths(NODE_EXCEPT);
			// An absent except field returns here, and the finally block still sets an empty list.
			if (null == list)
				return;

			/* Remove exclusions that do not match an included path: they are indeed useless
			 * if themselves do not match any included path.
			 * Also, remove exclusions equal an included path (equivalent to the more general
			 * "included path is not really included if also explicitly excluded").
			 */
			final List<String> guarded = _inclusivePaths;
			assert null != guarded : "_inclusivePaths";

			// Normalized inclusions never prefix one another, so at most one inclusion equals or
			// prefixes an exclusion and the first match decides. Example: guard ["/app/"] and
			// except ["/app/", "/app/pub/", "/x/"] keep only "/app/pub/"; with no inclusions every
			// exclusion is dropped.
			for (Iterator<String> it = list.iterator(); it.hasNext();) {
				final String ep = it.next();

				nextEntry:
				{
					for (String ip : guarded) {
						if (ep.equals(ip)) {
							// Warn and remove exclusion
							warnGuardNullified(ep);

							it.remove();
							break nextEntry;
						}
						else if (ep.startsWith(ip))
							break nextEntry;
					}

					// Useless exclusion: warn and remove
					warnUselessExclusion(ep);

					it.remove();
				}
			}

		} finally {
			_exclusivePaths = (null == list || list.isEmpty()) ? Collections.emptyList() :
				Collections.unmodifiableList(list);
		}
	}

	private void readPasswordAuthnConfig()
			throws ConfigException {
		if (_passwordAuthn) {
			_passwordAuthnDesign = new PasswordAuthnDesign(_designContext, this, _json);
		}
	}

	/**
	 * Checks types only: principal and credentials must be text, null or absent, and useTrust a
	 * boolean, null or absent, else ConfigException. Missing values are reported later, by
	 * authenticate.
	 */
	private void readAutoUserAuthnConfig()
			throws ConfigException {

		if (_doAsAuthn) {
			final ObjectNode ndDoAs = _json.with(NODE_DO_AS);
			final JsonNode np = ndDoAs.path("principal"), nc = ndDoAs.path("credentials"),
					ut = ndDoAs.path("useTrust");

			// Check attribute types
			if ((!np.isTextual() && !np.isNull() && !np.isMissingNode())
					|| (!nc.isTextual() && !nc.isNull() && !nc.isMissingNode())
					|| (!ut.isBoolean() && !ut.isNull() && !ut.isMissingNode()) ) {
				throw new ConfigException(
						String.format("Page guard \"%s\", invalid \"%s\" attribute: bad attribute type(s).", _name,
								NODE_DO_AS));
			}

			// Only a boolean true enables trust; null or a missing useTrust leaves it false.
			_usingTrust = ut.isBoolean() && ut.asBoolean();
		}
	}

	protected void warnDuplicateAuthnService(int configServicesArrayIndex) {
		_designContext._designService.getLogger().warn(
				String.format("Page guard \"%s\": %s[%s] defines a redundant duplicate, ignoring.",
						_name, NODE_SERVICES, configServicesArrayIndex));
	}

	/**
	 * Path rejection reasons go to debug level only; the caller then logs a warning with the array
	 * index through warnInvalidPath.
	 */
	protected void warnPathFormatInvalid(String path, URISyntaxException e) {
		final Logger log = _designContext._designService.getLogger();
		if (log.isDebugEnabled()) {
			log.debug(String.format("Page guard path: rejected \"%s\", due to %s", path, e));
		}
	}

	protected void warnPathFormatInvalid(String path) {
		final Logger log = _designContext._designService.getLogger();
		if (log.isDebugEnabled()) {
			log.debug(String.format("Page guard path: rejected \"%s\", must start and end with \"/\".", path));
		}
	}

	protected void warnPathContainsAddressSpaceSyntax(String path) {
		final Logger log = _designContext._designService.getLogger();
		if (log.isDebugEnabled()) {
			log.debug(String.format("Page guard path: rejected \"%s\", must not contain syntax tokens used by %s (\"*\", \"::\", ...).",
					path, IAddressableService.class.getSimpleName()));
		}
	}

	protected void warnInvalidPath(String fieldName, int i) {
		_designContext._designService.getLogger()
				.warn(String.format("Page guard \"%s\": %s[%s] defines an invalid path, ignoring.",
						_name, fieldName, i));
	}

	/**
	 * The format arguments are indexed, with %3$s the guard field and %4$s the excluded path, so
	 * the argument order must stay as it is.
	 */
	protected void warnGuardNullified(String configExceptArrayValue) {
		_designContext._designService.getLogger()
				.warn(String.format("Page guard \"%1$s\", invalid \"%2$s\" attribute: excluded path \"%4$s\" is an exact " +
						"match for included path defined in the \"%3$s\" attribute. This exclusion rule will be ignored.",
						_name, NODE_EXCEPT, NODE_GUARD, configExceptArrayValue));
	}

	protected void warnUselessExclusion(String ep) {
		_designContext._designService.getLogger()
				.warn(String.format(
						"Page guard \"%1$s\", invalid \"%2$s\" attribute: excluded path \"%4$s\" is not a subpath of any included " +
						"path defined in the \"%3$s\" attribute. This exclusion rule will be ignored.",
						_name, NODE_EXCEPT, NODE_GUARD, ep));
	}
}
