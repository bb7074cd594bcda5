/*
 * A store failure that records the item being stored. The item is set in both constructors and
 * read back unchanged through getItem.
 */
package fr.alnetix.jalvelix.api.data;

import fr.alnetix.jalvelix.api.connector.StoreException;

public class ItemStoreException extends StoreException {

	private final IItem _item;

	public ItemStoreException(IItem item, String message) {
		super(message);
		this._item = item;
	}

	public ItemStoreException(IItem item, String message, Throwable cause) {
		super(message, cause);
		this._item = item;
	}

	public IItem getItem() {
		return this._item;
	}
}
