package fr.alnetix.jalvelix.api.design;

/**
 * A password authentication page is both a themed page and a login/password
 * form.
 */
public interface IPasswordAuthnPage
    extends IThemedPage {

  /** The maximum length of the principal. */
  public int getMaxPrincipalLength();

  /** The maximum length of the credentials. */
  public int getMaxCredentialsLength();
}
