/*
 * A date-time cell value, read as a Date or a millisecond count. It also carries the hour, minute,
 * second and millisecond fields of ITimeStructure.
 */
package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IData;
import fr.alnetix.jalvelix.api.data.time.ITimeStructure;

import java.util.Date;

public interface IDateTimeData extends IData<IDateTimeType>, ITimeStructure {


	@Override
	Date getValue();
	
	long getMsecDateTimeValue();


	void setMsecDateTimeValue(long millisecondValue);

}
