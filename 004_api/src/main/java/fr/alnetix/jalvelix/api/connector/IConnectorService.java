package fr.alnetix.jalvelix.api.connector;

/**
 * Base for services bound to one connector; the platform services narrow its return type.
 */
public interface IConnectorService {
	/**
	 * Returns the connector which created this instance.
	 * 
	 * @return
	 */
	public IConnector getConnector();
}
