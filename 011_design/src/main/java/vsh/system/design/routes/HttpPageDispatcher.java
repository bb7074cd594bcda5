package vsh.system.design.routes;

import fr.alnetix.jalvelix.api.design.IAuthenticatedPage;
import fr.alnetix.jalvelix.api.design.IPageContext;
import fr.alnetix.jalvelix.api.design.IRouteContext;
import fr.alnetix.jalvelix.api.design.IThemedPage;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.http.IResponseHeaders;
import fr.alnetix.jalvelix.api.themes.ITemplateData;
import fr.alnetix.jalvelix.api.themes.ITemplateFile;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.HttpURLConnection;

import org.slf4j.Logger;

import vsh.system.design.DesignService;
import vsh.system.design.IRouteUri;
import vsh.system.design.PageProcessorDelegate;
import vsh.system.design.PageRouter;

/**
 * A service that renders a routed page as HTML
 * using its web design template.
 */
public class HttpPageDispatcher
  implements IAddressableService
{
  /**
   * Default value for {@code X-Frame-Options}
   * HTTP response header.<br>
   * The page can only be displayed in a frame on the same origin as the page itself.
   */
  public static final String SAMEORIGIN = "SAMEORIGIN"; //$NON-NLS-1$

  /**
   * Default value for {@code X-Content-Type-Options}
   * HTTP response header.
   */
  public static final String NOSNIFF = "nosniff"; //$NON-NLS-1$

  private final IRouteUri _routeUri;

  public HttpPageDispatcher(IRouteUri routeUri)
  {
    assert null != routeUri : "routeUri";

    _routeUri = routeUri;
  }

  /**
   * Returns the address space of this route service.
   * @return Address space of this route service.
   */
  @Override
  public String toString()
  {
    return getAddressSpace();
  }

  @Override
  public String getAddressSpace()
  {
    return _routeUri.getAddressSpace();
  }

  @Override
  public void serviceCall(IHttpServiceCall call) throws IOException
  {
    // Unlike the connect and sign-off routes, POST is accepted. Other methods end here with no
    // page output.
    if(!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD,
                          IHttpServiceCall.HTTP_METHOD_GET,
                          IHttpServiceCall.HTTP_METHOD_POST))
    {
      return;
    }

    call.noCache();
    call.setContentType("text/html"); //$NON-NLS-1$

    final IResponseHeaders rh = call.getResponseHeaders();
    // The cast requires the route's router to be a PageRouter.
    final PageRouter router = (PageRouter)_routeUri.getRouter();
    final DesignService designService = router.getDesignService();

    // Resolve source page using router

    final Logger httpLogger = designService.getHttpLogger();
    final boolean debugEnabled = httpLogger.isDebugEnabled();

    final IAuthenticatedPage page = router.resolve(call);
    // An unresolved page is only logged at debug level and answered with 404.
    if(null == page)
    {
      // Cannot find page of target URI
      // Respond with "Not Found"

      if(debugEnabled)
      {
        httpLogger.debug(String.format(
          "Route URI \"%1$s\" invoked for \"%2$s\"; cannot respond with page.", //$NON-NLS-1$
          _routeUri, call.getContextAddress())
          );
      }

      call.sendError(HttpURLConnection.HTTP_NOT_FOUND);
      return;
    }

    // Page must be a themed page (template source)

    if(!(page instanceof IThemedPage))
    {
      // Unlike a missing page, this is always logged at error level and answered with 500.
      httpLogger.error(String.format(
        "Page selected for \"%1$s\" must be an instance of %2$s, was: %3$s", //$NON-NLS-1$
        call.getContextAddress(),
        IThemedPage.class.getSimpleName(),
        page)
        );

      call.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
      return;
    }

    // Create destination page context

    final PageProcessorDelegate delegate = new PageProcessorDelegate(designService,
      page, call);

    final IPageContext pageContext = delegate.getPageContext();
    assert null != pageContext : "pageContext";

    // The page context must hold a "routeContext" entry. It is handed to the template under the
    // same name.
    final IRouteContext routeContext = (IRouteContext)pageContext.get(
                                              "routeContext"); //$NON-NLS-1$
    assert null != routeContext : "routeContext";

    // Set page-specific HTTP headers

    rh.setHeader("X-Frame-Options", SAMEORIGIN); //$NON-NLS-1$
    // These headers are set before the HEAD check, so HEAD responses carry them too.
    rh.setHeader("X-Content-Type-Options", NOSNIFF); //$NON-NLS-1$

    // Conditional page output; sets HTTP status code
    // Output resource only for GET and POST

    if(call.isHead())
    {
      // Send 204 for HEAD requests

      call.setHttpStatusCode(HttpURLConnection.HTTP_NO_CONTENT);
      // HEAD gets 204 with no body, and the template is never loaded.
      call.close();

      return;
    }

    // Merge data into template

    final IThemedPage tPage = (IThemedPage)page;
    final ITemplateFile tFile;
    final ITemplateData tData;

    // Failures while loading the template or pushing data become a 500. Errors during the merge
    // below are not caught and propagate after the writer is closed.
    try
    {
      tFile = tPage.getTemplate();
      tData = tFile.createDataContext();

      // The template sees the Content-Type header as it is on the response at this point.
      tData.put("contentType", rh.getHeader("Content-Type")); //$NON-NLS-1$
      tData.put("routeContext", routeContext);

      tPage.push(tData, call);
    }
    catch(RuntimeException | LinkageError | AssertionError err)
    {
      httpLogger.error(String.format(
        "Page selected for \"%1$s\" cannot be rendered due to %2$s", //$NON-NLS-1$
        call.getContextAddress(), err),
        err);

      call.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
      return;
    }

    // Allow the page context to process template data before merge

    pageContext.beforeDataMerge(tData);

    // Obtain entry template writer or filter
    Writer writer = call.getResponseWriter();
    try
    {
      // Use filter writer if provided by page context
      FilterWriter filter = pageContext.filterTemplateMerge(writer);
      // A filter from the page context wraps the response writer. Closing the filter also closes
      // the writer it wraps.
      if(null != filter) writer = filter;

      tFile.merge(tData, writer);
    }
    finally
    {
      // Closed even when the merge throws.
      writer.close();
    }
  }
}
