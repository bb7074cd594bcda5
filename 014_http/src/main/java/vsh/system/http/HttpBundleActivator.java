/*
 * Starts and stops the system.http bundle in OSGi. start registers a session-id URL-encoding
 * template function and an address template function, both as services and as default context
 * attributes. It also registers an EventAdmin handler for configuration updates, and only then
 * runs AnnotationActivator.start. stop runs the superclass first and then unregisters the services
 * in reverse order. The config handler and the address function's logger supplier look up the
 * service activator at call time, so they act only while one exists.
 */
package vsh.system.http;

import fr.alnetix.jalvelix.activation.AnnotationActivator;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;
import fr.alnetix.jalvelix.api.themes.ITemplateFunction;
import fr.alnetix.jalvelix.common.CommonServices;

import java.lang.invoke.MethodHandles;
import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public final class HttpBundleActivator extends AnnotationActivator<HttpServiceActivator>
{
  /**
   * Bundle symbolic name compared against the VSH_TEST_BUNDLE system property by the two checks
   * below.
   */
  static final String BSN = "system.http";

  /**
   * True only when the property names this bundle; false when the property is unset.
   */
  static boolean isTestingHttpBundle()
  {
    String bsn = System.getProperty("VSH_TEST_BUNDLE");
    return BSN.equals(bsn);
  }
  
  /**
   * True only when the property is set and names some other bundle; both checks are false when it
   * is unset.
   */
  static boolean isTestingOtherBundle()
  {
    String bsn = System.getProperty("VSH_TEST_BUNDLE");
    return bsn != null && !BSN.equals(bsn);
  }
  
  private JSessionUrlEncodeFunction _jSessIdFnObj = null;
  private ServiceRegistration<IHttpTemplateFunction> _jSessIdFnReg = null;
  
  private AddressFunction _addrFnObj = null;
  private ServiceRegistration<ITemplateFunction> _addrFnReg = null;

  private ServiceRegistration<EventHandler> _configEventHandlerSvcReg;
  
  public HttpBundleActivator()
  {
    super(HttpServiceActivator.class, MethodHandles.lookup());
  }

  @Override
  public void start(BundleContext bundleContext) throws Exception
  {
    _jSessIdFnObj = new JSessionUrlEncodeFunction();
    _jSessIdFnReg = bundleContext.registerService(IHttpTemplateFunction.class,
                                                  _jSessIdFnObj,
                                                  CommonServices.createServiceProperties(_jSessIdFnObj, 0));
    putDefaultContextAttribute(JSessionUrlEncodeFunction.class.getName(), _jSessIdFnObj);

    // The supplier runs each time a logger is needed and returns null while no service activator
    // is available.
    _addrFnObj = new AddressFunction(() ->
                                     {
                                       HttpServiceActivator serviceActivator = getServiceActivator();
                                       return serviceActivator != null ? serviceActivator.getHttpService().getLogger() : null;
                                     });
    _addrFnReg = bundleContext.registerService(ITemplateFunction.class,
                                                  _addrFnObj,
                                                  CommonServices.createServiceProperties(_addrFnObj, 0));
    putDefaultContextAttribute(AddressFunction.class.getName(), _addrFnObj);
    
    // Publish configuration change event handler service...
    Dictionary<String,Object> properties = CommonServices.createServiceProperties(0);
    // The handler receives only events on this topic and forwards them to configUpdated when a
    // service activator exists.
    properties.put(EventConstants.EVENT_TOPIC, "jalvelix/config/update");
    _configEventHandlerSvcReg = bundleContext.registerService(EventHandler.class,
                                                              (EventHandler) (Event event) ->
                                                              {
                                                                HttpServiceActivator activator = getServiceActivator();
                                                                if (activator != null)
                                                                  activator.getHttpService().configUpdated();
                                                              },
                                                              properties);
    
    // Call super...
    super.start(bundleContext);
  }
  
  @Override
  public void stop(BundleContext bundleContext) throws Exception
  {
    // Null checks let stop cope with a start that failed part way; each registration is cleared
    // after unregistering, so a second stop does nothing.
    super.stop(bundleContext);
    if (_configEventHandlerSvcReg != null)
    {
      _configEventHandlerSvcReg.unregister();
      _configEventHandlerSvcReg = null;
    }
    if (_addrFnReg != null)
    {
      _addrFnReg.unregister();
      _addrFnReg = null;
    }
    if (_jSessIdFnReg != null)
    {
      _jSessIdFnReg.unregister();
      _jSessIdFnReg = null;
    }
  }
}
