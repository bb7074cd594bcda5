package fr.alnetix.jalvelix.api.activation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to define a Service Provider declared by a component implementation. A same interface can 
 * be implemented by several service components.
 * <p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface ProvideService {
	/**
	 * The provided service's type.
	 */
	Class<?> type();	

	/**
	 * The components used to implements the service. 
	 */
	Implementation[] implementation() default {
	};
}
