/*
 * Two resolver states, each building the event context that carries itself and a service context
 * to resolver listeners.
 */
package fr.alnetix.jalvelix.activation.impl;

import fr.alnetix.jalvelix.api.activation.IServiceContext;

public enum ResolverState {

	RESOLVED, UNRESOLVED;

	IResolverEventContext createEventContext(final IServiceContext serviceContext) {

		// Rejecting null here means getServiceContext on the returned context never yields null.
		if (serviceContext == null) {
			throw new NullPointerException(IServiceContext.class.getSimpleName());
		}

		return new IResolverEventContext() {

			@Override
			public ResolverState getResolverState() {
				return ResolverState.this;
			}

			@Override
			public IServiceContext getServiceContext() {
				return serviceContext;
			}

		};
	}

}
