package fr.alnetix.jalvelix.common;

import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;
import fr.alnetix.jalvelix.api.themes.ITemplateFunction;
import fr.alnetix.jalvelix.api.themes.ITemplateSystem;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Objects;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

public final class CommonServices {
	private CommonServices() {
	}

	/**
	 * Priority OSGi service ranking value.
	 */
	public static final int PRIORITY_RANKING = 38005;

	/**
	 * Registers a service instance for the provided OSGi bundle context.
	 * <p>
	 * Throws exception if any argument is <code>null</code>.
	 * 
	 * @param bundleContext The OSGi bundle context wherefrom registration is
	 *                      intended to take place.
	 * @param serviceType   The type (class) of the service being registered.
	 * @param service       The instance of the service being registered.
	 * @return The result of registering the service against the OSGi bundle
	 *         context.
	 */
	public static <S> ServiceRegistration<S> register(final BundleContext bundleContext, final Class<S> serviceType,
			final S service) {

		// Plain registrations get ranking 0.
		return Objects.requireNonNull(bundleContext, "bundleContext").registerService(
				Objects.requireNonNull(serviceType, "serviceType"), Objects.requireNonNull(service, "service"),
				createServiceProperties(0));
	}

	/**
	 * Registers a service factory for the provided OSGi bundle context.
	 * <p>
	 * Throws exception if any argument is <code>null</code>.
	 * 
	 * @param bundleContext  The OSGi bundle context wherefrom registration is
	 *                       intended to take place.
	 * @param serviceType    The type (class) of the service being registered.
	 * @param serviceFactory The instance of the factory producing the service being
	 *                       registered.
	 * @return The result of registering the service against the OSGi bundle
	 *         context.
	 */
	public static <S> ServiceRegistration<S> register(final BundleContext bundleContext, final Class<S> serviceType,
			final ServiceFactory<S> serviceFactory) {

		return register(bundleContext, serviceType, serviceFactory, createServiceProperties(0));
	}

	/**
	 * Registers a service factory for the provided OSGi bundle context.
	 * <p>
	 * Throws exception if any argument is <code>null</code>.
	 * 
	 * @param bundleContext                 The OSGi bundle context wherefrom
	 *                                      registration is intended to take place.
	 * @param serviceType                   The type (class) of the service being
	 *                                      registered.
	 * @param serviceFactory                The instance of the factory producing
	 *                                      the service being registered.
	 * @param serviceRegistrationProperties The service registration properties.
	 * @return The result of registering the service against the OSGi bundle
	 *         context.
	 */
	public static <S> ServiceRegistration<S> register(final BundleContext bundleContext, final Class<S> serviceType,
			final ServiceFactory<S> serviceFactory, final Dictionary<String, ?> serviceRegistrationProperties) {

		// The factory is registered under the type's class name, with the caller's properties as
		// given.
		return (ServiceRegistration<S>) Objects.requireNonNull(bundleContext, "bundleContext").registerService(
				Objects.requireNonNull(serviceType.getName(), "serviceType"),
				Objects.requireNonNull(serviceFactory, "serviceFactory"),
				Objects.requireNonNull(serviceRegistrationProperties, "serviceRegistrationProperties"));
	}

	/**
	 * Creates a default properties structure for registering OSGi services with.
	 */
	public static Dictionary<String, Object> createServiceProperties(final int ranking) {
		// A Hashtable rejects null values, so every property added to it must be non-null.
		final Dictionary<String, Object> svcProps = new Hashtable<>(8);

		// "service.ranking" is the standard OSGi ranking key, and it takes an Integer.
		svcProps.put("service.ranking", ranking);

		return svcProps;
	}

	/**
	 * Creates a properties structure for registering {@link IHttpTemplateFunction}
	 * services with.
	 */
	public static Dictionary<String, Object> createServiceProperties(final IHttpTemplateFunction service,
			final int ranking) {

		Objects.requireNonNull(service, "service");

		final Dictionary<String, Object> svcProps = createServiceProperties(ranking);

		// If getName(null) returns null, the Hashtable put throws a NullPointerException.
		svcProps.put("name", service.getName(null));

		return svcProps;
	}

	/**
	 * Creates a properties structure for registering {@link ITemplateFunction}
	 * services with.
	 */
	public static Dictionary<String, Object> createServiceProperties(final ITemplateFunction service,
			final int ranking) {

		Objects.requireNonNull(service, "service");

		final Dictionary<String, Object> svcProps = createServiceProperties(ranking);

		svcProps.put("name", service.getName(null));

		return svcProps;
	}

	/**
	 * Creates a properties structure for registering {@link ITemplateSystem}
	 * services with.
	 */
	public static Dictionary<String, Object> createServiceProperties(final ITemplateSystem service,
			final int ranking) {

		Objects.requireNonNull(service, "service");

		final Dictionary<String, Object> svcProps = createServiceProperties(ranking);

		// A null name from getName() also makes put throw.
		svcProps.put("name", service.getName());

		return svcProps;
	}
}
