package vsh.system.themes;

import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.fs.IFileSystemService;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.themes.IThemeService;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator for this bundle. The superclass drives activation of ThemeServiceActivator, so start
 * and stop add nothing of their own.
 */
public class AnnotationActivator extends fr.alnetix.jalvelix.activation.AnnotationActivator<ThemeServiceActivator> implements BundleActivator {

    public AnnotationActivator() {
        // The lookup is created here, so it carries this class's access rights into the
        // superclass's reflective work on this package.
        super(ThemeServiceActivator.class, MethodHandles.lookup());
        // A class literal is never null, so these calls never throw. Evaluating each literal
        // resolves the class, so a missing API package fails here, when the activator is built.
        Objects.requireNonNull(IConfigService.class);
        Objects.requireNonNull(IFileSystemService.class);
        Objects.requireNonNull(IAddressableService.class);
        Objects.requireNonNull(IThemeService.class);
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
