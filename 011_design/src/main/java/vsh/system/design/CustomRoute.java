/*
 * Builds a named route from a JSON object with a required "uri" string and optional "segments" and
 * "values" objects, validating every entry and throwing IllegalArgumentException on the first
 * problem. The parsed RouteUri supplies matching, address space and the markers written in the
 * URI. "segments" gives names to literal URI positions, and "values" adds constant markers. Each
 * of these extra names gets a fixed value. Lookups check these local tables first and fall back to
 * the RouteUri. Marker names are unique across all three sources, which keeps isVariable and
 * isConstant disjoint.
 */
package vsh.system.design;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.design.IPageRouter;
import fr.alnetix.jalvelix.api.http.IAddress;
import fr.alnetix.jalvelix.common.CommonIO;

import gnu.trove.TCollections;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.THashSet;

import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

public final class CustomRoute implements IRouteUri {

    /**
     * Key of this route in its JSON parent, never "default".
     */
    private final String _name;
    private final RouteUri _routeUri;
    /**
     * Union of the URI's own markers, the names bound through "segments" and the names from
     * "values".
     */
    private final Set<String> _markerNames;
    /**
     * Segment position mapped to the marker name given to it in "segments"; only literal positions
     * of the URI appear here.
     */
    private final TIntObjectMap<String> _segmentNameMap;
    /**
     * Marker name mapped to its constant text: the literal segment text for "segments" names, the
     * configured text for "values" names.
     */
    private final Map<String, String> _fixedValueMap;

    /**
     * nodeName and node are checked only by assertions; all JSON content checks throw
     * IllegalArgumentException.
     */
    CustomRoute(IPageRouter router, String nodeName, ObjectNode node) {
        assert null != nodeName && !nodeName.isEmpty() : "nodeName";
        assert null != node : "node";
        // "default" is reserved, so a custom route can never shadow it.
        checkReservedNames(nodeName);
        _name = nodeName;
        {
            JsonNode ndRouteUri = node.get("uri");
            if (ndRouteUri == null || !ndRouteUri.isTextual()) {
                throw new IllegalArgumentException(String.format("\"%s\": expected \"string\", was \"%s\": %s", "uri", DesignFactory.typeof(ndRouteUri), ndRouteUri));
            }
            JsonNode ndSegments = node.get("segments");
            if (ndSegments != null && !(ndSegments instanceof ObjectNode)) {
                throw new IllegalArgumentException(String.format("\"%s\": expected \"object\", was \"%s\": %s", "segments", DesignFactory.typeof(ndSegments), ndSegments));
            }
            JsonNode ndValues = node.get("values");
            if (ndValues != null && !(ndValues instanceof ObjectNode)) {
                throw new IllegalArgumentException(String.format("\"%s\": expected \"object\", was \"%s\": %s", "values", DesignFactory.typeof(ndValues), ndValues));
            }

            _routeUri = new RouteUri(router, ndRouteUri.asText());
            // A marker in the first position is rejected; the message suggests one route per
            // possible value instead.
            if (_routeUri.startsWithMarker()) {
                throw new IllegalArgumentException(String.format("first URI segment cannot be a marker variable (was \":%1$s\", in \"%3$s\", which maps to address space \"%2$s\"); use an additional route for each possible value, or use a different URI structure.", _routeUri.toMarkerName(0), _routeUri.getAddressSpace(), ndRouteUri.asText()));
            }

            int segmentCount = _routeUri.getSegmentCount();
            Set<String> markerNames = new THashSet<>(segmentCount);
            // The third argument is Trove's no-entry key (-1), which cannot clash because indexes
            // are checked to be non-negative below.
            TIntObjectHashMap<String> map = new TIntObjectHashMap<>(segmentCount, 0.5f, -1);
            Map<String, String> fixedValueMap = new THashMap<>(segmentCount);
            {
                markerNames.addAll(_routeUri.getMarkerNames());
            }
            if (ndSegments != null) {
                for (Iterator<String> it = ndSegments.fieldNames(); it.hasNext();) {
                    String fieldName = it.next();
                    int fieldNameAsInt;
                    try {
                        // Base-10 parsing also accepts forms such as "01" or "+1", both meaning 1,
                        // so the uniqueness check below catches "1" and "01" given together.
                        // NumberFormatException is a RuntimeException and is turned into the same
                        // message.
                        fieldNameAsInt = Integer.parseInt(fieldName, 10);
                    } catch (RuntimeException e) {
                        throw new IllegalArgumentException(String.format("%s/%s: not a valid segment index.", "segments", fieldName));
                    }
                    // check position is within bounds
                    if (fieldNameAsInt < 0 || fieldNameAsInt >= segmentCount) {
                        throw new IllegalArgumentException(String.format("%s/%s: not a valid segment index.", "segments", fieldName));
                    }
                    // check position is unique
                    if (map.containsKey(fieldNameAsInt)) {
                        throw new IllegalArgumentException(String.format("%s/%s: segment index must be unique.", "segments", fieldName));
                    }
                    // check position is marker in source uri
                    String currentMarker = _routeUri.toMarkerName(fieldNameAsInt);
                    if (currentMarker != null) {
                        throw new IllegalArgumentException(String.format("%s/%s: segment index already bound to marker \":%s\".", "segments", fieldName, currentMarker));
                    }
                    // check marker name
                    JsonNode ndMarker = ndSegments.get(fieldName);
                    if (ndMarker == null || !ndMarker.isTextual()) {
                        throw new IllegalArgumentException(String.format("%s/%s: expected \"string\", was \"%s\".", "segments", fieldName, DesignFactory.typeof(ndMarker)));
                    }
                    String segmentMarker = ndMarker.asText();
                    Matcher m = RouteUri.SEGMENT.matcher(segmentMarker);
                    if (!m.matches()) {
                        throw new IllegalArgumentException(String.format("%s/%s: not a valid marker name for segment: \"%s\".", "segments", fieldName, segmentMarker));
                    }

                    // A leading colon is optional in the name; when present, the bare name is
                    // taken from the pattern's second group.
                    if (':' == segmentMarker.charAt(0)) {
                        segmentMarker = m.group(2);
                    }

                    // check marker not already defined
                    if (markerNames.contains(segmentMarker)) {
                        throw new IllegalArgumentException(String.format("%s/%s: segment value (\"%s\") already bound to marker.", "segments", fieldName, ndMarker.asText()));
                    }

                    markerNames.add(segmentMarker);
                    map.put(fieldNameAsInt, segmentMarker);
                    {
                        // The new marker resolves to the literal text of that segment. For
                        // example, if segment 1 is the literal list, the name given to index 1
                        // always yields list.
                        fixedValueMap.put(segmentMarker, _routeUri.segmentAt(fieldNameAsInt));
                    }
                }
            }
            if (ndValues != null) {
                for (Iterator<String> it = ndValues.fieldNames(); it.hasNext();) {
                    String fieldName = it.next();
                    // Keys follow the same name rules as segment names, colon optional.
                    Matcher m = RouteUri.SEGMENT.matcher(fieldName);
                    if (!m.matches()) {
                        throw new IllegalArgumentException(String.format("%s/%s: not a valid marker name.", "values", fieldName));
                    }
                    String valueMarker = fieldName;
                    if (':' == valueMarker.charAt(0)) {
                        valueMarker = m.group(2);
                    }
                    // check marker not already defined
                    if (markerNames.contains(valueMarker)) {
                        throw new IllegalArgumentException(String.format("%s/%s: marker name already bound.", "values", fieldName));
                    }
                    JsonNode ndv = ndValues.get(fieldName);
                    // A missing node or an explicit JSON null is rejected; any other node type is
                    // accepted and stored as text.
                    if (ndv == null || ndv.isNull()) {
                        throw new IllegalArgumentException(String.format("%s/%s: value was %s", "values", fieldName, DesignFactory.typeof(ndv)));
                    }

                    // Only three names get extra checks; any other name is stored without
                    // validation.
                    switch (valueMarker) {
                        case "source": {
                            String s = ndv.asText();
                            // The 36-character check runs before the pattern, so a string of the
                            // wrong length fails without a regex match.
                            if (36 != s.length() || !CommonIO.UUID_STRING_PATTERN.matcher(s).matches()) {
                                throw new IllegalArgumentException(String.format("%s/%s: must be a UUID, not %s", "values", fieldName, s));
                            }
                        }
                        break;
                        case "pageNumber":
                        case "pageItemCount": {
                            // Jackson's asInt yields 0 for text it cannot parse, so a value such
                            // as "abc" fails the check below just like 0 or -5.
                            int p = ndv.asInt();
                            if (p < 1) {
                                throw new IllegalArgumentException(String.format("%s/%s: must be positive integer, not %s", "values", fieldName, ndv.asText()));
                            }
                        }
                        break;
                    }

                    // Stored as asText, so a numeric node 3 becomes "3".
                    fixedValueMap.put(valueMarker, ndv.asText());
                    markerNames.add(valueMarker);
                }
            }

            // The collections are built mutable during validation and frozen here so getters can
            // hand them out directly.
            _markerNames = Collections.unmodifiableSet(markerNames);
            _segmentNameMap = TCollections.unmodifiableMap(map);
            _fixedValueMap = Collections.unmodifiableMap(fixedValueMap);
        }
    }

    @Override
    public String toString() {
        // Shows the URI, not the route name.
        return _routeUri.toString();
    }

    private static void checkReservedNames(String routeName) {
        if ("default".equals(routeName)) {
            throw new IllegalArgumentException("Custom route name must not be a reserved route name, was: " + routeName);
        }
    }

    public String getName() {
        return _name;
    }

    @Override
    public IPageRouter getRouter() {
        return _routeUri.getRouter();
    }

    @Override
    public boolean isCollectionUri() {
        return _routeUri.isCollectionUri();
    }

    @Override
    public String getAddressSpace() {
        return _routeUri.getAddressSpace();
    }

    @Override
    public boolean isConstant(String markerName) {
        // True only for names from "segments" or "values"; a null name throws
        // NullPointerException.
        return _fixedValueMap.containsKey(Objects.requireNonNull(markerName, "markerName"));
    }

    @Override
    public boolean isVariable(String markerName) {
        // Only markers written in the URI count as variable; the assertion relies on the
        // constructor's rule that constants never reuse those names.
        if (_routeUri.isVariable(markerName)) {
            assert !isConstant(markerName) : "!const";
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Set<String> getMarkerNames() {
        return _markerNames;
    }

    /**
     * Local segment names win; otherwise the URI's marker at that position is used, or null if
     * that position is neither.
     */
    String toMarkerName(int segmentPosition) {
        String markerAt = _segmentNameMap.get(segmentPosition);
        if (markerAt == null) {
            markerAt = _routeUri.toMarkerName(segmentPosition);
        }
        return markerAt;
    }

    @Override
    public String toMarkerValue(IAddress address, String markerName) {
        if (address == null || markerName == null) {
            return null;
        } else {
            String mv = _fixedValueMap.get(markerName);
            return (null != mv) ? mv : _routeUri.toMarkerValue(address, markerName);
        }
    }

    @Override
    public URI merge(Map<String, String> markersByName) {
        return _routeUri.merge(markersByName);
    }

    @Override
    public boolean matches(IAddress address) {
        return _routeUri.matches(Objects.requireNonNull(address, "address"));
    }

}
