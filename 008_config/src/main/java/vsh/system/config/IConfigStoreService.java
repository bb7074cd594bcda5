package vsh.system.config;

/**
 * Provides runtime methods for interacting with active configuration stores.
 */
public interface IConfigStoreService
{
  /**
   * Writes pending changes of configuration stores to persistent storage
   * (disk).
   * 
   * @return Returns <code>true</code> if one or more configuration files were
   * updated.
   */
  boolean tryStoreUpdate();

  /**
   * Disposes any resources which are no longer needed.
   */
  void dispose();
}
