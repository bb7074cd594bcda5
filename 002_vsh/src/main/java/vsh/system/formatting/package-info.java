/**
 * Declares FormattingServiceActivator as this package's service activator, with a hand-written
 * bundle activator and a required IConfigService.
 */
@ActivationServices(serviceActivator = FormattingServiceActivator.class, bundleActivatorGenerated = false, require = @RequireService(type = IConfigService.class))
package vsh.system.formatting;

import fr.alnetix.jalvelix.api.activation.ActivationServices;
import fr.alnetix.jalvelix.api.activation.RequireService;
import fr.alnetix.jalvelix.api.config.IConfigService;
