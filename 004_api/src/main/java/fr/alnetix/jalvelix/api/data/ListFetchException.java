/*
 * A fetch failure that keeps the list whose fetch failed. The list is given at construction and
 * returned unchanged by getList.
 */
package fr.alnetix.jalvelix.api.data;

import fr.alnetix.jalvelix.api.connector.FetchException;

public class ListFetchException extends FetchException {

	private final IList _list;

	public ListFetchException(IList list, String message) {
		super(message);
		this._list = list;
	}

	public ListFetchException(IList list, String message, Throwable cause) {
		super(message, cause);
		this._list = list;
	}

	public IList getList() {
		return this._list;
	}

}
