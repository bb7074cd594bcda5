/*
 * A fetchable combination of sources with an Intersection kind. on() narrows it by a pair of
 * cells, and it lists its relationships, master source and targets.
 */
package fr.alnetix.jalvelix.api.data;

import java.util.List;

public interface IIntersection extends IFetchable {

	public Intersection getType();

	public String getName();

	public IIntersection on(final ICell leftJoin, final ICell rightJoin);

	public List<IRelationship> getRelationships();

	public ISource getMasterSource();

	public IFetchable getIntersectionSource();

	public List<IFetchable> getIntersectionTargets();
}
