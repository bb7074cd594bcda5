/*
 * Listener whose single method receives events carrying a configuration resource event context.
 */
package fr.alnetix.jalvelix.api.config;

import fr.alnetix.jalvelix.api.Event;

import java.util.EventListener;

public interface IConfigResourceEventListener extends EventListener {

	public void configResourceEvent(Event<IConfigResourceEventContext> event);
}
