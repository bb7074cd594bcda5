/*
 * A decimal cell value narrowed to BigDecimal; its precision and scale come from IDecimalType.
 */
package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IData;

import java.math.BigDecimal;

public interface IDecimalData extends IData<IDecimalType> {


	@Override
	BigDecimal getValue();

}
