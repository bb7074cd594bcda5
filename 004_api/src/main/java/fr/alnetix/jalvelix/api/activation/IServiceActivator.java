package fr.alnetix.jalvelix.api.activation;

/**
 * Interface used to define an activation component managing the services of a package.
 */
public interface IServiceActivator {
	/**
	 * Service activator method called to close the handler.
	 */
	void close();
}
