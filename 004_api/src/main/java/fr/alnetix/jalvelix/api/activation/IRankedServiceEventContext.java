package fr.alnetix.jalvelix.api.activation;

import fr.alnetix.jalvelix.api.IEventContext;

/**
 * Interface use to describe Framework events related to a ranked services activation  changes.
 */
public interface IRankedServiceEventContext<S> extends IEventContext {
	/**
	 * The service modified by the event.
	 * @return the ranked service.
	 */
	IRankedService<S> getRankedService();
}
