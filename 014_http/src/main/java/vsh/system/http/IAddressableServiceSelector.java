package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

/**
 *	Provides lookup operation for IAddressableService.
 */
public interface IAddressableServiceSelector
{
	/**
	 *	Look up for service to handle requests described by httpServiceCall.
	 *	@param httpServiceCall non-null
	 *	@return The selected service.
	 */
	public IAddressableService selectAddressableService( final IHttpServiceCall httpServiceCall );
	
	/**
	 *	Register a new service with given priority.
	 *	@param serviceId
	 *	@param servicePriority
	 *	@param service
	 */
	public void addAddressableService( final long serviceId, final int servicePriority, final IAddressableService service );
	
	/**
	 *	Unregister a service.
	 *	@param serviceId
	 */
	public void removeAddressableService( final long serviceId  );
	
	/**
	 * Ends use of the selector; the interface sets no contract for lookups or registrations made
	 * after this call.
	 */
	public void close();
	
	
}
