/*
 * Maps an incoming call's address to a page by testing the current design context's routes in a
 * fixed order: custom form routes, custom list routes, then the default form, list and dashboard
 * routes. The first route whose pattern matches the address decides the result, and no later route
 * is tried even when that route yields null. Before a page is built, the matched route and the
 * address are stored on the call as a "routeContext" attribute. List resolution finds the ticket's
 * view whose fetch source attach id equals the "source" marker, then applies page size, page
 * number and list name from the address.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.data.IFetchable;
import fr.alnetix.jalvelix.api.data.views.IDataViewService;
import fr.alnetix.jalvelix.api.data.views.IListView;
import fr.alnetix.jalvelix.api.design.IAuthenticatedPage;
import fr.alnetix.jalvelix.api.design.IDashboardPage;
import fr.alnetix.jalvelix.api.design.IDesignService;
import fr.alnetix.jalvelix.api.design.IFormPage;
import fr.alnetix.jalvelix.api.design.IListPage;
import fr.alnetix.jalvelix.api.design.IPageRouteResolver;
import fr.alnetix.jalvelix.api.http.IAddress;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.common.CommonIO;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;

public final class DefaultRouteResolver implements IPageRouteResolver {
	private final PageRouter _router;

	DefaultRouteResolver(final PageRouter router) {
		_router = router;
	}

	@Override
	public IAuthenticatedPage resolve(final IAuthenticatedPage page, final IDesignService designService, final ITicket ticket, final IHttpServiceCall call) {
		// These checks run only when assertions are enabled: the incoming page must be null, and
		// call and ticket must be present.
		assert null == page : "page";
		assert null != call : "call";
		assert null != ticket : "ticket";

		final DesignService designService0 = _router.getDesignService();
		// no current design context => nothing to resolve
		final DesignContext dc = designService0.getCurrentDesignContext();
        if (dc == null) {
			return null;
		}
		final IAddress address = call.getAddress();
        // Custom routes are tested before defaults, so a custom route that matches the same
        // address as a default one takes precedence.
        for (IRouteUri ru: dc.getCustomFormRouteUris()) {
        	if (ru.matches(address)) {
        		defineRouteContext(ru, call);
        		return form(ru, address, ticket);
        	}
        }
        for (IRouteUri ru: dc.getCustomListRouteUris()) {
        	if (ru.matches(address)) {
        		// A matching list route whose pageItemCount is rejected ends resolution with null
        		// instead of falling through to the default routes.
        		if (checkMaxUserDefinedPageItemCount(ru, address)) {
            		defineRouteContext(ru, call);
            		return list(ru, address, ticket);
        		}
        		return null;
        	}
        }
		IRouteUri ru = dc.getDefaultFormRouteUri();
		if (ru != null && ru.matches(address)) {
    		defineRouteContext(ru, call);
    		return form(ru, address, ticket);
		}
		ru = dc.getDefaultListRouteUri();
		if (ru != null && ru.matches(address)) {
			if (checkMaxUserDefinedPageItemCount(ru, address)) {
        		defineRouteContext(ru, call);
        		return list(ru, address, ticket);
			}
    		return null;
		}
		ru = dc.getDefaultDashboardRouteUri();
		if (ru != null && ru.matches(address)) {
    		defineRouteContext(ru, call);
    		return dashboard(ticket);
		}

		return null;
	}

	/**
	 * Routes without a pageItemCount variable always pass; otherwise the marker is parsed in base
	 * 10 and must not exceed the configured maximum, e.g. with a maximum of 200, "100" passes and
	 * "500" fails.
	 */
	private boolean checkMaxUserDefinedPageItemCount(final IRouteUri routeUri, final IAddress address) {
		if (routeUri.isVariable("pageItemCount")) {
			final DesignService designService = _router.getDesignService();
			final Logger log = designService.getHttpLogger();
			final String mv = routeUri.toMarkerValue(address, "pageItemCount");
			try {
				final int pic = Integer.parseInt(mv, 10);
				final int max = designService.getMaximumUserDefinedPageItemCount();
				if (pic <= max) {
					return true;
				} else {
					if (log.isDebugEnabled()) {
						log.debug(String.format(
								"Cannot accept %s:=%d (exceeds configured value of %d for maximum permitted user-defined value) from URI: %s",
								"pageItemCount", pic, max, address));
					}
					return false;
				}
			} catch (final RuntimeException e) {
				if (log.isDebugEnabled()) {
					log.debug(String.format("Cannot accept %s (\"%s\") from URI: %s",
							"pageItemCount", mv, address));
				}
				return false;
			}
		} else { // not variable
			return true;
		}
	}

	private void defineRouteContext(final IRouteUri routeUri, final IHttpServiceCall call) {
		// define attributes:
		final RouteContext routeContext = new RouteContext(call.getAddress(), routeUri);
		// Stored under "routeContext" so later handling of this call can read which route matched
		// and the address it matched.
		call.getAttributes().putCallAttribute("routeContext", routeContext);
	}

	private IFormPage form(final IRouteUri routeUri, final IAddress address, final ITicket ticket) {
		final DesignService designService = _router.getDesignService();
		final IDataViewService dataViewService = designService.getDataViewService();
		final String mvSource = routeUri.toMarkerValue(address, "source");
		if (mvSource == null) {
			return null;
		}
		final String mvItem = routeUri.toMarkerValue(address, "item");
		if (mvItem == null) {
			return null;
		}

		// form pages are not resolved from routes yet
		return null;
	}

	private IListPage list(final IRouteUri routeUri, final IAddress address, final ITicket ticket) {
		final DesignService designService = _router.getDesignService();
		final IDataViewService dataViewService = designService.getDataViewService();
		final Logger log = designService.getHttpLogger();

		final String mvSource = routeUri.toMarkerValue(address, "source");
		if (mvSource == null) {
			return null;
		}
		// the source marker must hold an attach-id (UUID)
		if (36 != mvSource.length() || !CommonIO.UUID_STRING_PATTERN.matcher(mvSource).matches()) {
			return null;
		}

		final UUID attachId = UUID.fromString(mvSource);
		IListView listView = null;
		// Only the views returned for this ticket are searched; the first one whose fetch source
		// attach id equals the marker's UUID is used.
		final List<IListView> listViews = dataViewService.getListViews(ticket);
		for (IListView it: listViews) {
			final IFetchable fetchSource = it.getFetchSource();
			if (attachId.equals(fetchSource.getAttachId())) {
				listView = it;
				break;
			}
		}
		if (listView == null) {
			return null;
		}
		final int defaultPageItemCount = 50;
		final int defaultPageNumber = 1;
		// Absent or empty markers keep the defaults of 50 items and page 1; text that is not a
		// number makes the whole resolution return null.
		int pageItemCount = defaultPageItemCount, pageNumber = defaultPageNumber;
		try {
			pageItemCount = toMarkerValue(routeUri, address, "pageItemCount", defaultPageItemCount);
		} catch (final NumberFormatException e) {
			if (log.isDebugEnabled()) {
				log.debug(String.format("Cannot resolve \"%s\": %s",
						"pageItemCount",
						routeUri.toMarkerValue(address, "pageItemCount")));
			}
			return null;
		}
		try {
			pageNumber = toMarkerValue(routeUri, address, "pageNumber", defaultPageNumber);
		} catch (final NumberFormatException e) {
			if (log.isDebugEnabled()) {
				log.debug(String.format("Cannot resolve \"%s\": %s",
						"pageNumber",
						routeUri.toMarkerValue(address, "pageNumber")));
			}
			return null;
		}

        // The view is adapted only for a non-default size, e.g. pageItemCount "20" adapts the view
        // to 20 items while "50" or no marker keeps it as is.
        if (pageItemCount != defaultPageItemCount) {
			// necessary local scoping to meet "pageItemCount" (if default is overriden / user-defined)
			listView = listView.adapt(null, null, null, null, pageItemCount);
		}
        final IListPage page = designService.getListPage(listView);
		// A list name equal to the view's own name is cleared, so it alone never forces an adapted
		// page.
		String listName = routeUri.toMarkerValue(address, "list");
		if (listName != null && listName.equals(listView.getViewName())) {
			// no need to force scoping with same name ...
			listName = null;
		}
		// For example, pageNumber 3 with the view's own name gives page.adapt(null, 3), while page
		// 1 with another list name "x" gives page.adapt("x", 1).
		if (pageNumber != defaultPageNumber || (listName != null && !listName.equals(listView.getViewName()))) {
			return page.adapt(listName, pageNumber);
		} else {
			return page;
		}
	}

	/**
	 * Returns defaultValue when the marker is null or empty; otherwise propagates
	 * NumberFormatException from parsing so the caller can reject the address.
	 */
	private int toMarkerValue(final IRouteUri routeUri, final IAddress address, final String markerName, final int defaultValue) throws NumberFormatException {
		int v = defaultValue;
		final String mv = routeUri.toMarkerValue(address, markerName);
		if (mv != null && !mv.isEmpty()) {
			v = Integer.parseInt(mv, 10);
		}
		return v;
	}

	private IDashboardPage dashboard(final ITicket ticket) {
		final DesignService designService = _router.getDesignService();
		return designService.getDashboard(ticket);
	}

}
