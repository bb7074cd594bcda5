package fr.alnetix.jalvelix.api.activation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to declare a component implementation of a service provider.
 * <p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface Implementation {
	/**
	 * The implementation type.
	 */
	Class<?> type();
	
	/**
	 * The service ranking used to order the services.
	 * @return the ranking.
	 */
	int serviceRanking() default 0;
	
	/**
	 * The activation level required by the implementation.
	 */
	ActivationLevel requiredActivation() default ActivationLevel.SERVICES;
}
