/*
 * Listener whose configurationChanged method receives an event carrying the config store context.
 */
package fr.alnetix.jalvelix.api.config;

import fr.alnetix.jalvelix.api.Event;

import java.util.EventListener;

public interface IConfigStoreEventListener extends EventListener {

	public void configurationChanged(Event<IConfigStoreEventContext> event);
}
