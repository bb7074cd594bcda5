package vsh.system.connector.remote;

import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.IData;
import fr.alnetix.jalvelix.api.data.IDataStructure;
import fr.alnetix.jalvelix.api.data.IType;

import java.util.List;
import java.util.Objects;

/**
 * A base implementation for a structure data.
 * <p>
 * Instances of this class are mutable on the value of cell ({@link #getValue() getValue}, {@link #setValue setValue},
 * and {@link #isNull() isNull}).
 * <p>
 * It keeps the following fields:
 * <ul>
 * <li>The container of the data ({@code container})
 * <li>The cell of the data ({@code cell})
 * <li>Cell value properties ({@code visible}, {@code readOnly}, {@code required})
 * <li>Cell value ({@code value})
 * <li>Modified flag ({@code modified})
 * </ul>
 * <p>
 * The {@link #setModified(boolean) setModified} method allows setting the state of the data as modified.
 * <p>
 * @param <T> The type of the data cell.
 */
public class RemoteData<T extends IType> implements IData<T>
{
	/**
	 * Container and cell must be non-null. The initial value, null included, does not count as a
	 * modification.
	 */
	public
	RemoteData (final IDataStructure container, final ICell cell,
			final boolean visible, final boolean readOnly, final boolean required, final Object value)
	{
		_container = Objects.requireNonNull (container, "container");
		_cell = Objects.requireNonNull (cell, "cell");
		_visible = visible;
		_readOnly = readOnly;
		_required = required;
		_value = value;
		_modified = false;
	}//---

	@Override
	public String toString()
	{
		return Objects.toString (_value);
	}//---

	public final IDataStructure getContainer()
	{
		return _container;
	}//---

	public final ICell getCell()
	{
		return _cell;
	}//---

	/**
	 * Unchecked cast: if T does not match the cell's actual type, a ClassCastException appears
	 * where the caller uses the result.
	 */
	@SuppressWarnings ("unchecked")
	public final T getType()
	{
		return (T) _cell.getType();
	}//---

	/**
	 * Only a null value counts; the visible, read-only and required flags play no part.
	 */
	public boolean isNull()
	{
		return (_value == null);
	}//---

	@Override
	public Object getValue()
	{
		return _value;
	}//---

	/**
	 * Every call marks the data modified, even when the new value equals the old one. Only
	 * setModified clears the flag.
	 */
	public void setValue (final Object value)
	{
		_value = value;
		_modified = true;
	}//---

	public List<?> getAutoFillValues (final IUser forUser)
	{
		return null;
	}//---

	public final boolean isModified()
	{
		return _modified;
	}//---

	protected final void setModified (final boolean modified)
	{
		_modified = modified;
	}//---

	public final boolean isVisible()
	{
		return _visible;
	}//---

	public final boolean isReadOnly()
	{
		return _readOnly;
	}//---

	public final boolean isRequired()
	{
		return _required;
	}//---

	private final IDataStructure _container;
	private final ICell _cell;
	private final boolean _visible;
	private final boolean _readOnly;
	private final boolean _required;
	private Object _value;
	private boolean _modified;
}
