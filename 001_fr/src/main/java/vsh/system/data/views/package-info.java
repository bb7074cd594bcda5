/**
 * Activation metadata for the package: DataViewServiceActivator activates it, IConfigService is a
 * required service, IConnector, IListViewStore, IListViewFilter and IListFetchFilter are optional
 * requirements, and the package provides IDataViewService, whose ranked fetch filters ListView
 * consults before each list fetch.
 */
@ActivationServices(serviceActivator = DataViewServiceActivator.class, require = {@RequireService(type = IConfigService.class),
        @RequireService(type = IConnector.class, optional = true),
        @RequireService(type = IListViewStore.class, optional = true),
        @RequireService(type = IListViewFilter.class, optional = true),
        @RequireService(type = IListFetchFilter.class, optional = true)}, provide = @ProvideService(type = IDataViewService.class))
package vsh.system.data.views;

import fr.alnetix.jalvelix.api.activation.ActivationServices;
import fr.alnetix.jalvelix.api.activation.ProvideService;
import fr.alnetix.jalvelix.api.activation.RequireService;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.connector.IConnector;
import fr.alnetix.jalvelix.api.data.views.IDataViewService;
import fr.alnetix.jalvelix.api.data.views.IListFetchFilter;
import fr.alnetix.jalvelix.api.data.views.IListViewFilter;
import fr.alnetix.jalvelix.api.data.views.IListViewStore;
