/*
 * Lets the current thread register one upload progress callback, held through a weak reference so
 * it can be collected while still registered, in which case getObserver returns null.
 */
package vsh.system.http;

import java.lang.ref.WeakReference;

public abstract class FileUploadObserver {
	

	private final static ThreadLocal<WeakReference<FileUploadObserver>> _observer =
		new ThreadLocal<WeakReference<FileUploadObserver>>();
	
	
	protected FileUploadObserver() {
	}

	
	protected abstract void dataRead(long byteCount, long bytesRead, String fileItemName)
	throws HttpUploadException;
	
	static void setObserver(FileUploadObserver callback) {
		
		// Passing null clears the slot, and when assertions are enabled the slot must be cleared
		// before another observer is set.
		if (callback == null) {
			_observer.remove();
			return;
		}
		
		assert(_observer.get() == null) :
			"previous callback not reset: "+getObserver();

		_observer.set(new WeakReference<FileUploadObserver>(callback));
	}
	
	static FileUploadObserver getObserver() {
		
		WeakReference<FileUploadObserver> ref = _observer.get();
		
		return (ref != null) ? ref.get() : null;
	}
}
