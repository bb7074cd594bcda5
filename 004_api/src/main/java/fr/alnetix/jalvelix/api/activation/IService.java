package fr.alnetix.jalvelix.api.activation;

import org.osgi.framework.Filter;

/**
 * Interface used to identify a Service by its type and a service filter.
 * <p>
 */
public interface IService<S> {
	/**
	 * The Service type (required interface).
	 * @return the service type.
	 */
	Class<S> getType();
	
	/**
	 * Evaluate the set of configured filters to create an instance of the OSGi service filter.
	 * @return the service filter.
	 */
	Filter toFilter();
	
	/**
	 * Adds a String service filter to the current service definition.
	 * @param  key the filter property key. 
	 * @param  value the filter property value.
	 * @return the incremented service definition.
	 */
	IService<S> with(String key, String value) throws IllegalArgumentException;
	
	/**
	 * Adds a 32-bit number service filter to the current service definition.
	 * @param  key the filter property key. 
	 * @param  value the filter number value.
	 * @return the incremented service definition.
	 */
	IService<S> with(String key, int value) throws IllegalArgumentException;
	
	/**
	 * Adds a 64-bit number service filter to the current service definition.
	 * @param  key the filter property key. 
	 * @param  value the filter number value.
	 * @return the incremented service definition.
	 */
	IService<S> with(String key, long value) throws IllegalArgumentException;
}
