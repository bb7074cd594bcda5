/*
 * An item of an array data set that can reach back to both its containing structure and its owning
 * set.
 */
package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IDataStructure;

/**
 * A special collection type 
 */
public interface IArrayItem extends IDataStructure {

	public IDataStructure getArrayContainer();
	
	public IArrayData getArrayDataSet();
	

	
}
