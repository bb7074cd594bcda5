/**
 * Activation declaration for the design package. DesignServiceActivator needs the config, locale,
 * data view and theme services, plus a template function whose "name" is "udict". It may also
 * receive authentication services, dictionaries, page assets, page guard predicates, page
 * processors, page selectors, route resolvers and route selectors when present. It provides the
 * design service and template functions.
 */
@ActivationServices(serviceActivator = DesignServiceActivator.class, require = {@RequireService(type = IConfigService.class),
        @RequireService(type = ILocaleService.class), @RequireService(type = IDataViewService.class),
        @RequireService(type = IThemeService.class),
        @RequireService(type = IHttpTemplateFunction.class, filter = @ServiceFilter(key = "name", value = "udict")),
        @RequireService(type = IAuthnService.class, optional = true),
        @RequireService(type = IDictionary.class, optional = true),
        @RequireService(type = IPageAsset.class, optional = true),
        @RequireService(type = IPageGuardPredicate.class, optional = true),
        @RequireService(type = IPageProcessor.class, optional = true),
        @RequireService(type = IPageSelector.class, optional = true),
        @RequireService(type = IPageRouteResolver.class, optional = true),
        @RequireService(type = IPageRouteSelector.class, optional = true)}, provide = {@ProvideService(type = IDesignService.class),
        @ProvideService(type = IHttpTemplateFunction.class)})
package vsh.system.design;

import fr.alnetix.jalvelix.api.activation.ActivationServices;
import fr.alnetix.jalvelix.api.activation.ProvideService;
import fr.alnetix.jalvelix.api.activation.RequireService;
import fr.alnetix.jalvelix.api.activation.ServiceFilter;
import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.data.views.IDataViewService;
import fr.alnetix.jalvelix.api.design.IDesignService;
import fr.alnetix.jalvelix.api.design.IPageAsset;
import fr.alnetix.jalvelix.api.design.IPageGuardPredicate;
import fr.alnetix.jalvelix.api.design.IPageProcessor;
import fr.alnetix.jalvelix.api.design.IPageRouteResolver;
import fr.alnetix.jalvelix.api.design.IPageRouteSelector;
import fr.alnetix.jalvelix.api.design.IPageSelector;
import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.locale.ILocaleService;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;
import fr.alnetix.jalvelix.api.themes.IThemeService;
