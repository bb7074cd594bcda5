/*
 * Holds a list design's page item count: the constructor reads it from the JSON node
 * "pageItemCount" or defaults to 50, and both paths share setPageItemCount's validation. Before
 * the design context is initialized, setPageItemCount only stores the field. Afterwards it also
 * writes the JSON node, under the context's write lock, and signals the design change.
 */
package vsh.system.design;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.config.ConfigException;
import fr.alnetix.jalvelix.api.design.IListDesign;

import java.util.ConcurrentModificationException;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;

public final class ListDesign extends AbstractDataDesign implements IListDesign {

	/** A {@link ListDesign} node name indicating the number of items in a page. */
	public static final String NODE_PAGE_ITEM_COUNT = "pageItemCount";

	private int _pageItemCount;

	/**
	 * Constructor.
	 * @param designContext the linked {@link DesignContext}
	 * @param json the source {@link ObjectNode}
	 * @throws ConfigException if parameters are invalid
	 */
	ListDesign(final DesignContext designContext, final ObjectNode json) throws ConfigException {
		super(designContext, json);
		// A missing or JSON-null node falls back to 50; present values must be JSON ints, so "20"
		// or 2.5 fail here.
		final JsonNode ndPageItemCount = this._json.get(NODE_PAGE_ITEM_COUNT);
		if (ndPageItemCount != null && !ndPageItemCount.isNull()) {
			if (!ndPageItemCount.isInt()) {
				throw new ConfigException(String.format("Invalid \"%s\": %s", NODE_PAGE_ITEM_COUNT, ndPageItemCount));
			}
			final int pageItemCount = ndPageItemCount.asInt();
			// Range failures from the setter, such as 0 or -3, are rethrown as ConfigException
			// with the original as cause.
			try {
				this.setPageItemCount(pageItemCount);
			} catch (final RuntimeException e) {
				throw new ConfigException(String.format("Invalid \"%s\" value: %s",
						NODE_PAGE_ITEM_COUNT, pageItemCount), e);
			}
		} else {
			this._pageItemCount = 50;
		}
	}

	@Override
	public String toString() {
		return String.format("%s[%s:=\"%s\";%s:=%s;%s:=%s]",
				IListDesign.class.getSimpleName(),
				"designName", this.getDesignName(),
				"attachId", this.getAttachId(),
				"masterSource", this.getMasterSourceId());
	}

	public int getPageItemCount() {
		return this._pageItemCount;
	}

	public void setPageItemCount(final int pageItemCount) throws ConcurrentModificationException {
		if (pageItemCount < 1) {
			throw new IllegalArgumentException("Parameter \"pageItemCount\" must not be less than 1, was " + pageItemCount);
		}
		// Setting the current value again returns before any locking, JSON write or change
		// notification.
		if (pageItemCount == this._pageItemCount) {
			return;
		}
		// Late config initialization context support: the value is only kept until then
		if (!this._designContext.isInitialized()) {
			this._pageItemCount = pageItemCount;
			return;
		}
		final Logger log = this._designContext._designService.getLogger();
		// The write lock covers the whole update, and the finally block releases it even when
		// checkObsolete or modified throws.
		final Lock lock = this._designContext.designReadWriteLock().writeLock();
		lock.lock();
		try {
			this._designContext.designChanged();
			this._json.put(NODE_PAGE_ITEM_COUNT, pageItemCount);
			this.checkObsolete();
			this._pageItemCount = pageItemCount;
			this.modified();
			if (log.isDebugEnabled()) {
				log.debug(String.format("Design %s (%s): set page item count: %s", this.getAttachId(), this.getDesignName(), pageItemCount));
			}
		} finally {
			lock.unlock();
		}
	}

}
