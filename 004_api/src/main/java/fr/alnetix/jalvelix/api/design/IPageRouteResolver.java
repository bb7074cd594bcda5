package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.PluginService;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

/** A page route resolver plugin service. */
@PluginService
@FunctionalInterface
public interface IPageRouteResolver {

  /**
   * Interception method.
   *
   * @param inputPage     The resolved page.
   * @param designService The route design service.
   * @param ticket        The session ticket.
   * @param call          The current call.
   * @return The refreshed expected page for the call.
   */
  public IAuthenticatedPage resolve(
      IAuthenticatedPage inputPage,
      IDesignService designService,
      ITicket ticket,
      IHttpServiceCall call);
}
