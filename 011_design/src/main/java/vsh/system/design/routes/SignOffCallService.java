package vsh.system.design.routes;

import fr.alnetix.jalvelix.api.design.IPageGuard;
import fr.alnetix.jalvelix.api.design.IPasswordAuthnDesign;
import fr.alnetix.jalvelix.api.http.IHttpAttributes;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.regex.Pattern;

import vsh.system.design.PageGuard;
import vsh.system.design.PageRouter;

/**
 * Call service that ends current session
 * and redirects to the default exit page.
 */
public final class SignOffCallService
  extends AbstractPageGuardCallService
{
  private static final Pattern ABS_EXIT_URI = Pattern.compile("^(?:http|https)://[^/]++/.*$"); //$NON-NLS-1$

  public SignOffCallService(IPageGuard pageGuard)
  {
    super((PageGuard)pageGuard,
          pageGuard.getPasswordAuthnDesign().getSignOffUri());
  }

  @Override
  public void serviceCall(IHttpServiceCall call) throws IOException
  {
    // Sends redirect to the application default exit page
    // Only for HEAD and GET

    if(!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD,
                          IHttpServiceCall.HTTP_METHOD_GET))
    {
      return;
    }

    // Ensures this logout is not executed a second time

    final String uri = call.getContextAddress();
    final IHttpAttributes ha = call.getAttributes();

    // Destroy session if may have session

    call.noCache();
    // The session is destroyed before the target is chosen; the assertion further down relies on
    // this.
    ha.destroySession();

    // Use the application's designated default "exit" page, if any

    final IPasswordAuthnDesign design = getPageGuard().getPasswordAuthnDesign();
    boolean absoluteUri = false;
    String destinationUri = null;

    if(null != design)
    {
      PageRouter router = getDesignContext().getDesignService().getRouter();

      // Use exit URI (relative or absolute)
      // absolute only for HTTP(S) URIs, validated as route otherwise

      String path = design.getExitUri();
      // getExitUri must not return null here. Paths that do not match are checked as routes, where
      // null means invalid.
      if(!path.isEmpty() && ABS_EXIT_URI.matcher(path).matches())
      {
        destinationUri = path;
        absoluteUri = true;

      }
      else destinationUri = router.toValidUri(path);

      // If invalid or absent, try to use sign-on URI

      if(null == destinationUri)
      {
        // The sign-on URI is the second choice and must also pass route validation.
        path = design.getSignOnUri();
        destinationUri = router.toValidUri(path);
      }
    }

    // Fall-back to application "root" page

    if(null == destinationUri) destinationUri = "/"; //$NON-NLS-1$

    // Avoid redirecting to this location

    if(!absoluteUri && uri.equals(destinationUri))
    {
      // Redirecting to the current address would loop. Only relative targets are compared, so an
      // absolute exit URI is never refused.
      call.sendError(HttpURLConnection.HTTP_FORBIDDEN);
      return;
    }

    // This method: must have no session
    assert(!ha.hasSession()) : "no session expected";

    // Send redirect response

    if(absoluteUri)
    {
     // Absolute URIs are sent as-is; relative ones go through createUri.
     call.sendRedirect(destinationUri);

    } else call.sendRedirect(call.createUri(destinationUri));
  }
}
