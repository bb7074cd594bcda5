package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.auth.AuthzException;
import fr.alnetix.jalvelix.api.auth.ISecure;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.connector.FetchException;
import fr.alnetix.jalvelix.api.connector.IPlatformConnector;
import fr.alnetix.jalvelix.api.data.Defer;
import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.IIntersection;
import fr.alnetix.jalvelix.api.data.IItem;
import fr.alnetix.jalvelix.api.data.IKey;
import fr.alnetix.jalvelix.api.data.IList;
import fr.alnetix.jalvelix.api.data.ISource;
import fr.alnetix.jalvelix.api.data.Intersection;
import fr.alnetix.jalvelix.api.data.ItemFetchException;
import fr.alnetix.jalvelix.api.data.ItemStoreException;
import fr.alnetix.jalvelix.api.data.ListFetchException;
import fr.alnetix.jalvelix.api.data.filter.IFilter;
import fr.alnetix.jalvelix.api.data.filter.IFilterBuilder;
import fr.alnetix.jalvelix.api.data.filter.ILogicFilter;
import fr.alnetix.jalvelix.api.data.sort.ISort;
import fr.alnetix.jalvelix.api.data.sort.ISortBuilder;
import fr.alnetix.jalvelix.api.data.sort.Order;
import fr.alnetix.jalvelix.api.data.views.IRange;
import fr.alnetix.jalvelix.api.data.views.IRangeBuilder;
import fr.alnetix.jalvelix.api.locale.ILocalized;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import vsh.system.connector.IPlatformConnectorCellStructure;
import vsh.system.connector.Inventory;
import vsh.system.connector.JsonIO;
import vsh.system.connector.PlatformConnector;

/**
 * A data source interface for objects managed by a remote host.
 */
public final class RemoteSource extends AbstractCellStructure implements ISource, ISecure, IPlatformConnectorCellStructure
{
    /**
     * Default cell set for the fetchItem and fetchList overloads that take no defer argument.
     */
    static final EnumSet<Defer> DEFER_ALL = EnumSet.allOf( Defer.class );
    
    static final String NODE_AUXILIARY = "auxiliary";
    static final String NODE_ASCENDING = "ascending";
    static final String NODE_DESCENDING = "descending";
    
    private final String _name;
    private final boolean _auxiliary;
    
    private final Map<Locale,String> _localText;
    
    private final List<UUID> _ascendingAttachIds;
    private final List<UUID> _descendingAttachIds;
    
    private List<ISource> _ascendingSources;
    private List<ISource> _descendingSources;
    
    
    /**
     * Reads name, auxiliary flag, labels and the ascending and descending attach ids. The
     * inventory's binary-format flag tells the UUID reader how the ids are encoded.
     */
    public RemoteSource( 
            final Inventory inventory, final ObjectNode json )
    {
        super( inventory, json );
        final boolean useBinaryFormat = inventory.isDataFormatBinary();
        
        this._name = JsonIO.readText( json, "name" );
        this._auxiliary = JsonIO.readBoolean( json, NODE_AUXILIARY );
        this._localText = JsonIO.readLocalText( inventory, json, "labels" );
        
        this._ascendingAttachIds = JsonIO.readUuidArray( json, NODE_ASCENDING, useBinaryFormat );
        // An empty id list resolves to an empty list right away. Otherwise null marks it
        // unresolved until getAscendingSources() first scans the connector.
        this._ascendingSources = this._ascendingAttachIds.isEmpty() ? Collections.emptyList() : null;
        
        this._descendingAttachIds = JsonIO.readUuidArray( json, NODE_DESCENDING, useBinaryFormat );
        this._descendingSources = this._descendingAttachIds.isEmpty() ? Collections.emptyList() : null;
    }

    @Override
    public String toString() {
        // The capacity covers "ISource" (7) + ':' (1) + a 36-character UUID + ':' (1) = 45, plus
        // the name. _name must be non-null here.
        return new StringBuilder( 45 + this._name.length() )
                .append( ISource.class.getSimpleName() ).append( ':' )
                .append( this._id ).append( ':' )
                .append( this._name )
                .toString();
    }
    
    /**
     * Two instances are equal only if id, name and owning inventory all match.
     */
    @Override
    public boolean equals( final Object obj )
    {
        if( obj == this ){
            return true;
        }
        if( !(obj instanceof RemoteSource) ){
            return false;
        }
        final RemoteSource x = (RemoteSource)obj;
        return this._id.equals( x._id ) 
                && this._name.equals( x._name )
                && this.inventory.equals( x.inventory );
    }
    
    @Override
    public String getSourceName() {
        return this._name;
    }

    @Override
    public boolean isAuxiliary() {
        return this._auxiliary;
    }
    
    /**
     * Returns the same connector as getPlatformConnector(), typed as PlatformConnector.
     */
    @Override
    public PlatformConnector getSourceConnector() {
        return this.inventory.getConnector();
    }
    
    @Override
    public IPlatformConnector getPlatformConnector() {
        return this.inventory.getConnector();
    }

    @Override
    public UUID getAttachId() {
        return this._id;
    }

    @Override
    public Set<Locale> getTextLocales() {
        // This is the key set of the label map, not a copy.
        return this._localText.keySet();
    }
    
    @Override
    public String getLocalText( final Locale locale ) {
        // A null locale gives null. A locale with no label also gives null; there is no fallback
        // to another locale or to the name.
        return ( locale!=null ) ? this._localText.get( locale ) : null;
    }
    
    @Override
    public String getLocalText( final ILocalized localizedObject ) {
        return ( localizedObject!=null ) ? getLocalText( localizedObject.getLocale() ) : null;
    }
    
    @Override
    public String getGlobalText() {
        return this._name;
    }
    
    /**
     * Walks the connector's sources, so the result follows the connector's order, not the order of
     * attachIds. The scan stops once it has as many matches as there are ids. Ids with no matching
     * source just shorten the list, and then the whole connector is scanned. The returned list
     * cannot be modified.
     */
    private List<ISource> resolveSourceAttachIds( final List<UUID> attachIds )
    {
        final int size = attachIds.size();
        final List<ISource> sources = new ArrayList<>( size );
        for( final ISource source : this.getSourceConnector() )
        {
            if( !attachIds.contains( source.getAttachId() ) ){
                continue;
            }
            sources.add( source );
            if( sources.size() == size ){
                break;
            }
        }
        return Collections.unmodifiableList( sources );
    }
    
    @Override
    public List<ISource> getAscendingSources()
    {
        // Resolved on the first call and cached after that. Sources with no ids got an empty list
        // in the constructor and never reach this point.
        if( this._ascendingSources == null ){
            this._ascendingSources = resolveSourceAttachIds( this._ascendingAttachIds );
        }
        return this._ascendingSources;
    }
    
    @Override
    public List<ISource> getDescendingSources()
    {
        // Same lazy resolution as the ascending list.
        if( this._descendingSources == null ){
            this._descendingSources = resolveSourceAttachIds( this._descendingAttachIds );
        }
        return this._descendingSources;
    }
    
    // <editor-fold defaultstate="collapsed" desc="> source value management, fetch, store & delete <editor-fold>">
    
    @Override
    public IKey createKey( final int intKey ) throws UnsupportedOperationException {
        throw new UnsupportedOperationException( "not implemented" );
    }

    @Override
    public IKey createKey( final String stringKey ) throws UnsupportedOperationException {
        throw new UnsupportedOperationException( "not implemented" );
    }
    
    @Override
    public IKey createKey( final Map<String,Object> compositeKeyValue ) throws IllegalArgumentException {
        throw new UnsupportedOperationException( "not implemented" );
    }
    
    /**
     * Create a standalone item, without any foreign key (no value for non-key source cells).
     * @param usingTicket Defines connection status, security ticket and locale 
     * that shall be used along to the new item instance.
     * @return The standalone item.
     */
    @Override
    public IItem createItem( final ITicket usingTicket ){
        throw new UnsupportedOperationException( "not implemented" );
    }
    
    /**
     * Fetch a single item that matches a given key.
     * @param usingTicket Defines security ticket that shall be used along to the 
     * target item instance and preference values (e.g. preferred object locale).
     * @param key The target item key.
     * @return The item instance matching the given key.
     * @throws ItemFetchException 
     */
    @Override
    public IItem fetchItem( final ITicket usingTicket, final IKey key ) throws ItemFetchException {
        // Same as the three-argument form with every Defer value set.
        return this.fetchItem( usingTicket, key, DEFER_ALL );
    }
        
    /**
     * Fetch a single item that matches a given key.
     * @param usingTicket Defines security ticket that shall be used along to the 
     * target item instance and preference values (e.g. preferred object locale).
     * @param key The target item key.
     * @param defer The cells that shall be fetched along with the item (or to be deferred until required).
     * @return The item instance matching the given key.
     * @throws ItemFetchException 
     */
    @Override
    public IItem fetchItem( final ITicket usingTicket, final IKey key, final EnumSet<Defer> defer ) 
            throws ItemFetchException, AuthzException{
        throw new UnsupportedOperationException( "not implemented" );
    }

    @Override
    public void store( final IItem... items ) throws ItemStoreException {
        throw new UnsupportedOperationException( "not implemented" );
    }

    @Override
    public int delete( final ITicket usingTicket, final IItem... items ) throws ItemStoreException {
        throw new UnsupportedOperationException( "not implemented" );
    }

    @Override
    public int delete( final ITicket usingTicket, final IKey... keys ) throws ItemStoreException {
        throw new UnsupportedOperationException( "not implemented" );
    }

    @Override
    public int delete( final ITicket usingTicket, final ILogicFilter filter ) throws ItemStoreException {
        throw new UnsupportedOperationException( "not implemented" );
    }

    /**
     * Fetch a list.
     * @param usingTicket Defines connection status, security ticket and locale 
     * that shall be used, along to the list and fetched items, preference values 
     * (e.g. preferred relation details ordering and/or values).
     * @param sort List selector (sorting).
     * @param range Target range
     * @return A list, which may include only part of fetched items and may be trimmed.
     * @throws ListFetchException 
     */
    @Override
    public IList fetchList( final ITicket usingTicket, final IFilter filter, final ISort sort, final IRange range ) 
            throws ListFetchException {
        // Same as the defer-taking overload with every Defer value set.
        return this.fetchList( usingTicket, filter, sort, range, DEFER_ALL );
    }
    
    @Override
    public IList fetchList( final ITicket usingTicket, final IFilter filter, final ISort sort, final IRange range, 
            final EnumSet<Defer> defer ) throws ListFetchException {
        throw new UnsupportedOperationException( "not implemented" );
    }

    /**
     * Fetch a list.
     * @param usingTicket Defines connection status, security ticket and locale
     * that shall be used, along to the list and fetched items, and preference 
     * values, e.g. preferred object locale, preferred related
     * details ordering and/or values.
     * @param sort List selector (sorting).
     * @param range Target range.
     * @param fetchable List of explicitly fetchable source cells.
     * @return A list, which may include only part of fetched items and may be trimmed.
     * @throws ListFetchException 
     */
    @Override
    public IList fetchList( final ITicket usingTicket, final IFilter filter, final ISort sort, final IRange range, 
            final Set<ICell> fetchable ) throws ListFetchException {
        throw new UnsupportedOperationException( "not implemented" );
    }

    /**
     * Get item count available for a given list selector (filtering).
     * @param usingTicket Defines connection status, security ticket and locale
     * that shall be used, along to the list and fetched items, and preference 
     * values, e.g. preferred object locale, preferred related
     * details ordering and/or values.
     * @param filter
     * @return Item count available for a given list selector (filtering).
     * @throws FetchException 
     */
    @Override
    public long fetchCount( final ITicket usingTicket, final IFilter filter ) throws FetchException {
        throw new UnsupportedOperationException( "not implemented" );
    }

    @Override
    public IIntersection intersect( final ISource relatedSource ) {
        // Defaults to an inner intersection.
        return intersect( relatedSource, Intersection.INNER );
    }

    @Override
    public IIntersection intersect( final ISource relatedSource, final Intersection intersectionType )
    {
        throw new UnsupportedOperationException( "not implemented" );
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="> query builders <editor-fold>">
    
    @Override
    public IFilterBuilder buildFilter() {
        throw new UnsupportedOperationException( "not implemented" );
    }

    @Override
    public ISortBuilder buildSort() {
        throw new UnsupportedOperationException( "not implemented" );
    }

    @Override
    public IRangeBuilder buildRange() {
        throw new UnsupportedOperationException( "not implemented" );
    }
    
    /**
     * first and last are passed to the range builder unchanged.
     */
    @Override
    public IRange createRange( final long first, final long last ) throws IllegalArgumentException {
        return buildRange().setRange( first, last ).toRange();
    }

    /**
     * Every cell is added with the same order, in array order.
     */
    @Override
    public ISort createSort( final Order order, final ICell... cells ) 
            throws IllegalArgumentException 
    {
        // A null array fails with "cells". An empty array is rejected before any builder is
        // requested.
        if( Objects.requireNonNull( cells, "cells" ).length == 0 ){
            throw new IllegalArgumentException( "Cannot define sort without any cells." );
        }
        int c = 0;
        final ISortBuilder builder = this.buildSort();
        for( final ICell cell : cells )
        {
            if( cell == null ){
                // The message carries the index of the null element, e.g. "cell[2]" for the third
                // cell.
                throw new NullPointerException( String.format( "cell[%d]", c ) );
            }
            builder.add( order, cell );
            c++;
        }
        return builder.toSort();
    }
    
    // </editor-fold>
}
