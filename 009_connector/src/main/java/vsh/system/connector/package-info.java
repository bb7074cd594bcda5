/**
 * Declares how the platform activates this package. ConnectorServiceActivator is the activator,
 * and three configurations are declared: one without an id, plus "endpoint" and "alias".
 * IConfigService is required, and four services are provided: platform, addressable, auto-fill and
 * label providers.
 */
@ActivationServices(serviceActivator = ConnectorServiceActivator.class, configuration = {@Configuration,
        @Configuration(id = "endpoint"), @Configuration(id = "alias")}, require = @RequireService(type = IConfigService.class), provide = {@ProvideService(type = IPlatformService.class),
        @ProvideService(type = IAddressableService.class), @ProvideService(type = IAutoFillProvider.class),
        @ProvideService(type = ILabelProvider.class)})
package vsh.system.connector;

import fr.alnetix.jalvelix.api.activation.ActivationServices;
import fr.alnetix.jalvelix.api.activation.Configuration;
import fr.alnetix.jalvelix.api.activation.ProvideService;
import fr.alnetix.jalvelix.api.activation.RequireService;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.connector.IPlatformService;
import fr.alnetix.jalvelix.api.data.IAutoFillProvider;
import fr.alnetix.jalvelix.api.data.ILabelProvider;
import fr.alnetix.jalvelix.api.http.IAddressableService;
