/*
 * A plugin that produces a per-user display label for data in the cells it accepts.
 */
package fr.alnetix.jalvelix.api.data;

import fr.alnetix.jalvelix.api.PluginService;
import fr.alnetix.jalvelix.api.auth.IUser;

@PluginService
public interface ILabelProvider {

	public boolean isProviderFor(ICell cell);

	public String getLabelFor(IData data, IUser user);
}
