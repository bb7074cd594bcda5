/*
 * Starts and stops the design bundle by handing DesignServiceActivator and a lookup object to a
 * generic annotation-driven activator superclass. The constructor also touches each service
 * interface the design code depends on. start and stop add nothing to what the superclass does.
 */
package vsh.system.design;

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

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class AnnotationActivator extends fr.alnetix.jalvelix.activation.AnnotationActivator<DesignServiceActivator> implements BundleActivator {

    public AnnotationActivator() {
        // MethodHandles.lookup() carries the access rights of this class, so the superclass can
        // reach members of DesignServiceActivator that this package can reach.
        super(DesignServiceActivator.class, MethodHandles.lookup());
        // A class literal is never null, so none of these calls throws. Evaluating each literal
        // does require the named interface to be loadable from this class's loader, so a type the
        // bundle cannot resolve fails here as a NoClassDefFoundError when the activator is built.
        Objects.requireNonNull(IAuthnService.class);
        Objects.requireNonNull(IConfigService.class);
        Objects.requireNonNull(IDataViewService.class);
        Objects.requireNonNull(IDesignService.class);
        Objects.requireNonNull(IPageAsset.class);
        Objects.requireNonNull(IPageGuardPredicate.class);
        Objects.requireNonNull(IPageProcessor.class);
        Objects.requireNonNull(IPageRouteResolver.class);
        Objects.requireNonNull(IPageRouteSelector.class);
        Objects.requireNonNull(IPageSelector.class);
        Objects.requireNonNull(IDictionary.class);
        Objects.requireNonNull(ILocaleService.class);
        Objects.requireNonNull(IHttpTemplateFunction.class);
        Objects.requireNonNull(IThemeService.class);
    }

    @Override
    public void start(BundleContext context) throws Exception {
        // Pure delegation. An exception from the superclass reaches the OSGi framework, which
        // treats the bundle start as failed.
        super.start(context);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Pure delegation, kept paired with start so both lifecycle calls go through the
        // superclass.
        super.stop(context);
    }

}
