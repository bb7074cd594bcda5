package fr.alnetix.jalvelix.api.themes;

import java.util.Map;

/**
 * Hash container to use within template data.
 * <br /> Models for this interface are added into {@link ITemplateData} to create hidden {@code HashMap} into template namings contexts.
 * <br /> This interface is highly inspired from templating hash implementations.
 */
public interface ITemplateHash<K, V> {

	/**
	 * Number of item into this map.
	 * @return Size of this map.
	 */
	int size();
	
	/**
	 * Gets item stored at supplied key.
	 * @param key Key.
	 * @return Stored object if existing, {@code null} otherwise.
	 */
	V item( K key );
	
	/**
	 * Drops mapping keyed by supplied key.
	 * @param key Key.
	 * @return Remoevd object if existing, {@code null} otherwise.
	 */
	V remove( K key );
	
	/**
	 * Puts supplied mapping into this map with specified key and value.
	 * @param key Key.
	 * @param value Value.
	 * @return This instance.
	 */
	ITemplateHash<K, V> put( K key,  V value );
	
	/**
	 * Puts all supplied mapping into this map.
	 * @param map Source map.
	 * @return This instance.
	 */
	ITemplateHash<K, V> putAll( Map<? extends K, ? extends V> map );
}
