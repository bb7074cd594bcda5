package fr.alnetix.jalvelix.api.activation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to define System Services activation for a package.
 * <p>
 * The annotation declares the Services Activator Component and all its service's dependencies (required services, 
 * provide services, configuration objects, dictionaries).
 * <p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PACKAGE)
public @interface ActivationServices {	
	/**
	 * The type used to activate the Activation Services of a package.
	 */
	Class<? extends IServiceActivator> serviceActivator();
	
	/**
	 * True if the Bundle Activator must be generated.
	 */
	boolean bundleActivatorGenerated() default true;
	
	/**
	 * The configurations used by all components.
	 */
	Configuration[] configuration() default {
	};

	
	/**
	 * The services required by the components.
	 */
	RequireService[] require() default {
	};
	
	/**
	 * The services provided by the components.  
	 */
	ProvideService[] provide() default {
	};
	
	/**
	 * The dictionary descriptors used by the components.
	 */
	Dictionary[] dictionary() default {
	};
}
