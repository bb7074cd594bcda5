package fr.alnetix.jalvelix.api.http;

import fr.alnetix.jalvelix.api.PluginService;

import java.io.IOException;

/**
 * Abstraction of any back-end filter to {@link IHttpService server clients} web
 * pages dispatcher.
 * 
 */
@PluginService
public interface IFilteringService {

	/**
	 * Start-relative address space part.
	 * 
	 * @return The portion of the global address filtered by this service, e.g.
	 *         {@literal /the/requested/space/}.
	 */
	String getAddressSpace();

	/**
	 * Service call from a remote client to this service.
	 * 
	 * @param call
	 *            The remote client's call.
	 * @see IAddressableService
	 * @return The filtering result.
	 */
	boolean filter(IHttpServiceCall call) throws IOException;

}
