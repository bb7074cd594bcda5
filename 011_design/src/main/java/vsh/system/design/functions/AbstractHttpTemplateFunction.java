package vsh.system.design.functions;

import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.design.IDesignService;
import fr.alnetix.jalvelix.api.design.IPageRouter;
import fr.alnetix.jalvelix.api.http.IHttpAttributes;
import fr.alnetix.jalvelix.api.http.IHttpService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;

/**
 * Base for template functions that build URIs for the design service. The name given at
 * construction is the one templates use.
 */
public abstract class AbstractHttpTemplateFunction
	implements IHttpTemplateFunction
{
	// Attributes
	// ==============================================================================
	static final String JSESSIONID_SUFFIX = ";jsessionid=";

	private final IDesignService _designService;
	private final String _name;

	// Construction and Destruction
	// ==============================================================================
	protected AbstractHttpTemplateFunction(final IDesignService designService, final String functionName)
	{
		assert (null != designService) : "designService";
		assert (null != functionName) : "functionName";

		_designService = designService;
		_name = functionName;
	}

	// IHttpTemplateFunction Implementation
	// ==============================================================================
	@Override
	public final String getName(final String forTemplateSystemName)
	{
		// The template system name is ignored, so the function has the same name in every template
		// system.
		return _name;
	}

	// Accessors and Mutators
	// ==============================================================================
	protected final IDesignService getDesignService()
	{
		return _designService;
	}

	protected final IPageRouter getRouter()
	{
		return _designService.getRouter();
	}

	// Operations
	// ==============================================================================
	/**
	 * Retrieves the authentication ticket of the current call.
	 *
	 * @param call	The current http service call.
	 * @return	The first ticket found, <code>null</code> if not logged in.
	 */
	protected final ITicket getTicket(final IHttpServiceCall call)
	{
		// A null call yields null. When several authentication services hold tickets, their order
		// decides which ticket is returned.
		ITicket ticket = null;

		if (call != null)
			for (final IAuthnService authnService : call.getAuthnServices())
				if ((ticket = authnService.getTicketFor(call)) != null)
					break ;

		return ticket;
	}

	/**
	 * Encodes an URI with possible session ID encoding for cookie-less users.
	 *
	 * @param call	The current http service call.
	 * @param uri		A pre-encoded URI.
	 * @return	if no session is active, or current client does not support sessions,
	 * 			returns as is. Otherwise, return the inputed URI with current
	 * 			session ID string-appended to allow URL rewriting.
	 */
	protected final String sid(final IHttpServiceCall call, final String uri)
	{
		final IHttpService httpSvc = call.getHttpService();
		final IHttpAttributes attrs = call.getAttributes();

		// With session cookies, the ID is appended only when the call flags session ID encoding.
		// Without cookies, it is appended whenever a session exists.
		if (httpSvc.isUsingSessionCookies())
		{
			final Boolean sessionIdEncoding = attrs.getCallAttributeAs(IHttpAttributes.KEY_SESSION_ID_ENCODING, Boolean.class);
			if ((sessionIdEncoding == null) || (!sessionIdEncoding.booleanValue()))
				return uri;
		}

		// Without a session the ID is empty and the URI is returned unchanged.
		String sid = (attrs.hasSession() ? attrs.getSessionId() : "");
		assert (sid != null) : "session id must not be null!";
		if (sid.isEmpty())
			return uri;

		sid = (JSESSIONID_SUFFIX + sid);

		// With session ID "X": "/a?b=1" gives "/a;jsessionid=X?b=1", "?b=1" gives
		// ";jsessionid=X?b=1", "/a#f" gives "/a;jsessionid=X#f", and "/a" gives "/a;jsessionid=X".
		int qsAt = uri.indexOf('?');
		final int fragAt = uri.indexOf('#');
		if ((fragAt > 0) && ((qsAt < 0) || (fragAt < qsAt)))
			qsAt = fragAt;
		if (qsAt == 0)
			return (sid + uri);

		if (qsAt > 0)
			return (uri.substring(0, qsAt) + sid + uri.substring(qsAt));

		return (uri + sid);
	}
}
