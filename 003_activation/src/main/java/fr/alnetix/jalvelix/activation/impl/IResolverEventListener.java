package fr.alnetix.jalvelix.activation.impl;

import fr.alnetix.jalvelix.api.Event;

import java.util.EventListener;

/**
 * Listener told, through an IResolverEventContext, when the resolver state changes.
 */
public interface IResolverEventListener
extends EventListener {

	/**
	 * Invoked when the resolver state changes.
	 *
	 * @param event the event to propagate.
	 */
	void readyStateChanged(Event<IResolverEventContext> event);

}
