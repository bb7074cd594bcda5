/**
 * Localization service and dictionaries.
 */
@ActivationServices(serviceActivator = LocaleServiceFactory.class, configuration = @Configuration(id = "dictionary"), require = {@RequireService(type = IHostConnector.class),
        @RequireService(type = IDictionary.class, optional = true)}, provide = {@ProvideService(type = ILocaleService.class),
        @ProvideService(type = IHttpTemplateFunction.class)})
package vsh.system.locale;

import fr.alnetix.jalvelix.api.activation.ActivationServices;
import fr.alnetix.jalvelix.api.activation.Configuration;
import fr.alnetix.jalvelix.api.activation.ProvideService;
import fr.alnetix.jalvelix.api.activation.RequireService;
import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.locale.ILocaleService;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;

import jalvelix.host.IHostConnector;
