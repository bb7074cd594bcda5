package fr.alnetix.jalvelix.api.data.time;

/**
 * Encapsulation for all data types that may hold time value/range
 */
public interface ITimeStructure {

	/**
	 *
	 * @return the hour
	 */
	int getHour();

	/**
	 *
	 * @param hour
	 */
	void setHour(int hour);

	/**
	 *
	 * @return the minute
	 */
	int getMinute();

	/**
	 *
	 * @param minute
	 */
	void setMinute(int minute);

	/**
	 *
	 * @return the second
	 */
	int getSecond();

	/**
	 *
	 * @param second
	 */
	void setSecond(int second);

	/**
	 *
	 * @return the milli-seconds fraction of the second
	 */
	int getMilliSecond();

	/**
	 *
	 * @param milliSecond
	 */
	void setMilliSecond(int milliSecond);

}
