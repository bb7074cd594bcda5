/*
 * Describes a service by its type plus optional string, int and long properties, and turns that
 * description into a cached OSGi LDAP filter or a properties table. Each with call leaves the
 * receiver unchanged: it copies the one map of the matching kind, adds the new key, shares the
 * other two maps by reference with a new Service, and builds that Service's filter at once so that
 * a bad key or value fails there. The shown code never modifies a map after it has been assigned
 * to a Service, so this sharing is never seen as a change. Keys must be unique across all three
 * maps, and objectClass is reserved.
 */
package fr.alnetix.jalvelix.activation.impl;

import fr.alnetix.jalvelix.api.activation.IService;

import gnu.trove.map.TMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.map.hash.TObjectLongHashMap;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;

import javax.naming.ldap.Rdn;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

public final class Service<S>
	implements IService<S> {
	private final Class<S> _type;
	/**
	 * A null map means no property of that kind; a map is only ever set by a with call, so a
	 * non-null map holds at least one entry.
	 */
	private TMap<String, String> _properties;
	private TObjectIntMap<String> _iProperties;
	private TObjectLongMap<String> _jProperties;
	/**
	 * Cached filter, filled by defineFilter; it is not part of equals or hashCode.
	 */
	private Filter _filter;

	Service(final Class<S> type) {
		this._type = Objects.requireNonNull(type);
		this._properties = null;
		this._iProperties = null;
		this._jProperties = null;
		this._filter = null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Null maps add 0 to the XOR, and the same four fields are compared in equals, so equal
		// descriptors hash alike.
		return this._type.hashCode() ^
				(this._properties != null ? this._properties.hashCode() : 0) ^
				(this._iProperties != null ? this._iProperties.hashCode() : 0) ^
				(this._jProperties != null ? this._jProperties.hashCode() : 0);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (null == obj
				|| !this.getClass().equals(obj.getClass())) {
			return false;
		}
		final Service<?> that = (Service<?>) obj;
		return this._type.equals(that._type)
				&& Objects.equals(this._properties, that._properties)
				&& Objects.equals(this._iProperties, that._iProperties)
				&& Objects.equals(this._jProperties, that._jProperties);
	}

	private boolean containsKey(final String key) {
		Objects.requireNonNull(key, "key");
		// objectClass always counts as present because defineFilter always writes it as the first
		// term, so a property with that name would clash with it.
		return ("objectClass".equals(key)) ||
				(this._properties != null && this._properties.containsKey(key)) ||
				(this._iProperties != null && this._iProperties.containsKey(key)) ||
				(this._jProperties != null && this._jProperties.containsKey(key));
	}

	/**
	 * Rejecting a key already held by any of the three maps keeps each key bound to exactly one
	 * value and one type, which toProperties relies on when it merges the maps.
	 */
	private String requireUniqueKey(final String key) {
		if (this.containsKey(key)) {
			throw new IllegalArgumentException(
					"Duplicate filter key: " + key);
		}
		return key;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see IService#getType()
	 */
	@Override
	public Class<S> getType() {
		return this._type;
	}

	/**
	 * Returns the cached filter if there is one. Otherwise defineFilter builds and caches it, and
	 * a syntax error is rethrown unchecked.
	 */
	public Filter toFilter() {
		Filter filter = this._filter;
		if (filter == null) {
			try {
				filter = this.defineFilter();
			} catch (final InvalidSyntaxException exception) {
				throw new UnsupportedOperationException(exception);
			}
		}
		return filter;
	}

	/**
	 * Merges the three maps into a new table, boxing int and long values; objectClass is not
	 * included, and unique keys mean no entry is overwritten.
	 */
	Hashtable<String, Object> toProperties() {
		final Hashtable<String, Object> properties = new Hashtable<>();
		if (this._properties != null) {
			for (final String p : this._properties.keySet()) {
				properties.put(p, this._properties.get(p));
			}
		}
		if (this._iProperties != null) {
			for (final String p : this._iProperties.keySet()) {
				properties.put(p, this._iProperties.get(p));
			}
		}
		if (this._jProperties != null) {
			for (final String p : this._jProperties.keySet()) {
				properties.put(p, this._jProperties.get(p));
			}
		}
		return properties;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		try {
			return this.toFilter().toString();
		} catch (final RuntimeException exception) {
			// Falls back to the identity form when the filter cannot be built, so toString itself
			// never throws for that reason.
			return super.toString();
		}
	}

	/**
	 * Becomes true after the first with call, since each call leaves one map non-null.
	 */
	boolean hasPropertyFilter() {
		return this._properties != null
				|| this._iProperties != null
				|| this._jProperties != null;
	}

	private Filter defineFilter() throws InvalidSyntaxException {
		if (this._filter != null) {
			return this._filter;
		}
		// else, define the filter
		final StringBuilder builder = new StringBuilder(256)
				.append('(').append('&');
		// For type x.Foo with name "a*b" and port 80, the result is
		// (&(objectClass=x.Foo)(name=a\*b)(port=80)).
		builder.append('(')
				.append("objectClass")
				.append('=').append(Rdn.escapeValue(this._type.getName()))
				.append(')');
		// String properties
		if (this._properties != null) {
			// reorder the properties alphabetically
			for (final String k : new TreeSet<>(this._properties.keySet())) {
				builder.append('(')
						.append(Rdn.escapeValue(k))
						.append('=').append(escapeFilterValue(this._properties.get(k)))
						.append(')');
			}
		}
		// int properties
		if (this._iProperties != null) {
			// reorder the properties alphabetically
			for (final String k : new TreeSet<>(this._iProperties.keySet())) {
				// Int and long values are written as plain decimal digits, with a leading minus
				// sign if negative, and need no escaping.
				builder.append('(')
						.append(Rdn.escapeValue(k))
						.append('=').append(this._iProperties.get(k))
						.append(')');
			}
		}
		// long properties
		if (this._jProperties != null) {
			// reorder the properties alphabetically
			for (final String k : new TreeSet<>(this._jProperties.keySet())) {
				builder.append('(')
						.append(Rdn.escapeValue(k))
						.append('=').append(this._jProperties.get(k))
						.append(')');
			}
		}
		// close the filter
		builder.append(')').trimToSize();
		// create the effective filter
		this._filter = FrameworkUtil.createFilter(builder.toString());
		return this._filter;
	}

	/**
	 * Puts a backslash before each \, *, ( and ), so "a*b" becomes a\*b and is matched literally
	 * instead of as a wildcard. The with method rejects a null value before it could reach this
	 * method.
	 */
	private static String escapeFilterValue(final String value) {
		final StringBuilder escaped = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if (c == '\\' || c == '*' || c == '(' || c == ')') {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	/**
	 * Builds and caches the filter on the new descriptor, so a syntax error shows up as an
	 * IllegalArgumentException naming the offending key and value.
	 */
	private void verifyFilter(final String key, final Object value) throws IllegalArgumentException {
		try {
			this.defineFilter();
		} catch (final InvalidSyntaxException exception) {
			throw new IllegalArgumentException(
					String.format(Locale.ROOT,
							"Cannot define filter using key (%s) and value (%s).",
							key, value),
					exception);
		}
	}

	/**
	 * A null key fails in containsKey and a null value fails on the next line, both before
	 * anything is built. The copy is sized for one more entry than the current string map.
	 */
	public Service<S> with(final String key, final String value)
			throws IllegalArgumentException {
		this.requireUniqueKey(key);
		Objects.requireNonNull(value, "value");
		// adding a new property
		final TMap<String, String> derivedProperties = new THashMap<>(
				1 + (this._properties != null ? this._properties.size() : 0));
		if (this._properties != null) {
			derivedProperties.putAll(this._properties);
		}
		derivedProperties.put(key, value);
		// derive filter
		final Service<S> derivedDescriptor = new Service<S>(this._type);
		derivedDescriptor._properties = derivedProperties;
		derivedDescriptor._iProperties = this._iProperties;
		derivedDescriptor._jProperties = this._jProperties;
		// verify filter
		derivedDescriptor.verifyFilter(key, value);
		return derivedDescriptor;
	}

	/**
	 * Same steps as the string version, but the int map is copied and there is no null check,
	 * since the value is a primitive.
	 */
	public Service<S> with(final String key, final int value)
			throws IllegalArgumentException {
		this.requireUniqueKey(key);
		// adding a new property
		final TObjectIntMap<String> derivedProperties = new TObjectIntHashMap<>(
				1 + (this._iProperties != null ? this._iProperties.size() : 0));
		if (this._iProperties != null) {
			derivedProperties.putAll(this._iProperties);
		}
		derivedProperties.put(key, value);
		// derive filter
		final Service<S> derivedDescriptor = new Service<S>(this._type);
		derivedDescriptor._properties = this._properties;
		derivedDescriptor._iProperties = derivedProperties;
		derivedDescriptor._jProperties = this._jProperties;
		// verify filter
		derivedDescriptor.verifyFilter(key, value);
		return derivedDescriptor;
	}

	/**
	 * Same steps again for the long map; a key already used by an int or string property is still
	 * rejected.
	 */
	public Service<S> with(final String key, final long value)
			throws IllegalArgumentException {
		this.requireUniqueKey(key);
		// adding a new property
		final TObjectLongMap<String> derivedProperties = new TObjectLongHashMap<>(
				1 + (this._jProperties != null ? this._jProperties.size() : 0));
		if (this._jProperties != null) {
			derivedProperties.putAll(this._jProperties);
		}
		derivedProperties.put(key, value);
		// derive filter
		final Service<S> derivedDescriptor = new Service<S>(this._type);
		derivedDescriptor._properties = this._properties;
		derivedDescriptor._iProperties = this._iProperties;
		derivedDescriptor._jProperties = derivedProperties;
		// verify filter
		derivedDescriptor.verifyFilter(key, value);
		return derivedDescriptor;
	}
}
