/*
 * Records, for one address matched against a route URI, which marker names are constants or
 * variables and the value each takes in that address. The constructor asks the route URI to
 * classify every marker and extract its value, and the result is immutable afterwards.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.design.IRouteContext;
import fr.alnetix.jalvelix.api.http.IAddress;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class RouteContext implements IRouteContext {

	private final Set<String> _variables;
	private final Set<String> _constants;
	private final Map<String, String> _values;

	RouteContext(
			final IAddress address,
			final IRouteUri routeUri) {
		// These asserts run only with assertions enabled; callers must pass an address that
		// routeUri matches, since toMarkerValue does not compare literal segments.
		assert null != address : "address";
		assert null != routeUri : "routeUri";

		assert routeUri.matches(address) : "match";

		final Set<String> markerNames = routeUri.getMarkerNames();
		// A route without markers shares the empty immutable collections instead of allocating.
		if (markerNames.isEmpty()) {
			_variables = Collections.emptySet();
			_constants = Collections.emptySet();
			_values = Collections.emptyMap();
		}
		else {
			final int capacity = markerNames.size();
			final Set<String> variables = new THashSet<String>(capacity);
			final Set<String> constants = new THashSet<String>(capacity);
			final Map<String, String> values = new THashMap<String, String>(capacity);

			// Each marker lands in exactly one of the two sets, and its value is stored either
			// way.
			for (final String name: markerNames) {
				if (routeUri.isConstant(name))
					constants.add(name);
				else if (routeUri.isVariable(name))
					variables.add(name);
				else
					assert false : name + ": must be either a constant or a variable!";

				final String value = routeUri.toMarkerValue(address, name);
				assert value != null : name + ": undefined value";

				values.put(name, value);
			}

			_variables = variables.isEmpty() ? Collections.<String>emptySet() : Collections.unmodifiableSet(variables);
			_constants = constants.isEmpty() ? Collections.<String>emptySet() : Collections.unmodifiableSet(constants);
			_values = Collections.unmodifiableMap(values);
		}
	}

	@Override
	public String toString() {
		return String.format("%s[constants:=%s;variables:=%s]",
				IRouteContext.class.getSimpleName(),
				_constants, _variables);
	}

	public boolean isVariable(final String name) {
		return _variables.contains(name);
	}

	public boolean isConstant(final String name) {
		return _constants.contains(name);
	}

	/**
	 * Works for any marker name, constant or variable; an unknown name gives null.
	 */
	public String get(final String variable) {
		return _values.get(variable);
	}
}
