/*
 * Stands for an item with no cells and no data: it never reports a change and refuses any
 * structural edit with StructureException.
 */
package vsh.system.connector.remote;

import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.IData;
import fr.alnetix.jalvelix.api.data.IItem;
import fr.alnetix.jalvelix.api.data.IKey;
import fr.alnetix.jalvelix.api.data.StructureException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import vsh.system.connector.PlatformConnector;

/**
 * Empty structure data item implementation.
 */
public final
class RemoteItem implements IItem
{
	/**
	 * Every accessor here returns null, false or an empty collection. The item has no connector,
	 * source, ticket, key or data of its own.
	 */
	@Override
	public PlatformConnector getConnector()
	{
		return null;
	}//---

	@Override
	public RemoteSource getSource()
	{
		return null;
	}//---

	public ITicket getTicket()
	{
		return null;
	}//---

	public boolean isModified()
	{
		return false;
	}//---

	public IKey getKey()
	{
		return null;
	}//---

	public IData getDataFor (final ICell cell)
	{
		return null;
	}//---

	public List<IData> getData()
	{
		// The data list is empty and immutable, so getData, getDataFor and iterator all agree that
		// there is nothing in this item.
		return Collections.emptyList();
	}//---

	public SortedSet<ICell> getCells()
	{
		// All cells are the fixed cells, and both sets are empty, so no extra cells can ever
		// appear.
		return getFixedCells();
	}//---

	public SortedSet<ICell> getFixedCells()
	{
		return Collections.emptySortedSet();
	}//---

	public SortedSet<ICell> getExtraCells()
	{
		return Collections.emptySortedSet();
	}//---

	public IData addCell (final ICell cell)
			throws StructureException
	{
		// Cell sets that are always empty cannot change, so adding or removing a cell fails, with
		// this item named in the exception.
		throw new StructureException (this, "Cannot add a cell to this item.");
	}//---

	public void removeCell (final ICell cell)
			throws StructureException
	{
		throw new StructureException (this, "Cannot remove a cell from this item.");
	}//---

	public Iterator<IData> iterator()
	{
		// Going through getData makes a for-each loop over this item run zero times.
		return getData().iterator();
	}//---
}
