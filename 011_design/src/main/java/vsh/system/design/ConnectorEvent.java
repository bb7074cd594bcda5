/*
 * Event object carrying one connector whose registration state changed; the source is the object
 * that raised it.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.connector.IConnector;

import java.util.EventObject;

public final class ConnectorEvent extends EventObject {

    private final IConnector _connector;

    /**
     * Only this package can create events. The connector is checked for null only when assertions
     * are enabled.
     */
    ConnectorEvent(Object source, IConnector connector) {
        super(source);
        assert null != connector : "connector";
        _connector = connector;
    }

    public IConnector getConnector() {
        return _connector;
    }
}
