package fr.alnetix.jalvelix.api.config;

import fr.alnetix.jalvelix.api.IEventContext;

/**
 * Context type carried by configurationUnlocked events in IConfigServiceEventListener.
 */
public interface IConfigServiceEventContext extends IEventContext {

  /**
   * The config service for the context.
   *
   * @return The config service.
   */
  public IConfigService getConfigService();
}
