/*
 * Builds the address of a dashboard, list or form page by picking a route from the current design
 * context and merging marker values into its URI. The home address is the dashboard address. A
 * route name of null or "default" selects the default route, any other name the custom route
 * registered under it. Each method returns null when there is no design context or the required
 * route is undefined, logging the reason at trace or debug level.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.data.IFetchable;
import fr.alnetix.jalvelix.api.data.IKey;
import fr.alnetix.jalvelix.api.design.IPageRouteSelector;

import gnu.trove.map.hash.THashMap;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;

public final class DefaultRouteSelector implements IPageRouteSelector {
	private final PageRouter _router;

	DefaultRouteSelector(final PageRouter router) {
		_router = router;
	}

	@Override
	public URI selectHomeAddress(final URI uri, final IUser user) {
		return selectDashboardAddress(uri, user);
	}
	
	@Override
	public URI selectDashboardAddress(final URI uri, final IUser user) {
		Objects.requireNonNull(user, "user");
		final DesignService designService = _router.getDesignService();
		
		final DesignContext dc = designService.getCurrentDesignContext();
		if (dc == null) {
			return null;
		}
		
		final IRouteUri routeUri;
		{
			final IRouteUri ru = dc.getDefaultDashboardRouteUri();			
			if (ru == null) {
				return null;
			}
			routeUri = ru;
		}
		
		// No markers are passed, so the dashboard address is the route as defined.
		return routeUri.merge(null);		
	}
	
	@Override
	public URI selectListPageAddress(final URI uri, final IUser user, final String routeName, 
			final IFetchable fetchable, final String listViewName, final int pageItemCount, final int pageNumber) {
		Objects.requireNonNull(user, "user");
		Objects.requireNonNull(fetchable, "fetchable");
		// Arguments are validated before the design context is read, so bad page values throw even
		// when no context exists.
		if (pageNumber < 1) {
			throw new IllegalArgumentException("Invalid \"pageNumber\": " + pageNumber);
		}
		if (pageItemCount < 1) {
			throw new IllegalArgumentException("Invalid \"pageItemCount\": " + pageItemCount);
		}
		final DesignService designService = _router.getDesignService();
		
		final DesignContext dc = designService.getCurrentDesignContext();
		if (dc == null) {
			return null;
		}
		final Logger log = designService.getLogger();
		final boolean traceEnabled = log.isTraceEnabled();
		final boolean debugEnabled = log.isDebugEnabled();
		final IRouteUri routeUri;
		{
			IRouteUri ru;
			if (routeName == null || "default".equals(routeName)) {
				ru = dc.getDefaultListRouteUri();
				if (ru == null) {
					if (traceEnabled) {
						log.trace("Cannot select default list page address, route undefined.");
					}
					return null;
				}				
			} else {
				ru = dc.getCustomListRouteUri(routeName);
				if (ru == null) {
					if (traceEnabled) {
						log.trace(String.format("Cannot select custom list page address, route undefined: \"%s\".", routeName));
					}
					return null;
				}
			}
			// A list address needs the source marker, either as a variable to fill or as a
			// constant already in the route; otherwise no address is produced.
			if (ru.isVariable("source") || ru.isConstant("source")) {
				routeUri = ru;				
			} else {
				if (debugEnabled) {
					log.debug("Cannot return selected list page address, route must define source.");
				}
				return null;
			}
		}
		// Markers are plain strings: the attach id as UUID text, the view name or "default", and
		// decimal counts, e.g. 20 items on page 2 give "20" and "2".
		final Map<String, String> markers = new THashMap<>();
		markers.put("source", fetchable.getAttachId().toString());
		markers.put("list", listViewName != null ? listViewName : "default");
		markers.put("pageItemCount", Integer.toString(pageItemCount));
		markers.put("pageNumber", Integer.toString(pageNumber));
		
		return routeUri.merge(markers);
	}	
	
	@Override
	public URI selectFormPageAddress(final URI uri, final IUser user, final String routeName,
			final IFetchable fetchable, final IKey key) {		
		final DesignService designService = _router.getDesignService();
		
		final DesignContext dc = designService.getCurrentDesignContext();
		if (dc == null) {
			return null;
		}
		final Logger log = designService.getLogger();
		final boolean traceEnabled = log.isTraceEnabled();
		final IRouteUri routeUri;
		{
			IRouteUri ru;
			if (routeName == null || "default".equals(routeName)) {
				ru = dc.getDefaultFormRouteUri();
				if (ru == null) {
					if (traceEnabled) {
						log.trace("Cannot select default form page address, route undefined.");
					}
					return null;
				}				
			} else {
				ru = dc.getCustomFormRouteUri(routeName);
				if (ru == null) {
					if (traceEnabled) {
						log.trace(String.format("Cannot select custom form page address, route undefined: \"%s\".", routeName));
					}
					return null;
				}
			}
			routeUri = ru;
		}
		final Map<String, String> markers = new THashMap<>();
		markers.put("source", fetchable.getAttachId().toString());
		// Without a key the item marker is empty; a key whose cell value is null yields the text
		// "null" through Objects.toString.
		markers.put("item", key != null ? Objects.toString(key.getCellValue()) : "");
		
		return routeUri.merge(markers);
	}
}
