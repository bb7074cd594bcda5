package fr.alnetix.jalvelix.api.http;

import fr.alnetix.jalvelix.api.PluginService;

import java.io.IOException;

/**
 * Abstraction of back-end provider of an
 * {@link IAddressableService#getAddressSpace() address space} to {@link IHttpService server clients}.
 * 
 */
@PluginService
public interface IAddressableService {

	/**
	 * Start-relative address space part.
	 * 
	 * @return The portion of the global address served by this service, e.g.
	 *         {@literal /the/requested/space/}.
	 */
	String getAddressSpace();

	/**
	 * Service call from a remote client to this service.
	 * 
	 * @param call
	 *            The remote client's call.
	 * @see IHttpService
	 */
	void serviceCall(IHttpServiceCall call) throws IOException;

}
