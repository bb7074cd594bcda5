package fr.alnetix.jalvelix.api;

/**
 * Interface use to describe an asynchronous Task.
 */
public interface IAsyncTask extends Runnable {
	@Override
	void run();
	
	/**
	 * Same signature as Future.cancel, so a Future-backed task can implement it directly.
	 */
	boolean cancel(boolean mayInterruptIfRunning);
	
	boolean isCancelled();
	
	boolean isDone();
}
