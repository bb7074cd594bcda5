package vsh.system.connector;

import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.connector.IPlatformAuthnService;
import fr.alnetix.jalvelix.api.connector.IPlatformConnector;
import fr.alnetix.jalvelix.api.data.IIntersection;
import fr.alnetix.jalvelix.api.data.ISource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.management.JMException;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.slf4j.Logger;

/**
 * Connector to one remote platform end-point. It owns its network driver, its directory and its
 * inventory; the inventory is fetched lazily and kept until it expires or an update is requested.
 */
public final class PlatformConnector
    implements IPlatformConnector,
    Comparable<PlatformConnector>
{
    public static final Version MIN_PLATFORM_VERSION = new Version(6, 0, 0);

    private final PlatformService _platformService;

    private final ConnectorEndPoint _endPoint;

    private final UUID _attachId;

    private volatile boolean _disposed;

    private JmxPlatformConnector _jmxPlatformConnector;

    // HTTP engine
    private final NetworkDriver _driver;

    // dynamic inventory
    private volatile Inventory _inventory;

    private final PlatformDirectory _directory;

    /**
     * A failed JMX registration is only logged; the connector still works without an MBean.
     */
    PlatformConnector(PlatformService platformService, ConnectorEndPoint endPoint,
        UUID attachId)
    {
        assert null != platformService : "required platformService";
        assert null != endPoint : "required endPoint";
        assert null != attachId : "required attachId";

        _disposed = false;
        _platformService = platformService;
        _endPoint = endPoint;
        _attachId = attachId;

        _driver = new NetworkDriver(platformService, endPoint, true);
        _inventory = null;
        _directory = new PlatformDirectory(this);

        try
        {
            _jmxPlatformConnector = new JmxPlatformConnector(this);
        }
        catch (JMException e) {
            platformService.getLogger().error("Failed to register JMX MBean for PlatformConnector, due to " + e);
        }
    }

    /**
     * Only the first call does any work. If unregistering the MBean fails, the reference is kept
     * and the error logged, and the driver is disposed anyway.
     */
    void dispose()
    {
        if (_disposed) {
            return;
        }
        _disposed = true;

        JmxPlatformConnector jmxPlatformConnector = _jmxPlatformConnector;
        if (jmxPlatformConnector != null)
        {
            try
            {
                jmxPlatformConnector.tryStopService();
                _jmxPlatformConnector = null;
            }
            catch (JMException e) {
                _platformService.getLogger().error("Failed to unregister JMX MBean for PlatformConnector, due to " + e);
            }
        }

        _driver.dispose();
    }

    boolean isDisposed()
    {
        return _disposed;
    }

    ConnectorEndPoint toEndPoint()
    {
        return _endPoint;
    }

    public PlatformService getPlatformService()
    {
        return _platformService;
    }

    NetworkDriver getConnectorDriver()
    {
        return _driver;
    }

    void runMaintenance()
    {
        _driver.runMaintenance();
    }

    /**
     * Exports a descriptor of this {@link PlatformConnector} to the specified stream.
     * 
     * @throws FileNotFoundException
     *         If the stream is null
     * @throws IOException
     *         If the descriptor cannot be created or written
     */
    public void exportConnector(OutputStream stream)
        throws IOException
    {
        // A null stream is reported as FileNotFoundException rather than NullPointerException.
        if (null == stream) {
            throw new FileNotFoundException("Non-null stream required.");
        }

        ConnectorDescriptor descriptor;
        // Runtime failures while building the descriptor are rethrown as IOException, with the
        // cause kept.
        try
        {
            descriptor = new ConnectorDescriptor(this);
        }
        catch (RuntimeException e) {
            throw new IOException("Cannot create export descriptor: " + e.getMessage(),
                e);
        }

        descriptor.export(stream);
    }

    public Version getPlatformVersion()
    {
        return _driver.getVersion();
    }

    @Override
    public PlatformDirectory getDirectoryService()
    {
        return _directory;
    }

    /**
     * Tests whether the specified ticket identifies this platform.
     * <p>
     * This method does not perform authentication.
     * 
     * @param ticket
     *        the ticket to check (required)
     * @return true if the ticket is accepted, false otherwise
     * @throws NullPointerException
     *         if <code>ticket</code> is null
     */

    public boolean canAccept(ITicket ticket)
    {
        Objects.requireNonNull(ticket, "ticket");

        // check that ticket identifies the platform
        return _directory.isPlatformTicket(ticket);
    }

    public IPlatformAuthnService getAuthenticationService()
    {
        return _directory.getAuthnService();
    }

    /**
     * Gets the network source that matches the specified attach identifier.
     * 
     * @param attachId
     *        the identifier to look for
     * @return the source, or <code>null</code> if not found
     * @throws NullPointerException
     *         if <code>attachId</code> is null
     */

    public ISource getSource(UUID attachId)
    {
        if (null == attachId) {
            throw new NullPointerException("attachId");
        }

        // Each call goes through getSources(), which may fetch the inventory over the network. The
        // first source with a matching attach id wins.
        for (ISource source : getSources()) {
            if (attachId.equals(source.getAttachId())) {
                return source;
            }
        }

        return null;
    }

    /**
     * Always returns null.
     */
    public IIntersection getIntersection(UUID attachId)
    {
        return null;
    }

    public Iterator<ISource> iterator()
    {
        return getSources().iterator();
    }

    /**
     * Gets the network sources available for call from this end-point.
     * 
     * @return the sources found in the current inventory, or an empty list if none
     */

    public List<ISource> getSources()
    {
        // Returns an empty list when no inventory was ever loaded, e.g. when the first fetch
        // failed.
        final Inventory inventory = getInventory();
        return (inventory != null ? inventory.getRemoteSources() : Collections
            .<ISource> emptyList());
    }

    Inventory currentInventory()
    {
        return _inventory;
    }

    /**
     * Marks the held inventory so the next getInventory() skips the conditional request and
     * refetches in full. The directory is flagged too.
     */
    void updateRequired()
    {
        final Inventory inventory = _inventory;
        if (inventory != null) {
            inventory.setUpdatedRequired(true);
        }

        _directory.updateRequired();
    }

    /**
     * Returns the held inventory while it is fresh and not flagged. Otherwise the inventory is
     * fetched: conditionally, with If-Modified-Since and X-If-Inventory-Version, when it has
     * merely expired; unconditionally when there is none or an update is required. On an I/O
     * failure the old inventory, possibly null, is returned.
     */
    Inventory getInventory()
    {
        Inventory inventory = _inventory;

        final boolean expired = (inventory != null && inventory.isExpired());
        final boolean updateRequired =
            (inventory != null && inventory.isUpdatedRequired());

        if (inventory != null && !updateRequired && !expired) {
            // inventory has not expired and no update is required
            return inventory;
        }

        // fetch the inventory from the remote platform

        final PlatformService ps = _platformService;
        final NetworkDriver driver = _driver;
        final Logger log = ps.getLogger();
        final boolean debug = log.isDebugEnabled();
        final boolean trace = (debug && log.isTraceEnabled());

        INetworkRequest rq = null;
        INetworkResponse rs = null;
        JsonResponseAdapter jsonRsAdapter = null;
        try
        {
            rq = driver.newGet("/inventory");

            // Revision headers are only sent for an expired, unflagged inventory.
            if (inventory != null && !updateRequired && expired)
            {
                // check validity of current inventory with revision headers
                long lastModified = inventory.getLastModified();
                rq.setIfModifiedSince(lastModified);
                rq.setHeader("X-If-Inventory-Version",
                    Long.toString(inventory.getVersion()));
            }

            rs = driver.createJsonRequestAdapter(rq, true).execute();

            NetworkDriver.requireStatusIn(rs, HttpStatus.SC_OK, HttpStatus.SC_NOT_MODIFIED);
            final int statusCode = rs.getStatusCode();
            // Expires is required for both 200 and 304; the 304 branch uses it to extend validity.
            final long expires = NetworkDriver.requireDateHeader(rs, HttpHeaders.EXPIRES).getTime();

            if (HttpStatus.SC_NOT_MODIFIED == statusCode)
            {
                // Without an inventory, no revision headers were sent, so a 304 here is treated as
                // an error.
                if (inventory == null) {
                    throw new IOException(String.format(
                        "Unexpected %d status code from %s", statusCode, rq.getUri()));
                }

                // extend validity of current inventory
                inventory.extendValidity(expires);
            }
            else
            {
                assert HttpStatus.SC_OK == rs.getStatusCode() : "unexpected HTTP " +
                    rs.getStatusCode();

                long inventoryVersion =
                    NetworkDriver.requireLongHeader(rs, "X-Inventory-Version");
                long lastModified =
                    NetworkDriver.requireDateHeader(rs, HttpHeaders.LAST_MODIFIED)
                        .getTime();

                jsonRsAdapter = driver.createJsonResponseAdapter(rs);
                final JsonNode jsonInventory = jsonRsAdapter.read();

                inventory = new Inventory(this, inventoryVersion, lastModified,
                    expires, jsonRsAdapter.isDataFormatBinary(), jsonInventory);

                // _inventory is read again here because another caller may have installed one
                // after this call began. canReplace decides whether the new one wins, and the new
                // inventory is returned either way.
                if (inventory.canReplace(_inventory))
                {
                    _inventory = inventory;
                    if (trace) {
                        log.trace(String.format(
                            "Updated inventory {%s} (last modified: %tFT%<tT, expires: %tFT%<tT).",
                            _attachId, lastModified, expires));
                    }

                    // The user cache is cleared only when the held inventory actually changed.
                    _directory.invalidateUserCache();
                }
            }
        }
        catch (final IOException e)
        {
            final String msg =
                "Call failed to \"/inventory\", due to " + e;
            // The full stack trace is logged only at trace level.
            if (trace) {
                log.error(msg, e);
            }
            else {
                log.error(msg);
            }

            // no more recent inventory could be fetched, drop the update requirement
            if (inventory != null && inventory.isUpdatedRequired())
            {
                if (debug) {
                    log.debug("Inventory update was required, but no more recent version was available. Discarding update requirement.");
                }
                inventory.setUpdatedRequired(false);
            }
            // The finally block still runs, closing the adapter and releasing the request and
            // response.
            return inventory;
        }
        finally
        {
            // The adapter is closed before the driver releases the response.
            ConnectorIO.close(jsonRsAdapter); // release buffer (if any)
            driver.close(rq, rs);
        }

        return inventory;
    }

    @Override
    public IPlatformDirectoryAuthzService getAuthorizationService()
    {
        return _directory.getAuthzService();
    }

    /**
     * Returns the attach identifier of this connector.
     * 
     * @return the attach identifier
     */

    public UUID getAttachId()
    {
        return _attachId;
    }

    /**
     * Returns the version of the bundle of the platform service.
     * 
     * @return the version, or null if unknown
     */

    public Version getAttachVersion()
    {
        // Returns null when the platform service has no BundleContext.
        BundleContext bundleContext = _platformService.getBundleContext();
        return (bundleContext != null ? bundleContext.getBundle().getVersion() : null);
    }

    /**
     * Gets the protocol of the connector end-point.
     * 
     * @return the protocol
     */

    @Override
    public String getProtocol()
    {
        return _endPoint.getProtocol();
    }

    /**
     * Gets the host name of the connector end-point.
     * 
     * @return the host name
     */

    @Override
    public String getHostName()
    {
        return _endPoint.getHostName();
    }

    /**
     * Gets the host port of the connector end-point.
     * 
     * @return the host port
     */

    @Override
    public int getHostPort()
    {
        return _endPoint.getHostPort();
    }

    /**
     * Gets the base path of the connector end-point.
     * 
     * @return the base path
     */

    @Override
    public String getBasePath()
    {
        return _endPoint.getBasePath();
    }

    /**
     * Orders by end-point string, then by attach id. A null argument sorts first, since any
     * connector compares greater.
     */
    @Override
    public int compareTo(final PlatformConnector o)
    {
        if (o == this) {
            // same instance
            return 0;
        }
        else if (o == null) {
            return +1;
        }

        // compare end-points
        // 1. compare string representation (collation order)
        int result = toString().compareTo(o.toString());
        if (result == 0)
        {
            /*
             * 2. compare attach identifiers
             */
            result = _attachId.compareTo(o._attachId);
        }
        return result;
    }

    /**
     * Hashes only the end-point. Equal connectors share it because equals also requires equal
     * end-points.
     */
    @Override
    public int hashCode()
    {
        return _endPoint.hashCode();
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this) {
            return true;
        }
        else if (!(obj instanceof PlatformConnector)) {
            return false;
        }

        final PlatformConnector x = (PlatformConnector) obj;
        // Equal only when the end-points are equal and compareTo also matches the end-point string
        // and the attach id.
        return _endPoint.equals(x._endPoint) && 0 == compareTo(x);
    }

    /**
     * Uses {@link ConnectorEndPoint#toString()} as string representation.
     */
    @Override
    public String toString()
    {
        return _endPoint.toString();
    }
}
