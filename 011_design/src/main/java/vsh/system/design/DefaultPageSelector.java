package vsh.system.design;

import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.connector.IConnector;
import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.IKey;
import fr.alnetix.jalvelix.api.data.ISource;
import fr.alnetix.jalvelix.api.data.views.IDataViewService;
import fr.alnetix.jalvelix.api.data.views.IListView;
import fr.alnetix.jalvelix.api.design.IDashboardDesign;
import fr.alnetix.jalvelix.api.design.IDashboardPage;
import fr.alnetix.jalvelix.api.design.IDataDesign;
import fr.alnetix.jalvelix.api.design.IFormDesign;
import fr.alnetix.jalvelix.api.design.IFormPage;
import fr.alnetix.jalvelix.api.design.IListDesign;
import fr.alnetix.jalvelix.api.design.IListPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * <p>
 * Selects pages to display according to data source and user credentials.
 * <p>
 * The current <strong>automatic</strong> algorithm for the dashboard is:
 * <ol>
 * <li>If a design named "dashboard" exists, return this one
 * <li>If a design exists, return the first one
 * <li>Return <code>null</code>
 * </ol>
 */
public final class DefaultPageSelector {
	/**
	 * The name for a default dashboard design
	 */
	public static final String DEFAULT_DASHBOARD_DESIGN_NAME = "dashboard";

	/**
	 * The name for a default list design
	 */
	public static final String DEFAULT_LIST_DESIGN_NAME = "master";

	/**
	 * The name for a default form design
	 */
	public static final String DEFAULT_FORM_DESIGN_NAME = "detail";

	private final DesignService _designService;

	DefaultPageSelector(final DesignService designService) {
		_designService = designService;
	}

	/**
	 * Selects the dashboard page if one.
	 * @param usingTicket the resolved page authentication ticket.
	 * @return a new dashboard page or <code>null</code>.
	 */
	IDashboardPage selectDashboardPage(final ITicket usingTicket) {
		Objects.requireNonNull(usingTicket, "usingTicket"); // safe guard
		final IDashboardDesign design = selectDashboardDesign();
		return design != null ? new DashboardPage(_designService, design, usingTicket) : null;
	}

	/**
	 * Selects the list pages to display.
	 * @param ticket
	 *            the authentication ticket.
	 * @param connector
	 *            the specific target connector or <code>null</code>.
	 * @return the list of selected pages.
	 */
	List<IListPage> selectListPages(final ITicket ticket, final IConnector connector) {
		Objects.requireNonNull(ticket, "ticket");
		// Select the designs to apply:
		final IDataViewService dataViewService = _designService.getDataViewService();
		// A given connector narrows the query to that connector; otherwise the ticket-only
		// overload is used.
		final List<IListView> listViews = connector != null ? dataViewService.getListViews(ticket, connector) : dataViewService.getListViews(ticket);

		final DesignContext dc = _designService.getCurrentDesignContext();
		// An empty view list or a missing design context yields an immutable empty list, so
		// callers must not add to the result.
		if (dc == null || listViews.isEmpty()) {
			// no design context or no view, no page
			return Collections.emptyList();
		} else {
			final ArrayList<IListPage> pages = new ArrayList<>(listViews.size());
			// Views without a matching design are dropped, so the result may be shorter than
			// listViews; it keeps their order.
			for (IListView listView : listViews) {
				final IListPage page = selectListPage(dc, listView);
				if (page != null) {
					pages.add(page);
				}
			}
			return pages;
		}
	}

	private IListPage selectListPage(final DesignContext dc, final IListView forListView) {
		// The view's master source picks the design. The page is built on the view's own ticket
		// and starts at page number 1.
		final IListDesign design = selectDataDesign(dc.lists, DEFAULT_LIST_DESIGN_NAME, forListView.getMasterSource());

		// Display master page
		return design == null ? null : new ListPage(_designService, design, forListView.getTicket(), forListView, 1);
	}

	/**
	 * Selects the master page to display for a view.
	 * @param forListView the view.
	 * @return the master page or <code>null</code>.
	 */
	IListPage selectListPage(final IListView forListView) {
		Objects.requireNonNull(forListView, "listView"); // safe guard

		// Read on each call, so a change of the current design context applies to the next
		// selection.
		DesignContext dc = _designService.getCurrentDesignContext();
		// no current design context => no page
		if (dc == null) {
			return null;
		}
		return selectListPage(dc, forListView);
	}

	/**
	 * Select the detail page instance for a specific <code>source</code>.
	 * @param usingTicket the resolved page authentication ticket.
	 * @param forSource
	 *            the source to display.
	 * @return a <b>new</b> {@linkplain IFormPage} or <code>null</code>.
	 */
	IFormPage selectFormPage(final ITicket usingTicket, final ISource forSource) {
		Objects.requireNonNull(usingTicket, "usingTicket");
		Objects.requireNonNull(forSource, "forSource");
		final DesignContext dc = _designService.getCurrentDesignContext();
		if (dc == null) { // no design context => exit
			return null;
		}
		final IFormDesign design = selectDataDesign(dc.forms, DEFAULT_FORM_DESIGN_NAME, forSource);
		return design == null ? null : new FormPage(_designService, design, usingTicket, forSource);
	}

	/**
	 * Selects the first page available that allows editing a key value.
	 * @param usingTicket the resolved page authentication ticket.
	 * @param forKey the key to represent
	 * @return the selected page or <code>null</code>.
	 * @throws IllegalArgumentException if <code>forKey.getCellStructure()</code> is not an instance of {@linkplain ISource}.
	 */
	IFormPage selectFormPage(final ITicket usingTicket, final IKey forKey) {
		Objects.requireNonNull(usingTicket, "usingTicket");
		Objects.requireNonNull(forKey, "forKey");
		final ICellStructure cellStructure = forKey.getCellStructure();
        // Checked before the design context is read, so a key of the wrong structure fails even
        // when no design context exists.
        if (!(cellStructure instanceof ISource)) {
			throw new IllegalArgumentException("forKey.cellStructure must be an instance of " + ISource.class.getSimpleName());
		}
		final DesignContext dc = _designService.getCurrentDesignContext();
		if (dc == null) { // no design context => exit
			return null;
		}
		final IFormDesign design = selectDataDesign(dc.forms, DEFAULT_FORM_DESIGN_NAME, (ISource) cellStructure);
		return design == null ? null : new FormPage(_designService, design, usingTicket, forKey, null);
	}

	/**
	 * Selects the dashboard design.
	 * @return the design or <code>null</code>.
	 */
	IDashboardDesign selectDashboardDesign() {
		final DesignContext dc = _designService.getCurrentDesignContext();
		if (dc == null) { // no design context => exit
			return null;
		}
		IDashboardDesign design = null;
		// Prefers the design named "dashboard". Otherwise the first design in supplier order is
		// kept, because design is only set while it is still null. An empty design list yields
		// null.
		for (IDashboardDesign d: dc.dashboards.getDesigns()) {
			if (DEFAULT_DASHBOARD_DESIGN_NAME.equals(d.getDesignName())) {
				design = d;
				break;
			}
			if (design == null) { design = d; }
		}
		return design;
	}

	/**
	 * Selects a list/form design to display for a specific source or its design name.
	 * @param supplier the supplier of candidate designs.
	 * @param defaultDesignName the name of the design preferred among non-dedicated ones.
	 * @param forSource the source to display.
	 * @return the selected design or <code>null</code>.
	 */
	<D extends IDataDesign> D selectDataDesign(final DesignContext.DesignListSupplier<D> supplier, final String defaultDesignName, final ISource forSource) {
		// Throws NullPointerException when the source has no attach-id, even if no candidate
		// design is dedicated to a source.
		final UUID sourceAttachId = Objects.requireNonNull(forSource.getAttachId(), "forSource.attachId");
		D design = null;
		// A design whose master source id equals the source attach-id wins at once and ends the
		// scan. Designs with no master source id are fallbacks: one named defaultDesignName
		// replaces any earlier fallback, otherwise the first fallback is kept. Designs dedicated
		// to another source are skipped.
		for (D d: supplier.getDesigns()) {
			final UUID designAttachId = d.getMasterSourceId();
			if (designAttachId == null) { // not dedicated => select as default
				if (defaultDesignName.equals(d.getDesignName())) {
					design = d; // spec. conforming
				} else if (design == null) {
					design = d; // first is always ok => select as default
				}
				continue;
			}
			if (designAttachId.equals(sourceAttachId)) {
				design = d; // spec. conforming
				break;
			}
		}
		return design;
	}
}
