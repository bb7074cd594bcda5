/*
 * Holds per-call state for page processing: the authenticated page, the HTTP call, and a map of
 * named attributes seeded with the route context from the call's attributes. User, ticket and
 * service getters read through to the page or call on each use, while get, put and remove work
 * only on the map, where put refuses reserved names.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.auth.IAuthzService;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.design.IAuthenticatedPage;
import fr.alnetix.jalvelix.api.design.IPageProcessorContext;
import fr.alnetix.jalvelix.api.design.IRouteContext;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import gnu.trove.map.hash.THashMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PageProcessorContext implements IPageProcessorContext {

	private final IAuthenticatedPage _page;
	private final IHttpServiceCall _call;

	private final Map<String, Object> _map;

	PageProcessorContext(IAuthenticatedPage page, IHttpServiceCall call) {
		assert null != page : "page";
		assert null != call : "call";

		_page = page;
		_call = call;

		_map = new THashMap<>();

		// Prepare route context
		final IRouteContext routeContext = call.getAttributes()
				.getCallAttributeAs("routeContext", IRouteContext.class);

		assert null != routeContext : "routeContext";

		_map.put("routeContext", routeContext);
	}

	@Override
	public String toString() {
		return String.format("%s[uri:=\"%s\";keys:=%s]",
				IPageProcessorContext.class.getSimpleName(),
				_call.getContextAddress(), this._map.keySet());
	}

	@Override
	public IAuthenticatedPage getPage() {
		return _page;
	}

	@Override
	public IUser getUser() {
		// Reads through the page's ticket on every call instead of caching the user.
		return _page.getTicket().getAuthenticatedUser();
	}

	@Override
	public ITicket getTicket() {
		return _page.getTicket();
	}

	@Override
	public List<IAuthnService> getAuthnServices() {
		return _call.getAuthnServices();
	}

	@Override
	public List<IAuthzService> getAuthzServices() {
		return _call.getAuthzServices();
	}

	@Override
	public Object get(String key) {
		return _map.get(key);
	}

	/**
	 * A null key throws NullPointerException and a reserved name, the empty string included,
	 * throws IllegalArgumentException; put relies on this so the seeded route context cannot be
	 * overwritten.
	 */
	private String requireUpdatableKey(String key) {
		switch (Objects.requireNonNull(key, "key")) {
		case "routeContext":
		case "page":
		case "user":
		case "ticket":
		case "authnServices":
		case "authzServices":
		case "":
			throw new IllegalArgumentException(String.format("Key \"%s\" cannot be used to update %s attributes.",
					key, IPageProcessorContext.class.getSimpleName()));
		}

		return key;
	}

	@Override
	public void put(String key, Object data) {
		_map.put(requireUpdatableKey(key), data);
	}

	@Override
	public void remove(String key) {
		// No reserved-name check applies here, so any key can be removed.
		_map.remove(key);
	}
}
