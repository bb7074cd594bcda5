/*
 * Admin service activator whose constructor ignores its context and whose close does nothing; it
 * keeps no state.
 */
package vsh.system.admin;

import fr.alnetix.jalvelix.api.activation.IServiceActivator;
import fr.alnetix.jalvelix.api.activation.IServiceContext;

public final class AdminServiceActivator implements IServiceActivator {

	AdminServiceActivator(IServiceContext context) {

	}

	@Override
	public void close() {

	}

}
