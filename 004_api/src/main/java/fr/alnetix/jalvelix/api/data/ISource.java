/*
 * A named, secured source owned by a connector that can be fetched and also written to. It creates
 * items for a ticket, stores them, and deletes by items, keys or filter, returning an int count.
 * It also lists its ascending and descending sources and says whether it is auxiliary.
 */
package fr.alnetix.jalvelix.api.data;

import fr.alnetix.jalvelix.api.auth.ISecure;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.connector.IConnector;
import fr.alnetix.jalvelix.api.data.filter.ILogicFilter;
import fr.alnetix.jalvelix.api.locale.ITranslated;

import java.util.List;

public interface ISource extends IFetchable, ISecure, ITranslated {

	public String getSourceName();

	public IConnector getSourceConnector();

	public boolean isAuxiliary();

	public IItem createItem(ITicket ticket);

	public void store(final IItem... items) throws ItemStoreException;

	public int delete(ITicket ticket, IItem... items) throws ItemStoreException;

	public int delete(ITicket ticket, IKey... items) throws ItemStoreException;

	public int delete(ITicket ticket, ILogicFilter filter) throws ItemStoreException;

	public List<ISource> getAscendingSources();

	public List<ISource> getDescendingSources();
}
