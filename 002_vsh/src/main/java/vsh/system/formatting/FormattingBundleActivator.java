/*
 * Runs the annotation-driven activation for FormattingServiceActivator, then registers this
 * bundle's template functions as ITemplateFunction services: one nl2br function and one type-test
 * function per entry of IsTypeOfFunction.DATA_TYPES.
 */
package vsh.system.formatting;

import fr.alnetix.jalvelix.activation.AnnotationActivator;
import fr.alnetix.jalvelix.api.data.IType;
import fr.alnetix.jalvelix.api.themes.ITemplateFunction;
import fr.alnetix.jalvelix.common.CommonServices;

import java.lang.invoke.MethodHandles;
import java.util.function.Supplier;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;

/**
 * Shell bundle activator.
 */
public final class FormattingBundleActivator
        extends AnnotationActivator<FormattingServiceActivator> {
  /**
   * Resolved on every call, so the functions get the logger once the service activator exists and
   * null otherwise; both function types check for null before logging.
   */
  private final Supplier<Logger> _logProvider = () -> {
    final FormattingServiceActivator svcActivator = getServiceActivator();
    return svcActivator != null ? svcActivator.getLogger() : null;
  };

  /**
   * Creates new shell bundle activator.
   */
  public FormattingBundleActivator() {
    super(FormattingServiceActivator.class, MethodHandles.lookup());
  }

  @Override
  public void start(BundleContext bundleContext) throws Exception {
    super.start(bundleContext);

    // Register the template functions provided by this bundle.
    ITemplateFunction fn = new Nl2brFunction(_logProvider);
    bundleContext.registerService(ITemplateFunction.class, fn,
            CommonServices.createServiceProperties(fn, 0));

    for (final Class<? extends IType> dataType : IsTypeOfFunction.DATA_TYPES) {
      fn = IsTypeOfFunction.createFunction(_logProvider, dataType);
      bundleContext.registerService(ITemplateFunction.class, fn,
              CommonServices.createServiceProperties(fn, 0));
    }

  }

  @Override
  public void stop(BundleContext bundleContext) throws Exception {
    // Services registered in start are not unregistered here; the OSGi framework unregisters a
    // bundle's services when it stops.
    super.stop(bundleContext);
  }

}
