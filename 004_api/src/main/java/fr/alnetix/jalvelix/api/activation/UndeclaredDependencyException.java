package fr.alnetix.jalvelix.api.activation;

import java.util.Objects;

/**
 * 'Undeclared Dependency' type of exception used to report a dependency required by a component, but not 
 * declared in the Activation services.
 * <p>
 */
public class UndeclaredDependencyException extends RuntimeException {
	/**
	 * The type of the missed service represented the exception's dependency.
	 */
	private final Class<?> _type;
	
	/**
	 * The filter/key associated to the missed service type.
	 */
	private final String _name;
	
	
	/**
	 * Constructor used by the callers to declare the missing service.
	 * @param  type the type of the missed service represented the exception's dependency.
	 * @param  name the filter/key associated to the missed service type.
	 */
	public <T> UndeclaredDependencyException(final Class<T> type, final String name) {
		// No message goes to the superclass; the text comes from getMessage. Both fields are
		// required non-null, so the message never prints "null".
		this._type = Objects.requireNonNull(type, "type"); //$NON-NLS-1$
		this._name = Objects.requireNonNull(name, "name"); //$NON-NLS-1$
	}
	
	/**
	 * Introspect the type of the missed service represented the exception's dependency.
	 * @return the type.
	 */
	public final Class<?> getType() { 
		return this._type; 
	}
	
	/**
	 * The filter/key associated to the missed service type.
	 * @return the name.
	 */
	public final String getName() { 
		return this._name; 
	}
	
	/**
	 * Format an exception message naming the missed service type and filter/key.
	 */
	@Override
	public String getMessage() {
		// Class.toString adds a kind prefix, e.g. "Undeclared dependency: interface
		// fr.alnetix.jalvelix.api.config.IConfigService: default".
		return String.format("Undeclared dependency: %s: %s", this._type, this._name); //$NON-NLS-1$
	}
}
