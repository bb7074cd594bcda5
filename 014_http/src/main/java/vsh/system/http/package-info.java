/**
 * Declares the package's activation: HttpServiceActivator acts as the service activator, the
 * bundle activator is not generated, a default configuration is used, IConfigService is required,
 * and IHttpService, IHttpTemplateFunction and ITemplateFunction are provided.
 */
@ActivationServices(serviceActivator = HttpServiceActivator.class, bundleActivatorGenerated = false, configuration = @Configuration, require = @RequireService(type = IConfigService.class), provide = {@ProvideService(type = IHttpService.class),
        @ProvideService(type = IHttpTemplateFunction.class), @ProvideService(type = ITemplateFunction.class)})
package vsh.system.http;

import fr.alnetix.jalvelix.api.activation.ActivationServices;
import fr.alnetix.jalvelix.api.activation.Configuration;
import fr.alnetix.jalvelix.api.activation.ProvideService;
import fr.alnetix.jalvelix.api.activation.RequireService;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.http.IHttpService;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;
import fr.alnetix.jalvelix.api.themes.ITemplateFunction;
