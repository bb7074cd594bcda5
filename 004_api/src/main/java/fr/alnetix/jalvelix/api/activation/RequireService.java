package fr.alnetix.jalvelix.api.activation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to define a service dependency of a component.
 * <p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface RequireService {
	/**
	 * The required service's type.
	 */
	Class<?> type();	

	/**
	 * Declares an 'optional' service, whose absence is accepted.
	 */
	boolean optional() default false;
	
	/**
	 * The service's filter use to scope the service interface type.
	 */
	ServiceFilter[] filter() default {
	};
}
