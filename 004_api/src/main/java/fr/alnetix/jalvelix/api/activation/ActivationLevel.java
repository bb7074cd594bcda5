package fr.alnetix.jalvelix.api.activation;

/**
 * Enumeration of activation types.
 */
public enum ActivationLevel {
	/**
	 * Activate a service implementation during the 'Bundle Activation' phase.
	 */
	BUNDLE,
	/**
	 * Activate a service implementation during the 'Services Activation' phase.
	 */
	SERVICES
}
