/*
 * Tracks connectors from two ranked service trackers, one for IPlatformConnector and one for
 * IConnector, and serves them as one merged, de-duplicated list. open must run before
 * getConnectors; otherwise the list build throws IllegalStateException, and it throws again after
 * close. Each tracker callback clears the cached list under _lock and then forwards the connector
 * to the ConnectorEventListener. The next getConnectors call then rebuilds the list. Reads of the
 * cache need no lock because the field is volatile; tracker fields and cache rebuilds are guarded
 * by _lock.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.Event;
import fr.alnetix.jalvelix.api.activation.IRankedService;
import fr.alnetix.jalvelix.api.activation.IRankedServiceEventContext;
import fr.alnetix.jalvelix.api.activation.IRankedServiceEventListener;
import fr.alnetix.jalvelix.api.activation.IRankedServiceTracker;
import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.connector.IConnector;
import fr.alnetix.jalvelix.api.connector.IPlatformConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ConnectorRegistry {

    /**
     * Guards the two tracker fields and every rebuild or invalidation of the cached list.
     */
    private final Object _lock = new Object();
    private final IServiceContext _serviceContext;
    private final ConnectorEventListener _connectorEventListener;
    private IRankedServiceTracker<IPlatformConnector> _platformConnectorTracker;
    private IRankedServiceTracker<IConnector> _connectorTracker;
    /**
     * Cached result of mergedAndSortedConnectors; null means stale. It is volatile so
     * getConnectors can test it without taking _lock.
     */
    private volatile List<? extends IConnector> _mergedAndSorted;

    ConnectorRegistry(IServiceContext serviceContext, ConnectorEventListener connectorEventListener) {
        _serviceContext = Objects.requireNonNull(serviceContext);
        _connectorEventListener = Objects.requireNonNull(connectorEventListener);
        _mergedAndSorted = null;
    }

    /**
     * Called outside _lock, so a listener can call back into getConnectors without holding the
     * registry's lock on entry.
     */
    private void connectorRegistered(IConnector connector) {
        ConnectorEvent evt = new ConnectorEvent(this, connector);
        _connectorEventListener.connectorRegistered(evt);
    }

    private void connectorUnregistered(IConnector connector) {
        ConnectorEvent evt = new ConnectorEvent(this, connector);
        _connectorEventListener.connectorUnregistered(evt);
    }

    /**
     * Both trackers share this listener shape. The cache is cleared before the listener is told,
     * so a listener that calls getConnectors gets a list rebuilt from the trackers rather than the
     * cached one.
     */
    private <C extends IConnector> IRankedServiceTracker<C> createConnectorTracker(Class<C> connectorType) {
        return _serviceContext.createRankedServiceTracker(connectorType, null,
                new IRankedServiceEventListener<C>() {

                    @Override
                    public void serviceAdded(Event<IRankedServiceEventContext<C>> event) {
                        IRankedServiceEventContext<C> eventContext = event.getContext();
                        synchronized (_lock) {
                            _mergedAndSorted = null;
                        }
                        connectorRegistered(eventContext.getRankedService().getService());
                    }

                    @Override
                    public void serviceRemoved(Event<IRankedServiceEventContext<C>> event) {
                        IRankedServiceEventContext<C> eventContext = event.getContext();
                        synchronized (_lock) {
                            _mergedAndSorted = null;
                        }
                        connectorUnregistered(eventContext.getRankedService().getService());
                    }
                });
    }

    /**
     * The assertions demand one open per close; calling open twice without close would replace
     * live trackers when assertions are off.
     */
    void open() {
        synchronized (_lock) {
            assert null == _platformConnectorTracker;
            assert null == _connectorTracker;
            _platformConnectorTracker = createConnectorTracker(IPlatformConnector.class);
            _connectorTracker = createConnectorTracker(IConnector.class);
        }
    }

    /**
     * Trackers are closed and nulled under the lock, so a rebuild cannot see a half-closed pair.
     * After this call getConnectors throws until open runs again.
     */
    void close() {
        synchronized (_lock) {
            if (_platformConnectorTracker != null) {
                _platformConnectorTracker.close();
                _platformConnectorTracker = null;
            }
            if (_connectorTracker != null) {
                _connectorTracker.close();
                _connectorTracker = null;
            }
        }
        _mergedAndSorted = null;
    }

    /**
     * Reads the volatile field once into a local so the null test and the return use the same
     * list. Two threads that both see null each rebuild the list under the lock, one after the
     * other, and each returns an equal list.
     */
    List<? extends IConnector> getConnectors() {
        List<? extends IConnector> mergedAndSorted = _mergedAndSorted;
        if (mergedAndSorted == null) {
            synchronized (_lock) {
                _mergedAndSorted = mergedAndSorted = mergedAndSortedConnectors();
            }
        }
        return mergedAndSorted;
    }

    /**
     * Platform connectors come first in their tracker's order, then every plain connector not
     * already present, compared with equals. For example, platform [P1] and connectors [P1, C1]
     * give [P1, C1]. A service registered under both types therefore appears once, in the platform
     * position.
     */
    private List<? extends IConnector> mergedAndSortedConnectors() {
        IRankedServiceTracker<IPlatformConnector> platformConnectorTracker = _platformConnectorTracker;
        IRankedServiceTracker<IConnector> connectorTracker = _connectorTracker;
        if (platformConnectorTracker != null && connectorTracker != null) {
            List<IRankedService<IPlatformConnector>> rankedPlatformConnectors = platformConnectorTracker.getRankedServices();
            List<IRankedService<IConnector>> rankedConnectors = connectorTracker.getRankedServices();
            // When both trackers are empty, the shared immutable empty list is returned and no
            // array is allocated.
            if (rankedPlatformConnectors.isEmpty() && rankedConnectors.isEmpty()) {
                return Collections.emptyList();
            }
            // The sum of both sizes is an upper bound, since duplicates are skipped.
            ArrayList<IConnector> mergedAndSorted = new ArrayList<>(rankedPlatformConnectors.size() + rankedConnectors.size());
            if (!rankedPlatformConnectors.isEmpty()) {
                for (IRankedService<IPlatformConnector> c : rankedPlatformConnectors) {
                    mergedAndSorted.add(c.getService());
                }
            }
            if (!rankedConnectors.isEmpty()) {
                for (IRankedService<IConnector> c : rankedConnectors) {
                    IConnector service = c.getService();
                    // A linear contains per entry keeps the first occurrence; the lists are
                    // expected to be short.
                    if (!mergedAndSorted.contains(service)) {
                        mergedAndSorted.add(service);
                    }
                }
            }
            // Wrapped read-only because the same instance is cached and handed to every caller
            // until the next invalidation.
            return Collections.unmodifiableList(mergedAndSorted);
        } else {
            throw new IllegalStateException("Connector trackers not initialized");
        }
    }

}
