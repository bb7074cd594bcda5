/*
 * Carries a username and password pair for basic authentication.
 */
package fr.alnetix.jalvelix.api.auth;

public interface IBasicAuthn {

  public String getUsername();
  public String getPassword();
}
