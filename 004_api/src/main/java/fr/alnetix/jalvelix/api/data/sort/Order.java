package fr.alnetix.jalvelix.api.data.sort;

/**
 * Sort order type
 */
public enum Order {
	/**
	 * Direction of one sort criteria; ISort.orderOf returns null when absent.
	 */
	ASC, DESC;
}
