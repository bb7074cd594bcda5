/*
 * A page of a list design, pairing an IListView with a 1-based page number. Both adapt methods
 * build a new ListPage over a derived view, and that new page has no context yet. Fetching
 * requires a context set once through setPageContext, whose hooks may replace the view's filter
 * before reading and the resulting list after. Neither hook changes the stored view.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.connector.FetchException;
import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.IList;
import fr.alnetix.jalvelix.api.data.filter.IFilter;
import fr.alnetix.jalvelix.api.data.sort.ISort;
import fr.alnetix.jalvelix.api.data.views.IDataViewService;
import fr.alnetix.jalvelix.api.data.views.IListView;
import fr.alnetix.jalvelix.api.design.IListContext;
import fr.alnetix.jalvelix.api.design.IListDesign;
import fr.alnetix.jalvelix.api.design.IListPage;

import java.util.Objects;
import java.util.SortedSet;

/**
 * Internal implementation of {@link IListPage}.
 * <p>
 * <b>Restrictions:</b> do not call directly, only provided for automated object creation.
 */
public final class ListPage extends AbstractDataPage implements IListPage {

	private final IListDesign _design;
	private final IListView _masterListView;
	private final int _pageNumber;
	private IListContext _context = null;

	/**
	 * Constructor.
	 * @param designService the {@link DesignService} this item is tied to
	 * @param design the {@link IListDesign} this item is tied to
	 * @param ticket the end-user identity
	 * @param masterListView the data view
	 * @param pageNumber the page number (1-based)
	 * @throws IllegalArgumentException if <code>pageNumber</code> is less than 1
	 */
	ListPage(final DesignService designService, final IListDesign design, final ITicket ticket, final IListView masterListView, final int pageNumber) {
		// The view is null-checked inside the super call because its master source is needed
		// there, so the page number is validated only after super runs.
		super(designService, design, ticket, Objects.requireNonNull(masterListView, "masterListView").getMasterSource());
		this._design = design;
		this._masterListView = Objects.requireNonNull(masterListView, "masterListView");
		if (pageNumber < 1) {
			throw new IllegalArgumentException("Parameter \"pageNumber\": expected >= 1, actual: " + pageNumber);
		}
		this._pageNumber = pageNumber;
	}

	@Override
	public String toString() {
		return IListPage.class.getSimpleName() + '@' + Long.toHexString(System.identityHashCode(this));
	}

	@Override
	public void setPageContext(final IListContext context) throws IllegalStateException {
		if (this._context != null) {
			throw new IllegalStateException("Context already set: " + this._context);
		} else {
			this._context = Objects.requireNonNull(context, "context");
		}
	}

	public IListContext requireContext() {
		if (this._context == null) {
			throw new IllegalStateException(IListContext.class.getSimpleName() + " not set for this page instance.");
		} else {
			return this._context;
		}
	}

	@Override
	public IListView getMasterListView() {
		return this._masterListView;
	}

	public IListPage adapt(final IFilter filter, final ISort sort, final SortedSet<ICell> displayableCells, final int pageItemCount, final int pageNumber) {
		// Null is passed where fetch passes the view's fetchable cells; the adapted view then
		// backs a fresh page without a context.
		final IListView adaptedListView = this._masterListView.adapt(filter, sort, null, displayableCells, pageItemCount);
		return new ListPage(this.getDesignService(), this._design, this.getTicket(), adaptedListView, pageNumber);
	}

	@Override
	public IListPage adapt(final String storedViewName, final int pageNumber) {
		final DesignService ps = this.getDesignService();
		final IDataViewService dvs = ps.getDataViewService();
		// A null name, or the name of the current view, keeps this view; any other name, e.g.
		// "archived" while on "default", is looked up in the data view service.
		final IListView adaptedListView = (storedViewName != null && !storedViewName.equals(this._masterListView.getViewName())) ?
				dvs.getStoredView(this._masterListView, storedViewName) : this._masterListView;
		return new ListPage(ps, this._design, this.getTicket(), adaptedListView, pageNumber);
	}

	@Override
	public int getPageItemCount() {
		// The count comes from the view, not the design, so it reflects any pageItemCount given to
		// adapt.
		return this.getMasterListView().getPageItemCount();
	}

	@Override
	public int getPageNumber() {
		return this._pageNumber;
	}

	public IList fetch() throws FetchException {
		return this.fetch(this._pageNumber);
	}

	/**
	 * Uses the given page number, not the one stored in this page, and throws
	 * IllegalStateException if no context was set.
	 */
	public IList fetch(final int pageNumber) throws FetchException {
		IListView listView = this._masterListView;
		final IListContext context = this.requireContext();
		final IFilter processedFilter = context.beforeDataFilter(listView.getFilter());
		// A null from the hook keeps the view's own filter; otherwise a local view is adapted with
		// the new filter and the other settings copied, leaving the stored view untouched.
		if (processedFilter != null) {
			listView = listView.adapt(processedFilter, listView.getSort(), listView.getFetchableCells(), listView.getDisplayableCells(), listView.getPageItemCount());
		}
		IList list = listView.toPage(pageNumber);
		assert null != list : String.format("listView.toPage(%d)", pageNumber);
		final IList processedList = context.afterDataListFetch(list);
		// A null from the post-fetch hook keeps the list returned by toPage.
		if (processedList != null) {
			list = processedList;
		}
		return list;
	}

}
