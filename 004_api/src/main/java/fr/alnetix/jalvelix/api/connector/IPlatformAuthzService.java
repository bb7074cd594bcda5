/*
 * An authorization service whose owning connector is narrowed to the platform connector type.
 */
package fr.alnetix.jalvelix.api.connector;

import fr.alnetix.jalvelix.api.auth.IAuthzService;

public interface IPlatformAuthzService extends IAuthzService, IConnectorService {
	@Override
	public IPlatformConnector getConnector();
}
