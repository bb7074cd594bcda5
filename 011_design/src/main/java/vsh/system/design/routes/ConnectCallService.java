package vsh.system.design.routes;

import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.auth.IAuthzService;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.connector.IPlatformAuthnService;
import fr.alnetix.jalvelix.api.design.IPageGuard;
import fr.alnetix.jalvelix.api.http.IAddress;
import fr.alnetix.jalvelix.api.http.IHttpAttributes;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;

import vsh.system.design.PageGuard;
import vsh.system.design.PageRouter;

/**
 * Call route service for connect.
 */
public final class ConnectCallService
  extends AbstractPageGuardCallService
{
  public ConnectCallService(IPageGuard pageGuard)
  {
    // The cast requires a PageGuard instance. The guard's connect URI sets this service's address
    // space.
    super((PageGuard)pageGuard,
          PageRouter.toAddressSpace(pageGuard.getPasswordAuthnDesign().getConnectUri()));
  }

  @Override
  public void serviceCall(IHttpServiceCall call) throws IOException
  {
    if(!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD,
                          IHttpServiceCall.HTTP_METHOD_GET))
    {
      return;
    }

    final Logger logger = getLogger();
    final PageGuard pageGuard = getPageGuard();
    final IAddress address = call.getAddress();
    final List<String> pathItems = address.getPathItems();
    final int len = pathItems.size();
    // Shorter paths cannot carry the user identifier read below; they are answered with 500.
    if(len < 2)
    {
      call.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
      return;
    }

    // No caching, session required

    final IHttpAttributes ha = call.getAttributes();
    // A session is required before any ticket is looked up or stored in it.
    ha.requireSession();
    call.noCache();

    // If a ticket exists by some authentication service
    // use this route to redirect to the home page

    if(redirectIfAuthenticated(call, null))
      return;

    // Extract user-identifier and one-time password

    ITicket ticket = null;
    // The user identifier is the last path item and the one-time password is the address's file
    // name.
    final String uid = pathItems.get(len - 1);
    final String otp = address.getFileName();

    // Authenticate by token and obtain ticket for session
    // NOTE: using all platform authentication services

    if(null != uid && !uid.isEmpty() && null != otp && !otp.isEmpty())
    {
      // Services are tried in order; the first non-null ticket wins and later services are not
      // asked.
      for(IPlatformAuthnService authApi : pageGuard.getPlatformAuthnServices())
      {
        // breaks on first match

        if(null != (ticket = authApi.authenticateWithToken(uid, otp)))
          break;
      }
    }

    // A null ticket means an empty identifier or password, or no service accepted the token; both
    // end in 403 below.
    if(null != ticket)
    {
      final IAuthnService authnService = ticket.getAuthnService();
      String ticketKey = null != authnService ?
        authnService.getTicketKey() : null
        ;

      // Without a ticket key the ticket cannot be stored in the session, so the request fails with
      // 500 rather than signing in.
      if(null != ticketKey && !ticketKey.isEmpty())
      {
        // store authentication ticket using generic
        // key-token key-value session attribute

        ha.putSessionAttribute(ticketKey, ticket.getTicketToken());

        if(logger.isTraceEnabled())
          logger.trace("Authenticated \"" + uid + "\" using " + authnService);

        // redirect to the home page

        redirectIfAuthenticated(call, ticket);

        return;

      }

      // error: logger error but respond with less details
      logger.error("Cannot store ticket in session, invalid ticket key provided by " + authnService);

      call.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);

      return;
    }

    // Invalid ticket or not authenticated at platform
    // Respond with "Forbidden"

    call.sendError(HttpURLConnection.HTTP_FORBIDDEN);
  }

  /**
   * Looks for a ticket from the platform authentication services for the
   * specified call, and if found sends HTTP redirect response to the
   * user's home URI.
   * @param call Service call to manipulate.
   * @param ticket Optional ticket.
   * @return {@code true} if redirect is sent.
   * @throws IOException If sending the redirect fails.
   */
  private boolean redirectIfAuthenticated(IHttpServiceCall call, ITicket ticket) throws IOException
  {
    boolean result = true;
    final PageGuard pageGuard = getPageGuard();
    final PageRouter router = pageGuard.getDesignService().getRouter();
    final IHttpAttributes ha = call.getAttributes();
    ha.requireSession();

    // Get ticket if not provided as argument

    if(null == ticket)
    {
      // Only when no ticket is given. The matching authentication service, and its authorization
      // service if any, are registered on the call.
      for(IPlatformAuthnService authApi : pageGuard.getPlatformAuthnServices())
      {
        // stops on first match

        if(null != (ticket = authApi.getTicketFor(call)))
        {
          // store authentication services for the call

          ha.addAuthnService(authApi);

          final IAuthzService authzService = authApi
            .getConnector()
            .getAuthorizationService()
            ;
          if(null != authzService)
            ha.addAuthzService(authzService);

          break;
        }
      }
    }

    // Send redirect to the user's home URI or to the application root

    if(null != ticket)
    {
      URI uri = router.getHomeAddress(ticket.getAuthenticatedUser());
      // Falls back to the application root when the user has no home address.
      IAddress address = call.createAddress(null != uri ? uri.toString() : "/"); //$NON-NLS-1$
      call.sendRedirect(address);
    }
    else result = false; // no ticket

    return result;
  }
}
