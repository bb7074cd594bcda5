/*
 * One cell's value inside a data structure, typed by T, with read and write access, modified,
 * visible, read-only and required flags, and autofill values for a given user.
 */
package fr.alnetix.jalvelix.api.data;

import fr.alnetix.jalvelix.api.auth.IUser;

import java.util.List;

public interface IData<T extends IType> {

	public IDataStructure getContainer();

	public ICell getCell();

	public T getType();

	public boolean isNull();

	public Object getValue();

	public void setValue(Object value);

	public List<?> getAutoFillValues(IUser forUser);

	public boolean isModified();

	public boolean isVisible();

	public boolean isReadOnly();

	public boolean isRequired();
}
