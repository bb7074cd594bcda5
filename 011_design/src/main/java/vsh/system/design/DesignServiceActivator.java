/*
 * Builds and starts the design service when the bundle is activated, registers six URI template
 * functions that all share that one instance, then publishes it as IDesignService. close()
 * reverses this, unregistering the service before stopping it.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.activation.IService;
import fr.alnetix.jalvelix.api.activation.IServiceActivator;
import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.design.IDesignService;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;

import org.osgi.framework.ServiceRegistration;

import vsh.system.design.functions.DashboardPageUriFunction;
import vsh.system.design.functions.FormPageUriFunction;
import vsh.system.design.functions.HomePageUriFunction;
import vsh.system.design.functions.ListPageUriFunction;
import vsh.system.design.functions.SignOffUriFunction;
import vsh.system.design.functions.SignOnUriFunction;

/**
 * Primary service activator.
 */
public final class DesignServiceActivator implements IServiceActivator {

  /**
   * Compared with the VSH_TEST_BUNDLE system property in isTestingOtherBundle().
   */
  static final String BSN = "system.design"; //$NON-NLS-1$

  private final IServiceContext _serviceContext;
  private final DesignService _designSvcObj;
  private ServiceRegistration<IDesignService> _designSvcReg;

  /**
   * True only when the property is set and names a different bundle; unset or equal to BSN gives
   * false.
   */
  static boolean isTestingOtherBundle() {
    final String bsn = System.getProperty("VSH_TEST_BUNDLE"); //$NON-NLS-1$
    return (bsn != null) && !BSN.equals(bsn);
  }

  /**
   * Create a new instance of the activator and create {@link DesignService}
   * @param context Service context (from OSGi).
   */
  DesignServiceActivator(final IServiceContext context) {
    _serviceContext = context;
    _designSvcObj = new DesignService(context);
    // Started before any registration, so callers that obtain IDesignService or one of the
    // template functions never see an unstarted instance.
    _designSvcObj.start();

    final IService<IHttpTemplateFunction> httpTemplateFunctionService = context.defineService(IHttpTemplateFunction.class);
    context.register(httpTemplateFunctionService, new HomePageUriFunction(_designSvcObj));
    context.register(httpTemplateFunctionService, new ListPageUriFunction(_designSvcObj));
    context.register(httpTemplateFunctionService, new FormPageUriFunction(_designSvcObj));
    context.register(httpTemplateFunctionService, new DashboardPageUriFunction(_designSvcObj));
    context.register(httpTemplateFunctionService, new SignOffUriFunction(_designSvcObj));
    context.register(httpTemplateFunctionService, new SignOnUriFunction(_designSvcObj));

    _designSvcReg = context.register(IDesignService.class, _designSvcObj);
  }
  
  /**
   * Release services and associated resources.
   */
  @Override
  public void close() {
    // Unregistered before stop(), so no new caller reaches a service that is shutting down.
    _serviceContext.unregister(_designSvcReg);
    _designSvcReg = null;
    
    _designSvcObj.stop();
  }
}
