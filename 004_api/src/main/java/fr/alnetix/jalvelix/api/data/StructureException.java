/*
 * A connector error raised by addCell or removeCell on a data structure. It keeps that structure,
 * which may be null, for callers through getDataStructure.
 */
package fr.alnetix.jalvelix.api.data;

import fr.alnetix.jalvelix.api.connector.ConnectorException;

public class StructureException extends ConnectorException {

	private final IDataStructure _structure;

	public StructureException(IDataStructure structure, String message) {
		super(message);
		this._structure = structure;
	}

	public StructureException(IDataStructure structure, String message, Throwable cause) {
		super(message, cause);
		this._structure = structure;
	}

	public IDataStructure getDataStructure() {
		return this._structure;
	}
}
