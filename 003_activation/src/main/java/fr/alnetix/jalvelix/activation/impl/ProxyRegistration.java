/*
 * Wraps an OSGi service registration and copies its service id, object classes and service class
 * name at construction, so they stay readable after unregistration. getReference, setProperties
 * and a second unregister throw IllegalStateException once unregister has run. unregistering is a
 * hook that runs just before the real unregister.
 */
package fr.alnetix.jalvelix.activation.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class ProxyRegistration<S>
implements ServiceRegistration<S> {

	private final ServiceRegistration<S> _registration;

	private final long _serviceId;

	private final List<String> _objectClasses;

	private final String _serviceOrFactoryClass;

	private volatile boolean _unregistered;

	ProxyRegistration(final ServiceRegistration<S> registration, final Object serviceObjectOrFactory) {

		assert null != registration;

		_registration = registration;

		final ServiceReference<S> reference = registration.getReference();

		// Read while the registration is still valid; the casts assume the framework stores the id
		// as a Long and the object classes as a String[].
		_serviceId = (long) reference.getProperty(Constants.SERVICE_ID);
		_objectClasses = Collections.unmodifiableList(Arrays.asList((String[]) reference.getProperty(Constants.OBJECTCLASS)));
		_serviceOrFactoryClass = serviceObjectOrFactory.getClass().getName();
	}

	@Override
	public final ServiceReference<S> getReference() {
		checkValid();
		return _registration.getReference();
	}

	@Override
	public final void setProperties(final Dictionary<String, ?> properties) {
		checkValid();
		_registration.setProperties(properties);
	}

	private void checkValid() {
		if (_unregistered) {
			throw new IllegalStateException("The service registration is no longer valid."); //$NON-NLS-1$
		}
	}

	final boolean isValid() {
		return !_unregistered;
	}

	final long getServiceId() {
		return _serviceId;
	}

	final String[] getObjectClasses() {
		final List<String> list = _objectClasses;
		// A new array on each call, so callers cannot change the stored list.
		return list.toArray(new String[list.size()]);
	}

	final String getServiceOrFactoryClassName() {
		return _serviceOrFactoryClass;
	}

	void unregistering() {
		// does nothing
	}

	@Override
	public final void unregister() {

		if (_unregistered) {
			throw new IllegalStateException("Service already unregistered."); //$NON-NLS-1$
		}

		try {

			unregistering();

			_registration.unregister();

		} finally {
			// Set in finally, so the registration counts as unregistered even when the hook or the
			// framework call throws.
			_unregistered = true;
		}
	}

	@Override
	public final String toString() {

		final StringBuilder str = new StringBuilder(256).append(ServiceRegistration.class.getSimpleName()).append('<');

		for (final Iterator<String> it = _objectClasses.iterator(); it.hasNext();) {
			str.append(it.next());
			if (it.hasNext()) {
				str.append(' ').append('&').append(' ');
			}
		}

		// Two classes a.B and c.D with id 42 give "ServiceRegistration<a.B & c.D>(42)".
		str.append('>').append('(').append(_serviceId).append(')');

		return str.toString();
	}

}
