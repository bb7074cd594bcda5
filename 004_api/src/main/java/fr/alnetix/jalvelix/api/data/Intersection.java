package fr.alnetix.jalvelix.api.data;

/**
 * The join kind passed to IFetchable.intersect and reported by IIntersection.getType. Only INNER,
 * LEFT and RIGHT are described as SQL joins. The remaining kinds are described only by how sources
 * relate to targets.
 */
public enum Intersection {
	/**
	 * Means that each row in source is mapped to zero or many rows in target. This
	 * corresponds to INNER JOIN SQL operation.
	 */
	INNER,
	/**
	 * Means that each row in source must be mapped to one row in target and for
	 * each row in target, there exists many rows in source (that is this is an
	 * LEFT JOIN).
	 */
	LEFT,
	/**
	 * Means that for each source there exists many targets and for each target
	 * there exists one source (that is, this is a RIGHT JOIN).
	 */
	RIGHT,
	/**
	 * Means that there is no relationship between targets and source.
	 */
	DISJOINT,
	/**
	 * Means that all sources are related to all other sources (without constraint
	 * on the cardinality of the relationship).
	 */
	SELF,
	/**
	 * Means that this is a symmetric relationship. We can define an inverse
	 * relationship from target to sources by directly using this relationship.
	 * 
	 * TODO : cell relationships must also be symmetric...
	 * 
	 */
	CROSS,
	/**
	 * TODO: This special relationship is used to construct mixed lists of entities.
	 * It means that all sources and target sample different resources but same
	 * properties on them. For instance, if one source samples products, one targets
	 * samples people, this means that we want to sample both products and people.
	 * The result is the union of products and people. Union cannot easy be
	 * considered as a classical relationship as we need the existence of a
	 * discriminator between products and people.
	 * 
	 * TODO: We may add constraint on what may be the relationship's target.
	 */
	UNION
}
