/*
 * Wraps the readiness task that IPath.ready returns for a theme pack path, passes cancel,
 * isCancelled and isDone through to it, and records when watching began. Subclasses supply run and
 * call stabilize to execute the wait.
 */
package vsh.system.themes;

import fr.alnetix.jalvelix.api.IAsyncTask;
import fr.alnetix.jalvelix.api.fs.IPath;

public abstract class UnstableThemePack implements IAsyncTask
{
	UnstableThemePack(IPath themePackPath, long maxStallMsec, long maxWaitMsec) {
		_themePackPath = themePackPath;
		// ready is called in the constructor, so the task exists before any thread runs it, and
		// the watching time is taken just after.
		_stabilizer = themePackPath.ready(maxStallMsec, maxWaitMsec);
		_watchingSince = System.currentTimeMillis();
	}
	
	@Override public final String toString() {
		return "UnstableThemePack:" + _themePackPath.getFileBaseName();
	}
	
	public final long getWatchingSince() {
		return _watchingSince;
	}
	
	@Override public final boolean cancel(boolean mayInterruptIfRunning) {
		return _stabilizer.cancel(mayInterruptIfRunning);
	}

	@Override public final boolean isCancelled() {
		return _stabilizer.isCancelled();
	}

	@Override public final boolean isDone() {
		return _stabilizer.isDone();
	}
	
	protected final void stabilize() {
		_stabilizer.run();
	}
	
	private final IPath _themePackPath;
	private final IAsyncTask _stabilizer;
	private final long _watchingSince;
}
