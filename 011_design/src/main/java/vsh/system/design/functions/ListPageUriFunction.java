package vsh.system.design.functions;

import fr.alnetix.jalvelix.api.data.views.IListView;
import fr.alnetix.jalvelix.api.design.IDesignService;
import fr.alnetix.jalvelix.api.design.IListPage;
import fr.alnetix.jalvelix.api.http.IHttpAttributes;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.net.URI;
import java.util.List;

import org.slf4j.Logger;

import vsh.system.design.DesignService;

/**
 * Function for public IListPage/IListView (Table) URI:
 * <p>
 * <code>uriList(view)</code>
 * <br>Generates the list page URI for an {@link IListView} with zero offset (first page)
 * using a default user page (limit) size. Returns an empty link
 * if a list page is not registered for the specified view (see
 * {@link IDesignService#getListPage(IListView)} method).
 * <p>
 * <code>uriList(listPage)</code>
 * <br>Generates the list page URI for an {@link IListPage} with zero offset (first page)
 * using a default user page (limit) size. Returns an empty link
 * if no URI can be determined for the specified list page.
 * <p>
 * <code>uriList(listView|listPage, route)</code>
 * <br>Generates list page URI for an {@link IListView} with zero offset
 * (first page) using the specified route.
 * An argument that represents a list page or view URI target must specify
 * the list page directly or indirectly (see {@link IDesignService#getListPage(IListView)}).
 * Invalid or missing route returns either no URI or some list page URI.
 * <p>
 * <code>uriList(listView|listPage, route, pageOffset, pageSize)</code>
 * <br>Generates list page URI for an {@link IListView} with offset and page (limit)
 * size as non-negative integers. An argument that represents a list page or
 * view URI target must specify the list page directly or indirectly (see
 * {@link IDesignService#getListPage(IListView)}). Invalid offset/size, missing arguments,
 * or invalid route returns either no URI or some list page URI. Maximum page
 * size is limited (see {@link IDesignService#getMaximumUserDefinedPageItemCount()}).
 * <p>
 * <code>uriList(listView|listPage, pageOffset, pageSize)</code>
 * <br>Generates list page URI for an {@link IListView} with offset and page (limit)
 * size as non-negative integers, and using a default route. Invalid (table) arguments,
 * missing arguments, or invalid offset or size (page) returns either no URI or some
 * list page URI. Maximum page size is limited.
 */
public final class ListPageUriFunction extends AbstractHttpTemplateFunction
{
  /**
   * A warning flag used when exceeding the maximum user-defined page size.
   */
  public static final String KEY_MAX_PAGE_ITEM_COUNT_WARNING = ListPageUriFunction.class.getName() + ":!maxPageSizeExceeded!"; //$NON-NLS-1$

  /**
   * Registers the template function name "uriList"; the design service is used on each call to
   * find list pages and the page size limit.
   */
  public ListPageUriFunction(IDesignService designService)
  {
    super(designService, "uriList");
  }

  @Override
  public String toString()
  {
    return String.format("%s(%s|%s)", //$NON-NLS-1$
                         getName(null),
                         IListPage.class.getSimpleName(),
                         IListView.class.getSimpleName());
  }

  @Override
  public Object execute(IHttpServiceCall call, List<?> arguments)
  {
    assert null != call : "required call:IHttpServiceCall";
    assert null != arguments : "required arguments:List<?>";

    // arg0 must be an IListView or IListPage
    // arg1, if present, must be a String (route) or an Integer (page, default route)
    // arg2, if present, must be an Integer (page)
    // arg3, if present, must be an Integer (page size)

    final Object arg0 = arguments.isEmpty() ? null : arguments.get(0);
    // Any other first argument, including none or null, is a template error and is thrown rather
    // than rendered as a '#' link.
    if((arg0 instanceof IListPage) || (arg0 instanceof IListView))
    {
      // OK

    }
    else throw new IllegalArgumentException(
      String.format("%s(%s): function arguments must specify the URI target (%s or %s).", //$NON-NLS-1$
              getName(null),
              arguments,
              IListPage.class.getSimpleName(),
              IListView.class.getSimpleName())
      );

    final int argCount = arguments.size();

    final IDesignService designService = getDesignService();
    // Only the concrete DesignService provides an HTTP logger; with any other implementation every
    // diagnostic below is skipped.
    final Logger httpLogger = designService instanceof DesignService ?
            ((DesignService)designService).getHttpLogger() : null;
    final boolean debugEnabled = null != httpLogger && httpLogger.isDebugEnabled();

    // Find list page or report error (no destination page)

    final IListPage page;
    if(arg0 instanceof IListView)
    {
      page = designService.getListPage((IListView)arg0);

    }
    else page = (IListPage)arg0;

    if(null == page)
    {
      if(debugEnabled)
        httpLogger.warn(String.format("Cannot determine %s for: %s", //$NON-NLS-1$
                                      IListPage.class.getSimpleName(), arg0));

      // A '#' followed by the function name gives a link that goes nowhere, so the page still
      // renders.
      return '#' + getName(null); // report no destination page error
    }

    // These indexes assume a route at position 1. An Integer there shifts both down by one, so
    // uriList(view, 2, 10) reads page 2 and size 10.
    int argIndexPageNumber = 2;
    int argIndexPageItemCount = argIndexPageNumber + 1;
    String routeName = null; // (default)

    // A null route argument counts as absent: the default route is used and the indexes are
    // unchanged.
    if(argCount > 1)
    {
      final Object routeArg = arguments.get(1);
      if(routeArg instanceof String)
      {
        routeName = (String)routeArg;
        // An empty string and "default" both select the default route, which is kept as null.
        if(routeName.isEmpty() || "default".equals(routeName)) //$NON-NLS-1$
          routeName = null;

      }
      else if(routeArg instanceof Integer)
      {
        // page number was passed instead of route name
        // but using default route
        --argIndexPageNumber;
        --argIndexPageItemCount;

      }
      else if(null != routeArg)
      {
        // error

        if(debugEnabled)
          httpLogger.warn(
            String.format("%s(%s): function argument \"route\" expected as string.", //$NON-NLS-1$
              getName(null), arguments)
            );

        return '#' + getName(null);
      }
    }

    int pageNumber = 0;
    // Both stay 0 when their arguments are absent or null.
    int pageItemCount = 0;

    if(argCount > argIndexPageNumber)
    {
      final Object pageNumberArg = arguments.get(argIndexPageNumber);
      if(pageNumberArg instanceof Integer)
      {
        // A negative page number becomes 0 rather than being rejected.
        pageNumber = Math.max(0, (Integer)pageNumberArg);
      }
      else if(null != pageNumberArg)
      {
        // error

        if(debugEnabled)
          httpLogger.warn(
            String.format("%s(%s): function argument \"page\" expected as integer.", //$NON-NLS-1$
              getName(null), arguments)
            );

        return '#' + getName(null);
      }
    }

    if(argCount > argIndexPageItemCount)
    {
      final Object pageItemCountArg = arguments.get(argIndexPageItemCount);
      if(pageItemCountArg instanceof Integer)
      {
        pageItemCount = Math.max(0, (Integer)pageItemCountArg);
        // resolve max page size at runtime
        final int maxPageItemCount = getDesignService().getMaximumUserDefinedPageItemCount();
        // The size is clamped, not rejected. For example, 500 with a limit of 100 yields 100.
        if(pageItemCount > maxPageItemCount)
        {
          // exceeding allowed page size; clamp,
          // warning once per HTTP call if debug enabled

          if(debugEnabled)
          {
            final IHttpAttributes ha = call.getAttributes();
            // The call attribute limits this warning to once per HTTP call, even when a template
            // calls uriList many times.
            if(!Boolean.TRUE.equals(ha.getCallAttribute(KEY_MAX_PAGE_ITEM_COUNT_WARNING)))
            {
              httpLogger.warn(
                String.format("%s(%s): function argument \"pageSize\" (%d) exceeds maximum allowed user-defined value (%d).", //$NON-NLS-1$
                  getName(null), arguments, pageItemCount, maxPageItemCount)
                );

              ha.putCallAttribute(KEY_MAX_PAGE_ITEM_COUNT_WARNING, Boolean.TRUE);
            }
          }

          pageItemCount = maxPageItemCount;

        }

      }
      else if(null != pageItemCountArg)
      {
        // error

        if(debugEnabled)
          httpLogger.warn(
            String.format("%s(%s): function argument \"pageSize\" expected as integer.", //$NON-NLS-1$
              getName(null), arguments)
            );

        return '#' + getName(null);
      }
    }

    // The router takes the size before the page number, the reverse of the function's argument
    // order.
    URI uri = getRouter().getListPageAddress(page, routeName, pageItemCount, pageNumber);
    if(null == uri)
    {
      if(null != httpLogger && httpLogger.isDebugEnabled())
        httpLogger.warn("Cannot determine URI for: " + page); //$NON-NLS-1$

      return '#' + getName(null);

    }

    // The router address is passed through the call before sid() is applied to its string form.
    uri = call.createUri(uri.toString());
    return sid(call, uri.toString());
  }
}
