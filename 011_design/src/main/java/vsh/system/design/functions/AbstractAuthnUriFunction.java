package vsh.system.design.functions;

import fr.alnetix.jalvelix.api.design.IDesignService;
import fr.alnetix.jalvelix.api.design.IPageGuard;
import fr.alnetix.jalvelix.api.design.IPasswordAuthnDesign;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.util.List;

import org.slf4j.Logger;

import vsh.system.design.DesignService;
import vsh.system.design.PageRouter;

/**
 * Base for template functions retrieving a password-authentication URI.
 *
 */
public abstract class AbstractAuthnUriFunction
    extends AbstractHttpTemplateFunction
{
	// Construction and Destruction
	// ==============================================================================
	/**
	 * @param designService	The design service to handle URI processing for.
	 * @param functionName	The name of the template function.
	 */
	protected AbstractAuthnUriFunction(final IDesignService designService, final String functionName)
	{
		super(designService, functionName);
	}

	// Object Overrides
	// ==============================================================================
	@Override
	public final String toString()
	{
		// Shown as a no-argument call, matching the empty argument list.
		return (getName(null) + "()");
	}

	// Operations
	// ==============================================================================
	/**
	 * Retrieves the expected URI.
	 *
	 * @param design	A password authentication design object.
	 * @return	The URI taken from the design.
	 */
	protected abstract String getUri(final IPasswordAuthnDesign design);

	/**
	 * Retrieves the URI of the first matching password-authentication page guard.
	 *
	 * @param call			The current http service call.
	 * @param arguments	must be an empty list.
	 *
	 * @return	The URI, or '#' followed by the function name if none can be determined.
	 */
	@Override
	public final Object execute(final IHttpServiceCall call, final List<?> arguments)
	{
		assert (call != null) : "required call:IHttpServiceCall";
		assert (arguments != null) : "required arguments:List<?>";

		// These casts require the DesignService and PageRouter implementations.
		final DesignService designService = (DesignService)getDesignService();
		final Logger log = designService.getHttpLogger();
		final PageRouter router = (PageRouter)getRouter();

		String uri = null;
		// Guards are scanned in order. Guards without a password design, or whose URI is not
		// valid, are skipped.
		for (final IPageGuard guard : designService.getPageGuards())
		{
			if (!guard.isPasswordAuthn())
				continue ;

			final IPasswordAuthnDesign design = guard.getPasswordAuthnDesign();
			uri = (design != null ? router.toValidUri(getUri(design)) : null);
			if (uri != null)
				break;
		}

		if (uri == null)
		{
			// Although logged at warn level, this message appears only when debug is enabled.
			if ((log != null) && log.isDebugEnabled())
				log.warn("Cannot determine URI (no matching page guard).");

			// The fallback is '#' plus the function name, so templates always receive a string.
			return ('#' + getName(null));
		}

		// The URI is built through the call before the session ID is appended.
		uri = call.createUri(uri).toString();
		return sid(call, uri);
	}
}
