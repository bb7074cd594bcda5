package vsh.system.http;

import fr.alnetix.jalvelix.api.activation.IServiceActivator;
import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.config.IConfigStore;
import fr.alnetix.jalvelix.api.http.IHttpService;

/**
 * The starter of the HTTP server and the registrar of {@link IHttpService}.
 *
 */
  public final
  class HttpServiceActivator
implements IServiceActivator
{
  private final HttpService _httpService;
  
  HttpServiceActivator(final IServiceContext serviceContext)
  {
    // enable auto store on the service config store
    IConfigStore options = serviceContext.getConfigStore();
    // Enabled before HttpService is built, so options it writes are stored.
    options.setAutoStoreEnabled(true);

    _httpService = new HttpService(
        serviceContext.getService(serviceContext.getDeclaredService(IConfigService.class)),
        serviceContext.getBundleContext(),
        serviceContext.getContextAttributeAs(JSessionUrlEncodeFunction.class.getName(), JSessionUrlEncodeFunction.class), 
        options);
    
    // HttpService updates its options on config store changes
    
    serviceContext.setConfigStoreEventListener(
        event -> _httpService.updateOptions());
    serviceContext.register(IHttpService.class, _httpService);
    // The server starts inside the constructor. close() is the matching stop.
    _httpService.start();
  }
  
  public void close()
  {
    _httpService.stop();
  }
  
  HttpService getHttpService()
  {
    return _httpService;
  }
}
