package vsh.system.locale;

import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.locale.ILocaleService;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import jalvelix.host.IHostConnector;

/**
 * Activator for this bundle. The superclass drives activation of LocaleServiceFactory, so start
 * and stop add nothing of their own.
 */
public class AnnotationActivator extends fr.alnetix.jalvelix.activation.AnnotationActivator<LocaleServiceFactory> implements BundleActivator {

    public AnnotationActivator() {
        // The lookup is created here, so it carries this class's access rights into the
        // superclass's reflective work on this package.
        super(LocaleServiceFactory.class, MethodHandles.lookup());
        // A class literal is never null, so these calls never throw. Evaluating each literal
        // resolves the class, so a missing API package fails here, when the activator is built.
        Objects.requireNonNull(IDictionary.class);
        Objects.requireNonNull(ILocaleService.class);
        Objects.requireNonNull(IHttpTemplateFunction.class);
        Objects.requireNonNull(IHostConnector.class);
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
    }

}
