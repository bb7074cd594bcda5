/*
 * A list of items from a fetchable that keeps the ticket, filter, sort and range it was fetched
 * with. fetchItems, next and previous may each throw FetchException.
 */
package fr.alnetix.jalvelix.api.data;

import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.connector.FetchException;
import fr.alnetix.jalvelix.api.connector.IConnector;
import fr.alnetix.jalvelix.api.data.filter.IFilter;
import fr.alnetix.jalvelix.api.data.sort.ISort;
import fr.alnetix.jalvelix.api.data.views.IRange;

import java.util.List;
import java.util.stream.Stream;

public interface IList {

	public IFetchable getSource();

	public IConnector getConnector();

	public List<IItem> fetchItems() throws FetchException;

	public default Stream<IItem> stream() throws FetchException {
		// Delegates to fetchItems on every call, so a failing fetch surfaces as FetchException
		// before any stream exists.
		return fetchItems().stream();
	}

	public ITicket getTicket();

	public IFilter getFilter();

	public ISort getSort();

	public IRange getRange();

	public IList next() throws FetchException;

	public IList previous() throws FetchException;
}
