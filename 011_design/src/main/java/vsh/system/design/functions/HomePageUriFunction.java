package vsh.system.design.functions;

import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.design.IDesignService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.net.URI;
import java.util.List;

/**
 * Retrieves an URI to the current user's home page.
 *
 */
public final class HomePageUriFunction
	extends AbstractHttpTemplateFunction
{
	// Construction and Destruction
	// ==============================================================================
	/**
	 * @param designService	The design service to handle URI processing for.
	 */
	public HomePageUriFunction(final IDesignService designService)
	{
		super(designService, "uriHome");
	}

	// Object Overrides
	// ==============================================================================
	@Override
	public String toString()
	{
		return (getName(null) + "()");
	}

	// Operations
	// ==============================================================================
	/**
	 * Retrieves an URI to the user's home page, or to the root if no user is authenticated.
	 *
	 * @param call			The current http service call.
	 * @param arguments	must be an empty list.
	 *
	 * @return	The home page URI.
	 */
	@Override
	public Object execute(final IHttpServiceCall call, final List<?> arguments)
	{
		// Arguments are not checked and are ignored. Without a ticket or an authenticated user the
		// URI is the root "/".
		IUser user = null;
		final ITicket ticket = getTicket(call);
		if (ticket != null)
			user = ticket.getAuthenticatedUser();

		// The home address is chosen per user, then built through the call and session-encoded.
		URI uri = call.createUri(user != null ? getRouter().getHomeAddress(user).toString() : "/");
		return sid(call, uri.toString());
	}
}
