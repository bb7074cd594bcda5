/*
 * Picks the page for an authenticated HTTP call and builds home, dashboard, list and form
 * addresses, each through a default strategy followed by optional overrides from the registry.
 * resolve takes the first ticket any authentication service issues and asks the default resolver.
 * Each optional resolver may then replace the page, and a resolved page always leaves a route
 * context in the call attributes. Every address getter calls the default selector with a null
 * previous address, then each optional selector with the latest one, so the last non-null,
 * distinct answer wins. Static helpers validate plain and connect URIs, derive wildcard address
 * spaces, read segment parameter names, detect AJAX calls, compress IPv6 text and build a session
 * id path parameter.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.data.IFetchable;
import fr.alnetix.jalvelix.api.data.IKey;
import fr.alnetix.jalvelix.api.data.views.IListView;
import fr.alnetix.jalvelix.api.design.IAuthenticatedPage;
import fr.alnetix.jalvelix.api.design.IDashboardPage;
import fr.alnetix.jalvelix.api.design.IFormPage;
import fr.alnetix.jalvelix.api.design.IListPage;
import fr.alnetix.jalvelix.api.design.IPageRouteResolver;
import fr.alnetix.jalvelix.api.design.IPageRouteSelector;
import fr.alnetix.jalvelix.api.design.IPageRouter;
import fr.alnetix.jalvelix.api.design.IRouteContext;
import fr.alnetix.jalvelix.api.http.IHttpAttributes;
import fr.alnetix.jalvelix.api.http.IHttpService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import gnu.trove.set.hash.THashSet;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class PageRouter implements IPageRouter {
	
	
	public static final String BASE_PATH = "/";
	public static final URI BASE_URI = URI.create(BASE_PATH);
	
	/**
	 * A connect URI must end with these two segment parameters, as isValidConnectUri checks.
	 */
	public static final String CONNECT_URI_SUFFIX = "/:principal/:otp";
	
	
	/**
	 * Compiled from BASE_PATH, so it matches each '/'.
	 */
	public static final Pattern SPLIT_PATH = Pattern.compile(BASE_PATH);
	
	/**
	 * The whole string must be one or more '/:' segments, each named by a lowercase letter
	 * followed by lowercase letters or digits; the possessive ++ does not backtrack.
	 */
	static final Pattern VALID_CONNECT_PARAMETERS = Pattern.compile("^(" + BASE_PATH + ":[a-z][a-z0-9]*)++$");
	
	
	/**
	 * isAjaxRequest compares this header against HEADER_VALUE_XHR exactly, so case matters for the
	 * value.
	 */
	public static final String HEADER_NAME_XHR = "X-Requested-With";
	public static final String HEADER_VALUE_XHR = "XMLHttpRequest";
	
	
	public static String compressAddress(final InetAddress address) {
		
		// Null input gives null; IPv4 text is returned exactly as getHostAddress produces it.
		if (address == null) {
			return null;
		}
		
		String textual = address.getHostAddress();
		
		// collapse the first run of zero groups of an IPv6 address into "::"
		if (address instanceof Inet6Address) {
			// Needs at least two consecutive zero groups. Example: fe80:0:0:0:0:0:0:1 becomes
			// fe80::1, and 0:0:0:0:0:0:0:1 becomes ::1. Only the leftmost run is collapsed, which
			// is not always the longest.
			textual = textual.replaceFirst("(^|:)(0+(:|$)){2,8}", "::");
		}
		
		return textual;
	}
	
	
	
	private final DesignService _designService;
	/**
	 * Consulted first in resolve, before any optional resolver from the registry; the default
	 * selector plays the same role for the address getters.
	 */
	private final IPageRouteResolver _defaultPageRouteResolver;
	private final IPageRouteSelector _defaultPageRouteSelector;

	
	PageRouter(final DesignService designService) {

		_designService = designService;
		_defaultPageRouteResolver = new DefaultRouteResolver(this);
		_defaultPageRouteSelector = new DefaultRouteSelector(this);
	}
	
	public DesignService getDesignService() {
		return _designService;
	}
	
	public IAuthenticatedPage resolve(final IHttpServiceCall call) {

		Objects.requireNonNull(call, "call");
		
		final IHttpAttributes callAttributes = call.getAttributes();
		
		final Logger log = _designService.getLogger();
		
		final boolean traceEnabled = log.isTraceEnabled();
		
		ITicket ticket = null;
		
		// The first service that returns a ticket wins; later services are not asked.
		for (final IAuthnService authn : call.getAuthnServices()) {
			if ((ticket = authn.getTicketFor(call)) != null) {
				break;
			}
		}
		
		if (ticket == null) {
			if (log.isDebugEnabled()) {
				log.debug(String.format("Cannot pick %s for %s, no authenticated user.", IAuthenticatedPage.class.getSimpleName(), call.getContextAddress()));
			}
			return null;
		}
		
		IAuthenticatedPage defaultSelectedPage, page;
		
		// The default resolver is asked with a null previous page; its choice becomes the starting
		// page for the optional resolvers.
		if ((defaultSelectedPage = _defaultPageRouteResolver.resolve(null, _designService, ticket, call)) != null) {
			page = defaultSelectedPage;
		}
		else {
			page = null;
		}
		
		// Kept so the later checks can tell whether an overriding resolver replaced the route
		// context or left the default one in place.
		final IRouteContext defaultRouteContext = defaultSelectedPage != null ? callAttributes.getCallAttributeAs("routeContext", IRouteContext.class) : null;
		
		// A page chosen by the default resolver must come with its routeContext attribute already
		// set.
		assert defaultSelectedPage == null || defaultRouteContext != null : "routeContext";

		IAuthenticatedPage result;
		
		// optional resolvers may override the default page
		for (final IPageRouteResolver resolver : _designService.getOptionalDependencyRegistry().getPageRouteResolvers()) {
			// Each resolver receives the current page and replaces it only with a non-null,
			// different object, so returning the same page counts as no override.
			if ((result = resolver.resolve(page, _designService, ticket, call)) != null && result != page) {
				page = result;
				if (traceEnabled) {
					log.trace(String.format("Page route resolution overridden by %1$s; set to: %2$s", resolver, page));
				}
			}
		}
		
		Object objSelectedRouteContext = null;
		
		// These attribute checks apply only when an optional resolver replaced the default page.
		if (page != null && defaultSelectedPage != page) {
			if ((objSelectedRouteContext = callAttributes.getCallAttribute("routeContext")) != null) {
				if (defaultRouteContext == objSelectedRouteContext) {
					if (log.isDebugEnabled()) {
						log.debug(String.format("Page route resolution was overridden without redefining call attribute \"%s\".", "routeContext"));
					}
				}
				else if (objSelectedRouteContext instanceof IRouteContext == false) {
					// A value of the wrong type is removed, so the fallback below can install a
					// proper route context.
					log.warn(String.format("Call attribute \"%s\" may only be defined as an instance of %s; removing current value: %s", "routeContext", IRouteContext.class.getSimpleName(), objSelectedRouteContext));
					callAttributes.removeCallAttribute("routeContext");
				}
			}
		}
		
		// a resolved page always gets a route context
		if (page != null) {
			// NullRouteContext covers resolvers that never set the attribute, so a resolved page
			// never leaves it empty.
			IRouteContext rc = callAttributes.getCallAttributeAs("routeContext", IRouteContext.class);
			if (rc == null) {
				rc = NullRouteContext.INSTANCE;
				callAttributes.putCallAttribute("routeContext", rc);
			}
		}
		
		return page;
	}
	
	@Override
	public URI getHomeAddress(final IUser user) {
		
		Objects.requireNonNull(user, "user");
		
		final Logger log = _designService.getLogger();
		
		URI uri, oldUri;
		
		// The default selector starts from a null previous address; each registry selector may
		// replace the latest address with a non-null, distinct URI, and the last replacement is
		// returned. The other address getters follow the same pattern.
		if ((uri = _defaultPageRouteSelector.selectHomeAddress(null, user)) != null) {
			oldUri = uri;
		}
		else {
			oldUri = null;
		}
		
		URI result;
		
		for (final IPageRouteSelector selector : _designService.getOptionalDependencyRegistry().getPageRouteSelectors()) {
			if ((result = selector.selectHomeAddress(oldUri, user)) != null && result != oldUri) {
				oldUri = uri = result;
				if (log.isTraceEnabled()) {
					log.trace(String.format("Home address overridden by %1$s; set to: %2$s", selector, uri));
				}
			}
		}
		
		return uri;
	}
	
	@Override
	public URI getDashboardAddress(final IDashboardPage page) {

		Objects.requireNonNull(page, "page");
		
		final Logger log = _designService.getLogger();
		
		// Both the page's ticket and its authenticated user are required; a missing one fails with
		// a NullPointerException naming that path.
		final IUser user = Objects.requireNonNull(Objects.requireNonNull(page.getTicket(), "page.ticket").getAuthenticatedUser(), "page.ticket.authenticatedUser");
		
		URI uri, oldUri;
		
		if ((uri = _defaultPageRouteSelector.selectDashboardAddress(null, user)) != null) {
			oldUri = uri;
		}
		else {
			oldUri = null;
		}
		
		URI result;
		
		for (final IPageRouteSelector selector : _designService.getOptionalDependencyRegistry().getPageRouteSelectors()) {
			if ((result = selector.selectDashboardAddress(oldUri, user)) != null && result != oldUri) {
				oldUri = uri = result;
				if (log.isTraceEnabled()) {
					log.trace(String.format("Dashboard address overridden by %1$s; set to: %2$s", selector, uri));
				}
			}
		}
		
		return uri;
	}
	
	public URI getListPageAddress(final IListPage page, final String routeName) {
		// The zeros make the next overload use the page's own item count and page number.
		return getListPageAddress(page, routeName, 0, 0);
	}

	@Override
	public URI getListPageAddress(final IListPage page, final String routeName, int pageItemCount, int pageNumber) {
		
		Objects.requireNonNull(page, "page");
		
		final IListView view = Objects.requireNonNull(page.getMasterListView(), "page.masterListView");
		
		final ITicket ticket = Objects.requireNonNull(page.getTicket(), "page.ticket");
		final IUser user = Objects.requireNonNull(ticket.getAuthenticatedUser(), "page.ticket.authenticatedUser");
		
		// values below 1 fall back to the page's current settings
		if (pageItemCount < 1) {
			pageItemCount = page.getPageItemCount();
		}
		
		if (pageNumber < 1) {
			pageNumber = page.getPageNumber();
		}
		
		// Routing data comes from the master list view: its fetch source and its view name.
		return getListPageAddress(user, routeName, view.getFetchSource(), view.getViewName(), pageItemCount, pageNumber);
	}
	
	public URI getListPageAddress(final IUser user, final String routeName, final IFetchable fetchable, final String listViewName, final int pageItemCount, final int pageNumber) {
		
		Objects.requireNonNull(user, "user");
		Objects.requireNonNull(fetchable, "fetchable");
		
		final Logger log = _designService.getLogger();
		
		URI uri, oldUri;
		
		if ((uri = _defaultPageRouteSelector.selectListPageAddress(null, user, routeName, fetchable, listViewName, pageItemCount, pageNumber)) != null) {
			oldUri = uri;
		}
		else {
			oldUri = null;
		}
		
		URI result;
		
		for (final IPageRouteSelector selector : _designService.getOptionalDependencyRegistry().getPageRouteSelectors()) {
			if ((result = selector.selectListPageAddress(oldUri, user, routeName, fetchable, listViewName, pageItemCount, pageNumber)) != null && result != oldUri) {
				oldUri = uri = result;
				if (log.isTraceEnabled()) {
					log.trace(String.format("List page address overridden by %1$s; for %3$s (%4$s, %5$s) set to: %2$s", selector, uri, user.getPrincipal(), fetchable.getAttachId(), listViewName));
				}
			}
		}
		
		return uri;
	}
	
	@Override
	public URI getFormPageAddress(final IFormPage page, final String routeName) {

		Objects.requireNonNull(page, "page");
		
		// Takes the user, master source and master key from the page and delegates to the
		// overload, which rejects a null source or key.
		return getFormPageAddress(page.getTicket().getAuthenticatedUser(), routeName, page.getMasterSource(), page.getMasterKey());
	}
	
	public URI getFormPageAddress(final IUser user, final String routeName, final IFetchable fetchable, final IKey key) {
		
		Objects.requireNonNull(user, "user");
		Objects.requireNonNull(fetchable, "fetchable");
		Objects.requireNonNull(key, "key");
		
		final Logger log = _designService.getLogger();
		
		URI uri, oldUri;
		
		if ((uri = _defaultPageRouteSelector.selectFormPageAddress(null, user, routeName, fetchable, key)) != null) {
			oldUri = uri;
		}
		else {
			oldUri = null;
		}
		
		URI result;
		
		for (final IPageRouteSelector selector : _designService.getOptionalDependencyRegistry().getPageRouteSelectors()) {
			if ((result = selector.selectFormPageAddress(oldUri, user, routeName, fetchable, key)) != null && result != oldUri) {
				oldUri = uri = result;
				if (log.isTraceEnabled()) {
					log.trace(String.format("Form page address overridden by %1$s; for %3$s (%4$s, %5$s) set to: %2$s", selector, uri, user.getPrincipal(), fetchable.getAttachId(), key));
				}
			}
		}
		
		return uri;
	}

	@Override
	public boolean isValidUri(final String uri) {
		return isValidUriImpl(uri);
	}
	
	// absolute path without wildcard, "::", query or fragment
	public static boolean isValidUriImpl(final String uri) {
		if ((uri == null) || uri.isEmpty() || (uri.charAt(0) != '/') || (uri.indexOf('*') != -1) || uri.contains("::")) {
			return false;
		}
		try {
			final URI u = new URI(uri);
			return (u.getQuery() == null) && (u.getFragment() == null);
		}
		catch (final URISyntaxException e) {
			return false;
		}
	}
	
	/**
	 * Returns the string only if it passes isValidUriImpl, otherwise null.
	 */
	public String toValidUri(final String uri) {
		return isValidUriImpl(uri) ? uri : null;
	}
	
	@Override
	public boolean isValidConnectUri(String connectUri) {
		
		// The URI must end with '/:principal/:otp' and be longer than it, so some prefix comes
		// before the parameters.
		if ((connectUri == null) || (connectUri.length() <= CONNECT_URI_SUFFIX.length()) || !connectUri.endsWith(CONNECT_URI_SUFFIX)) {
			return false;
		}
		
		// Splits at the first '/:': from there on everything must be parameter segments, and the
		// part before it is the plain prefix.
		final int paramsAt = connectUri.indexOf("/:");
		final String params = connectUri.substring(paramsAt);
		
		connectUri = connectUri.substring(0, paramsAt);
				
		final List<String> paramNames = listSegmentParams(params);
		
		// parameter names must be present and unique
		if (paramNames.isEmpty() || (new THashSet<>(paramNames).size() < paramNames.size())) {
			return false;
		}
		
		// Example: '/connect/:principal/:otp' splits into '/connect' and '/:principal/:otp', has
		// unique names and a prefix of at least 3 characters, so it is valid; '/c/:principal/:otp'
		// fails on length.
		return isValidUriImpl(connectUri) && (connectUri.length() >= 3);
	}
	
	public static String toAddressSpace(final String uriWithRoutingSegments) {
		
		final int paramsAt = uriWithRoutingSegments.indexOf("/:");
		
		final StringBuilder addressSpace = new StringBuilder(paramsAt + 2);
		
		addressSpace.append(uriWithRoutingSegments.substring(0, paramsAt));
		
		if (uriWithRoutingSegments.charAt(paramsAt - 1) != '/') {
			addressSpace.append('/');
		}
		addressSpace.append('*');
		
		return addressSpace.toString();
	}
	
	public static boolean isAjaxRequest(final IHttpServiceCall call) {
		
		Objects.requireNonNull(call, "call");
		
		// A missing header does not equal the expected value, so the result is false.
		return HEADER_VALUE_XHR.equals(call.getHeader(HEADER_NAME_XHR));
	}
	
	public static List<String> listSegmentParams(final String uriParamsPart) {
		
		// Any input not made entirely of '/:name' segments yields an empty, immutable list.
		if (!VALID_CONNECT_PARAMETERS.matcher(uriParamsPart).matches()) {
			return Collections.emptyList();
		}
		
		final List<String> params = new ArrayList<>(8);
		
		String p;
		
		// Splitting '/:principal/:otp' on '/:' gives 'principal' and 'otp'; any empty tokens are
		// dropped.
		for (final Scanner paramScanner = new Scanner(uriParamsPart).useDelimiter("/:"); paramScanner.hasNext();) {
			if (!(p = paramScanner.next()).isEmpty()) {
				params.add(p);
			}
		}
		
		return params;
	}
	
	// session id path parameter, only needed when cookies are not used
	public static String sid(final IHttpServiceCall call) {
		final IHttpService httpService = call.getHttpService();
		final IHttpAttributes attributes = call.getAttributes();
		// The result can be appended to any path as is, since the case without a session yields an
		// empty string.
		return attributes.hasSession() && !httpService.isUsingSessionCookies() ? ";jsessionid=" + attributes.getSessionId() : "";
	}
}
