/*
 * A cell structure that also exposes its owning platform connector and two cell lists: key cells
 * and identity cells.
 */
package vsh.system.connector;

import fr.alnetix.jalvelix.api.connector.IPlatformConnector;
import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.ICellStructure;

import java.util.List;

public interface IPlatformConnectorCellStructure extends ICellStructure {

	IPlatformConnector getPlatformConnector();

	List<ICell> getKeyCells();

	List<ICell> getIdentityCells();
}
