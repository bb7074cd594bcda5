/*
 * A time-of-day cell value whose value is an Integer, also readable and settable as an int
 * millisecond count, with ITimeStructure fields.
 */
package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IData;
import fr.alnetix.jalvelix.api.data.time.ITimeStructure;

public interface ITimeData extends IData<ITimeType>, ITimeStructure {


	 @Override
	 Integer getValue();

	 int getMsecTimeValue();
	 
	 void setMsecTimeValue(int millisecondValue);

}
