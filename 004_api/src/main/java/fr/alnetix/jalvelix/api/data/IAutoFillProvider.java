/*
 * A plugin that supplies candidate values for data in the cells it claims, and names the cells
 * that restrict those values.
 */
package fr.alnetix.jalvelix.api.data;

import fr.alnetix.jalvelix.api.PluginService;
import fr.alnetix.jalvelix.api.auth.IUser;

import java.util.List;

@PluginService
public interface IAutoFillProvider {

	public boolean isProviderFor(ICell cell);

	public List<ICell> getRestrictingCellsFor(ICell cell);

	public List<?> getValuesFor(IData data, IUser user);

}
