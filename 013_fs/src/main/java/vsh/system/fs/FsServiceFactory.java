/*
 * Gives each bundle that requests the file system service its own ProxyFsService over one shared
 * FsService, and closes that proxy when the bundle releases the service.
 */
package vsh.system.fs;

import fr.alnetix.jalvelix.api.fs.IFileSystemService;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;

public final class FsServiceFactory implements ServiceFactory<IFileSystemService> {
  private final FsService _fsSvc;

  FsServiceFactory(final FsService fsService) { this._fsSvc = fsService; }

  @Override public IFileSystemService getService(
      final Bundle bundle,
      final ServiceRegistration<IFileSystemService> registration) {
    final ProxyFsService proxy = new ProxyFsService(_fsSvc, bundle);
    _fsSvc.getLogger().debug("Getting {}", proxy);
    return proxy;
  }

  @Override public void ungetService(
      final Bundle bundle,
      final ServiceRegistration<IFileSystemService> registration,
      final IFileSystemService service) {
    final Logger log = _fsSvc.getLogger();
    log.debug("Ungetting {}", service);
    // Only proxies built by getService are closed; any other object passed back is just logged.
    if (service instanceof ProxyFsService) {
      final ProxyFsService proxy = (ProxyFsService) service;
      proxy.close();
      log.debug("Closed {}", proxy);
    }
  }
}
