/*
 * Describes an integer cell type, built either from a JSON definition or from explicit values. On
 * top of what AbstractNumberType keeps, it records a precision and an int32 flag. Both
 * constructors assign these two fields and then call checkDefinition, so no instance can exist
 * with a negative precision.
 */
package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.types.IIntegerType;

import vsh.system.connector.Inventory;
import vsh.system.connector.JsonIO;

public final
class IntegerType extends AbstractNumberType implements IIntegerType
{
	public static final String INVENTORY_TYPE = "IntegerType";

	IntegerType (
			final Inventory inventory, final ICellStructure container,
			final ObjectNode jsonData)
	{
		super (inventory, container, jsonData);

		// The base constructor reads the common number settings first; only the integer-specific
		// values are read here.
		_precision = JsonIO.readInt (jsonData, "precision");
		_int32 = JsonIO.readBoolean (jsonData, "int32");
		checkDefinition();
	}//---

	@Override
	public String toString()
	{
		return INVENTORY_TYPE;
	}//---

	IntegerType (
			final Inventory inventory, final ICellStructure container,
			final boolean isUnsigned, final int precision, final boolean int32)
	{
		super (inventory, container, isUnsigned);

		_precision = precision;
		_int32 = int32;
		checkDefinition();
	}//---

	/**
	 * Zero passes, so a JSON precision of 0 is accepted, while -1 makes construction throw
	 * IllegalArgumentException.
	 */
	private void checkDefinition()
	{
		if (_precision < 0)
			throw new IllegalArgumentException (IntegerType.class.getSimpleName()
					+ ": precision must be >= 0, was: " + _precision);
	}//---

	public int getPrecision()
	{
		return _precision;
	}//---

	public boolean isInt32()
	{
		return _int32;
	}//---

	private final int _precision;
	private final boolean _int32;
}
