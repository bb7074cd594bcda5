package fr.alnetix.jalvelix.api.design;

import java.util.Set;

/**
 * A design to display a login/password form.
 */
public interface IPasswordAuthnDesign
    extends IThemedDesign {

  /** The principal parameter. */
  public static final String PARAM_PRINCIPAL =
      "principal";

  /** The credentials parameter. */
  public static final String PARAM_CREDENTIALS =
      "credentials";

  /** The maximum length of the principal. */
  public int getMaxPrincipalLength();

  /** The maximum length of the credentials. */
  public int getMaxCredentialsLength();

  /**
   * Gets the redirecting extensions for which we do not redirect to the HTML
   * source view but to the real resource.
   * <p>
   * If null or empty, we redirect JSON, XML and PLAIN (TXT, CSV) only.
   */
  public Set<String> getRedirectingExtensions();

  /**
   * Tells whether to redirect HTML fetches from a collection URI to the
   * source view instead.
   * <p>
   * If the redirecting extensions do not embody the HTML extension, the value
   * of this property has no effect (considered false).
   */
  public boolean isRedirectingCollections();

  /** Gets the connect URI prefix. */
  public String getConnectUri();

  /** Gets the sign-on URI prefix. */
  public String getSignOnUri();

  /** Gets the URI to navigate to after sign-out. */
  public String getSignOffUri();

  /**
   * Gets the URI to navigate to after exit (if this authentication page uses
   * power authentication) or null not to display any exit link.
   */
  public String getExitUri();
}
