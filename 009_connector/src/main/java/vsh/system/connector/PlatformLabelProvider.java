/*
 * Supplies display labels for relation cells of remote structures. isProviderFor accepts only a
 * RemoteCell whose type is an IRelationType, and getLabelFor renders the relation target's value
 * as text.
 */
package vsh.system.connector;

import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.IData;
import fr.alnetix.jalvelix.api.data.ILabelProvider;
import fr.alnetix.jalvelix.api.data.types.IRelationType;

import java.util.Objects;

import vsh.system.connector.remote.RemoteCell;

public final class PlatformLabelProvider implements ILabelProvider {
	private final PlatformService _ps;
	
	PlatformLabelProvider(final PlatformService ps) {
		_ps = ps;
	}

	@Override
	public String toString() {
		return "PlatformLabelProvider";
	}
	
	@Override
	public boolean isProviderFor(final ICell forRelCell) {
		// Both checks must hold, so a RemoteCell of any non-relation type is refused.
		return forRelCell instanceof RemoteCell
				&& forRelCell.getType() instanceof IRelationType;
	}
	
	public String getLabelFor(final IData forRelTarget,
			final IUser forUser) {
		// Objects.toString turns a null value into the text "null", so a label string is always
		// returned.
		return Objects.toString(forRelTarget.getValue());
	}
}
