package fr.alnetix.jalvelix.api.data;

/**
 * The short fetch overloads in IFetchable pass every value here, so every kind of deferral is
 * allowed by default.
 */
public enum Defer {
	/**
	 * Allow to defer fetching of sources and items from child sources to data
	 * structures lower in the data structure hierarchy.
	 */
	ascending,
	/**
	 * Allow to defer fetching of sources and items from parent sources to data
	 * structures higher in the data structure hierarchy.
	 */
	descending,
	/**
	 * Allow to defer fetching of sources and items from sibling sources (by
	 * relation) to data structures higher in the relation hierarchy.
	 */
	related,
	/**
	 * Allow to defer fetching of large objects of a list to later time.
	 */
	largeObjects,
	arrayData
}
