/*
 * Site-map selector that sends every home-page request to the developer service's "/developer/"
 * address space, whatever the incoming URI or user, and returns null for dashboard, list and form
 * pages, so the developer page takes over as the landing page.
 */
package vsh.system.defaultdesign;

import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.data.IFetchable;
import fr.alnetix.jalvelix.api.data.IKey;
import fr.alnetix.jalvelix.api.design.IPageRouteSelector;

import java.net.URI;

/**
 * Object providing control over the contents of the application's site map.
 *
 */
public final class DeveloperRouterService implements IPageRouteSelector {

    /**
     * Note that this reference is somehow circular.
     */
    private final DefaultDesignServiceActivator _ddSvc;

    /**
     * Creates new router (to override the application's default site map)
     */
    DeveloperRouterService(final DefaultDesignServiceActivator ddSvc) {
        _ddSvc = ddSvc;
    }

    @Override
    public URI selectHomeAddress(final URI uri, final IUser user) {
        // A relative URI taken from DeveloperCallService, so both stay in step if that address
        // changes.
        return URI.create(DeveloperCallService.ADDRESS_SPACE);
    }

    @Override
    public URI selectDashboardAddress(final URI uri, final IUser user) {
        return null;
    }

    /**
     * Every argument is ignored and the result is always null.
     */
    @Override
    public URI selectListPageAddress(
            final URI uri,
            final IUser user,
            final String routeName,
            final IFetchable fetchable,
            final String listViewName,
            final int pageItemCount,
            final int pageNumber) {
        return null;
    }

    @Override
    public URI selectFormPageAddress(
            final URI uri,
            final IUser user,
            final String routeName,
            final IFetchable fetchable,
            final IKey key) {
        return null;
    }

}
