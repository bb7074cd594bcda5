/*
 * Describes one file event on a config resource for listeners: the resource, its FileEventType,
 * whether the event is complete, and an optional CRC-32 that matchesCrc32 compares. ready checks
 * the wait and stall bounds and returns an IAsyncTask. When run, that task polls the file size
 * every 100 ms and returns once the size has stayed the same for longer than the stall time, the
 * wait runs out, the file disappears, or the task is interrupted or cancelled. The task runs at
 * most once and keeps a weak reference to its thread so cancel can interrupt it.
 */
package vsh.system.config;

import fr.alnetix.jalvelix.api.IAsyncTask;
import fr.alnetix.jalvelix.api.config.IConfigResource;
import fr.alnetix.jalvelix.api.config.IConfigResourceEventContext;
import fr.alnetix.jalvelix.api.fs.FileEventType;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * {@link IConfigResourceEventContext} implementation.
 * 
 * @see IConfigResourceEventContext
 */
public final class ConfigResourceEventContext implements IConfigResourceEventContext {
    
    /**
     * Upper bounds that ready accepts: 10 minutes for the overall wait and 1 minute for the stall.
     */
    static final long MAX_WAIT_DURATION = TimeUnit.MINUTES.toMillis(10L);
    static final long MAX_STALL_DURATION = TimeUnit.MINUTES.toMillis(1L);
    
    private final ProxyConfigService _service;
    
    private final ProxyConfigResource _resource;
    private final FileEventType _eventType;
    private boolean _complete;
    private final long _crc32Value;
    private final boolean _crc32Computed;
    
    ConfigResourceEventContext(final ProxyConfigService service, final ProxyConfigResource resource, final FileEventType eventType, final boolean complete, final long crc32Value, final boolean crc32Computed) {
        _service = service;
        
        _resource = resource;
        
        _eventType = eventType;
        _complete = complete;
        
        _crc32Computed = crc32Computed;
        // The stored value is forced to 0 when no CRC was computed, and matchesCrc32 also requires
        // _crc32Computed, so passing 0 never matches a checksum that was not computed.
        _crc32Value = crc32Computed ? crc32Value : 0L;
    }
    
    @Override
    public String toString() {
        return String.format("Event<IConfigResourceEventContext>[resource:=\"%s\";type:=%s;event:=%s]",
                _resource._name, _resource._type, _eventType);
    }
    
    // ----------------------- IConfigResourceEventContext ---
    
    @Override
    public FileEventType getFileEventType() {
        return _eventType;
    }
    
    @Override
    public IConfigResource getConfigResource() {
        return _resource;
    }
    
    @Override
    public boolean isComplete() {
        return _complete;
    }
    
    public boolean matchesCrc32(final long crc32) {
        return _crc32Computed && _crc32Value == crc32;
    }
    
    // ----------------------- Support ---
    
    private void checkDuration(final long duration, final long lbound, final long ubound, final String label) {
        // Both bounds are inclusive: for the wait, 1 and 600000 ms pass while 0 fails.
        if (duration >= lbound && duration <= ubound) {
            return;
        }
        
        throw new IllegalArgumentException(String.format("Expected maximum %4$s duration in range [%2$sms..%3$sms], was: %1$s",
                duration, lbound, ubound, label));
    }
    
    /**
     * Returns -1 instead of throwing when the size cannot be read; task treats a negative size as
     * a file it cannot monitor.
     */
    private static long sizeOf(final Path path) {
        try {
            return Files.size(path);
        } catch (@SuppressWarnings("unused") final IOException e) {
            return -1L; // cannot read
        }
    }
    
    @Override
    public IAsyncTask ready(final long maxStallMsec, final long maxWaitMsec) throws IOException {
        
        // Fails fast if the resource is missing at call time; the returned task still checks that
        // the file exists on every poll.
        if (!_resource.exists()) {
            throw new IOException("Cannot read from resource, not found: " + _resource._path.getFileName());
        }
        
        checkDuration(maxWaitMsec, 1L, MAX_WAIT_DURATION, "wait");
        checkDuration(maxStallMsec, 0L, MAX_STALL_DURATION, "stall");
        // The stall must fit inside the wait: a stall of 2000 with a wait of 1000 is rejected,
        // while a stall of 0 with a wait of 1 is accepted.
        if (maxStallMsec > maxWaitMsec) {
            throw new IllegalArgumentException(String.format("Stall duration (%1$sms) cannot be greater than wait duration (%2$s).",
                    maxStallMsec, maxWaitMsec));
        }
        
        return new IAsyncTask() {
            
            private volatile boolean _taskDone = false;
            private volatile boolean _taskCancelled = false;
            
            private volatile WeakReference<Thread> _taskThreadRef = null;
            
            @Override
            public String toString() {
                return String.format("JalveLix:Async:ResourceStabilizer:%s:%s", _resource._type, _service.deriveConfigName(_resource._name));
            }
            
            @Override
            public void run() {
                // The first run claims the task by recording its thread under the monitor; any
                // later or concurrent run, or a run after cancel, returns at once.
                synchronized (this) {
                    if (_taskCancelled || _taskThreadRef != null) {
                        return;
                    }
                    _taskThreadRef = new WeakReference<>(Thread.currentThread());
                }
                try {
                    task();
                } finally {
                    // Marks the task done and drops the thread reference even if task throws, so a
                    // later cancel returns false.
                    _taskDone = true;
                    _taskThreadRef = null;
                }
            }
            
            @Override
            public boolean cancel(final boolean mayInterruptIfRunning) {
                if (_taskDone) {
                    return false;
                }
                
                final WeakReference<Thread> threadRef = _taskThreadRef;
                final Thread threadObj = threadRef != null ? threadRef.get() : null;
                
                if (!mayInterruptIfRunning && (threadObj != null)) {
                    return false;
                }
                
                _taskDone = true;
                _taskCancelled = true;
                
                if (threadObj != null) {
                    if (threadObj.isAlive()) {
                        threadObj.interrupt();
                    }
                }
                
                return _taskCancelled;
            }
            
            @Override
            public boolean isCancelled() {
                return _taskCancelled;
            }
            
            @Override
            public boolean isDone() {
                return _taskDone;
            }
            
            // ---
            
            private void task() {
                // The deadline is fixed at the start: with maxWaitMsec 5000, polling stops about 5
                // s later whatever the file does.
                final long t1 = System.currentTimeMillis();
                final long t2 = t1 + maxWaitMsec;
                
                // Clears any leftover interrupt flag so it does not end the loop on its first
                // check.
                if (Thread.currentThread().isInterrupted()) {
                    Thread.interrupted();
                }
                
                final Logger log = _service.getSystemLogger();
                
                final Path file = _resource._path.toAbsolutePath();
                final String shortPath = _service.toShortPath(file.toString());
                
                long size = sizeOf(file);
                if (size < 0L) {
                    if (log != null) {
                        log.warn("Cannot monitor file stability, size was {} for: {}", size, shortPath);
                    }
                    return;
                }
                
                // Both times start at t1. With maxStallMsec 0 and no size change at the first poll
                // 100 ms later, currentTime - 0 > t1, so the loop ends at once as stable.
                long timeOfChange = t1, currentTime = t1;
                // Thread.interrupted both tests and clears the flag, so an interrupt from cancel
                // ends the loop.
                while (currentTime < t2 && !Thread.interrupted() && !_taskCancelled) {
                    try {
                        Thread.sleep(100L);
                    } catch (@SuppressWarnings("unused") final InterruptedException e) {
                        Thread.interrupted();
                        if (log != null) {
                            log.warn("Cannot monitor file stability, thread interrupted: {}", shortPath);
                        }
                        return; // stop here
                    }
                    
                    // existence check
                    if (!Files.exists(file)) {
                        if (log != null) {
                            log.warn("Cannot monitor file stability, not a file: {}", shortPath);
                        }
                        break;
                    }
                    
                    // size check
                    currentTime = System.currentTimeMillis();
                    final long newSize = sizeOf(file);
                    
                    // size changed => track the last time the size of the file changed
                    if (newSize != size) {
                        size = newSize;
                        timeOfChange = currentTime;
                        continue;
                    }
                    
                    // not grown, but not unchanged for long enough yet
                    if (currentTime - maxStallMsec <= timeOfChange) {
                        continue;
                    }
                    
                    // no more growing => we deem it stable
                    if (log != null && log.isTraceEnabled()) {
                        log.trace("File size unchanged after {}ms, apparently stable: {}", (currentTime - timeOfChange), shortPath);
                    }
                    break;
                }
            }
        };
    }
}
