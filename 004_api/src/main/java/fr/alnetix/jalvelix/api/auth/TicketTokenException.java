/*
 * Authentication exception thrown by ticket operations such as authenticate, invalidate and
 * getAuthenticatedUser.
 */
package fr.alnetix.jalvelix.api.auth;

public class TicketTokenException extends AuthnException {

  public TicketTokenException(String message) {

    super(message);
  }

  public TicketTokenException(String message, Throwable cause) {

    super(message, cause);
  }
}
