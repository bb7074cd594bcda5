/*
 * Template function "uriForm". It turns a form page, an item, a key or a source, plus an optional
 * route name, into a URI for the current call. A ticket is required, since pages for items, keys
 * and sources are looked up per ticket. Every soft failure returns "#uriForm", while a missing or
 * wrongly typed first argument throws.
 */
package vsh.system.design.functions;

import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.data.IItem;
import fr.alnetix.jalvelix.api.data.IKey;
import fr.alnetix.jalvelix.api.data.ISource;
import fr.alnetix.jalvelix.api.data.views.IListView;
import fr.alnetix.jalvelix.api.design.IDesignService;
import fr.alnetix.jalvelix.api.design.IFormPage;
import fr.alnetix.jalvelix.api.design.IListPage;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.net.URI;
import java.util.List;

import org.slf4j.Logger;

import vsh.system.design.DesignService;

/**
 * Retrieves an URI to a form page.
 *
 */
public final class FormPageUriFunction
	extends AbstractHttpTemplateFunction
{
	// Construction and Destruction
	// ==============================================================================
	/**
	 * @param designService	The design service to handle URI processing for.
	 */
	public FormPageUriFunction(final IDesignService designService)
	{
		super(designService, "uriForm");
	}

	// Object Overrides
	// ==============================================================================
	@Override
	public String toString()
	{
		// Built from simple type names, e.g.
		// "uriForm(IFormPage|IItem[,String|IListPage|IListView])".
		return String.format("%s(%s|%s[,String|%s|%s])",
			getName(null),
			IFormPage.class.getSimpleName(), IItem.class.getSimpleName(),
			IListPage.class.getSimpleName(), IListView.class.getSimpleName());
	}

	// Operations
	// ==============================================================================
	/**
	 * Retrieves an URI to the form target.
	 *
	 * @param call			The current http service call.
	 * @param arguments	1 or 2 elements: a form page, an item, a key or a source,
	 * 							and an optional route name.
	 *
	 * @return	The form page URI, or '#' followed by the function name if it cannot be determined.
	 */
	@Override
	public Object execute(final IHttpServiceCall call, final List<?> arguments)
	{
		assert (call != null) : "required call:IHttpServiceCall";
		assert (arguments != null) : "required arguments:List<?>";

		final Object arg0 = (arguments.isEmpty() ? null : arguments.get(0));
		// Unlike the other failures, this one throws rather than returning "#uriForm".
		if (!(arg0 instanceof IFormPage) && !(arg0 instanceof IItem) && !(arg0 instanceof IKey) && !(arg0 instanceof ISource))
			throw new IllegalArgumentException(String.format("%s(%s): function arguments must specify the URI target (%s, %s, %s or %s).", getName(null), arguments, IFormPage.class.getSimpleName(), IItem.class.getSimpleName(), IKey.class.getSimpleName(), ISource.class.getSimpleName()));

		final int argCount = arguments.size();
		final IDesignService designService = getDesignService();
		final Logger log = (designService instanceof DesignService ? ((DesignService)designService).getHttpLogger() : null);
		final boolean debugEnabled = (log != null && log.isDebugEnabled());

		final ITicket ticket = getTicket(call);
		if (ticket == null)
		{
			if (debugEnabled)
				log.warn("Cannot determine URI (no authentication ticket).");

			return ('#' + getName(null));
		}

		final IFormPage page;
		// A source selects its create form and a key selects its update form. An item is resolved
		// through its key, and a form page is used as it is.
		if (arg0 instanceof ISource)
			page = designService.getCreateFormPage(ticket, (ISource)arg0);
		else if (arg0 instanceof IKey)
			page = designService.getUpdateFormPage(ticket, (IKey)arg0);
		else if (arg0 instanceof IItem)
			page = designService.getUpdateFormPage(ticket, ((IItem)arg0).getKey());
		else
			page = (IFormPage)arg0;

		if (page == null)
		{
			if (debugEnabled)
				log.warn(String.format("Cannot determine %s for: %s", IFormPage.class.getSimpleName(), arg0));

			return ('#' + getName(null));
		}

		String routeName = null;
		if (argCount > 1)
		{
			final Object arg1 = arguments.get(1);
			if (arg1 instanceof String)
			{
				routeName = (String)arg1;
				// Both an empty string and "default" become null, which the router receives as no
				// route name.
				if (routeName.isEmpty() || "default".equals(routeName))
					routeName = null;
			} else if (arg1 != null)
			{
				// A second argument that is neither null nor a string yields "#uriForm". A null
				// second argument just means no route name.
				if (debugEnabled)
					log.warn(String.format("%s(%s): function argument \"routeName\" expected as string.", getName(null), arguments));

				return ('#' + getName(null));
			}
		}

		URI uri = getRouter().getFormPageAddress(page, routeName);
		if (uri == null)
		{
			if (debugEnabled)
				log.warn("Cannot determine URI for: " + page);

			return ('#' + getName(null));
		}

		// The router's address becomes a URI for this call, and sid then adds the session ID if
		// URL rewriting applies.
		uri = call.createUri(uri.toString());
		return sid(call, uri.toString());
	}
}
