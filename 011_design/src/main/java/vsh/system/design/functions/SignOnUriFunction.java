package vsh.system.design.functions;

import fr.alnetix.jalvelix.api.design.IDesignService;
import fr.alnetix.jalvelix.api.design.IPasswordAuthnDesign;

/**
 * Function for public sign-on URI:
 * <p>
 * <code>uriSignOn()</code>
 * <br>Generates sign-on URI for the security policy of the user
 * session.
 */
public final class SignOnUriFunction extends AbstractAuthnUriFunction
{
  public SignOnUriFunction(IDesignService designService)
  {
    super(designService, "uriSignOn");
  }

  @Override
  protected String getUri(IPasswordAuthnDesign design)
  {
    // The URI comes unchanged from the design passed in.
    return design.getSignOnUri();
  }
}
