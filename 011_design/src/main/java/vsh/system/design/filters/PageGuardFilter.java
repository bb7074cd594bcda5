/*
 * Guards pages. For each call it decides whether processing continues (true) or stops after a
 * redirect or error has been sent (false). Checks run in a fixed order: excluded paths, the page
 * guard's own password sign-on, sign-off and connect URIs, included paths, predicates, then a
 * ticket lookup in do-as, password or auto mode, and finally a redirect to sign-on or a 403.
 * getTicketFor registers the service that supplied the ticket on the call attributes, and
 * putAutoAuthnTicketIntoSession stores the ticket token in the session. Two flags make each
 * configuration error log once per filter instance.
 */
package vsh.system.design.filters;

import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.auth.IAuthzService;
import fr.alnetix.jalvelix.api.auth.IPasswordAuthnService;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.connector.IConnectorService;
import fr.alnetix.jalvelix.api.design.IPageGuard;
import fr.alnetix.jalvelix.api.design.IPageGuardPredicate;
import fr.alnetix.jalvelix.api.design.IPasswordAuthnDesign;
import fr.alnetix.jalvelix.api.http.IAddress;
import fr.alnetix.jalvelix.api.http.IHttpAttributes;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;

import vsh.system.design.PageGuard;
import vsh.system.design.PageRouter;

public final class PageGuardFilter
	extends AbstractFilterService
{
	// Attributes
	// ==============================================================================
	private final PageGuard _pageGuard;

	/**
	 * Starts false, and is set once the empty included-path error has been logged, so later calls
	 * stay quiet.
	 */
	private boolean _hasLoggedNothingToGuardError;
	/**
	 * Starts false by field default; set after the missing sign-on URI error has been logged once.
	 */
	private boolean _hasLoggedNoSignOnUriError;

	// Construction and Destruction
	// ==============================================================================
	public PageGuardFilter(final IPageGuard pageGuard)
	{
		super(((PageGuard)pageGuard).getDesignContext(), "/*");

		assert (null != pageGuard) : "pageGuard";

		_pageGuard = (PageGuard)pageGuard;
		_hasLoggedNothingToGuardError = false;
	}

	// Operations
	// ==============================================================================
	/**
	 * Ensures that pages protected by the {@link IPageGuard page guard} require an
	 * authentication ticket. Depending on the page guard configuration, the call is
	 * either blocked if no authentication is available, or the user is authenticated
	 * for this call (and possible future ones, by means of session attributes).
	 *
	 * Excluded paths, the sign-on, sign-off and connect URIs are never guarded. Only
	 * paths listed as included are guarded, unless a
	 * {@link IPageGuardPredicate predicate} overrides the protection.
	 *
	 * Whenever authentication fails, the page guard filter either redirects the
	 * response to the defined sign-on URI, or stops the call processing with
	 * 403-Forbidden.
	 *
	 * @see vsh.system.design.PageGuard
	 */
	@Override
	public boolean filter(final IHttpServiceCall call)
		throws IOException
	{
		final Logger log = getLogger();
		final PageRouter router = _pageGuard.getDesignService().getRouter();
		final IAddress parsedAddress = call.getAddress();
		final String contextAddress = call.getContextAddress();
		// Excluded paths are never guarded
		for (final String startOfUnfilteredPath : _pageGuard.getExclusivePaths())
			if (contextAddress.startsWith(startOfUnfilteredPath))
				return true;

		// Password authentication resources always allowed, do not protect the page guard itself
		String signOnUri = null;
		// signOnUri is the later redirect target, so it stays null and no redirect happens unless
		// the guard uses password authentication.
		if (_pageGuard.isPasswordAuthn())
		{
			final IPasswordAuthnDesign design = _pageGuard.getPasswordAuthnDesign();
			signOnUri = router.toValidUri(design.getSignOnUri());
			if (Objects.equals(contextAddress, signOnUri))
				return true;

			final String signOffUri = router.toValidUri(design.getSignOffUri());
			if (Objects.equals(contextAddress, signOffUri))
				return true;

			String connectUri = design.getConnectUri();
			if (router.isValidConnectUri(connectUri))
			{
				connectUri = PageRouter.toAddressSpace(connectUri);
				assert (connectUri.endsWith("/*")) : "bad connectUri address space suffix";
				connectUri = connectUri.substring(0, connectUri.lastIndexOf('*'));
				if (contextAddress.startsWith(connectUri))
					return true;
			}
		}

		// Check whether that resource is filtered
		boolean guarded = false;
		final List<String> guardedPaths = _pageGuard.getInclusivePaths();
		if (guardedPaths.isEmpty() && (!_hasLoggedNothingToGuardError))
		{
			log.error("Page guard \"{}\": configuration does not define any paths to protect.", _pageGuard.getName());
			_hasLoggedNothingToGuardError = true;
		}
		// Prefix match. With an empty list nothing is guarded, so every call passes.
		for (final String p : guardedPaths)
			if (contextAddress.startsWith(p))
			{
				guarded = true;
				break;
			}
		if (!guarded)
			return true;

		// Apply predicates
		for (final IPageGuardPredicate predicate : _pageGuard.getPageGuardPredicates())
			if (!predicate.guard(_pageGuard, call))
			{
				// The first predicate that returns false lets the call through without
				// authentication.
				log.trace("Page guard \"{}\": protection overridden by {} for: {}",
					new Object[]{_pageGuard.getName(), predicate, contextAddress});
				return true;
			}

		// Check whether the user is connected already
		final IHttpAttributes attributes = call.getAttributes();
		int authnServiceCount = 0;
		String redirectUri = null;
		ITicket ticket = null;

		// Do-as mode takes precedence over the password and auto modes. An existing ticket is
		// reused; otherwise each password service is offered to the page guard to authenticate,
		// and the first ticket it returns is stored in the session.
		if (_pageGuard.isDoAsAuthn())
		{
			final Set<IPasswordAuthnService> authnServices = _pageGuard.getPasswordAuthnServices();
			authnServiceCount = authnServices.size();
			if (authnServiceCount > 0)
			{
				// The session must exist before any ticket is put into it as a session attribute.
				attributes.requireSession();

				ticket = getTicketFor(call, authnServices);

				if (null == ticket)
					// Check whether a permitted user may be fetched
					for (final IPasswordAuthnService authn : authnServices)
						if (null != (ticket = _pageGuard.authenticate(authn)))
						{
							// On failure a 500 has already been sent, so the call stops here.
							if (!putAutoAuthnTicketIntoSession(call, ticket))
								return false;

							break;
						}

			}
		} else
		{
			if (_pageGuard.isPasswordAuthn())
			{
				final Set<IPasswordAuthnService> authnServices = _pageGuard.getPasswordAuthnServices();
				authnServiceCount = authnServices.size();
				if (authnServiceCount > 0)
				{
					attributes.requireSession();

					ticket = getTicketFor(call, authnServices);
					if (null == ticket)
					{
						final IPasswordAuthnDesign design = _pageGuard.getPasswordAuthnDesign();
						if (null != design)
						{
							final boolean tryRedirect;
							// Collections redirect if the design allows it or the address is the
							// base path. Files redirect only when their extension is in the
							// design's set; any other file falls through to 403.
							if (parsedAddress.isCollection())
								tryRedirect = (design.isRedirectingCollections() || parsedAddress.isBasePath());
							else
							{
								final Set<String> extensions = design.getRedirectingExtensions();
								final String extension = parsedAddress.getFileExtension();
								tryRedirect = extensions.contains(extension);
							}
							if (tryRedirect)
								redirectUri = signOnUri;
						}

						// Runs whenever no redirect target was chosen here: no design, an invalid
						// sign-on URI, or a resource type that is not redirected.
						if ((null == redirectUri) && (!_hasLoggedNoSignOnUriError))
						{
							log.error("Page guard \"{}\": configuration does not define a valid sign-on URI, cannot redirect.", _pageGuard.getName());
							_hasLoggedNoSignOnUriError = true;
						}
					}
				}
			} else if (_pageGuard.isAutoAuthn())
			{
				final Set<IAuthnService> authnServices = _pageGuard.getAuthnServices();
				authnServiceCount = authnServices.size();
				if (authnServiceCount > 0)
				{
					attributes.requireSession();

					ticket = getTicketFor(call, authnServices);
					// In auto mode a found ticket is also put into the session; a storage failure
					// has already sent 500.
					if ((null != ticket) && (!putAutoAuthnTicketIntoSession(call, ticket)))
						return false;
				}
			}
		}

		// Any ticket, from whichever mode, lets the call pass.
		if (ticket != null)
			return true;

		// Ajax calls are never redirected; they get 403, or pass under the base-path rule below.
		if (!PageRouter.isAjaxRequest(call) && (redirectUri != null))
		{
			if (!contextAddress.equals("/"))
			{	// Remember the initial address for after the sign-on
				attributes.requireSession();
				// The root address is not remembered, so after sign-on the user only returns to a
				// non-root page.
				attributes.putSessionAttribute("InitialURI", contextAddress);
			}
			assert (!contextAddress.equals(redirectUri)) : "recursive redirection";
			call.sendRedirect(call.createAddress(redirectUri));
		} else
		{
			// authnServiceCount stays 0 when no mode applied or the active mode has no services.
			// Then base paths pass with a warning and other paths get 403.
			if ((authnServiceCount < 1) && (parsedAddress.isBasePath()))
			{	// No authentication service available: base paths are not blocked
				if (parsedAddress.isBasePath())
					log.warn("Page guard \"{}\": no authentication services are available, not blocking call to: {}", _pageGuard.getName(), contextAddress);

				return true;
			}

			call.sendError(403);
		}

		return false;
	}

	/**
	 * Returns false after sending 500 when the ticket has no user or its service gives no ticket
	 * key; callers must then stop the call.
	 */
	private boolean putAutoAuthnTicketIntoSession(final IHttpServiceCall call, final ITicket ticket)
		throws IOException
	{
		final Logger log = getLogger();
		final IAuthnService authn = ticket.getAuthnService();
		final IHttpAttributes attributes = call.getAttributes();

		final IUser user = ticket.getAuthenticatedUser();
		if (null == user)
		{
			log.error("Cannot store ticket in session, returns no reference to the authenticated user.");
			call.sendError(500);

			return false;
		}

		final String key = authn.getTicketKey();
		if ((null == key) || (key.isEmpty()))
		{
			log.error("Cannot store ticket in session, invalid ticket key provided by {}", authn);
			call.sendError(500);

			return false;
		}
		// The token is stored under the service's own ticket key.
		attributes.putSessionAttribute(key, ticket.getTicketToken());

		if (log.isDebugEnabled())
		{
			String remoteAddr = null;
			try
			{
				// The remote address only feeds the debug line, so a RuntimeException here is
				// ignored and "-" is logged instead.
				remoteAddr = PageRouter.compressAddress(attributes.getCallAttributeAs("REMOTE_ADDR", InetAddress.class));
			} catch (RuntimeException rte)
			{
				// ignore
			}
			log.debug("[{}] Authenticated \"{}\" using {}", new Object[]{(remoteAddr != null ? remoteAddr : "-"), user.getPrincipal(), authn});
		}
		return true;
	}

	/**
	 * Services are tried in iteration order, and the first non-null ticket wins. Its service, plus
	 * the connector's authorization service when the service is a connector service, is added to
	 * the call attributes. Returns null if no service has a ticket.
	 */
	private <T extends IAuthnService> ITicket getTicketFor(final IHttpServiceCall call, final Iterable<T> authnServices)
	{
		ITicket ticket = null;
		for (final T authn : authnServices)
			if (null != (ticket = authn.getTicketFor(call)))
			{
				final IHttpAttributes attributes = call.getAttributes();

				attributes.addAuthnService(authn);

				if (authn instanceof IConnectorService)
				{
					final IAuthzService authz = ((IConnectorService)authn).getConnector().getAuthorizationService();
					if (null != authz)
						attributes.addAuthzService(authz);
				}

				break;
			}
		return ticket;
	}
}
