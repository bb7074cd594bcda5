/*
 * Set up from a service context: keeps ranked-service suppliers for connectors, list view stores,
 * list view filters and list fetch filters, then registers a DataViewService bound to itself. Its
 * accessors call the suppliers on every use, so the service sees whatever ranked list the context
 * supplies at that moment. close does nothing.
 */
package vsh.system.data.views;

import fr.alnetix.jalvelix.api.activation.IRankedService;
import fr.alnetix.jalvelix.api.activation.IServiceActivator;
import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.connector.IConnector;
import fr.alnetix.jalvelix.api.data.views.IDataViewService;
import fr.alnetix.jalvelix.api.data.views.IListFetchFilter;
import fr.alnetix.jalvelix.api.data.views.IListViewFilter;
import fr.alnetix.jalvelix.api.data.views.IListViewStore;

import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;

public final class DataViewServiceActivator implements IServiceActivator
{
  @Override
  public void close()
  {
  }

  /**
   * Taken from the context on each call rather than cached.
   */
  Logger getLogger()
  {
    return _context.getSystemLogger();
  }

  List<IRankedService<IConnector>> rankedConnectorServices()
  {
    return _connectorSupplier.get();
  }

  List<IRankedService<IListViewStore>> rankedListViewStoreServices()
  {
    return _listViewStoreSupplier.get();
  }

  List<IRankedService<IListViewFilter>> rankedListViewFilterServices()
  {
    return _listViewFilterSupplier.get();
  }

  List<IRankedService<IListFetchFilter>> rankedListFetchFilterServices()
  {
    return _listFetchFilterSupplier.get();
  }

  private final IServiceContext _context;
  /**
   * These fields are not final, but only the constructor assigns them.
   */
  private Supplier<List<IRankedService<IConnector>>> _connectorSupplier;
  private Supplier<List<IRankedService<IListViewStore>>> _listViewStoreSupplier;
  private Supplier<List<IRankedService<IListViewFilter>>> _listViewFilterSupplier;
  private Supplier<List<IRankedService<IListFetchFilter>>> _listFetchFilterSupplier;

  /**
   * Sets up the ranked service suppliers and registers the data view service.
   *
   * @param context
   *          Service activation context.
   *
   * @see AnnotationActivator
   */
  DataViewServiceActivator(IServiceContext context)
  {
    _context = context;
    _connectorSupplier = context.getRankedServicesSupplier(context.getDeclaredService(IConnector.class));
    _listViewStoreSupplier = context.getRankedServicesSupplier(context.getDeclaredService(IListViewStore.class));
    _listViewFilterSupplier = context.getRankedServicesSupplier(context.getDeclaredService(IListViewFilter.class));
    _listFetchFilterSupplier = context.getRankedServicesSupplier(context.getDeclaredService(IListFetchFilter.class));
    // Registration runs after every supplier is assigned, so a DataViewService call made through
    // this activator finds them set.
    context.register(IDataViewService.class, new DataViewService(this));
  }

}
