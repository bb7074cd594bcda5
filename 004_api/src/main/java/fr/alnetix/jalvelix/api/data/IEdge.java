/*
 * A link from a source data entry to a target data entry that holds named, typed properties,
 * created one type at a time and deleted by one or more names.
 */
package fr.alnetix.jalvelix.api.data;

import java.util.List;

public interface IEdge extends Iterable<IEdgeProperty> {

	public IData getEdgeSource();

	public IData getEdgeTarget();

	public List<IEdgeProperty> getProperties();

	public <T extends IType> IEdgeProperty<T> createProperty(String propertyName, T type);

	public void deleteProperty(String... name);
}
