/*
 * Listener whose configurationUnlocked method receives an event carrying the config service
 * context.
 */
package fr.alnetix.jalvelix.api.config;

import fr.alnetix.jalvelix.api.Event;

import java.util.EventListener;

public interface IConfigServiceEventListener extends EventListener {

	public void configurationUnlocked(Event<IConfigServiceEventContext> event);
}
