/*
 * Finds a constructor for a service implementation class and creates instances with it, keeping
 * the ranking and required activation level given at creation. Constructors are looked up through
 * the supplied Lookup in order of preference: one taking an IServiceContext, then one with no
 * arguments. For the BUNDLE level only the no-argument form is tried. createServiceObject invokes
 * the found handle with or without the context to match the form found.
 */
package fr.alnetix.jalvelix.activation.impl;

import fr.alnetix.jalvelix.api.activation.ActivationLevel;
import fr.alnetix.jalvelix.api.activation.IServiceContext;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ServiceObjectFactory<T> {

	public static final MethodType MT_CTOR_NO_ARGS = MethodType.methodType(void.class);

	public static final MethodType MT_CTOR_SERVICE_CONTEXT = MethodType.methodType(void.class, IServiceContext.class);

	private static final List<MethodType> VARIANTS = Collections.unmodifiableList(Arrays.asList(MT_CTOR_SERVICE_CONTEXT, MT_CTOR_NO_ARGS));

	private static final List<MethodType> VARIANTS_STANDALONE = Collections.unmodifiableList(Collections.singletonList(MT_CTOR_NO_ARGS));

	private MethodType _methodType;

	private MethodHandle _constructor;

	private final int _serviceRanking;

	private final ActivationLevel _requiredActivation;

	ServiceObjectFactory(final MethodHandles.Lookup lookup, final Class<?> type, final int serviceRanking, final ActivationLevel requiredActivation) {
		assert null != lookup : "lookup";
		assert null != type : "type";

		MethodType mt = null;
		MethodHandle mh = null;

		// The first variant the Lookup can find and access wins; a missing or inaccessible
		// constructor moves on to the next.
		for (final var variant : (requiredActivation == ActivationLevel.BUNDLE) ? VARIANTS_STANDALONE : VARIANTS) {
			try {
				mh = lookup.findConstructor(type, variant);
				mt = variant;
			} catch (NoSuchMethodException | IllegalAccessException e) {
				continue;
			}
			break;
		}
		// Neither form exists or is accessible through this Lookup.
		if (mh == null) {
			throw new IllegalArgumentException("Cannot access expected constructor in " + type);
		}
		this._constructor = mh;
		this._methodType = mt;
		this._serviceRanking = serviceRanking;
		this._requiredActivation = requiredActivation;
	}

	@SuppressWarnings("unchecked")
	public T createServiceObject(final IServiceContext serviceContext) throws Throwable {
		// An identity comparison is enough because _methodType always holds one of the two shared
		// constants.
		if (this._methodType == MT_CTOR_SERVICE_CONTEXT) {
			assert null != serviceContext : IServiceContext.class.getSimpleName();
			// Any exception thrown by the constructor propagates unchanged as a Throwable.
			return (T) this._constructor.invoke(serviceContext);
		}
		assert this._methodType == MT_CTOR_NO_ARGS : MT_CTOR_NO_ARGS.toString();
		return (T) this._constructor.invoke();
	}

	public int getServiceRanking() {
		return this._serviceRanking;
	}

	public ActivationLevel getRequiredActivationLevel() {
		return this._requiredActivation;
	}

	@Override
	public String toString() {
		return "ServiceObjectFactory( " + this._constructor + " )";
	}

}
