package fr.alnetix.jalvelix.api.activation;

import fr.alnetix.jalvelix.api.locale.DictionaryType;
import fr.alnetix.jalvelix.api.locale.FormatType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that labels a component Dictionary. The labels describe the formatter type and the file type.
 * <p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface Dictionary {
	/**
	 * The name of the dictionary.
	 */
	String name();
	
	/**
	 * The dictionary file format.
	 */
	DictionaryType type() default DictionaryType.XmlProperties;
	
	/**
	 * The dictionary format.
	 */
	FormatType format() default FormatType.Formatter;
}
