/*
 * A fetch failure tied to the item involved. Both constructors store the item, possibly null, for
 * getItem, and pass the message and cause on to FetchException.
 */
package fr.alnetix.jalvelix.api.data;

import fr.alnetix.jalvelix.api.connector.FetchException;

public class ItemFetchException extends FetchException {

	private final IItem _item;

	public ItemFetchException(IItem item, String message) {
        super(message);
        this._item = item;
    }

    public ItemFetchException(IItem item, String message, Throwable cause) {
        super(message, cause);
        this._item = item;
    }

    public IItem getItem() {
        return this._item;
    }
}
