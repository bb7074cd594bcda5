/*
 * A relation cell value that resolves either to the referenced item or to the referenced edge,
 * each of which may throw its own fetch exception. It can also expose the raw composite source
 * values as an untyped list.
 */
package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.EdgeFetchException;
import fr.alnetix.jalvelix.api.data.IData;
import fr.alnetix.jalvelix.api.data.IEdge;
import fr.alnetix.jalvelix.api.data.IItem;
import fr.alnetix.jalvelix.api.data.ItemFetchException;

import java.util.List;

public interface IRelationData extends IData<IRelationType> {

	
	IItem toItem() throws ItemFetchException;
	
	
	IEdge toEdge() throws EdgeFetchException;

	
	List<?> getCompositeSourceValues();
	
}
