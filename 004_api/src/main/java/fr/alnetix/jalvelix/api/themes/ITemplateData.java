package fr.alnetix.jalvelix.api.themes;

import java.util.Set;

/**
 * Named data context that is filled before a template merge. createHash and createList register
 * their containers under the key as well as returning them. The put, remove and size methods act
 * on that same key set.
 */
public interface ITemplateData
{
	/**
	 * Gets an expando for this context.
	 * <br>Creation of new data item is determined by a {@link System#identityHashCode(Object)} of supplied {@code key}.
	 * @param key Key for fetching.
	 * @return Data expando.
	 */
	Object get( String key );

	/**
	 * Collects indexation key currently stored in this context.
	 * @return set of indexation keys.
	 */
	Set<String> keys();
	
	/**
	 * Demarshalls a data into this context.
	 * @param key Key of this data.
	 * @param data Marshalled data. 
	 */
	void put( String key, Object data );
	
	/**
	 * Creates then add new hash map into this context.
	 * @param key Key of this map.
	 * @return HashMap instance.
	 */
	<K,V> ITemplateHash<K,V> createHash( String key );
	
	/**
	 * Creates then add new list into this context.
	 * @param key Key of this list.
	 * @param item Initial items.
	 * @return List instance.
	 */
	<V> ITemplateList<V> createList( String key, @SuppressWarnings( "unchecked" ) V ... item );
	
	/**
	 * Drops the data descriptor from this context if existed.
	 * @param key Key of target data.
	 */
	void remove( String key );

	/**
	 * Gets the number of stored items into this context.
	 * @return Number of items.
	 */
	int size();
}
