/*
 * Abstract base for writable config units that tracks which property names are pending insert,
 * update or delete since the last reload or store. ConfigUnit reports edits through propertyAdded,
 * propertyChanged and propertyRemoved, which sort each name against a snapshot of the names
 * present at the last reload or store. Subclasses implement store, read the pending lists, and
 * call notifyStore after a successful write to reset them. All state is guarded by the read/write
 * lock from getLock, and the public setters call store at once when auto-store is on.
 */
package vsh.system.config;

import fr.alnetix.jalvelix.api.config.ConfigException;
import fr.alnetix.jalvelix.api.config.IConfigStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Lock;

/**
 * Base class for implementing {@link IConfigStore} components.
 * <p>
 * Tracks pending property inserts, updates and deletes until the next
 * {@link #store()} call, which is triggered automatically on modification when
 * {@linkplain #setAutoStoreEnabled(boolean) automatic storage} is enabled.
 * 
 * @see IConfigStore
 */
public abstract class ConfigStore extends ConfigUnit implements IConfigStore {
    
    protected ConfigStore() {}
    
    @Override
    public abstract void store() throws ConfigException;
    
    protected abstract void dispose(boolean disposing);
    
    // -----------------------
    
    private volatile boolean _autoStoreEnabled = false;
    
    /**
     * Names changed since the last reload or store; the contains checks below keep each name at
     * most once in each list.
     */
    private final List<String> _pendingInserts = new ArrayList<>(16);
    private final List<String> _pendingUpdates = new ArrayList<>(16);
    private final List<String> _pendingDeletes = new ArrayList<>(16);
    
    /**
     * Snapshot of the names that existed at the last reload or store. It decides whether an added
     * name counts as an update or an insert, and whether a removed name needs a delete.
     */
    private volatile List<String> _currentPropertyNames = new ArrayList<>(16);
    
    @Override
    protected void notifyReload(final Properties properties) {
        // Holds the write lock around the superclass reload, so the pending lists and the name
        // snapshot are reset in the same step as the new properties.
        final Lock lock = getLock().writeLock();
        lock.lock();
        try {
            super.notifyReload(properties);
            
            // reset state of stored & pending elements
            _pendingInserts.clear();
            _pendingUpdates.clear();
            _pendingDeletes.clear();
            
            _currentPropertyNames.clear();
            // The old list is cleared before a new one replaces it, so views from earlier
            // getStoredPropertyNames calls read as empty afterwards.
            _currentPropertyNames = new ArrayList<>(getPropertyNames());
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public final boolean isAutoStoreEnabled() {
        final Lock lock = getLock().readLock();
        lock.lock();
        try {
            return _autoStoreEnabled;
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public final void setAutoStoreEnabled(final boolean enabled) throws ConfigException {
        final Lock lock = getLock().writeLock();
        lock.lock();
        try {
            if (_autoStoreEnabled == enabled) {
                return;
            }
            
            // Turning auto-store on first flushes anything pending; if store throws, the flag
            // stays off.
            if (enabled && isStorePending()) {
                store();
            }
            
            _autoStoreEnabled = enabled;
        } finally {
            lock.unlock();
        }
    }
    
    // ---
    
    /**
     * Resets the internal store state after a
     * {@link #store() successful store()} call.
     */
    protected final void notifyStore() {
        final Lock lock = getLock().writeLock();
        lock.lock();
        try {
            // reset state of stored & pending elements
            _pendingInserts.clear();
            _pendingUpdates.clear();
            _pendingDeletes.clear();
            
            _currentPropertyNames.clear();
            _currentPropertyNames = new ArrayList<>(getPropertyNames());
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Determines whether there are pending inserts, updates or pending deletes
     * in anticipation of a call to {@link #store()}.
     * 
     * @return boolean result
     */
    protected final boolean isStorePending() {
        final Lock lock = getLock().readLock();
        lock.lock();
        try {
            return _pendingInserts.size() + _pendingUpdates.size() + _pendingDeletes.size() > 0;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Returns an unmodifiable view of the pending property inserts.
     * 
     * @return list of unstored property keys
     */
    protected final List<String> getPendingInserts() {
        final Lock lock = getLock().readLock();
        lock.lock();
        try {
            // The returned views are live: they wrap the internal lists and show later changes
            // even after the lock is released.
            return Collections.unmodifiableList(_pendingInserts);
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Returns an unmodifiable view of the pending property updates.
     * 
     * @return list of unstored property keys
     */
    protected final List<String> getPendingUpdates() {
        final Lock lock = getLock().readLock();
        lock.lock();
        try {
            return Collections.unmodifiableList(_pendingUpdates);
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Returns an unmodifiable view of the pending property deletes.
     * 
     * @return list of unstored property keys
     */
    protected final List<String> getPendingDeletes() {
        final Lock lock = getLock().readLock();
        lock.lock();
        try {
            return Collections.unmodifiableList(_pendingDeletes);
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    protected final List<String> getStoredPropertyNames() {
        final Lock lock = getLock().readLock();
        lock.lock();
        try {
            return Collections.unmodifiableList(_currentPropertyNames);
        } finally {
            lock.unlock();
        }
    }
    
    // ----------------------- ConfigUnit notifications ---
    
    @Override
    protected final void propertyAdded(final String propertyName) {
        final Lock lock = getLock().writeLock();
        lock.lock();
        try {
            // A name present at the last store, for example one deleted and then re-added, is
            // taken off the delete list and recorded as an update; a new name is recorded as an
            // insert, once.
            if (_currentPropertyNames.contains(propertyName)) {
                _pendingDeletes.remove(propertyName);
                propertyChanged(propertyName);
            } else {
                if (!_pendingInserts.contains(propertyName)) {
                    if (_pendingDeletes.contains(propertyName)) {
                        _pendingDeletes.remove(propertyName);
                    }
                    
                    _pendingInserts.add(propertyName);
                }
            }
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    protected final void propertyChanged(final String propertyName) {
        final Lock lock = getLock().writeLock();
        lock.lock();
        try {
            // An update is recorded only for a name not already pending as an insert or update, so
            // an inserted name that changes again stays a single insert.
            if (_pendingUpdates.contains(propertyName)) {
                return;
            }
            if (_pendingInserts.contains(propertyName)) {
                return;
            }
            
            _pendingUpdates.add(propertyName);
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    protected final void propertyRemoved(final String propertyName) {
        final Lock lock = getLock().writeLock();
        lock.lock();
        try {
            // Removing cancels any pending insert or update, and a delete is queued only for names
            // that existed at the last store. For example, adding "a" and then removing it between
            // stores leaves all three lists empty.
            if (_pendingDeletes.contains(propertyName)) {
                return;
            }
            
            if (_pendingInserts.contains(propertyName)) {
                _pendingInserts.remove(propertyName);
            }
            if (_pendingUpdates.contains(propertyName)) {
                _pendingUpdates.remove(propertyName);
            }
            
            if (_currentPropertyNames.contains(propertyName)) {
                // property marked for deletion!
                _pendingDeletes.add(propertyName);
            }
        } finally {
            lock.unlock();
        }
    }
    
    // ----------------------- IConfigStore ---
    
    @Override
    public void removeSequence(final String name) throws ConfigException {
        final Lock lock = getLock().writeLock();
        lock.lock();
        try {
            super.removeSequence(name);
            
            // The write lock is held across both the change and the automatic store, so no other
            // writer can run between them.
            if (_autoStoreEnabled) {
                store();
            }
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public void setString(final String name, final String value) throws ConfigException {
        final Lock lock = getLock().writeLock();
        lock.lock();
        try {
            super.setString(name, value);
            
            if (_autoStoreEnabled) {
                store();
            }
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public void setSequence(final String name, final int startIndex, final Iterable<String> values) throws ConfigException {
        final Lock lock = getLock().writeLock();
        lock.lock();
        try {
            super.setSequence(name, startIndex, values);
            
            if (_autoStoreEnabled) {
                store();
            }
        } finally {
            lock.unlock();
        }
    }
    
    // -----------------------
    
    @Override
    public String toString() {
        // isStorePending takes the read lock while the string is built.
        return new StringBuilder(32)
        
                .append(ConfigStore.class.getSimpleName())
                .append('[')
                
                .append("propertyCount:=").append(getPropertyCount())
                .append(';')
                
                .append("storePending:=").append(isStorePending())
                
                .append(']').toString();
    }
}
