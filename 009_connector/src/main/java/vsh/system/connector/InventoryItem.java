package vsh.system.connector;

import java.util.Objects;

import org.osgi.framework.Version;

/**
 * Several core models have access to the instance of the current inventory,
 * this class extends them by common methods, that fulfill calling contracts
 * in the entire model package.
 *
 */
public abstract class InventoryItem {

	/**
	 * Each item is bound to one inventory and reports out of date once the connector holds
	 * another.
	 */
	protected final Inventory inventory;

	protected InventoryItem(Inventory inventory) {
		this.inventory = Objects.requireNonNull(inventory, "inventory");
	}

	public final boolean isOutOfDate() {
		return inventory.isUpdatedRequired();
	}

	public final Version getAttachVersion() {
		return inventory.getConnector().getAttachVersion();
	}
}
