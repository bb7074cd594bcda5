package vsh.system.design.functions;

import fr.alnetix.jalvelix.api.design.IDesignService;
import fr.alnetix.jalvelix.api.design.IPasswordAuthnDesign;

/**
 * Function for public sign-off URI:
 * <p>
 * <code>uriSignOff()</code>
 * <br>Generates sign-off URI for the security policy of the user
 * session.
 */
public final class SignOffUriFunction extends AbstractAuthnUriFunction
{
  public SignOffUriFunction(IDesignService designService)
  {
    super(designService, "uriSignOff");
  }

  @Override
  protected String getUri(IPasswordAuthnDesign design)
  {
    // The URI comes unchanged from the design passed in.
    return design.getSignOffUri();
  }
}
