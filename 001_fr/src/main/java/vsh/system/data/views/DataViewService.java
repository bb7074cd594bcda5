/*
 * Builds list views of connector sources for a ticket's user, and loads stored views from a list
 * view store. getListViews makes one default view per non-auxiliary source that the user may read,
 * then lets the first ranked IListViewFilter that returns a non-null list replace that set.
 * getStoredViews gives the highest-ranked store a factory that adapts a reference view, then drops
 * returned views that are null, named "auto", duplicate-named, or differ in fetch source or owner.
 * store and drop check the name and delegate to the first non-null store. The service lists and
 * the logger come from the activator given at construction.
 */
package vsh.system.data.views;

import fr.alnetix.jalvelix.api.activation.IRankedService;
import fr.alnetix.jalvelix.api.auth.AuthnException;
import fr.alnetix.jalvelix.api.auth.IAuthzService;
import fr.alnetix.jalvelix.api.auth.IPermission;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.connector.IConnector;
import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.IFetchable;
import fr.alnetix.jalvelix.api.data.ISource;
import fr.alnetix.jalvelix.api.data.filter.IFilter;
import fr.alnetix.jalvelix.api.data.sort.ISort;
import fr.alnetix.jalvelix.api.data.views.IDataViewService;
import fr.alnetix.jalvelix.api.data.views.IListFetchFilter;
import fr.alnetix.jalvelix.api.data.views.IListView;
import fr.alnetix.jalvelix.api.data.views.IListViewFactory;
import fr.alnetix.jalvelix.api.data.views.IListViewFilter;
import fr.alnetix.jalvelix.api.data.views.IListViewStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;

public final class DataViewService implements IDataViewService
{
  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public List<IListView> getListViews(ITicket ticket)
  {
    // The check comes before the loop, so a null ticket fails even when no connector is
    // registered.
    if (null==ticket)
      throw new NullPointerException("ticket");

    // 128 is only a sizing hint; trimToSize below releases the unused slots.
    ArrayList<IListView> listViews = new ArrayList<>(128);
    // Views from every connector accumulate in one list, in the order of the ranked connector
    // list.
    for (IRankedService<?> rankedService : rankedConnectorServices())
      determineListViews(ticket, (IConnector)rankedService.getService(), listViews);

    listViews.trimToSize();
    return Collections.unmodifiableList(listViews);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<IListView> getListViews(ITicket ticket, IConnector connector)
  {
    // No null check here: determineListViews throws NullPointerException for a null ticket or
    // connector.
    ArrayList<IListView> listViews = new ArrayList<>(128);
    determineListViews(ticket, connector, listViews);
    listViews.trimToSize();
    return Collections.unmodifiableList(listViews);
  }

  /**
   * Appends to listViews and adds nothing when the connector has no sources, no "R" permission, or
   * no source the user may read.
   */
  private void determineListViews(ITicket ticket, IConnector connector, ArrayList<IListView> listViews)
  {
    if (null==ticket)
      throw new NullPointerException("ticket");
    if (null==connector)
      throw new NullPointerException("connector");

    IUser user = ticket.getAuthenticatedUser();
    if (null==user)
      throw new AuthnException("Cannot determine user from ticket: "+ticket);

    Logger log = getLogger();
    IAuthzService authz = connector.getAuthorizationService();

    List<ISource> sources = connector.getSources();
    // A null source list is treated like an empty one.
    if (null==sources || sources.isEmpty())
      return;

    ArrayList<IListView> defaultListViews = new ArrayList<>(sources.size());

    // If the connector's authorization service defines no "R" permission, the connector
    // contributes no views at all and only a debug message is logged.
    IPermission readPermission = authz.getPermission("R");
    if (null!=readPermission)
    {
      for (ISource source : sources)
      {
        if (source.isAuxiliary() || !authz.allows(user, source, readPermission))
          continue;

        // Default view: no filter, sort or cell selection, 50 items per page, and the name "auto",
        // which getStoredViews and requireStoreableListViewName reserve for these views.
        ListView listView = new ListView(this, ticket, source, null, null, null, null, 50, "auto");
        defaultListViews.add(listView);
      }
    }
    else
    {
      if (log!=null && log.isDebugEnabled())
        log.debug(String.format("Connector %s does not define standard READ permission, cannot provide any %s instances.",
            connector.getAttachId(),
            IListView.class.getSimpleName()
        ));
    }

    // Filters are never consulted when no default view exists.
    if (defaultListViews.isEmpty())
      return;

    List<IListView> filteredListViews = null;
    // The first filter that returns a non-null list wins, even if that list is empty. For example,
    // if A returns null and B returns an empty list, this connector contributes nothing and C is
    // not asked.
    for (IRankedService<IListViewFilter> rankedService : rankedListViewFilterServices())
    {
      IListViewFilter filter = rankedService.getService();
      filteredListViews = filter.filterListViews(user, connector, defaultListViews);
      if (null!=filteredListViews)
        break;
    }

    // With no filters, or when every filter returns null, the unfiltered defaults are used.
    if (filteredListViews==null)
      filteredListViews = defaultListViews;
    if (!filteredListViews.isEmpty())
      listViews.addAll(filteredListViews);
  }

  /**
   * Each call gets the current ranked list from the activator's supplier.
   */
  final List<IRankedService<IConnector>> rankedConnectorServices()
  {
    return _activator.rankedConnectorServices();
  }

  final List<IRankedService<IListViewFilter>> rankedListViewFilterServices()
  {
    return _activator.rankedListViewFilterServices();
  }

  final List<IRankedService<IListFetchFilter>> rankedListFetchFilterServices()
  {
    return _activator.rankedListFetchFilterServices();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<IListView> getStoredViews(final IListView storedViewsOf)
  {
    // A null argument raises IllegalArgumentException, not NullPointerException.
    if (storedViewsOf==null)
      throw new IllegalArgumentException("Non-null reference list view required as parameter.");

    Logger log = getLogger();
    ArrayList<IListView> views = new ArrayList<>();
    // Only the first ranked store is asked (see below), unlike requireListViewStore, which takes
    // the first non-null service.
    List<IRankedService<IListViewStore>> stores = _activator.rankedListViewStoreServices();

    if (!stores.isEmpty())
    {
      // The factory lets the store rebuild views from storedViewsOf; every created view keeps that
      // view's ticket and fetch source.
      IListViewFactory factory = new IListViewFactory()
        {
          @Override
          public IListView getReferenceListView()
          {
            return storedViewsOf;
          }

          @Override
          public IListView create(String viewName,
              IFilter filter, ISort sort,
              SortedSet<ICell> fetchableCells,
              SortedSet<ICell> displayableCells,
              int pageItemCount)
          {
            // With no fetchable cells, the displayable cells serve as both sets.
            if (fetchableCells==null)
              fetchableCells = displayableCells;

            IListView r = getReferenceListView();
            // A ListView reference does its own adaptation and validation through adaptImpl.
            if (r instanceof ListView)
              return ((ListView)r).adaptImpl(filter, sort, fetchableCells, displayableCells, pageItemCount, viewName);

            // For other IListView types, the given cells and sort are validated here, and null
            // cell sets fall back to those of the reference view.
            SortedSet<ICell> adaptedFetchableCells, adaptedDisplayableCells;

            if (null!=fetchableCells)
            {
              ListView.verifyAdaptedCells(fetchableCells, "fetchableCells");
              adaptedFetchableCells = fetchableCells;
            }
            else
            {
              adaptedFetchableCells = r.getFetchableCells();
            }

            if (null!=displayableCells)
            {
              ListView.verifyAdaptedCells(displayableCells, "displayableCells");
              adaptedDisplayableCells = displayableCells;
            }
            else
            {
              adaptedDisplayableCells = r.getDisplayableCells();
            }

            if (null!=sort)
              ListView.verifyAdaptedSort(sort);

            // Both cell sets are copied into new lists in their sorted order.
            return new ListView(
              DataViewService.this,
              r.getTicket(),
              r.getFetchSource(),
              filter,
              sort,
              new ArrayList<>(adaptedFetchableCells),
              new ArrayList<>(adaptedDisplayableCells),
              pageItemCount, viewName);
          }
        };

      IListViewStore storeImpl = stores.get(0).getService();
      // Any exception from the store is logged and not rethrown. addAll never runs in that case,
      // so the method returns an empty list.
      try
        { views.addAll(storeImpl.getStoredViews(factory)); }
      catch (Exception e)
      {
        if (log!=null)
          log.error(String.format("Failed to determine list of stored views of %s, due to %s", storedViewsOf, e), e);
      }

      if (!views.isEmpty())
      {
        IFetchable fetchSource = storedViewsOf.getFetchSource();
        IUser owner = storedViewsOf.getOwner();

        // count is the size before any removal, and i counts every element, including removed
        // ones. Each warning therefore gives the item's index in the store's original result.
        int count = views.size();
        ArrayList<String> names = new ArrayList<>(count);
        int i = 0;
        for (Iterator<IListView> it = views.iterator(); it.hasNext(); i++)
        {
          IListView v = it.next();
          if (v==null)
          {
            if (log!=null)
              log.warn(String.format("IListViewStore (%s@%s) returned %s stored view(s) based on %s: rejecting item with index #%s (was null).",
                  storeImpl.getClass().getName(), Integer.toHexString(System.identityHashCode(storeImpl)),
                  count, storedViewsOf, i));

            it.remove();
            continue;
          }

          String viewName = v.getViewName();
          if ("auto".equals(viewName))
          {
            if (log!=null)
              log.warn(String.format("IListViewStore (%s@%s) returned %s stored view(s) based on %s: rejecting item with index #%s due to use of reserved name: %s",
                  storeImpl.getClass().getName(), Integer.toHexString(System.identityHashCode(storeImpl)),
                  count, storedViewsOf, i, viewName));

            it.remove();
            continue;
          }

          // The first view with a given name is kept and later ones are rejected. The name is
          // recorded before the fetch-source and owner checks, so a view rejected by those checks
          // still blocks later views with the same name.
          if (names.contains(viewName))
          {
            if (log!=null)
              log.warn(String.format("IListViewStore (%s@%s) returned %s stored view(s) based on %s: rejecting item with index #%s due to use of non-unique name: %s",
                  storeImpl.getClass().getName(), Integer.toHexString(System.identityHashCode(storeImpl)),
                  count, storedViewsOf, i, viewName));

            it.remove();
            continue;
          }
          names.add(viewName);

          // The comparison runs on the reference's fetch source, so a view whose fetch source is
          // null is rejected rather than causing an exception.
          if (!fetchSource.equals(v.getFetchSource()))
          {
            if (log!=null)
              log.warn(String.format("IListViewStore (%s@%s) returned %s stored view(s) based on %s: rejecting item with index #%s due to different fetch source: %s",
                  storeImpl.getClass().getName(), Integer.toHexString(System.identityHashCode(storeImpl)),
                  count, storedViewsOf, i, v.getFetchSource()));

            it.remove();
            continue;
          }

          if (!owner.equals(v.getOwner()))
          {
            if (log!=null)
              log.warn(String.format("IListViewStore (%s@%s) returned %s stored view(s) based on %s: rejecting item with index #%s due to different owner: %s",
                  storeImpl.getClass().getName(), Integer.toHexString(System.identityHashCode(storeImpl)),
                  count, storedViewsOf, i, v.getOwner()));

            it.remove();
            continue;
          }

          if (log!=null && log.isDebugEnabled())
            log.debug(String.format("IListViewStore (%s@%s) returned stored view: %s",
                storeImpl.getClass().getName(), Integer.toHexString(System.identityHashCode(storeImpl)),
                v
            ));
        }
      }
    }

    // Returns an unmodifiable list, which is empty when no store is registered or the store fails.
    views.trimToSize();
    return Collections.unmodifiableList(views);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IListView getStoredView(IListView storedViewOf, String storedViewName)
  {
    // A null, empty or "auto" name returns null without asking the store. Otherwise the first view
    // with an equal name is returned, and the filtering above leaves at most one.
    if (storedViewName!=null && !storedViewName.isEmpty() && !storedViewName.equals("auto"))
      for (IListView listView : getStoredViews(storedViewOf))
        if (storedViewName.equals(listView.getViewName()))
          return listView;

    return null;
  }

  /**
   * Rejects null, empty and reserved names with IllegalArgumentException; a valid name is returned
   * unchanged.
   */
  static String requireStoreableListViewName(String viewName)
  {
    if (viewName==null || viewName.isEmpty())
      throw new IllegalArgumentException("Cannot store list view with undefined name.");

    if ("auto".equals(viewName))
      throw new IllegalArgumentException("Cannot store list view with name: "+viewName);

    return viewName;
  }

  private String requireStoreableListViewName(ListView listView)
  {
    // The assertion runs only when assertions are enabled.
    assert null!=listView : "required listView";
    return requireStoreableListViewName(listView.getViewName());
  }

  /**
   * Takes the first non-null store in rank order; if no store is available, throws IOException
   * rather than failing with null.
   */
  private IListViewStore requireListViewStore() throws IOException
  {
    IListViewStore store = null;
    for (IRankedService<IListViewStore> svc : _activator.rankedListViewStoreServices())
    {
      store = svc.getService();
      if (store!=null)
        break;
    }

    if (store==null)
      throw new IOException(String.format("No registered %s implementation available to perform this operation.",
          IListViewStore.class.getSimpleName()
      ));

    return store;
  }

  /**
   * The name is checked before a store is looked up, so an unstoreable name fails with
   * IllegalArgumentException even if no store exists.
   */
  void drop(ListView listView) throws IOException
  {
    requireStoreableListViewName(listView);
    requireListViewStore().drop(listView);
  }

  /**
   * Returns the same instance it was given, after the store accepts it.
   */
  ListView store(ListView listView) throws IOException
  {
    requireStoreableListViewName(listView);
    requireListViewStore().store(listView);
    return listView;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IListView importListView(InputStream importStream) throws IOException
  {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * The logger may be null, and every caller checks for null before logging.
   */
  Logger getLogger()
  {
    return _activator.getLogger();
  }

  private final DataViewServiceActivator _activator;

  DataViewService(DataViewServiceActivator activator)
  {
    _activator = activator;
  }

}
