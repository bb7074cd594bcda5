package vsh.system.connector;

/**
 * A remote object kept in memory after it was fetched, valid until its expiry time; a later
 * response for the same object extends that validity.
 */
public interface ICachedResource {

	boolean isExpired();

	long getExpiryTime();

	void extendValidity(INetworkResponse response);
}
