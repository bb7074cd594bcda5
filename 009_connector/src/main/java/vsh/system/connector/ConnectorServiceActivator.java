/*
 * Starts a PlatformService on construction and keeps a PlatformSetup running only while a locale
 * service, a theme service and a template system filtered by name=ftl are all present. All three
 * ranked trackers share one listener, and both its add and remove callbacks run
 * dependenciesUpdated. That method takes the first ranked service of each tracker, disposes the
 * current setup when any of the three differs by reference from the last seen one, and builds a
 * new setup once all three exist. close nulls the trackers first, so later callbacks return early,
 * and then disposes the setup and the platform service.
 */
package vsh.system.connector;

import fr.alnetix.jalvelix.api.Event;
import fr.alnetix.jalvelix.api.activation.IRankedService;
import fr.alnetix.jalvelix.api.activation.IRankedServiceEventContext;
import fr.alnetix.jalvelix.api.activation.IRankedServiceEventListener;
import fr.alnetix.jalvelix.api.activation.IRankedServiceTracker;
import fr.alnetix.jalvelix.api.activation.IServiceActivator;
import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.locale.ILocaleService;
import fr.alnetix.jalvelix.api.themes.ITemplateSystem;
import fr.alnetix.jalvelix.api.themes.IThemeService;

import java.util.List;
import java.util.Objects;

import org.osgi.framework.FrameworkUtil;

/**
 * The service activator for the connector platform.
 */
public final class ConnectorServiceActivator implements IServiceActivator {
	
	/**
	 * Compared with the VSH_TEST_BUNDLE system property to tell whether a test run targets this
	 * bundle.
	 */
	static final String BSN = "system.connector";
	
	/**
	 * The dependencies needed to start the platform
	 */
	private IRankedServiceTracker<ILocaleService> _localeServiceTracker;
  /**
   * Each of these holds the service applied by the last update and is compared by reference on the
   * next update to detect a change.
   */
  private volatile ILocaleService _localeService;
	private IRankedServiceTracker<IThemeService> _themeServiceTracker;
  private volatile IThemeService _themeService;
	private IRankedServiceTracker<ITemplateSystem> _templateSystemTracker;
  private volatile ITemplateSystem _templateSystem;
  
  /**
   * The current platform setup (must be released on service deactivation)
   */
  private volatile PlatformSetup _platformSetup;
  
  /**
   * The current platform service
   */
  private final PlatformService _platformService;

  /**
   * When a tracked dependency changes its availability, the dependencies are updated
   */
	private final IRankedServiceEventListener<?> _optionalDependencyUpdateListener;
	
	/**
	 * True only when the property equals BSN exactly; an unset property gives false.
	 */
	static boolean isTestingConnectorBundle() {
		String bsn = System.getProperty("VSH_TEST_BUNDLE");
		return BSN.equals(bsn);
	}
	
	/**
	 * True when the property names any other bundle; in that case dependenciesUpdated returns at
	 * once and the platform setup is never created.
	 */
	static boolean isTestingOtherBundle() {
		String bsn = System.getProperty("VSH_TEST_BUNDLE");
		return bsn != null && !BSN.equals(bsn);
	}

  /**
   * Constructor.
   * @param context the service context
   * @exception Exception errors during platform start
   */
  ConnectorServiceActivator(IServiceContext context) throws Exception {
  	
  	// Start platform service
  	_platformService = new PlatformService(context);
  	
  	// Track optional dependency updates
  	_optionalDependencyUpdateListener = new IRankedServiceEventListener<Object>() {
			@Override
      public void serviceAdded(Event<IRankedServiceEventContext<Object>> event) {
				dependenciesUpdated();
      }
			@Override
      public void serviceRemoved(Event<IRankedServiceEventContext<Object>> event) {
				dependenciesUpdated();
      }
		};
  	// Trackers are assigned one at a time. A callback that fires before all three exist returns at
  	// the null check in dependenciesUpdated, so the explicit call below does the first full
  	// evaluation.
  	_localeServiceTracker = context.createRankedServiceTracker(ILocaleService.class, null, optionalDependencyEventListener());
  	_themeServiceTracker = context.createRankedServiceTracker(IThemeService.class, null, optionalDependencyEventListener());
  	// The OSGi filter limits this tracker to template systems whose name property is ftl; a bad
  	// filter would throw out of the constructor.
  	_templateSystemTracker = context.createRankedServiceTracker(ITemplateSystem.class, FrameworkUtil.createFilter("(name=ftl)"), optionalDependencyEventListener());
		
  	// Initialize the dependencies and start the platform
  	dependenciesUpdated();
  	
  }
	
  @SuppressWarnings("unchecked")
	private <T> IRankedServiceEventListener<T> optionalDependencyEventListener() {
  	// The one listener is cast to each tracker's element type, which works because its callbacks
  	// ignore the event. requireNonNull fails fast if this is called before the listener field is
  	// assigned.
  	return (IRankedServiceEventListener<T>)Objects.requireNonNull(_optionalDependencyUpdateListener);
  }
	
	private synchronized void dependenciesUpdated() {
	  
		// Must not be closed
		if (_localeServiceTracker == null || _themeServiceTracker == null || _templateSystemTracker == null) {
			return;
		}
		// When another bundle is under test, no service is read and no setup is built.
		if (isTestingOtherBundle()) {
			return;
		}
		
		// Find highest ranked locale service
		final List<IRankedService<ILocaleService>> rankedLocaleServices = _localeServiceTracker.getRankedServices();
		// Element 0 is taken as the highest ranked service; an empty list gives null, which blocks
		// startup below.
		final ILocaleService updatedLocaleService = rankedLocaleServices.isEmpty() ? null : rankedLocaleServices.get(0).getService();
		// Find highest ranked theme service
		final List<IRankedService<IThemeService>> rankedThemeServices = _themeServiceTracker.getRankedServices();
		final IThemeService updatedThemeService = rankedThemeServices.isEmpty() ? null : rankedThemeServices.get(0).getService();
	  // Find highest ranked template system
	  final List<IRankedService<ITemplateSystem>> rankedTemplateSystems = _templateSystemTracker.getRankedServices();
	  final ITemplateSystem updatedTemplateSystem = rankedTemplateSystems.isEmpty() ? null : rankedTemplateSystems.get(0).getService();
	  
	  // The finally block records the new services even if dispose or the PlatformSetup
	  // constructor throws. If construction fails, _platformSetup stays null and the next update
	  // retries with the same services.
	  try {
	  	
			// Any changes?
			if ((updatedLocaleService != _localeService || updatedThemeService != _themeService || updatedTemplateSystem != _templateSystem)
					&& _platformSetup != null) {
				// Yes: stop platform
				_platformSetup.dispose();
				// Clearing the field lets the next block rebuild in the same call. For example,
				// swapping one theme service for another disposes the old setup and creates a new
				// one at once.
				_platformSetup = null;
			}
			
			// Start platform (only when all optional dependencies are available)
			if (_platformSetup == null && updatedLocaleService != null && updatedThemeService != null && updatedTemplateSystem != null) {
				// This is the only place a setup is created, and it needs all three services to be
				// non-null.
				_platformSetup = new PlatformSetup(_platformService, updatedLocaleService, updatedThemeService, updatedTemplateSystem);
			}
			
	  } finally {
	    _localeService = updatedLocaleService;
	    _themeService = updatedThemeService;
	    _templateSystem = updatedTemplateSystem;
	  }
			
	}
	
	@Override
  public synchronized void close() {
    // Once these are null, any later listener callback returns at the null check in
    // dependenciesUpdated.
    _localeServiceTracker = null;
    _themeServiceTracker = null;
    _templateSystemTracker = null;
    if (_platformSetup != null) {
    	_platformSetup.dispose();
      _platformSetup = null;
      // The cached services are cleared only when a setup existed.
      _localeService = null;
      _themeService = null;
      _templateSystem = null;
    }
    // The platform service is disposed last, after the setup that was built on it.
    _platformService.dispose();
  }
  
}
