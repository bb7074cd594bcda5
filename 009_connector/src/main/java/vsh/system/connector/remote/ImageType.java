/*
 * Defines the image cell type of a remote structure. It has no settings, so both constructors only
 * pass the inventory and container to RemoteType, and the JSON one ignores its node.
 */
package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.types.IImageType;

import vsh.system.connector.Inventory;

/**
 * ImageType definition.
 */
public final class ImageType extends RemoteType 
						implements IImageType {

	/**
	 * Also the value that toString returns.
	 */
	public final static String INVENTORY_TYPE = "ImageType";

	ImageType(final Inventory inventory,
			final ICellStructure container,
			final ObjectNode json) {
		super(inventory, container);
		// json not used
	}

	ImageType(final Inventory inventory,
			final ICellStructure container) {
		super(inventory, container);
	}

	@Override
	public String toString() {
		return INVENTORY_TYPE;
	}
}
