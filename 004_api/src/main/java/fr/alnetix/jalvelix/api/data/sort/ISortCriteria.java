package fr.alnetix.jalvelix.api.data.sort;

import fr.alnetix.jalvelix.api.data.ICell;

/**
 * A single sort criteria
 */
public interface ISortCriteria {

	/**
	 * @return the sort criteria cell
	 */
	ICell getCell();


	/**
	 * @return the sort criteria order by
	 */
	Order getOrder();


	/**
	 * @return the automatic index in the {@link ISort#getCriteria() sort criteria }
	 */
	int getIndex();


}
