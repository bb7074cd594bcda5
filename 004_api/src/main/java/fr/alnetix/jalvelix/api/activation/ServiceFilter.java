package fr.alnetix.jalvelix.api.activation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to define a filter associated to a service type in a service declaration.
 * <p>
 * The value is always given as a String; its type tells how it is interpreted.
 * <p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface ServiceFilter {
	/**
	 * Default leaves the value as text; Int32 and Int64 mark it as a 32-bit or 64-bit number.
	 */
	enum ValueType {
		Default, Int32, Int64
	};
	
	String key();
	
	String value();
	
	/**
	 * A filter that gives no type is compared as a plain string.
	 */
	ValueType type() default ValueType.Default;
}
