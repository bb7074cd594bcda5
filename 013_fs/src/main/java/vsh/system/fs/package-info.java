/**
 * Declares FsServiceActivator as this package's service activator, which requires an
 * IHostConnector and an IConfigService to be available and provides an IFileSystemService and an
 * IAddressableService to the rest of the program.
 */
@ActivationServices(serviceActivator = FsServiceActivator.class, require = {@RequireService(type = IHostConnector.class),
        @RequireService(type = IConfigService.class)}, provide = {@ProvideService(type = IFileSystemService.class),
        @ProvideService(type = IAddressableService.class)})
package vsh.system.fs;

import fr.alnetix.jalvelix.api.activation.ActivationServices;
import fr.alnetix.jalvelix.api.activation.ProvideService;
import fr.alnetix.jalvelix.api.activation.RequireService;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.fs.IFileSystemService;
import fr.alnetix.jalvelix.api.http.IAddressableService;

import jalvelix.host.IHostConnector;
