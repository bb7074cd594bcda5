/*
 * Reports an authentication ticket that is past its expiry, keeping its token and expiry time.
 */
package fr.alnetix.jalvelix.api.auth;

public class TicketExpiryException extends AuthnException {

  private final String _tokenId;
  private final long _expiredAt;

  public TicketExpiryException(ITicket ticket) {

    // The super call must come first, so the message shows "?" for a null ticket before the null
    // check throws.
    super("Authentication ticket expired: " + ((ticket != null) ? ticket.getTicketExpiryTime() : "?"));

    if(ticket == null) {
      throw new NullPointerException("ticket");
    }

    long expiry = ticket.getTicketExpiryTime();
    long time = System.currentTimeMillis();

    // Rejects a ticket that is still valid now; an expiry equal to the current millisecond counts
    // as expired.
    if(expiry > time) {
      throw new IllegalArgumentException("ticket: not expired, still valid for " + (expiry - time) + "ms");
    }

    _tokenId = ticket.getTicketToken();
    _expiredAt = expiry;
  }

  public String getTokenId() {

    return _tokenId;
  }

  public long getExpiredAt() {

    return _expiredAt;
  }
}
