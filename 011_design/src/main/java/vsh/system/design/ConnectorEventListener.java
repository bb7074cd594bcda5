/*
 * Callback pair notified whenever a connector appears or disappears.
 */
package vsh.system.design;

import java.util.EventListener;

public interface ConnectorEventListener extends EventListener {

    void connectorRegistered(ConnectorEvent event);

    void connectorUnregistered(ConnectorEvent event);

}
