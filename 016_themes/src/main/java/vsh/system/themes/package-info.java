/**
 * Registers the package with the activation framework. ThemeServiceActivator is its activator,
 * with "attach" and "detach" configurations. It requires the config and file-system services and
 * provides the theme and addressable services that the activator registers.
 */
@ActivationServices(serviceActivator = ThemeServiceActivator.class, configuration = {@Configuration(id = "attach"),
        @Configuration(id = "detach")}, require = {@RequireService(type = IConfigService.class),
        @RequireService(type = IFileSystemService.class)}, provide = {@ProvideService(type = IThemeService.class),
        @ProvideService(type = IAddressableService.class)})
package vsh.system.themes;

import fr.alnetix.jalvelix.api.activation.ActivationServices;
import fr.alnetix.jalvelix.api.activation.Configuration;
import fr.alnetix.jalvelix.api.activation.ProvideService;
import fr.alnetix.jalvelix.api.activation.RequireService;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.fs.IFileSystemService;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.themes.IThemeService;
