package vsh.system.connector;

import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.connector.IPlatformService;
import fr.alnetix.jalvelix.api.data.IAutoFillProvider;
import fr.alnetix.jalvelix.api.data.ILabelProvider;
import fr.alnetix.jalvelix.api.http.IAddressableService;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator for this bundle. The superclass drives activation of ConnectorServiceActivator, so start
 * and stop add nothing of their own.
 */
public class AnnotationActivator extends fr.alnetix.jalvelix.activation.AnnotationActivator<ConnectorServiceActivator> implements BundleActivator {

    public AnnotationActivator() {
        // The lookup is created here, so it carries this class's access rights into the
        // superclass's reflective work on this package.
        super(ConnectorServiceActivator.class, MethodHandles.lookup());
        // A class literal is never null, so these calls never throw. Evaluating each literal
        // resolves the class, so a missing API package fails here, when the activator is built.
        Objects.requireNonNull(IConfigService.class);
        Objects.requireNonNull(IPlatformService.class);
        Objects.requireNonNull(IAutoFillProvider.class);
        Objects.requireNonNull(ILabelProvider.class);
        Objects.requireNonNull(IAddressableService.class);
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
