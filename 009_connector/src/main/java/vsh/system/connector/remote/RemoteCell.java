/*
 * Models one cell of a remote cell structure, read from JSON: its ID, name, position index, flags,
 * localized labels and the IDs of its constraint cells, plus a type supplied by the caller.
 * Constraint IDs are resolved against the container on the first call to getConstraintCells; after
 * that the ID list is dropped and the resolved list is kept. Auto-fill and label providers are
 * looked up on every call, from the ranked services of the PlatformService reached through the
 * container's connector. Cells are ordered by index, then by ID, then by name.
 */
package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.activation.IRankedService;
import fr.alnetix.jalvelix.api.data.IAutoFillProvider;
import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.ILabelProvider;
import fr.alnetix.jalvelix.api.data.IType;
import fr.alnetix.jalvelix.api.locale.ILocalized;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

import vsh.system.connector.IPlatformConnectorCellStructure;
import vsh.system.connector.Inventory;
import vsh.system.connector.InventoryItem;
import vsh.system.connector.JsonIO;
import vsh.system.connector.PlatformConnector;
import vsh.system.connector.PlatformService;

public final
class RemoteCell extends InventoryItem implements ICell, Comparable<ICell>
{
	/**
	 * The JSON node names are package-visible so that other classes here can read or write the
	 * same keys.
	 */
	static final String NODE_CONSTRAINTS = "constraints";
	static final String NODE_GENERATED = "generated";
	static final String NODE_SEARCHABLE = "searchable";
	static final String NODE_SORTABLE = "sortable";

	RemoteCell (
			final Inventory inventory, final IPlatformConnectorCellStructure container, final IType type,
			final ObjectNode jsonData, final int index)
	{
		super (inventory);

		final boolean useBinaryFormat = inventory.isDataFormatBinary();

		_container = container;
		// The ID is read in binary or text form, depending on the inventory's data format.
		_id = JsonIO.readUuid (jsonData, useBinaryFormat, "id");
		_name = JsonIO.readText (jsonData, "name");
		_type = type;
		_index = index;
		// These checks run only when assertions are enabled; otherwise a null container or type is
		// stored as is.
		assert (null != _container) : ICellStructure.class.getSimpleName();
		assert (null != _type) : IType.class.getSimpleName();

		_constraintCellIds = JsonIO.readUuidArray (jsonData, NODE_CONSTRAINTS, useBinaryFormat);
		// An empty ID list is turned into null, so getConstraintCells treats a cell with no
		// constraints the same as one already resolved and builds no list.
		if ((_constraintCellIds != null) && _constraintCellIds.isEmpty())
			_constraintCellIds = null;
		_constraintCells = null;
		_generated = JsonIO.readBoolean (jsonData, NODE_GENERATED);
		_searchable = JsonIO.readBoolean (jsonData, NODE_SEARCHABLE);
		_sortable = JsonIO.readBoolean (jsonData, NODE_SORTABLE);
		_localText = JsonIO.readLocalText (inventory, jsonData, "labels");
	}//---

	@Override
	public String toString()
	{
		// The capacity 43 covers "ICell:", the 36-character UUID and a colon; the type text and
		// the name then grow the builder as needed.
		final StringBuilder sb = new StringBuilder (43 + _name.length());
		sb.append (ICell.class.getSimpleName());
		sb.append (':');
		sb.append (Objects.toString (_id));
		sb.append (':');
		sb.append (Objects.toString (_type));
		sb.append (':');
		sb.append (Objects.toString (_name));
		return sb.toString();
	}//---

	@Override
	public boolean equals (final Object obj)
	{
		if (obj == this)
			return true;
		else if (! (obj instanceof RemoteCell))
			return false;
		final RemoteCell x = (RemoteCell) obj;
		// Equality needs the same ID, name and inventory; hashCode uses only the ID, so equal
		// cells always share a hash.
		return (_id.equals (x._id) && _name.equals (x._name) && this.inventory.equals (x.inventory));
	}//---

	@Override
	public int hashCode()
	{
		return _id.hashCode();
	}//---

	@Override
	public int compareTo (final ICell o)
	{
		// For two RemoteCells, the index decides first: indexes 2 and 5 give a negative result
		// whatever the names. ICells of other classes are compared by name alone.
		if ((this == o) || Objects.equals (this, o))
			return 0;
		int result = 0;
		if (o instanceof RemoteCell)
		{
			final RemoteCell x = (RemoteCell) o;
			result = Integer.compare (_index, x._index);
			if (result == 0)
				result = _id.compareTo (x._id);
		}
		if (result == 0)
			result = _name.compareTo (o.getName());
		return result;
	}//---

	@Override
	public UUID getId()
	{
		return _id;
	}//---

	@Override
	public String getName()
	{
		return _name;
	}//---

	public ICellStructure getContainer()
	{
		return _container;
	}//---

	@Override
	public IType getType()
	{
		return _type;
	}//---

	public boolean isGenerated()
	{
		return _generated;
	}//---

	public boolean isSearchable()
	{
		return _searchable;
	}//---

	public boolean isSortable()
	{
		return _sortable;
	}//---

	public List<ICell> getConstraintCells()
	{
		// if null, the constraint cells have already been resolved (or there are none)
		List<UUID> constraintCellIds = _constraintCellIds;
		if (constraintCellIds == null)
			return (_constraintCells != null? _constraintCells : Collections.emptyList());

		// Resolve the constraint cell IDs against the cells of the container, once
		final List<ICell> constraintCells = new ArrayList<> (constraintCellIds.size());
		for (final UUID id : constraintCellIds)
		{
			final ICell c = _container.getCell (id);
			// IDs the container cannot find are logged and skipped, and duplicates are dropped:
			// IDs [a, b, a] with b unknown give [a].
			if (c == null)
			{
				final Logger log = inventory.getConnector().getPlatformService().getLogger();
				log.warn ("Cannot resolve constraint cell ID: " + id);
			}
			else if (! constraintCells.contains (c))
				constraintCells.add (c);
		}

		// No need to lock: _constraintCells assignment is atomic
		_constraintCells = Collections.unmodifiableList (constraintCells);
		// The volatile ID field is cleared only after the list is stored, so a thread that reads
		// null IDs also sees the stored list.
		_constraintCellIds = null;
		return _constraintCells;
	}//---

	public IAutoFillProvider getAutoFillProvider()
	{
		// The cast requires the container's connector to be a PlatformConnector; any other class
		// throws ClassCastException.
		final PlatformConnector c = (PlatformConnector) _container.getPlatformConnector();
		final PlatformService ps = c.getPlatformService();
		final List<IRankedService<IAutoFillProvider>> rankedServices = ps.getRankedAutoFillProviders();
		// Providers are asked in the ranked list's order, and the first one that claims this cell
		// wins; if none claims it, the result is null.
		for (final IRankedService<IAutoFillProvider> rs : rankedServices)
		{
			final IAutoFillProvider provider = rs.getService();
			if (provider.isProviderFor (this))
				return provider;
		}
		return null;
	}//---

	public ILabelProvider getLabelProvider()
	{
		// Same ranked search as getAutoFillProvider, but over the label providers.
		final PlatformConnector c = (PlatformConnector) _container.getPlatformConnector();
		final PlatformService ps = c.getPlatformService();
		final List<IRankedService<ILabelProvider>> rankedServices = ps.getRankedLabelProviders();
		for (final IRankedService<ILabelProvider> rs : rankedServices)
		{
			final ILabelProvider provider = rs.getService();
			if (provider.isProviderFor (this))
				return provider;
		}
		return null;
	}//---

	public Set<Locale> getTextLocales()
	{
		// The locales are the keys of the labels map read at construction.
		return _localText.keySet();
	}//---

	public String getLocalText (final Locale locale)
	{
		// Ignore the given locale if null
		return (locale != null? _localText.get (locale) : null);
	}//---

	public String getLocalText (final ILocalized localizedObject)
	{
		// Ignore the given object if null
		return (localizedObject != null? getLocalText (localizedObject.getLocale()) : null);
	}//---

	/**
	 * With no locale, the text falls back to the cell's name.
	 */
	public String getGlobalText()
	{
		return _name;
	}//---

	private final IPlatformConnectorCellStructure _container;
	private final UUID _id;
	private final String _name;
	private final IType _type;
	private final int _index;
	private volatile List<UUID> _constraintCellIds;
	private List<ICell> _constraintCells;
	private final boolean _generated;
	private final boolean _searchable;
	private final boolean _sortable;
	private final Map<Locale, String> _localText;
}
