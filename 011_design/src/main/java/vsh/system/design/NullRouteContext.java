package vsh.system.design;

import fr.alnetix.jalvelix.api.design.IRouteContext;

/**
 * Constant {@link IRouteContext} implementation providing <code>null</code>
 * for any variable or constant name.
 */
public final class NullRouteContext implements IRouteContext {

	/**
	 * A single shared instance; it has no state, so one object serves all callers.
	 */
	static final IRouteContext INSTANCE = new NullRouteContext();

	private NullRouteContext() {
		// Private constructor for singleton
	}

	@Override
	public String toString() {
		return NullRouteContext.class.getSimpleName();
	}

	/**
	 * The answer is false for every name, including null.
	 */
	public boolean isVariable(final String name) {
		return false;
	}

	public boolean isConstant(final String name) {
		return false;
	}

	/**
	 * The answer is null for every name.
	 */
	public String get(final String variable) {
		return null;
	}

}
