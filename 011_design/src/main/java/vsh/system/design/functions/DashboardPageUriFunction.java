package vsh.system.design.functions;

import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.design.IDashboardPage;
import fr.alnetix.jalvelix.api.design.IDesignService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.net.URI;
import java.util.List;

import org.slf4j.Logger;

import vsh.system.design.DesignService;

/**
 * Retrieves an URI to the current dashboard page.
 *
 */
public final class DashboardPageUriFunction
	extends AbstractHttpTemplateFunction
{
	// Construction and Destruction
	// ==============================================================================
	/**
	 * @param designService	The design service to handle URI processing for.
	 */
	public DashboardPageUriFunction(final IDesignService designService)
	{
		super(designService, "uriDashboard");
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
	 * Retrieves an URI to the dashboard page.
	 *
	 * @param call			The current http service call.
	 * @param arguments	must be an empty list.
	 *
	 * @return	The dashboard URI, or '#' followed by the function name if it cannot be determined.
	 */
	@Override
	public Object execute(final IHttpServiceCall call, final List<?> arguments)
	{
		assert (call != null) : "required call:IHttpServiceCall";
		assert (arguments != null) : "required arguments:List<?>";

		final IDesignService designService = getDesignService();
		// Logging is possible only with the DesignService implementation. Otherwise failures
		// return the fallback silently.
		final Logger log = (designService instanceof DesignService ? ((DesignService)designService).getHttpLogger() : null);
		final boolean debugEnabled = (log != null && log.isDebugEnabled());

		// The dashboard is chosen per authenticated user, so without a ticket there is nothing to
		// select.
		final ITicket ticket = getTicket(call);
		if (ticket == null)
		{
			if (debugEnabled)
				log.warn("Cannot determine URI (no authentication ticket).");

			return ('#' + getName(null));
		}

		final IDashboardPage page = designService.getDashboard(ticket);
		if (page == null)
		{
			if (debugEnabled)
				log.warn("Cannot determine URI (no dashboard selected).");

			return ('#' + getName(null));
		}

		// The router may have no address for the selected page, in which case the fallback is
		// returned.
		URI uri = getRouter().getDashboardAddress(page);
		if (uri == null)
		{
			if (debugEnabled)
				log.warn("Cannot determine URI for: " + page);

			return ('#' + getName(null));
		}

		// The router's address is rebuilt through the call, then session-encoded like every other
		// URI function.
		uri = call.createUri(uri.toString());
		return sid(call, uri.toString());
	}
}
