package vsh.system.framework;

import java.time.ZoneId;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.OpenDataException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.BundleTrackerCustomizer;

/**
 * Bundle tracker customizer for all tracked bundles.
 * Maps each tracked bundle to its JMX representation.
 * On failure of the `JmxBundleMBean` creation, it reports the error on the 
 * available `LogService`.
 */
public final class JmxBundleTrackerCustomizer implements BundleTrackerCustomizer<JmxBundleMBean> {
	
	// fields for state tracking
	private final Supplier<LogService> _logServiceProvider;
	private final ZoneId _utc;
	
	JmxBundleTrackerCustomizer(Supplier<LogService> logServiceProvider) {
		// Checked only when assertions are enabled; otherwise a null supplier fails on the first
		// getLogService call.
		assert(null != logServiceProvider);
		_logServiceProvider = logServiceProvider;
		// One UTC zone shared by every bundle MBean.
		_utc = ZoneId.of("UTC");
	}
	
	/**
	 * If available, provides the `LogService` instance used for reporting errors.
	 * 
	 * @return the `LogService` or `null`
	 */
	private LogService getLogService() {
		// May return null while no LogService is registered; callers skip logging then.
		return _logServiceProvider.get();
	}
	
	@Override
	public JmxBundleMBean addingBundle(Bundle bundle, BundleEvent event) {
		
		// create and register the bundle MBean; returning null skips tracking
		LogService log = getLogService();
		JmxBundleMBean mbean;
		try {
			// Passes the supplier rather than the current LogService, so the MBean can use a
			// LogService registered later.
			mbean = new JmxBundleMBean(bundle, _utc, this::getLogService);
		} catch (MalformedObjectNameException | NotCompliantMBeanException | MBeanRegistrationException | InstanceAlreadyExistsException | OpenDataException ex) {
			if(log != null) {
				log.log(LogService.LOG_WARNING, String.format(Locale.ROOT, "JMX register() failed for %1$s, due to %2$s", JmxBundleMBean.defineObjectName(bundle), Objects.toString(ex)));
			}
			// Returning null leaves the bundle untracked, so modifiedBundle and removedBundle are
			// never called for it and their mbean is never null.
			return null;
		}
		
		// start tracking service changes for the newly added bundle
		mbean.updateServiceListener();
		return mbean;
	}
	
	@Override
	public void modifiedBundle(Bundle bundle, BundleEvent event, JmxBundleMBean mbean) {
		
		// state may have changed (e.g. installed to resolved to active)
		mbean.updateBundleState(bundle.getState());
		
		// start/stop service tracking for this bundle as needed
		mbean.updateServiceListener();
	}
	
	@Override
	public void removedBundle(Bundle bundle, BundleEvent event, JmxBundleMBean mbean) {
		
		// try to remove the bundle MBean when the bundle is no longer tracked
		LogService log = getLogService();
		try {
			// A failure is only logged; the bundle drops out of tracking either way.
			mbean.tryUnregister();
		} catch (JMException ex) {
			if(log != null) {
				log.log(LogService.LOG_WARNING, String.format(Locale.ROOT, "JMX unregister() failed for %1$s, due to %2$s", JmxBundleMBean.defineObjectName(bundle), Objects.toString(ex)));
			}
		}
	}
}
