/*
 * Registers this bundle's activation through the framework's annotation-driven activator, which is
 * bound to DefaultDesignServiceActivator and given this class's lookup object. The constructor
 * touches each service type the activator relies on, and start and stop hand the bundle context
 * straight to the parent class.
 */
package vsh.system.defaultdesign;

import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.design.IDesignService;
import fr.alnetix.jalvelix.api.design.IPageRouteSelector;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.locale.ILocaleService;
import fr.alnetix.jalvelix.api.themes.ITemplateSystem;
import fr.alnetix.jalvelix.api.themes.IThemeService;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventHandler;

public class AnnotationActivator
    extends fr.alnetix.jalvelix.activation.AnnotationActivator<DefaultDesignServiceActivator>
    implements BundleActivator {

  public AnnotationActivator() {
    // The lookup is created here, inside this class, so that it carries this bundle's access
    // rights.
    super(DefaultDesignServiceActivator.class, MethodHandles.lookup());

    // Class literals are never null, so none of these calls can throw; they only make the compiled
    // class refer to each listed service type.
    Objects.requireNonNull(IConfigService.class);
    Objects.requireNonNull(IDesignService.class);
    Objects.requireNonNull(IPageRouteSelector.class);
    Objects.requireNonNull(IAddressableService.class);
    Objects.requireNonNull(ILocaleService.class);
    Objects.requireNonNull(ITemplateSystem.class);
    Objects.requireNonNull(IThemeService.class);
    Objects.requireNonNull(EventHandler.class);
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
