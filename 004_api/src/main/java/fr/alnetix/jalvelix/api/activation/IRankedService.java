package fr.alnetix.jalvelix.api.activation;

import org.osgi.framework.Bundle;

/**
 * Interface that represents a service and its configuration (ranking) retrieved by a Ranked Services Tracker.
 */
public interface IRankedService<S> extends Comparable<IRankedService<S>> {
	/**
	 * The service instance.
	 * @return the service instance.
	 */
	S getService();
	
	/**
	 * The Service ID.
	 * @return the service ID.
	 */
	long getId();
	
	/**
	 * The Service ranking.
	 * @return the service ranking.
	 */
	int getRanking();
	
	/**
	 * The Bundle that provided the service.
	 * @return the Bundle that provided the service.
	 */
	Bundle getProvider();
}
