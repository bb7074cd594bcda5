package vsh.system.config;

/**
 * IConfigStore notification callback.
 */
@FunctionalInterface
public interface ConfigStoreNotificationCallback {
    
    /**
     * Called when a config store has been unlocked.
     * 
     * @param contextLabel informational context label
     */
    public void configStoreUnlocked(String contextLabel);
}
