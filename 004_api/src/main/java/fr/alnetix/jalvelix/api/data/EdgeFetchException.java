/*
 * A fetch failure that carries the edge involved. Both constructors store the edge without
 * checking it, so getEdge may return null.
 */
package fr.alnetix.jalvelix.api.data;

import fr.alnetix.jalvelix.api.connector.FetchException;

public class EdgeFetchException extends FetchException {

	private final IEdge _edge;

	public EdgeFetchException(IEdge edge, String message) {
        super(message);
        this._edge = edge;
    }

    public EdgeFetchException(IEdge edge, String message, Throwable cause) {
        super(message, cause);
        this._edge = edge;
    }

    public IEdge getEdge() {
        return this._edge;
    }
}
