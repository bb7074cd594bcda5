package fr.alnetix.jalvelix.api.auth;

/**
 * Unchecked, like its sibling AuthzException: an authentication fault.
 */
public class AuthnException extends RuntimeException {

  public AuthnException(String message) {

    super(message);
  }

  public AuthnException(String message, Throwable cause) {

    super(message, cause);
  }
}
