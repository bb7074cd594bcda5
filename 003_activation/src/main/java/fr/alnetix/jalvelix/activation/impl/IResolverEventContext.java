/*
 * Event payload pairing a resolver state with the service context it applies to.
 */
package fr.alnetix.jalvelix.activation.impl;

import fr.alnetix.jalvelix.api.IEventContext;
import fr.alnetix.jalvelix.api.activation.IServiceContext;

public interface IResolverEventContext extends IEventContext {

	ResolverState getResolverState();

	IServiceContext getServiceContext();

}
