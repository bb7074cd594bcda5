package fr.alnetix.jalvelix.api;

import java.util.UUID;

import org.osgi.framework.Version;

/**
 * Adaptation Interface used to identify and version a Framework components.
 */
public interface IAttachable {
	/**
	 * Retrieve the unique ID of the component.
	 * @return the ID.
	 */
	UUID getAttachId();
	
	/**
	 * Retrieve the component's version.
	 * @return the version.
	 */
	Version getAttachVersion();
}
