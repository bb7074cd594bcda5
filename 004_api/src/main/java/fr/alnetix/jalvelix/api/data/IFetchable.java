package fr.alnetix.jalvelix.api.data;

import fr.alnetix.jalvelix.api.IAttachable;
import fr.alnetix.jalvelix.api.auth.AuthzException;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.connector.FetchException;
import fr.alnetix.jalvelix.api.data.filter.IFilter;
import fr.alnetix.jalvelix.api.data.sort.ISort;
import fr.alnetix.jalvelix.api.data.views.IRange;

import java.util.EnumSet;
import java.util.Set;

/**
 * Combines key and cell access with the list builders, so filters, sorts and ranges come from the
 * same object that fetches with them.
 */
public interface IFetchable extends IAttachable, ICellStructure, IListStructure {

    public default IItem fetchItem(ITicket usingTicket, IKey key)
            throws ItemFetchException, AuthzException {
        // The short form allows every kind of deferral in Defer. Pass a narrower set to have more
        // data fetched in the same call.
        return fetchItem(usingTicket, key, EnumSet.allOf(Defer.class));
    }

    /**
     * Returns the item identified by the given key.
     * 
     * @param usingTicket
     * @param itemKey
     * @param defer
     * @return
     */
    public IItem fetchItem(ITicket usingTicket, IKey itemKey, EnumSet<Defer> defer)
            throws ItemFetchException, AuthzException;

    public default IList fetchList(ITicket usingTicket, IFilter filter, ISort sort, IRange range)
            throws ListFetchException, AuthzException {
        // Same default as fetchItem: every kind of deferral is allowed.
        return fetchList(usingTicket, filter, sort, range, EnumSet.allOf(Defer.class));
    }

    /**
     * Returns the list represented by this source
     * 
     * @param usingTicket
     * @param filter
     * @param sort
     * @param range
     * @param defer
     * @return
     */
    public IList fetchList(ITicket usingTicket, IFilter filter, ISort sort, IRange range,
            EnumSet<Defer> defer) throws ListFetchException, AuthzException;

    /**
     * Returns the list represented by this source.
     * 
     * @param usingTicket
     * @param filter
     * @param sort
     * @param range
     * @param fetchCells
     * @return
     */
    public IList fetchList(ITicket usingTicket, IFilter filter, ISort sort, IRange range,
            Set<ICell> fetchCells) throws ListFetchException, AuthzException;

    /**
     * Returns the number of items filtered by the given filter.
     * 
     * @param usingTicket
     * @param filter
     * @return
     */
    public long fetchCount(ITicket usingTicket, IFilter filter) throws FetchException;

    /**
     * Creates a new non-auxiliary intersection for this source and the other
     * fetchable.
     * 
     * @param other
     * @return
     */
    public IIntersection intersect(ISource other) throws UnsupportedOperationException;

    /**
     * Lets the caller choose the join kind; the one-argument form is documented as creating a
     * non-auxiliary intersection.
     */
    public IIntersection intersect(ISource other, Intersection intersectionType)
            throws UnsupportedOperationException;
}
