/*
 * Builds one FsService from the host connector and config service declared in the service context,
 * plus the bundle context. It registers that service twice: through a per-bundle factory as the
 * file system service, and wrapped in a MediaCallService as an addressable service.
 * isTestingFsBundle compares a system property with this bundle's symbolic name, which is false
 * when the property is unset. close does nothing.
 */
package vsh.system.fs;

import fr.alnetix.jalvelix.api.activation.IServiceActivator;
import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.fs.IFileSystemService;
import fr.alnetix.jalvelix.api.http.IAddressableService;

import jalvelix.host.IHostConnector;

public final class FsServiceActivator implements IServiceActivator {
  static final String BSN = "system.fs";

  static boolean isTestingFsBundle() {
    final String bsn = System.getProperty("VSH_TEST_BUNDLE");
    return (BSN.equals(bsn));
  }

  FsServiceActivator(final IServiceContext context) {
    super();
    final FsService fsService = new FsService(
        context.getService(context.getDeclaredService(IHostConnector.class)),
        context.getService(context.getDeclaredService(IConfigService.class)),
        context.getBundleContext());
    final FsServiceFactory fsServiceFactory = new FsServiceFactory(fsService);
    context.register(IFileSystemService.class, fsServiceFactory, 0);
    final MediaCallService mediaCallService = new MediaCallService(fsService);
    context.register(IAddressableService.class, mediaCallService, 0);
  }

  public void close() {}
}
