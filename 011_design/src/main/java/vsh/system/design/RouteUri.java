/*
 * Parses a slash-separated route definition into literal and marker segments. It then tests
 * addresses against the route, reads marker values from an address and builds URIs from marker
 * values. Markers are segments with a leading colon, indexed by _markerSegments (name to ordinal)
 * and _markerPositions (ordinal to segment position). A definition ending in "/" is a collection
 * route. Otherwise its last segment stands for the address's file name. Equality uses the
 * canonical form only.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.design.IPageRouter;
import fr.alnetix.jalvelix.api.http.IAddress;

import gnu.trove.TCollections;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RouteUri implements IRouteUri {

	/**
	 * Optional colon (group 1), then a name of letters, digits, dash or connector punctuation
	 * (group 2); ":id" is a marker named "id", and "a.b" is rejected.
	 */
	public static final Pattern SEGMENT = Pattern.compile("(:?)((?:\\p{L}|\\p{N}|\\p{Pd}|\\p{Pc})++)");

	private final IPageRouter _router;
	private final boolean _collectionUri;
	private final String _addressSpace;
	private final String _canonicalForm;
	private final String[] _segments;
	private final TIntList _markerPositions;
	private final TObjectIntMap<String> _markerSegments;

	static RouteUri createBasePathRoute(final IPageRouter router) {
		return new RouteUri(router);
	}

	/**
	 * Base-path route with no segments and collection form; it matches only a collection address
	 * with no path items.
	 */
	private RouteUri(final IPageRouter router) {
		assert null != router : "router";

		_router = router;
		_addressSpace = "/";
		_canonicalForm = "/";
		_collectionUri = true;
		_segments = new String[0];
		// -1 is the no-entry value, so unknown names look up as -1.
		_markerSegments = TCollections.unmodifiableMap(new TObjectIntHashMap<String>(1, 0.5f, -1));
		_markerPositions = TCollections.unmodifiableList(new TIntArrayList(0));
	}

	RouteUri(
			final IPageRouter router,
			final String definition) {
		assert null != router : "router";

		_router = router;

		if (!router.isValidUri(definition))
			throw new IllegalArgumentException("Route URI definition is invalid: " + (definition != null ?
					('"' + definition + '"') : null));

		_collectionUri = '/' == definition.charAt(definition.length() - 1);
		if ("/".equals(definition))
			throw new IllegalArgumentException("URI cannot be defined as base path (\"/\") for this route.");

		String[] segments = PageRouter.SPLIT_PATH.split(definition);

		int segmentCount = segments.length;
		// A leading empty string from the split is dropped so that segment 0 is the first real
		// segment.
		if (segmentCount > 0 && segments[0].isEmpty()) {
			--segmentCount;

			String[] tmp = new String[segmentCount];
			if (segmentCount > 0)
				System.arraycopy(segments, 1, tmp, 0, segmentCount);

			segments = tmp;
		}
		_segments = segments;

		if (segmentCount == 0)
			throw new IllegalArgumentException(String.format("Route URI definition must define \"/\"-separated segments, was \"%1$s\".",
					definition));

		StringBuilder addressSpace = new StringBuilder(definition.length());

		final TIntArrayList markerPositions = new TIntArrayList(segmentCount);
		final TObjectIntMap<String> markerSegments = new TObjectIntHashMap<String>(segmentCount, 0.5f, -1);

		for (int i=0; i<segmentCount; ++i) {
			final String s = _segments[i];
			final Matcher m = SEGMENT.matcher(s);
			if (!m.matches())
				throw new IllegalArgumentException(String.format("Invalid segment \"%2$s\" in route URI definition: \"%1$s\".",
						definition, s));

			final boolean isMarker = ":".equals(m.group(1));
			if (isMarker) {
				final String markerName = m.group(2);
				// putIfAbsent returns -1 only for a new name, so any other result is a repeated
				// marker, as in "/:id/x/:id".
				if (-1 != markerSegments.putIfAbsent(markerName, markerPositions.size()))
					throw new IllegalArgumentException(String.format("Invalid segment \"%2$s\" (duplicate marker name) in route URI definition: \"%1$s\".",
							definition, s));
				// For "/a/:x/b/:y" the map holds x→0, y→1 and this list holds [1, 3].
				markerPositions.add(i);
			}
			else if (markerPositions.isEmpty())
				addressSpace.append('/').append(s);
		}
		if (!markerPositions.isEmpty()) {
			addressSpace.append('/');
			// Wildcard unless the only variable part is the trailing file name
			if (_collectionUri || markerPositions.get(0) < segmentCount - 1)
				addressSpace.append('*');
		}
		else if (_collectionUri)
			addressSpace.append('/');
		addressSpace.trimToSize();

		_addressSpace = addressSpace.toString();
		_markerPositions = TCollections.unmodifiableList(markerPositions);
		_markerSegments = TCollections.unmodifiableMap(markerSegments);

		// Rebuilt from the split segments plus a trailing slash for collections; equals and
		// hashCode rely on it.
		StringBuilder cf = new StringBuilder(definition.length());
		for (final String s: segments) cf.append('/').append(s);
		if (_collectionUri) cf.append('/');
		if (cf.length() != definition.length())
			cf.trimToSize();
		_canonicalForm = cf.toString();
	}

	@Override
	public String toString() { return _canonicalForm; }

	@Override
	public boolean equals(final Object obj)
	{ return this == obj || ((obj instanceof RouteUri) && _canonicalForm.equals(((RouteUri)obj)._canonicalForm)); }

	@Override
	public int hashCode() { return _canonicalForm.hashCode(); }

	@Override
	public IPageRouter getRouter() { return _router; }

	@Override
	public boolean isCollectionUri() { return _collectionUri; }

	@Override
	public String getAddressSpace() { return _addressSpace; }

	boolean startsWithMarker() { return !_markerPositions.isEmpty() && (_markerPositions.get(0) == 0); }

	/**
	 * Every marker here is a variable, so no name counts as a constant.
	 */
	@Override
	public boolean isConstant(final String markerName) { return false; }

	@Override
	public boolean isVariable(final String markerName) {
		// A null name throws NullPointerException instead of returning false.
		return _markerSegments.containsKey(Objects.requireNonNull(markerName, "markerName"));
	}

	@Override
	public Set<String> getMarkerNames() { return _markerSegments.keySet(); }

	/**
	 * "y" in "/a/:x/b/:y" gives 3 (ordinal 1, position 3); unknown names give -1.
	 */
	public int indexOf(final String markerName) {
		final int index = _markerSegments.get(markerName);
		return (index >= 0 ? _markerPositions.get(index) : index);
	}

	/**
	 * Literal segments and out-of-range positions give null.
	 */
	public String toMarkerName(final int segmentPosition) { // O(n)
		final int markerNumber = _markerPositions.indexOf(segmentPosition);
		if (markerNumber >= 0) {
			for (final String markerName: _markerSegments.keySet()) {
				if (markerNumber == _markerSegments.get(markerName))
					return markerName;
			}
		}
		return null;
	}

	int getSegmentCount() { return _segments.length; }

	@SuppressWarnings("unused")
	String segmentAt(final int segmentPosition) throws ArrayIndexOutOfBoundsException { return _segments[segmentPosition]; }

	/**
	 * Literal segments are kept and markers are replaced: "/users/:id/" with {id=42} gives
	 * "/users/42/". A missing value throws, and a null map counts as empty. Values go in
	 * unescaped, so characters illegal in a URI make URI.create throw IllegalArgumentException.
	 */
	@Override
	public URI merge(Map<String, String> markersByName) {
		if (_markerSegments.isEmpty())
			return URI.create(_canonicalForm);

		if (markersByName == null)
			markersByName = Collections.emptyMap();

		final StringBuilder builder = new StringBuilder(_canonicalForm.length());

		String markerName, segmentValue;
		for (int i=0, count=_segments.length; i<count; ++i) {
			markerName = toMarkerName(i);
			if (markerName != null) {
				segmentValue = markersByName.get(markerName);
				if (segmentValue == null)
					throw new IllegalArgumentException(String.format(
							"Cannot resolve marker \"%1$s\" using provided keys %2$s, for route URI: %3$s",
							markerName, markersByName.keySet(), _canonicalForm));
			}
			else
				segmentValue = _segments[i];
			builder.append('/').append(segmentValue);
		}

		if (_collectionUri)
			builder.append('/');
		return URI.create(builder.toString());
	}

	@Override
	public boolean matches(final IAddress address) {
		Objects.requireNonNull(address, "address");

		final List<String> pathItems; int pathItemCount;
		// Collection routes need one path item per segment; file routes need one fewer, because
		// the last segment stands for the file name.
		if (_collectionUri) {
			if (!address.isCollection())
				return false;
			pathItems = address.getPathItems();
			pathItemCount = pathItems.size();
			if (_segments.length != pathItemCount)
				return false; // Address does not match full route
		}
		else {
			if (address.isCollection())
				return false;
			pathItems = address.getPathItems();
			pathItemCount = pathItems.size();
			if (_segments.length != (pathItemCount + 1))
				return false; // Address does not match full route plus file name
		}

		// Marker positions accept any value; literal segments must match exactly.
		for (int i=0; i<pathItemCount; ++i)
			if (_markerPositions.contains(i)) continue;
			else if (!_segments[i].equals(pathItems.get(i))) return false;

		if (!_collectionUri) {
			final int i = _segments.length - 1;
			if (_markerPositions.contains(i)) return true;
			else if (!_segments[i].equals(address.getFileName())) return false;
		}

		return true;
	}

	/**
	 * A file route returns the file name when the marker's position is one past the path items.
	 * Null comes back for an unknown marker, a collection/file mismatch or a position beyond the
	 * address; literal segments go unchecked.
	 */
	@Override
	public String toMarkerValue(final IAddress address, final String markerName) {
		final int markerIndex = indexOf(markerName);
		if (markerIndex < 0)
			return null;

		final List<String> pathItems; int pathItemCount;
		pathItems = address.getPathItems();
		pathItemCount = pathItems.size();

		if (_collectionUri)
			return address.isCollection() ? (markerIndex >= pathItemCount ? null : pathItems.get(markerIndex)) : null;

		if (address.isCollection())
			return null;

		if (markerIndex == pathItemCount)
			return address.getFileName();
		else if (markerIndex < pathItemCount)
			return pathItems.get(markerIndex);
		else
			return null;
	}
}
