/*
 * Auto-fill provider that claims only RemoteCell cells having at least one constraint cell, and
 * reports those constraint cells as the restricting cells. It supplies no values itself:
 * getValuesFor returns null for every target and user.
 */
package vsh.system.connector;

import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.data.IAutoFillProvider;
import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.IData;

import java.util.List;

import vsh.system.connector.remote.RemoteCell;

public final class PlatformAutoFillProvider
    implements IAutoFillProvider
{
    private final PlatformService _ps;

    PlatformAutoFillProvider(PlatformService ps)
    {
        _ps = ps;
    }

    @Override
    public String toString()
    {
        return "PlatformAutoFillProvider";
    }

    @Override
    public boolean isProviderFor(ICell cell)
    {
        if (!(cell instanceof RemoteCell)) {
            return false;
        }

        RemoteCell remoteCell = (RemoteCell) cell;

        final List<ICell> constraintCells = remoteCell.getConstraintCells();

        return !constraintCells.isEmpty();
    }

    /**
     * Returns null, not an empty list, for a cell that is not a RemoteCell; for a RemoteCell it
     * returns the constraint cells even when that list is empty.
     */
    public List<ICell> getRestrictingCellsFor(ICell cell)
    {
        if (!(cell instanceof RemoteCell)) {
            return null;
        }

        RemoteCell remoteCell = (RemoteCell) cell;

        return remoteCell.getConstraintCells();
    }

    public List<?> getValuesFor(IData forTarget, IUser forUser)
    {
        return null;
    }
}
