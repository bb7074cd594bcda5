package fr.alnetix.jalvelix.api.config;

import fr.alnetix.jalvelix.api.IEventContext;

/**
 * Context type carried by configurationChanged events; gives the store involved.
 */
public interface IConfigStoreEventContext extends IEventContext {

  /**
   * The config store for the context.
   *
   * @return The store.
   */
  public IConfigStore getConfigStore();
}
