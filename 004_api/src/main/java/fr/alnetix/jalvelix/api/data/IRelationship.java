/*
 * Pairs a source cell with a target cell inside one intersection.
 */
package fr.alnetix.jalvelix.api.data;

public interface IRelationship {

	public IIntersection getIntersection();

	public ICell getSourceCell();

	public ICell getTargetCell();
}
