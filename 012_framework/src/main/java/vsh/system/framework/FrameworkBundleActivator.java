package vsh.system.framework;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.BundleTracker;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Bundle activator for the `vsh.system.framework` bundle.
 */
public final class FrameworkBundleActivator implements BundleActivator {
	
	// fields for state tracking
	private BundleTracker<JmxBundleMBean> _bundleTracker = null;
	private ServiceTracker<LogService, LogService> _logServiceTracker = null;
	
	/**
	 * Starts tracking bundles and exposing them via JMX.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		
		// access to available LogService
		_logServiceTracker = new ServiceTracker<>(context, LogService.class, null);
		// Opened before the bundle tracker because opening that tracker calls addingBundle for
		// bundles already present, and those calls look up the LogService through this tracker.
		_logServiceTracker.open();
		
		// create bundle tracker to track all bundles that are not uninstalled
		// access to available LogService provided via lambda function
		_bundleTracker = new BundleTracker<>(context, Bundle.INSTALLED | Bundle.RESOLVED | Bundle.STARTING | Bundle.STOPPING | Bundle.ACTIVE, new JmxBundleTrackerCustomizer(_logServiceTracker::getService));
		_bundleTracker.open();
	}
	
	/**
	 * Closes the bundle tracker first, so removedBundle can still report through the open log
	 * tracker; nulling the fields lets a later start run afresh.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		
		// stop bundle tracker
		if(_bundleTracker != null) {
			_bundleTracker.close();
			_bundleTracker = null;
		}
		
		// stop log service tracker
		if(_logServiceTracker != null) {
			_logServiceTracker.close();
			_logServiceTracker = null;
		}
	}
}
