/**
 * The default design activates once the config, design, locale and theme services are present,
 * along with the "ftl" template system. It keeps a default configuration and the dictionaries
 * signon, nav, dashboard, master, detail and vendor, and provides its developer addresses, route
 * selector and the event handler for the default design's init topic.
 */
@ActivationServices(serviceActivator = DefaultDesignServiceActivator.class, configuration = @Configuration,
        require = {@RequireService(type = IConfigService.class), @RequireService(type = IDesignService.class),
        @RequireService(type = ILocaleService.class), @RequireService(type = IThemeService.class),
        @RequireService(type = ITemplateSystem.class, filter = @ServiceFilter(key = "name", value = "ftl"))},
        provide = {@ProvideService(type = IAddressableService.class), @ProvideService(type = IPageRouteSelector.class),
        @ProvideService(type = EventHandler.class)},
        dictionary = {@Dictionary(name = "signon"), @Dictionary(name = "nav"), @Dictionary(name = "dashboard"),
        @Dictionary(name = "master"), @Dictionary(name = "detail"), @Dictionary(name = "vendor")})
package vsh.system.defaultdesign;

import fr.alnetix.jalvelix.api.activation.ActivationServices;
import fr.alnetix.jalvelix.api.activation.Configuration;
import fr.alnetix.jalvelix.api.activation.Dictionary;
import fr.alnetix.jalvelix.api.activation.ProvideService;
import fr.alnetix.jalvelix.api.activation.RequireService;
import fr.alnetix.jalvelix.api.activation.ServiceFilter;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.design.IDesignService;
import fr.alnetix.jalvelix.api.design.IPageRouteSelector;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.locale.ILocaleService;
import fr.alnetix.jalvelix.api.themes.ITemplateSystem;
import fr.alnetix.jalvelix.api.themes.IThemeService;

import org.osgi.service.event.EventHandler;
