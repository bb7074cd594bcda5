package fr.alnetix.jalvelix.api.activation;

import fr.alnetix.jalvelix.api.Event;

import java.util.EventListener;

/**
 * Interface use to notify listeners of a ranked services activation changes.
 */
public interface IRankedServiceEventListener<S> extends EventListener {	
	/**
	 * Method called on a service addition to a ranked services.
	 * @param  event the event including the service data.
	 */
	void serviceAdded(Event<IRankedServiceEventContext<S>> event);
	
	/**
	 * Method called on a service removal from a ranked services.
	 * @param  event the event including the service data.
	 */
	void serviceRemoved(Event<IRankedServiceEventContext<S>> event);
}
