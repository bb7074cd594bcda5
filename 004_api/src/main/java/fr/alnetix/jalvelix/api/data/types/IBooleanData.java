package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IData;

public interface IBooleanData extends IData<IBooleanType> {


	/**
	 * The boxed value may be null; getBooleanValue maps null to false.
	 */
	@Override
	Boolean getValue();
	 
	 /**
	  * Avoid runtime exception and outputs false if current value is null
	  * @return 
	  */
	 boolean getBooleanValue();


	 /**
	  * Avoid runtime exception
	  */
	 void setBooleanValue(boolean booleanValue);


}
