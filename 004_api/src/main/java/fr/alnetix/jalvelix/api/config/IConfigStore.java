/*
 * Config unit that can be persisted by calling store, with an option to store automatically.
 */
package fr.alnetix.jalvelix.api.config;

public interface IConfigStore extends IConfigUnit {

	public void store() throws ConfigException;

	public boolean isAutoStoreEnabled();

	public void setAutoStoreEnabled(boolean enabled) throws ConfigException;

}
