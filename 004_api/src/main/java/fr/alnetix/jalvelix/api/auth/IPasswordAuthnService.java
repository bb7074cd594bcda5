/*
 * Authentication service variant that issues a ticket from a principal and a char-array password.
 */
package fr.alnetix.jalvelix.api.auth;

public interface IPasswordAuthnService extends IAuthnService {

  public ITicket authenticate(String principal, char[] password);
}
