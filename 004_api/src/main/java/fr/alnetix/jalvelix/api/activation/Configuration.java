package fr.alnetix.jalvelix.api.activation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to define configuration (PID) used by components.
 * <p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface Configuration {
	/**
	 * The configuration PID.
	 */
	String id() default "";
}
