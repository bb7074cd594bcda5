/*
 * Contract for a response cache that executes requests, stores and checks responses, and
 * invalidates entries by patterns.
 */
package vsh.system.connector;

public interface INetworkCache {

	String DIRECTIVE_NO_CACHE = "no-cache";
	String DIRECTIVE_NO_STORE = "no-store";

	INetworkResponse execute(INetworkRequest request);

	INetworkResponse cache(INetworkResponse response);

	boolean isCached(INetworkResponse response);

	void invalidate(String... patterns);
}
