/*
 * Bundle activator base class that builds a service activator of the given class when the delegate
 * reports a resolved state and closes it when the state becomes unresolved. The constructor finds,
 * up front, a constructor of the class taking an IServiceContext and registers a resolver listener
 * with the ActivatorDelegate. start and stop only forward to that delegate, which is what fires
 * the listener.
 */
package fr.alnetix.jalvelix.activation;

import fr.alnetix.jalvelix.activation.impl.ActivatorDelegate;
import fr.alnetix.jalvelix.activation.impl.IResolverEventContext;
import fr.alnetix.jalvelix.activation.impl.ServiceObjectFactory;
import fr.alnetix.jalvelix.api.activation.IServiceActivator;
import fr.alnetix.jalvelix.api.activation.IServiceContext;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Locale;
import java.util.Objects;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class AnnotationActivator<T extends IServiceActivator>
implements BundleActivator {

	private final ActivatorDelegate _delegate;

	private final Class<T> _serviceActivatorClass;

	private final MethodHandle _serviceActivatorCtor;

	/**
	 * Written only by the resolver listener and read by subclasses, hence volatile; null before
	 * the first RESOLVED event and after each UNRESOLVED one.
	 */
	private volatile T _serviceActivator;

	protected AnnotationActivator(final Class<T> serviceActivatorClass) {
		this(serviceActivatorClass, null);
	}

	@SuppressWarnings("exports")
	protected AnnotationActivator(final Class<T> serviceActivatorClass, MethodHandles.Lookup lookup){

		_serviceActivatorClass = Objects.requireNonNull(serviceActivatorClass,
				"serviceActivatorClass");

		if (!this.getClass().getClassLoader().equals(_serviceActivatorClass.getClassLoader())) {
			throw new IllegalArgumentException(String.format(Locale.ROOT, // intl-excluded
					"Class<%s> (loaded from %s) and Class<%s> (loaded from %s) must share the same classloader.", //$NON-NLS-1$
					serviceActivatorClass.getName(), serviceActivatorClass.getClassLoader(),
					this.getClass().getName(), this.getClass().getClassLoader()));
		}

		// ensures lookup is initialized
		if( null == lookup ){
			// A default lookup has the access of AnnotationActivator itself, so the constructor
			// must be reachable from here; a subclass can pass its own lookup to reach
			// constructors only it can see.
			lookup = MethodHandles.lookup();
		}

		// lookup expected constructor
		final MethodType ctorType = ServiceObjectFactory.MT_CTOR_SERVICE_CONTEXT;

		try {
			// Failing here rejects a bad activator class when the bundle activator is built, not
			// later when a resolve event arrives.
			_serviceActivatorCtor = lookup.findConstructor(serviceActivatorClass, ctorType);
		} catch (NoSuchMethodException | IllegalAccessException | RuntimeException e) {
			throw new IllegalArgumentException(String.format(Locale.ROOT, // intl-excluded
					"Cannot initialize serviceActivatorClass:%s; lookup failed for an accessible constructor with signature: %s", //$NON-NLS-1$
					serviceActivatorClass.getName(), ctorType), e);
		}

		// The same lookup goes to the delegate, so it sees the class with the same access rights
		// used for the constructor.
		_delegate = new ActivatorDelegate(lookup, _serviceActivatorClass, evt -> {

			final IResolverEventContext evtContext = evt.getContext();
			final IServiceContext svcContext = evtContext.getServiceContext();

			switch (evtContext.getResolverState()) {

				case RESOLVED:{
					try {

						// RuntimeExceptions pass through unchanged; any other Throwable from
						// invoke is wrapped, because the listener cannot throw checked exceptions.
						_serviceActivator = createServiceActivator(svcContext);

					} catch (final RuntimeException e) {
						throw e;
					} catch (final Throwable t) {
						throw new RuntimeException(
							"Failed to create service activator: " //$NON-NLS-1$
							+ _serviceActivatorClass.getName(), t);
					}
				} break;

				case UNRESOLVED:{
					final T serviceActivator = _serviceActivator;
					if( null != serviceActivator ){
						try {
							// The field is cleared in finally, so a failing close still leaves no
							// stale instance for the next RESOLVED event.
							this.getDelegate().close(serviceActivator);
						} finally {
							_serviceActivator = null;
						}
					}
				} break;

				default:
					// ignored
			}

		});
	}

	private ActivatorDelegate getDelegate() {
		return _delegate;
	}

	@Override
	public String toString() {
		try {
			return String.format(Locale.ROOT, "%s<%s>", this.getClass().getSimpleName(), //$NON-NLS-1$
					_serviceActivatorClass.getSimpleName());
		} catch (final Exception e) {
			return super.toString();
		}
	}

	private T createServiceActivator(final IServiceContext serviceContext) throws Throwable {
		// invoke returns Object; the cast to T is unchecked and relies on the constructor found
		// for _serviceActivatorClass.
		return (T) (IServiceActivator) _serviceActivatorCtor.invoke(
				Objects.requireNonNull(serviceContext, "serviceContext")); //$NON-NLS-1$
	}

	/**
	 * Returns null while the resolver is unresolved, so callers must handle that case.
	 */
	protected final T getServiceActivator() {
		return _serviceActivator;
	}

	protected final Object getDefaultContextAttribute(final String key) {
		return _delegate.getDefaultContextAttribute(key);
	}

	protected final void putDefaultContextAttribute(final String key, Object value) {
		_delegate.putDefaultContextAttribute(key, value);
	}

	protected final void removeDefaultContextAttribute(final String key) {
		_delegate.removeDefaultContextAttribute(key);
	}

	@Override
	public void start(final BundleContext context) throws Exception {

		// The delegate's resolver events, and so creation of the service activator, follow from
		// this call.
		_delegate.start(context);

	}

	@Override
	public void stop(final BundleContext context) throws Exception {

		_delegate.stop(context);

	}

}
