package vsh.system.design;

import fr.alnetix.jalvelix.api.design.IPageRouter;
import fr.alnetix.jalvelix.api.http.IAddress;

import java.net.URI;
import java.util.Map;
import java.util.Set;

/**
 * Internal (implementation) route URI representation, based on {@link URI},
 * and extended to support URI variables such as <code>{varName}</code>.
 */
public interface IRouteUri {

	/**
	 * Obtains the router this route URI belongs to.
	 * @return an {@link IPageRouter}
	 */
	IPageRouter getRouter();
	
	/**
	 * Indicates whether the {@link URI} {@link IRouteUri#matches(IAddress) matches}
	 * the format of a collection HTTP resource.
	 * @return a boolean
	 * @see IAddress#getAddressForm()
	 */
	boolean isCollectionUri();
	
	/**
	 * Computes the URI address space.
	 * @return an address space
	 * @see IAddress#getAddressSpace()
	 */
	String getAddressSpace();

	/**
	 * Tests varName against this route URI's constants; the counterpart of isVariable.
	 */
	boolean isConstant(String varName);
	
	/**
	 * Tests varName against this route URI's template variables.
	 */
	boolean isVariable(String varName);
	
	/**
	 * Computes the set of <b>URI marker</b> names
	 * (a.k.a. URI template variable, URI template parameter).
	 * @return a {@link Set} of distinct {@link String}
	 */
	Set<String> getMarkerNames();

	/**
	 * Merges this {@link IRouteUri} with the specified marker values,
	 * and returns a concrete (absolute) {@link URI}.
	 * <p>
	 * Note 1: this URI must have ONLY templated paths and query parameters,
	 * and have non-null segments for scheme and host (non-null port is optional).
	 * <p>
	 * Note 2: parameter markerValues must contain all of this URI markers
	 * (see {@link #getMarkerNames()}), and map them to a single non-null value.
	 * @param markerValues the URI marker values to merge, see {@link #getMarkerNames()}
	 * @return a single {@link URI}
	 * @throws IllegalArgumentException see the restrictions above
	 */
	URI merge(Map<String, String> markerValues);

	/**
	 * Tests whether the specified {@link IAddress} matches this {@link IRouteUri}'s
	 * format.
	 * @param requestTarget the end-user request target
	 * @return <code>true</code> if <code>requestTarget</code> matches the format,
	 *   <code>false</code> otherwise
	 * @throws IllegalArgumentException if <code>requestTarget</code> is not <b>absolute</b>:
	 *   <code>requestTarget.isAbsolute() == false</code>
	 * @throws NullPointerException if {@code requestTarget == null}
	 */
	boolean matches(IAddress requestTarget);

	/**
	 * Obtains the concrete (runtime) "marker value" of the specified requestTarget.
	 * <p>
	 * Given:
	 * <ul>
	 *   <li><code>requestTarget</code>, the end-user request target</li>
	 *   <li><code>markerName</code>, the URI marker (a.k.a. <b>URI template variable name</b>)</li>
	 * </ul>
	 * returns the portion of the request target matching the marker.
	 * @param requestTarget the end-user request target
	 * @param markerName the marker name
	 * @return the corresponding request target portion for the specified marker name
	 * @throws IllegalArgumentException if <code>requestTarget</code> is not <b>absolute</b>:
	 *   <code>requestTarget.isAbsolute() == false</code>
	 * @throws NullPointerException if {@code requestTarget == null || markerName == null}
	 */
	String toMarkerValue(IAddress requestTarget, String markerName);

}
