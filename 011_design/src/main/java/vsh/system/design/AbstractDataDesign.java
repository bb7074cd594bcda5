/*
 * Themed design with an optional master data source, stored in its JSON under "masterSource" as a
 * child node keyed by the source's attach id. The constructor and setMasterSource both parse that
 * node through readMasterSource into a cached attribute, which getMasterSourceId answers from.
 * setMasterSource rewrites the JSON while holding the design context's write lock, then re-parses
 * it and marks the design modified.
 */
package vsh.system.design;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.config.ConfigException;
import fr.alnetix.jalvelix.api.data.ISource;
import fr.alnetix.jalvelix.api.design.IDataDesign;

import java.util.ConcurrentModificationException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;

public abstract class AbstractDataDesign
	extends AbstractThemedDesign
	implements IDataDesign
{

	public static final String NODE_MASTER_SOURCE = "masterSource";

	/**
	 * Parsed form of the masterSource node; it may be null, which getMasterSourceId reports as a
	 * null id.
	 */
	private AttachableAttribute _masterSourceConfig;

	protected AbstractDataDesign(DesignContext designContext, ObjectNode json)
	{
		super(designContext, json);

		this.readMasterSource();
	}

	private void readMasterSource()
		throws ConfigException
	{
		_masterSourceConfig = this.readDesignAttribute(NODE_MASTER_SOURCE, AttachableAttribute.FACTORY);
	}

	/**
	 * @see fr.alnetix.jalvelix.api.design.IDataDesign#getMasterSourceId()
	 */
	@Override
	public final UUID getMasterSourceId()
	{
		// Read once into a local so the null check and the getAttachId call use the same
		// reference.
		AttachableAttribute attribute = _masterSourceConfig;

		return attribute != null ? attribute.getAttachId() : null;
	}

	public final void setMasterSource(ISource source)
		throws ConcurrentModificationException
	{
		UUID attachId = (source != null ? source.getAttachId() : null);

		// Setting the source already in place, or null when there is none, returns here without
		// locking, logging or marking the design modified.
		if(Objects.equals(this.getMasterSourceId(), attachId))
			return;

		/* Changes are ignored until the design context is initialized. */
		if(!_designContext.isInitialized())
			return;

		Logger log = _designContext._designService.getLogger();

		// Write side of the context's read-write lock; the finally block releases it even when a
		// step below throws.
		Lock lock = _designContext.designReadWriteLock().writeLock();

		lock.lock();

		try
		{
			_designContext.designChanged();

			ObjectNode masterSourceNode = DesignFactory.with(_json, NODE_MASTER_SOURCE);

			if(attachId != null)
			{
				// Clearing before adding leaves exactly one child, so the node only ever names a
				// single source.
				masterSourceNode.removeAll();

				// For a source with attach id X, masterSource ends up holding only the child X,
				// which then receives what mixinAttachVersion writes for that source.
				ObjectNode sourceNode = DesignFactory.with(masterSourceNode, attachId.toString()).removeAll();

				DesignFactory.mixinAttachVersion(sourceNode, source);
			}
			else
			{
				/* Clear the whole `masterSource` node. */
				masterSourceNode.removeAll();
			}

			this.checkObsolete();

			/* Re-read the master source configuration. */
			this.readMasterSource();

			// Mark modified:
			this.modified();

			/* Log debug. */
			if(log.isDebugEnabled())
				log.debug(String.format("Design %s (%s): set master source: %s %s",
							this.getAttachId(), this.getDesignName(),
							attachId,
							(source != null ? '(' + source.getSourceName() + ')' : "")
							));
		}
		finally
		{
			lock.unlock();
		}
	}
}
