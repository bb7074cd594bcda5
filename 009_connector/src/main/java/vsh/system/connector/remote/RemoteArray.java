/*
 * Represents a remote array cell structure whose state is read from JSON by AbstractCellStructure.
 * Its identity is the inherited _id together with the owning inventory: equality compares both.
 * The platform connector is reached through that inventory.
 */
package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.connector.IPlatformConnector;
import fr.alnetix.jalvelix.api.data.IKey;

import java.util.Map;
import java.util.UUID;

import vsh.system.connector.IPlatformConnectorCellStructure;
import vsh.system.connector.Inventory;

public final
class RemoteArray extends AbstractCellStructure implements IPlatformConnectorCellStructure
{
	public RemoteArray (final Inventory inventory, final ObjectNode jsonData)
	{
		super (inventory, jsonData);
	}//---

	@Override
	public String toString()
	{
		// Gives "Array:" followed by the UUID's 36 characters, so the initial capacity of 42 fits
		// the whole result.
		return (new StringBuilder (42)).append ("Array:").append (_id).toString();
	}//---

	@Override
	public boolean equals (final Object obj)
	{
		if (obj == this)
			return true;
		else if (! (obj instanceof RemoteArray))
			return false;
		final RemoteArray x = (RemoteArray) obj;
		// Two arrays with the same ID but from different inventories are not equal.
		return (_id.equals (x._id) && (this.inventory.equals (x.inventory)));
	}//---

	public UUID getArrayId()
	{
		return _id;
	}//---

	@Override
	public IPlatformConnector getPlatformConnector()
	{
		return inventory.getConnector();
	}//---

	public IKey createKey (final int intKey)
			throws UnsupportedOperationException
	{
		return null;
	}//---

	public IKey createKey (final Map<String, Object> compositeKeyValue)
			throws IllegalArgumentException
	{
		return null;
	}//---

	/**
	 * String keys are refused for arrays, whereas the integer and map overloads return null
	 * instead of throwing.
	 */
	public IKey createKey (final String stringKey)
			throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException ("This connector does not support String key types for arrays.");
	}//---

}
