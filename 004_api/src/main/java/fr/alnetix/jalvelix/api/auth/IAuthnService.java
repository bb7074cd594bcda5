/*
 * Authentication service contract: it issues an ITicket for a principal, finds the ticket carried
 * by an HTTP service call, and exposes the ticket key.
 */
package fr.alnetix.jalvelix.api.auth;

import fr.alnetix.jalvelix.api.IAttachable;
import fr.alnetix.jalvelix.api.PluginService;
import fr.alnetix.jalvelix.api.SystemService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

@SystemService
@PluginService
public interface IAuthnService extends IAttachable {

  public ITicket authenticate(String principal) throws TicketTokenException;

  public ITicket getTicketFor(IHttpServiceCall call);

  public String getTicketKey();
}
