/*
 * Holds the routes configured under one name: an optional default route URI and a map of named
 * custom routes. The constructor reads both from JSON. A wrongly typed property throws
 * ConfigException, while a definition that fails to parse is logged and left out. A node can
 * therefore exist without any usable route. Lookups by custom name fall back to the default, and
 * nodes compare and hash by name only.
 */
package vsh.system.design;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.config.ConfigException;

import gnu.trove.map.hash.THashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public final class RouteNode {

	public static final String NODE_DEFAULT = "default";
	public static final String NODE_CUSTOM = "custom";

	public static final String NODE_ROUTE_URI = "uri";
	public static final String NODE_SEGMENTS = "segments";
	public static final String NODE_VALUES = "values";

	public static final String MARKER_SOURCE = ":source";
	public static final String MARKER_LIST = ":list";
	public static final String MARKER_ITEM = ":item";
	public static final String MARKER_PAGE_ITEM_COUNT = ":pageItemCount";
	public static final String MARKER_PAGE_NUMBER = ":pageNumber";

	private final String _name;
	private final RouteUri _defaultRouteUri;
	private final Map<String, IRouteUri> _customRouteMap;

	RouteNode(
			final DesignContext context,
			final String name,
			final ObjectNode json,
			final boolean allowBasePath,
			final boolean allowMarkerAtStart) {
		assert null != name : "name";

		final DesignService designService = context._designService;
		final PageRouter router = designService.getRouter();
		final Logger log = designService.getLogger();


		_name = name;

		final JsonNode ndDefault = json.get(NODE_DEFAULT);
		if (ndDefault == null || ndDefault.isNull())
			_defaultRouteUri = null;
		else if (ndDefault.isTextual()) {
			RouteUri routeUri = null;
			try {
				final String definition = ndDefault.asText();
				// "/" becomes the base-path route only when allowBasePath is set; otherwise the
				// RouteUri constructor rejects it and the default is logged and left null.
				if (allowBasePath && "/".equals(definition))
					routeUri = RouteUri.createBasePathRoute(router);
				else {
					routeUri = new RouteUri(router, definition);

					// With allowMarkerAtStart false, a definition like "/:id/edit" is replaced by
					// null with a warning.
					if (!allowMarkerAtStart)
						routeUri = requireRouteUriWithoutMarkerAtStart(log, routeUri);
				}
			}
			catch (final IllegalArgumentException ex)
			{ log.warn(String.format("Cannot initialize /%1$s/%2$s/%3$s: %4$s",
					"routes", name, NODE_DEFAULT, ex.getMessage())); }
			// Null when parsing failed or the start-marker rule rejected the definition.
			_defaultRouteUri = routeUri;
		}
		else
			throw new ConfigException(String.format("/%1$s/%2$s/%3$s: type of property must be \"%4$s\" (not \"%5$s\"); got %6$s",
					"routes", name, NODE_DEFAULT, "string",
					DesignFactory.typeof(ndDefault), ndDefault));

		final JsonNode ndCustom = json.get(NODE_CUSTOM);
		if (ndCustom == null || ndCustom.isNull())
			_customRouteMap = Collections.emptyMap();
		else if (ndCustom.isObject()) {
			final int count = ndCustom.size();
			if (count > 0) {
				final Map<String, IRouteUri> map = new THashMap<String, IRouteUri>(count);
				String routeName;
				JsonNode routeNode;
				for (final Iterator<String> it = ndCustom.fieldNames(); it.hasNext(); ) {
					routeName = it.next();
					routeNode = ndCustom.get(routeName);
					// A non-object entry fails the whole node, unlike a failed parse below, which
					// skips only that route.
					if (!routeNode.isObject())
						throw new ConfigException(String.format("/%1$s/%2$s/%3$s/%4$s: type of property must be \"%5$s\" (not \"%6$s\"); got %7$s",
								"routes", name, NODE_CUSTOM, routeName, "object",
								DesignFactory.typeof(routeNode), routeNode));

					try {
						final CustomRoute route = new CustomRoute(router, routeName, (ObjectNode) routeNode);
						map.put(routeName, route);
					}
					catch (final RuntimeException ex) {
						// Any RuntimeException from CustomRoute drops just this route, so
						// getCustomRouteNames lists only routes that were built.
						log.warn(String.format("Cannot initialize /%1$s/%2$s/%3$s/%4$s: %5$s",
								"routes", name, NODE_CUSTOM, routeName, ex.getMessage()));
					}
				}
				// May be empty when every custom route failed to build.
				_customRouteMap = Collections.unmodifiableMap(map);
			}
			else
				_customRouteMap = Collections.emptyMap();
		}
		else
			throw new ConfigException(String.format("/%1$s/%2$s/%3$s: type of property must be \"%4$s\" (not \"%5$s\"); got %6$s",
					"routes", name, NODE_CUSTOM, "object",
					DesignFactory.typeof(ndCustom), ndCustom));
	}

	@Override
	public String toString() { return _name; }

	@Override
	public int hashCode() { return _name.hashCode(); }

	@Override
	public boolean equals(final Object obj)
	{ return this == obj || ((obj instanceof RouteNode) && _name.equals(((RouteNode)obj)._name)); }

	public IRouteUri getDefaultRouteUri() { return _defaultRouteUri; }

	/**
	 * Falls back to the default when the name is null or unknown; the result is null when there is
	 * no default and no matching custom route.
	 */
	public IRouteUri getCustomRouteUri(final String routeName) {
		IRouteUri routeUri = null;
		if (routeName != null)
			routeUri = _customRouteMap.get(routeName);
		if (routeUri == null)
			routeUri = _defaultRouteUri;
		return routeUri;
	}

	public Set<String> getCustomRouteNames() { return _customRouteMap.keySet(); }

	public Collection<IRouteUri> getCustomRouteUris() { return _customRouteMap.values(); }

	/*
	 * Private assets
	 */

	private static RouteUri requireRouteUriWithoutMarkerAtStart(final Logger log, RouteUri routeUri) {
		// Applies only when segment 0 is a marker, as in "/:id"; "/items/:id" passes unchanged.
		if (routeUri != null && routeUri.startsWithMarker()) {
			log.warn("Route URI must not start with a marker: " + routeUri);
			routeUri = null;
		}
		return routeUri;
	}
}
