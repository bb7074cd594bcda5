package fr.alnetix.jalvelix.api.auth;

/**
 * Unchecked, so callers need not declare it; keeps the user of the failing call, which may be
 * null.
 */
public class AuthzException extends RuntimeException {

  private final IUser _user;

  public AuthzException(IUser user, String message) {

    super(message);

    _user = user;
  }

  public AuthzException(IUser user, String message, Throwable cause) {

    super(message, cause);

    _user = user;
  }

  /**
   * User which performed the call (may be {@code null}).
   *
   * @return The user or {@code null}.
   */
  public IUser getUser() {

    return _user;
  }
}
