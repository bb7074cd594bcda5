package vsh.system.admin;

import java.lang.invoke.MethodHandles;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator for this bundle. The superclass drives activation of AdminServiceActivator, so start
 * and stop add nothing of their own.
 */
public class AnnotationActivator extends fr.alnetix.jalvelix.activation.AnnotationActivator<AdminServiceActivator> implements BundleActivator {

    public AnnotationActivator() {
        // The lookup is created here, so it carries this class's access rights into the
        // superclass's reflective work on this package.
        super(AdminServiceActivator.class, MethodHandles.lookup());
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
