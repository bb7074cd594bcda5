/*
 * A record of a source: a secured data structure that knows its source, its connector, the ticket
 * it belongs to and whether it was modified.
 */
package fr.alnetix.jalvelix.api.data;

import fr.alnetix.jalvelix.api.auth.ISecure;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.connector.IConnector;

public interface IItem extends IDataStructure, ISecure {

	public ISource getSource();

	public IConnector getConnector();

	public boolean isModified();

	public ITicket getTicket();
}
