/*
 * A named, typed value on an edge that can be read and written, with a flag telling whether it is
 * scalar.
 */
package fr.alnetix.jalvelix.api.data;

import fr.alnetix.jalvelix.api.locale.ITranslated;

public interface IEdgeProperty<T extends IType> extends ITranslated {

	public IEdge getEdge();

	public String getName();

	public T getType();

	public boolean isScalar();

	public Object getValue();

	public void setValue(Object value);
}
