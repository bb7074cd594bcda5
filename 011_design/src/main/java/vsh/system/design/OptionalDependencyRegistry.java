package vsh.system.design;

import fr.alnetix.jalvelix.api.activation.IRankedService;
import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.auth.IPasswordAuthnService;
import fr.alnetix.jalvelix.api.connector.IConnector;
import fr.alnetix.jalvelix.api.connector.IPlatformAuthnService;
import fr.alnetix.jalvelix.api.design.IPageAsset;
import fr.alnetix.jalvelix.api.design.IPageGuardPredicate;
import fr.alnetix.jalvelix.api.design.IPageProcessor;
import fr.alnetix.jalvelix.api.design.IPageRouteResolver;
import fr.alnetix.jalvelix.api.design.IPageRouteSelector;
import fr.alnetix.jalvelix.api.design.IPageSelector;
import fr.alnetix.jalvelix.api.locale.IDictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Public registry providing access to JalveLix optional dependencies
 * (a.k.a. Dependency Injection support):
 * <ol>
 *   <li>Connectors ({@link IConnector}),</li>
 *   <li>Authentication services ({@link IAuthnService}),</li>
 *     <ul>
 *       <li>Password authentication services ({@link IPasswordAuthnService}),</li>
 *       <li>Platform authentication services ({@link IPlatformAuthnService}),</li>
 *     </ul>
 *   <li>Dictionary services ({@link IDictionary}),</li>
 *   <li>Page assets, guard predicates, processors, selectors, route resolvers and route selectors</li>
 * </ol>
 */
public final class OptionalDependencyRegistry {

	private final ConnectorRegistry _connectorRegistry;

	// Optional dependencies (dependency injection)
	private final Supplier<List<IRankedService<IAuthnService>>> _authnServices;
	private final Supplier<List<IRankedService<IDictionary>>> _dictionaryServices;
	private final Supplier<List<IRankedService<IPageAsset>>> _pageAssetServices;
	private final Supplier<List<IRankedService<IPageGuardPredicate>>> _pageGuardPredicateServices;
	private final Supplier<List<IRankedService<IPageProcessor>>> _pageProcessorServices;
	private final Supplier<List<IRankedService<IPageSelector>>> _pageSelectorServices;
	private final Supplier<List<IRankedService<IPageRouteResolver>>> _pageRouteResolverServices;
	private final Supplier<List<IRankedService<IPageRouteSelector>>> _pageRouteSelectorServices;

	/**
	 * Constructor.
	 * <p>
	 * {@link #close()} must be invoked when this registry is no more used.
	 * @param context the {@link IServiceContext}
	 * @param connectorRegistry the initial connector registry
	 */
	OptionalDependencyRegistry(final IServiceContext context, final ConnectorRegistry connectorRegistry) {
		this._connectorRegistry = connectorRegistry;
		// The suppliers are obtained once, but each getter calls get() again. The returned lists
		// therefore reflect the services active at call time.
		this._authnServices = context.getRankedServicesSupplier(IAuthnService.class);
		this._dictionaryServices = context.getRankedServicesSupplier(IDictionary.class);
		this._pageAssetServices = context.getRankedServicesSupplier(IPageAsset.class);
		this._pageGuardPredicateServices = context.getRankedServicesSupplier(IPageGuardPredicate.class);
		this._pageProcessorServices = context.getRankedServicesSupplier(IPageProcessor.class);
		this._pageSelectorServices = context.getRankedServicesSupplier(IPageSelector.class);
		this._pageRouteResolverServices = context.getRankedServicesSupplier(IPageRouteResolver.class);
		this._pageRouteSelectorServices = context.getRankedServicesSupplier(IPageRouteSelector.class);
	}

	/**
	 * Opens this {@link OptionalDependencyRegistry} instance.
	 */
	void open() {
		this._connectorRegistry.open();
	}

	/**
	 * Closes this {@link OptionalDependencyRegistry} instance,
	 * and any underlying object.
	 */
	void close() {
		this._connectorRegistry.close();
	}

	/**
	 * Obtains the list of currently active JalveLix {@link IConnector connectors}.
	 * @return a {@link List} of {@link IConnector}
	 * @see IConnector
	 */
	public List<? extends IConnector> getConnectors() {
		final ConnectorRegistry registry = this._connectorRegistry;
		// A null connector registry yields an empty list instead of failing.
		if (registry == null) {
			return Collections.emptyList();
		} else {
			return registry.getConnectors();
		}
	}

	/**
	 * Unwraps the ranked entries and keeps the supplier's order. An empty input gives the shared
	 * immutable empty list; otherwise a new list is returned, so callers must not rely on either
	 * being modifiable.
	 */
	private <S> List<S> getServices(final Supplier<List<IRankedService<S>>> supplier) {
		final List<IRankedService<S>> rankedServices = supplier.get();
		if (rankedServices.isEmpty()) {
			return Collections.emptyList();
		} else {
			final ArrayList<S> list = new ArrayList<>(rankedServices.size());
			for (final IRankedService<S> rs : rankedServices) {
				list.add(rs.getService());
			}
			return list;
		}
	}

	/**
	 * Obtains the list of active user authentication services.
	 * @return a list of active user authentication services
	 */
	public List<IAuthnService> getAuthnServices() {
		return this.getServices(this._authnServices);
	}

	/**
	 * Obtains the list of active password-based user authentication services.
	 * @return a list of active password-based user authentication services
	 */
	public List<IPasswordAuthnService> getPasswordAuthnServices() {
		// Filters the authentication services by type. A service implementing both sub-interfaces
		// appears in both this list and the platform list. A non-empty input can still give an
		// empty list.
		final List<IRankedService<IAuthnService>> rankedServices = this._authnServices.get();
		if (rankedServices.isEmpty()) {
			return Collections.emptyList();
		} else {
			final ArrayList<IPasswordAuthnService> list = new ArrayList<>(rankedServices.size());
			for (final IRankedService<IAuthnService> rs : rankedServices) {
				final IAuthnService s = rs.getService();
				if (s instanceof IPasswordAuthnService) {
					list.add((IPasswordAuthnService)s);
				}
			}
			return list;
		}
	}

	/**
	 * Obtains the list of active user authentication services based
	 * on the running platform.
	 * @return a list of active user authentication services based
	 *   on the running platform
	 */
	public List<IPlatformAuthnService> getPlatformAuthnServices() {
		// Same filtering as getPasswordAuthnServices, keeping only platform-based services, in
		// ranked order.
		final List<IRankedService<IAuthnService>> rankedServices = this._authnServices.get();
		if (rankedServices.isEmpty()) {
			return Collections.emptyList();
		} else {
			final ArrayList<IPlatformAuthnService> list = new ArrayList<>(rankedServices.size());
			for (final IRankedService<IAuthnService> rs : rankedServices) {
				final IAuthnService s = rs.getService();
				if (s instanceof IPlatformAuthnService) {
					list.add((IPlatformAuthnService)s);
				}
			}
			return list;
		}
	}

	/**
	 * Obtains the list of active JalveLix {@link IDictionary dictionaries}.
	 * @return a {@link List} of {@link IDictionary}
	 * @see IDictionary
	 */
	public List<IDictionary> getDictionaries() {
		return this.getServices(this._dictionaryServices);
	}

	public List<IPageAsset> getPageAssets() {
		return this.getServices(this._pageAssetServices);
	}

	public List<IPageGuardPredicate> getPageGuardPredicates() {
		return this.getServices(this._pageGuardPredicateServices);
	}

	public List<IPageProcessor> getPageProcessors() {
		return this.getServices(this._pageProcessorServices);
	}

	public List<IPageSelector> getPageSelectors() {
		return this.getServices(this._pageSelectorServices);
	}

	public List<IPageRouteResolver> getPageRouteResolvers() {
		return this.getServices(this._pageRouteResolverServices);
	}

	public List<IPageRouteSelector> getPageRouteSelectors() {
		return this.getServices(this._pageRouteSelectorServices);
	}

}
