/*
 * Holds one paginated list query (a ticket, a fetch source, a filter, a sort, the fetchable and
 * displayable cells and a page size) and turns it into fetched pages. toPage converts a page
 * number to an offset and calls toList, which validates the view, lets the service's ranked fetch
 * filters swap in another view, and fetches the range through that view's source. When no cell
 * sets were given, the getters fill the two mutable cell fields lazily, from each other or from
 * the source's fixed and optional cells. adapt and store derive new views that share this view's
 * service, ticket and source, and store and drop delegate persistence to the DataViewService.
 */
package vsh.system.data.views;

import fr.alnetix.jalvelix.api.activation.IRankedService;
import fr.alnetix.jalvelix.api.auth.AuthzException;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.connector.FetchException;
import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.IFetchable;
import fr.alnetix.jalvelix.api.data.IIntersection;
import fr.alnetix.jalvelix.api.data.IList;
import fr.alnetix.jalvelix.api.data.ISource;
import fr.alnetix.jalvelix.api.data.ListFetchException;
import fr.alnetix.jalvelix.api.data.filter.IFilter;
import fr.alnetix.jalvelix.api.data.sort.ISort;
import fr.alnetix.jalvelix.api.data.sort.ISortCriteria;
import fr.alnetix.jalvelix.api.data.views.IListFetchFilter;
import fr.alnetix.jalvelix.api.data.views.IListView;
import fr.alnetix.jalvelix.api.data.views.IRange;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;

final public class ListView implements IListView {

    private final DataViewService _dataViewService;
    private final IUser           _user;
    private final ITicket         _ticket;
    private final IFetchable      _fetchSource;
    private final IFilter         _filter;
    private final ISort           _sort;
    private final String          _viewName;
    private final int             _pageItemCount;
    /**
     * Not final because getFetchableCells, getDisplayableCells and defineDefaultFetchableCells
     * fill these lazily when the constructor received null; once set they are unmodifiable sorted
     * sets.
     */
    private SortedSet<ICell>      _fetchableCells;
    private SortedSet<ICell>      _displayableCells;

    //
    // --- Inner API ---
    //

    ListView(final DataViewService dataViewService, final ITicket ticket, final IFetchable fetchSource, final IFilter filter,
    		final ISort sort, final List<ICell> fetchableCells, final List<ICell> displayableCells, final int pageItemCount, final String viewName) {
        // These checks run only with assertions enabled; getMasterSource casts on the assumption
        // that the source is an ISource or an IIntersection.
        assert null != dataViewService : "required dataViewService";
        assert null != ticket : "required ticket:ITicket";
        assert fetchSource instanceof ISource || fetchSource instanceof IIntersection: "required fetchSource:ISource OR fetchSource:IIntersection";
        assert viewName != null && !viewName.isEmpty() : "required viewName:String";
        assert pageItemCount > 0 : "required pageItemCount > 0, was " + pageItemCount;

        _dataViewService = dataViewService;
        _filter = filter;
        _sort = sort;
        _user = ticket.getAuthenticatedUser(); 
        _ticket = ticket; 
        _fetchSource = fetchSource;
        _viewName = viewName;
        _pageItemCount = pageItemCount;
        // Copying into a TreeSet orders the cells by their natural ordering and collapses
        // duplicates; a null list keeps the field null so the getters derive it later.
        _fetchableCells = ( null != fetchableCells ? Collections.unmodifiableSortedSet( new TreeSet<>( fetchableCells) ) : null );
        _displayableCells = ( null != displayableCells ? Collections.unmodifiableSortedSet( new TreeSet<>( displayableCells) ) : null );
    }

    @Override
	public String toString() {
        return String.format( "IListView[viewName:=%1$s;fetchSource:=%2$s;ticket:=%3$s]", _viewName, _fetchSource, _ticket.getTicketToken() );
    }

    /**
     * Fetches list data from specified offset.
     * @return {@code IList} object fetched with the page item count of the (possibly filtered) list view.
     *  @throws AuthzException
     *   If the fetch is not authorized
     *  @throws ListFetchException
     *   If this list view is malformed
     */
	public IList toList(final long rangeOffset) throws AuthzException, ListFetchException {
		// Validate this view, then let each fetch filter (in rank order) substitute another view,
		// which gets validated in turn
		IListView impl = beforeFetchListPreconditions( this, rangeOffset);
		final List<IRankedService<IListFetchFilter>> filters = _dataViewService.rankedListFetchFilterServices();
		for( final IRankedService<IListFetchFilter> rankedService : filters) {
			final IListFetchFilter filter = rankedService.getService();
			final IListView listView = filter.beforeDataListFetch( impl);
			// Substitution is detected by identity: a null result or the same instance keeps the
			// current view, and only a genuinely different view is re-validated against the same
			// offset.
			if( null != listView && listView != impl) {
				impl = beforeFetchListPreconditions( listView, rangeOffset);
			}
		}
		// --- Prepare data fetching ---			
		final IFetchable fetchable = impl.getFetchSource();
		final ITicket ticket = impl.getTicket();
		final IFilter filter = impl.getFilter();
		final ISort sort = impl.getSort();
		// The page size comes from the possibly substituted view, not from this one; e.g. offset
		// 40 with 20 items per page gives the range 40..59.
		final long itemsPerPage = impl.getPageItemCount();
		final IRange range = fetchable.createRange( rangeOffset, rangeOffset + itemsPerPage - 1); 
		final Set<ICell> fetchableCells = impl.getFetchableCells();
		// --- Fetch data ---
		return fetchable.fetchList( ticket, filter, sort, range, fetchableCells);
	}

	public IList toPage(final int pageNumber) throws AuthzException, ListFetchException {
		// Pages are numbered from 1, so 0 and negatives are rejected before any offset is
		// computed.
		if( pageNumber < 1) {
			throw new ListFetchException( null, "Parameter \"pageNumber\": expected >= 1, actual: " + pageNumber);
		}
		// The 1L literal makes the product long arithmetic; e.g. page 3 with 20 items per page
		// gives offset 40.
		return toList( (pageNumber - 1L) * getPageItemCount());
	}
	
	static void verifyRange( final long itemsPerPage, final long rangeOffset) throws ListFetchException {
		if( itemsPerPage < 1) {
			throw new ListFetchException( null, "Parameter \"itemsPerPage\": expected >= 1, actual: " + itemsPerPage);
		}
		if( rangeOffset < 0) {
			throw new ListFetchException( null, "Parameter \"rangeOffset\": expected >= 0, actual: " + rangeOffset);
		}
		// --- Range overflow check: ---
		// Assuming range = [rangeOffset, rangeOffset + itemsPerPage - 1], the last index
		// "rangeOffset + itemsPerPage - 1" is computed with BigInteger and compared to Long.MAX_VALUE (2^63 - 1).
		// No check is needed while both values fit in an int.
		if( rangeOffset <= Integer.MAX_VALUE && itemsPerPage <= Integer.MAX_VALUE)
			return; 
		final BigInteger maxLimit = BigInteger.valueOf( Long.MAX_VALUE); 
		// Computed in BigInteger so the sum cannot wrap; e.g. rangeOffset Long.MAX_VALUE with
		// itemsPerPage 2 gives a last index one above Long.MAX_VALUE, so comparison is positive
		// and the fetch is rejected.
		final BigInteger maxIndex = BigInteger.valueOf( itemsPerPage - 1).add( BigInteger.valueOf( rangeOffset));
		// Verify that the range is defined in bounds [0, Long.MAX_VALUE]
		final int comparison = maxIndex.compareTo( maxLimit);
		if( comparison > 0 || (comparison == 0 && itemsPerPage > rangeOffset))
		{
			throw new ListFetchException( null, String.format( "Page out of bounds: (itemsPerPage:=%s, rangeOffset:=%s) range overflows beyond maximum item index (%s).", 
					itemsPerPage, rangeOffset, Long.MAX_VALUE));
		}
	}

    /**
     * Checks a view before fetching: the range must be in bounds, both cell sets must be non-empty
     * with no null cell or null ID, and every displayable cell ID must appear among the fetchable
     * IDs. Returns the same view so toList can chain it.
     */
    private IListView beforeFetchListPreconditions( final IListView listView, final long rangeOffset) throws ListFetchException {
		final long itemsPerPage = listView.getPageItemCount();
		verifyRange( itemsPerPage, rangeOffset);
		// --- Fetchable and displayable cells: verify that displayable cells are fetchable ---
		final Set<ICell> fetchableCells = listView.getFetchableCells();
		if( null == fetchableCells || fetchableCells.isEmpty()) {
			throw new ListFetchException( null, "No fetchable cells defined by " + listView);
		}
		// Comparison is by UUID rather than by ICell equality, so a displayable cell matches any
		// fetchable cell carrying the same ID.
		final Set<UUID> fetchableLookup = new THashSet<>( fetchableCells.size());
		for( final ICell cell : fetchableCells) {
			final UUID id = null != cell ? cell.getId() : null;
			if( null == id) {
				throw new ListFetchException( null, "Null element (or null ID) in set of fetchable cells provided by " + listView);
			}
			fetchableLookup.add( id);
		}
		//
		final Set<ICell> displayableCells = listView.getDisplayableCells();
		if( null == displayableCells || displayableCells.isEmpty()) {
			throw new ListFetchException( null, "No displayable cells defined by " + listView);
		}
		for( final ICell cell : displayableCells) {
			final UUID id = null != cell ? cell.getId() : null;
			if( null == id) {
				throw new ListFetchException( null, "Null element (or null ID) in set of displayable cells provided by " + listView);
			}
			if( !fetchableLookup.contains( id)) {
				throw new ListFetchException( null, String.format( "Displayable cell %s (\"%s\") must be defined in list of fetchable cells provided by %s", 
						id, cell.getName(), listView));
			}
		}
		return listView;
    }

	@Override
	public DataViewService getViewService() {
		return _dataViewService;
	}
	
	@Override
	public String getViewName() {
		return _viewName;
	}
    
	@Override
	public int getPageItemCount() {
		return _pageItemCount;
	}
	
	//
	// Computes item count and returns page count
	// 
	// Algorithm:
	// 
	// if "itemCount" items must be listed per group of "itemsPerPage" items
	// then page = ceil( itemCount / itemsPerPage) = itemCount / itemsPerPage + b
	//   with b = 1 if "itemCount" is not exactly divisible by "itemsPerPage" and 
	//        b = 0 otherwise
	public long getPageCount( final long itemsPerPage) throws AuthzException, FetchException {
		if( itemsPerPage < 1) {
			throw new IllegalArgumentException( "\"itemsPerPage\" must be >= to 1, was " +  itemsPerPage);
		}
		// This view's filter is passed, so the count matches the filtered list.
		final long itemCount = _fetchSource.fetchCount( _ticket, _filter);
		// A negative count from the connector is reported as a FetchException naming the master
		// source and the user, rather than being passed to pageCount, whose assertions would
		// reject it.
		if( itemCount < 0) {
			final ISource master = getMasterSource();
			throw new FetchException( String.format( "Connector %s returned invalid item count of %d for \"%s\" (%s) for user \"%s\".", master.getSourceConnector(), itemCount,
					master.getSourceName(), master.getAttachId(), _user.getPrincipal()));
		}
		return pageCount( itemCount, itemsPerPage);
	}
	
	/**
	 * Rounds up; e.g. 25 items at 10 per page gives 25 / 10 = 2 with remainder 5, so 3 pages,
	 * while 0 items give 0 pages and 1 to 10 items give 1 page.
	 */
	static long pageCount( final long itemCount, final long itemsPerPage) {
		assert itemCount >= 0 : "\"itemCount\" must be >= 0, was " + itemCount;
		assert itemsPerPage >= 1 : "\"itemsPerPage\" must be >= 1, was " + itemsPerPage;
		if( itemCount == 0) {
			return 0l;
		}
		if( itemCount <= itemsPerPage) {
			return 1l;
		}
		final long count = itemCount / itemsPerPage;
		return itemCount % itemsPerPage > 0 ? count + 1l : count;
	}

	@Override
	public ITicket getTicket() {
		return _ticket;
	}

	@Override
	public IUser getOwner() {
		return _user;
	}
    
	public ISource getMasterSource() {
		// The cast to IIntersection relies on the constructor's precondition that the source is
		// one of these two types.
		return _fetchSource instanceof ISource ? (ISource) _fetchSource : ((IIntersection) _fetchSource).getMasterSource();
	}
	
	@Override
	public IFetchable getFetchSource() {
		return _fetchSource;
	}
	
	// may only happen at most once if user uses the default cell group
	private SortedSet<ICell> defineDefaultFetchableCells() {
		// With no optional cells the fixed set is wrapped as is; otherwise both are merged into a
		// new TreeSet, so duplicates between them collapse.
		final SortedSet<ICell> fixed = _fetchSource.getFixedCells();
		final SortedSet<ICell> optional = _fetchSource.getOptionalCells();
		final SortedSet<ICell> defaultCells;
		if( null == optional || optional.isEmpty()) {
			defaultCells = fixed;
		} else {
			defaultCells = new TreeSet<>( fixed);
			defaultCells.addAll( optional);
		}
		final SortedSet<ICell> defaultGroup = Collections.unmodifiableSortedSet( defaultCells);
		// Only fields that are still null take the default group, so an explicitly given set on
		// either side is kept.
		if( null == _fetchableCells) {
			_fetchableCells = defaultGroup;
		}
		if( null == _displayableCells) {
			_displayableCells = defaultGroup;
		}
		return defaultGroup;
	}

	@Override
	public SortedSet<ICell> getFetchableCells() {
		if( null != _fetchableCells) {
			return _fetchableCells;
		}
		if( null != _displayableCells) {
			// Reusing the same instance keeps both sets identical, which also lets adaptImpl skip
			// its merge step through its identity check.
			return _fetchableCells = _displayableCells;
		}
		return defineDefaultFetchableCells();		
	}

	@Override
	public SortedSet<ICell> getDisplayableCells() {
		if( null != _displayableCells) {
			return _displayableCells;
		}
		// With only fetchable cells given, the same set serves as displayable, which keeps
		// displayable cells a subset of fetchable ones.
		if( null != _fetchableCells) {
			return _displayableCells = _fetchableCells;
		}
		return defineDefaultFetchableCells();		
	}

	@Override
	public IFilter getFilter() {
		return _filter;
	}
	
	@Override
	public ISort getSort() {
		return _sort;
	}
	
	@Override
	public ListView adapt( final IFilter filter, final ISort sort, final SortedSet<ICell> fetchableCells, final SortedSet<ICell> displayableCells, final int pageItemCount) {
		// A null argument keeps this view's value, and the view name is copied from this view.
		return adaptImpl( filter, sort, fetchableCells, displayableCells, pageItemCount, null); 
	}
	
	static void verifyAdaptedSort( final ISort sort) throws IllegalArgumentException {
		// A null criteria list or any null criterion or criterion cell is rejected; an empty
		// criteria list passes.
		final List<ISortCriteria> criteria = sort.getCriteria();
		if( null == criteria) {
			throw new IllegalArgumentException( "Parameter \"sort.criteria\" must not be null.");
		}
		for( final ISortCriteria it : criteria) {
			final ICell cell = null != it ? it.getCell() : null;
			if( null == cell) {
				throw new IllegalArgumentException( "Parameter \"sort.criteria\" must not contain null cell references.");
			}
		}
	}
	
	/**
	 * Only null elements are rejected; an empty set passes here and is caught later by
	 * beforeFetchListPreconditions.
	 */
	static void verifyAdaptedCells( final SortedSet<ICell> cells, final String attributeName) throws IllegalArgumentException {
		for( final ICell cell : cells) {
			if( null == cell) {
				throw new IllegalArgumentException( "Parameter \"" + attributeName + "\" must not contain null elements.");
			}
		}
	}
	
	/**
	 * Variant with viewName.
	 */
	ListView adaptImpl( IFilter filter, ISort sort, SortedSet<ICell> fetchableCells, SortedSet<ICell> displayableCells, final int pageItemCount, String viewName) {
		//
		// Parameters verification
		//
		if( pageItemCount < 1) {
			throw new IllegalArgumentException( "Parameter \"pageItemCount\": expected >= 1, actual: " + pageItemCount);
		}
		// Each null parameter inherits this view's value, so adapting with all nulls except the
		// page size reproduces this view with a new page size.
		if( null == viewName) {
			viewName = _viewName; // copy name
		}
		if( null == filter) {
			filter = getFilter();
		}
		if( null != sort) {
			// verify the sort
			verifyAdaptedSort( sort);
		} else {
			sort = getSort();
		}
		if( null != fetchableCells) {
			// verify cells
			verifyAdaptedCells( fetchableCells, "fetchableCells");
		} else {
			fetchableCells = getFetchableCells();
		}
		if( null != displayableCells) {
			// verify cells
			verifyAdaptedCells( displayableCells, "displayableCells");
		} else {
			displayableCells = getDisplayableCells();
		}
		final Logger log = _dataViewService.getLogger();
		// The logger may be absent, and trace messages are only formatted when tracing is enabled.
		final boolean traceEnabled = log != null && log.isTraceEnabled();
		if( traceEnabled && displayableCells.isEmpty()) {
			log.trace( String.format( "Adapted view \"%s\": this view does not define any displayable cells.", viewName));
		}
		final ArrayList<ICell> fetchableCellList = new ArrayList<>( fetchableCells);
		final ArrayList<ICell> displayableCellList = new ArrayList<>( displayableCells);
		// Skipped when both sets are the same instance, since every cell is then already
		// fetchable.
		if( fetchableCells != displayableCells) {
			// every displayable cell must also be fetchable
			final Map<UUID,ICell> fetchMap = new THashMap( fetchableCellList.size());
			// Keyed by cell ID, so a displayable cell is added only when no fetchable cell has its
			// ID; e.g. fetchable {A, B} with displayable {B, C} yields fetchable A, B, C.
			fetchableCellList.forEach( it -> fetchMap.put( it.getId(), it));
			for( final ICell cell : displayableCellList) {
				final UUID cellId = cell.getId();
				if( !fetchMap.containsKey( cellId)) {
					fetchableCellList.add( cell);
					fetchMap.put( cellId, cell);
					if( traceEnabled) {
						log.trace( String.format( "Adapted view \"%s\": displayable cell \"%s\" added to list of fetchable cells.", viewName, cell.getName()));
					}
				}
			}
		}
		// The new view's constructor re-sorts and de-duplicates both lists, so the appended cells
		// end up in natural order.
		return new ListView( _dataViewService, _ticket, _fetchSource, filter, sort, fetchableCellList, displayableCellList, pageItemCount, viewName);
	} 

	@Override
	public ListView store( final String storeWithViewName) throws IOException {
		// The name is checked before the adapted copy is built and handed to the service for
		// storage.
		DataViewService.requireStoreableListViewName( storeWithViewName);
		// Arguments are evaluated left to right, so getFetchableCells can fill _displayableCells
		// with defaults before it is read; a field that is still null is then resolved inside
		// adaptImpl through getDisplayableCells.
		final ListView adapted = adaptImpl( _filter, _sort, getFetchableCells(), _displayableCells, _pageItemCount, storeWithViewName);
		return _dataViewService.store( adapted);
	}
	
	public void drop() throws IOException {
		_dataViewService.drop( this);
	}
	
	public void exportListView( final OutputStream exportStream) throws IOException {
		throw new UnsupportedOperationException( "not implemented");
	}
}
