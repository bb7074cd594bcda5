package fr.alnetix.jalvelix.api.themes;

import java.util.Collection;

/**
 * List container to use within template data.
 * <br /> Models for this interface are added into {@link ITemplateData} to create hidden {@code ArrayList} into template namings contexts.
 * <br /> This interface is highly inspired from templating array implementations.
 */
public interface ITemplateList<V> {

	/**
	 * Number of item into this list.
	 * @return Size of this list.
	 */
	int size();
	
	/**
	 * Gets item stored at supplied index.
	 * @param index position.
	 * @return Stored object if existing, {@code null} otherwise.
	 */
	V item( int index );
	
	/**
	 * Drops the item at supplied index.
	 * @param index position.
	 * @return Removed object if existing, {@code null} otherwise.
	 */
	V remove( int index );
	
	/**
	 * Add supplied objects at the end of this list.
	 * @param item Object items to add.
	 * @return This instance.
	 */
	ITemplateList<V> add( @SuppressWarnings( "unchecked" ) V ... item );
	
	/**
	 * Add supplied objects at the end of this list.
	 * @param items Collection of object items to add.
	 * @return This instance.
	 */
	ITemplateList<V> addAll( Collection<? extends V> items );

}
