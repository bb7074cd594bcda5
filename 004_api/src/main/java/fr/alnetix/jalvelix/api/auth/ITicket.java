/*
 * Authentication ticket: a token with an expiry time, its authentication service, and the user it
 * authenticates.
 */
package fr.alnetix.jalvelix.api.auth;

public interface ITicket {

  public String getTicketToken();
  public long getTicketExpiryTime();

  public void invalidate() throws TicketTokenException;

  public IAuthnService getAuthnService();
  public IUser getAuthenticatedUser() throws TicketExpiryException, TicketTokenException;
}
