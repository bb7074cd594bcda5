/*
 * A date cell value, exposed as a java.util.Date or as a millisecond count that can also be set.
 */
package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IData;

import java.util.Date;

public interface IDateData extends IData<IDateType> {


	 @Override
	 Date getValue();

	 long getMsecDateValue();
	 
	 void setMsecDateValue(long millisecondValue);

}
