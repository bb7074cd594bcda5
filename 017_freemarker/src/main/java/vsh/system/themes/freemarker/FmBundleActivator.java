/*
 * Publishes a FreeMarker ITemplateSystem as an OSGi service while both a file system service and a
 * config service are bound. updateServicesImpl compares the bound implementations with the cached
 * references. On any change it drops the template system, and once both are present it builds a
 * new one that shares the function registry created in start. stop clears the references,
 * unregisters the service and then disposes the template system.
 */
package vsh.system.themes.freemarker;

import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.fs.IFileSystemService;
import fr.alnetix.jalvelix.api.themes.ITemplateSystem;
import fr.alnetix.jalvelix.common.BundleActivatorBase;
import fr.alnetix.jalvelix.common.CommonServices;
import fr.alnetix.jalvelix.common.ILogProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;

public final class FmBundleActivator extends BundleActivatorBase implements ILogProvider {
  static final String BSN = "system.freemarker";
  private volatile IFileSystemService _fileSystemService = null;
  private volatile IConfigService _configService = null;
  private FunctionRegistry _functionRegistry;
  /**
   * The template system and its registration are set and cleared together; a null _ftlSvcObj is
   * what lets updateServicesImpl build a new one.
   */
  private volatile FmTemplateSystem _ftlSvcObj;
  private volatile ServiceRegistration<ITemplateSystem> _ftlSvcReg;

  /**
   * True only when the VSH_TEST_BUNDLE system property equals BSN; an unset property gives false.
   */
  static boolean isTestingFreemarkerBundle() {
    final String bsn = System.getProperty("VSH_TEST_BUNDLE");
    return BSN.equals(bsn);
  }

  public FmBundleActivator() {
    super(IFileSystemService.class, IConfigService.class);
    _functionRegistry = null;
    _ftlSvcObj = null;
    _ftlSvcReg = null;
    // FreeMarker reads this system property to pick its logging library; the setting is JVM-wide.
    System.setProperty("org.freemarker.loggerLibrary", "SLF4J");
  }

  @Override
  public void start(final BundleContext bundleContext) throws Exception {
    _functionRegistry = new FunctionRegistry(bundleContext, this);
    super.start(bundleContext);
    // open the function registry only after super.start()
    _functionRegistry.open();
  }

  @Override
  public void stop(final BundleContext bundleContext) throws Exception {
    super.stop(bundleContext);
    // The template system is captured inside the dispose callback but disposed only after its
    // registration is unregistered, so it leaves the registry before it is torn down.
    AtomicReference<FmTemplateSystem> ftlSvcRef = new AtomicReference<FmTemplateSystem>();
    List<ServiceRegistration<?>> registrations = dispose(() -> {
      _configService = null;
      _fileSystemService = null;
      List<ServiceRegistration<?>> list = new ArrayList<ServiceRegistration<?>>(1);
      list.add(_ftlSvcReg);
      ftlSvcRef.set(_ftlSvcObj);
      _ftlSvcObj = null;
      return list;
    });
    safeUnregister(registrations);
    FmTemplateSystem fmts = ftlSvcRef.get();
    if (null != fmts) {
      fmts.dispose();
    }
  }

  @Override
  protected void updateServicesImpl(final BundleContext bundleContext) {
    IFileSystemService updatedFileSystemServiceImpl = getServiceImplementation(IFileSystemService.class);
    IConfigService updatedConfigServiceImpl = getServiceImplementation(IConfigService.class);
    // References compare by identity, so a replaced or vanished (null) implementation counts as a
    // change; if both change in one call, the second dropServices finds nothing left to drop.
    if (updatedFileSystemServiceImpl != _fileSystemService) {
      // drop the registered template system before updating the reference
      dropServices();
      _fileSystemService = updatedFileSystemServiceImpl;
    }
    if (updatedConfigServiceImpl != _configService) {
      // drop the registered template system before updating the reference
      dropServices();
      _configService = updatedConfigServiceImpl;
    }
    // Example: after the file system service is swapped, the old template system was dropped above
    // and a new one is built here from the new service and the unchanged config service.
    if ((null == _ftlSvcObj) && (null != _fileSystemService) && (null != _configService)) {
      Logger log = tryGetLogger();
      if ((null != log) && log.isDebugEnabled()) {
        log.debug("[{}] Creating and registering {}", "ftl", ITemplateSystem.class.getSimpleName());
      }
      _ftlSvcObj = new FmTemplateSystem(bundleContext, _configService, _fileSystemService, _functionRegistry);
      _ftlSvcReg = bundleContext.registerService(ITemplateSystem.class, _ftlSvcObj,
          CommonServices.createServiceProperties(_ftlSvcObj, 0));
    }
  }

  private void dropServices() {
    Logger log = tryGetLogger();
    FmTemplateSystem fmts = _ftlSvcObj;
    if (null != fmts) {
      if ((null != log) && log.isDebugEnabled()) {
        log.debug("[{}] Unregistering {}", "ftl", ITemplateSystem.class.getSimpleName());
      }
      fmts.dispose();
      safeUnregister(_ftlSvcReg);
      _ftlSvcReg = null;
      _ftlSvcObj = null;
    }
  }

  @Override
  public Logger tryGetLogger() {
    // Logging goes through the config service, so there is no logger until one is bound; a
    // RuntimeException from it also yields null, and every caller here checks for null before
    // logging.
    IConfigService cfgSvc = _configService;
    try {
      return (cfgSvc == null) ? null : cfgSvc.getSystemLogger();
    } catch (RuntimeException rex) {
      return null;
    }
  }
}
