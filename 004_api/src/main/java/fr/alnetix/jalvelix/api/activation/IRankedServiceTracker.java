package fr.alnetix.jalvelix.api.activation;

import java.util.List;

/**
 * Interface used to access a service instances ordered by ranking (ranked services).
 */
public interface IRankedServiceTracker<S> {
	/**
	 * Retrieve the descriptors of the ordered services matching the tracker parameters (type and filter).
	 * @return the list of ordered services.
	 */
	List<IRankedService<S>> getRankedServices();
	
	/**
	 * Close the tracker.
	 */
	void close();
}
