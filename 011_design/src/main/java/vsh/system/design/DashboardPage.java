/*
 * Authenticated dashboard page that holds a dashboard context set once by the caller and lazily
 * loads the list pages visible to its ticket. setPageContext must come before requireContext.
 * getPages asks the design service once per page instance and reuses the result afterwards.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.design.IDashboardContext;
import fr.alnetix.jalvelix.api.design.IDashboardDesign;
import fr.alnetix.jalvelix.api.design.IDashboardPage;
import fr.alnetix.jalvelix.api.design.IListPage;

import java.util.List;
import java.util.Objects;

public final class DashboardPage extends AbstractAuthenticatedPage implements IDashboardPage {

    private IDashboardContext _context = null;
    private List<IListPage> _pages = null;

    DashboardPage(DesignService designService, IDashboardDesign design, ITicket ticket) {
        super(designService, design, ticket);
    }

    @Override
    public String toString() {
        // Identity hash in hex, so distinct page instances print differently.
        return IDashboardPage.class.getSimpleName() + '@' + Long.toHexString(System.identityHashCode(this));
    }

    @Override
    public void setPageContext(IDashboardContext context) throws IllegalStateException {
        if (_context != null) {
            throw new IllegalStateException("Context already set: " + _context);
        }
        _context = Objects.requireNonNull(context, "context");
    }

    /**
     * Throws until setPageContext has run.
     */
    public IDashboardContext requireContext() {
        if (_context == null) {
            throw new IllegalStateException(IDashboardContext.class.getSimpleName() + " not set for this page instance.");
        } else {
            return _context;
        }
    }

    public List<IListPage> getPages() {
        List<IListPage> pages = _pages;
        if (pages == null) {
            // The ticket given at construction decides which list pages are returned; a null
            // result is not cached, so the service is asked again on the next call.
            pages = getDesignService().getListPages(getTicket());
            _pages = pages;
        }
        return pages;
    }

}
