package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IFilteringService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.util.List;

/**
 *	Provides lookup operation for IFilteringService.
 *
 */

public interface IFilteringServiceSelector
{
	/**
	 *	Look up for filtering service to apply to process requests described by httpServiceCall.
	 *	@param httpServiceCall non-null
	 *	@return The filtering services applicable to this call.
	 */
	public List<IFilteringService> selectFilteringServices( final IHttpServiceCall httpServiceCall );
	
	/**
	 *	Register a new service with given priority.
	 *	@param serviceId
	 *	@param servicePriority
	 *	@param service
	 */
	public void addFilteringService( final long serviceId, final int servicePriority, final IFilteringService service );
	
	/**
	 *	Unregister a service.
	 *	@param serviceId
	 */
	public void removeFilteringService( final long serviceId  );
	
	/**
	 * Ends use of the selector; the interface sets no contract for lookups or registrations made
	 * after this call, including the returned lists.
	 */
	public void close();
	

}
