/*
 * Cache that holds nothing: execute always returns null, so every request goes to the network.
 * cache returns its argument unchanged, isCached is always false, and invalidate does nothing.
 */
package vsh.system.connector;

public final class NullCache
    implements INetworkCache
{
    @Override
    public INetworkResponse execute(INetworkRequest networkRequest)
    {
        return null;
    }

    @Override
    public INetworkResponse cache(INetworkResponse networkResponse)
    {
        return networkResponse;
    }

    @Override
    public boolean isCached(INetworkResponse rs)
    {
        return false;
    }

    @Override
    public void invalidate(String... uri)
    {
    }

    @Override
    public String toString()
    {
        return "NullCache";
    }
}
