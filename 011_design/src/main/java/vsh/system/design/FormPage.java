package vsh.system.design;

import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.connector.FetchException;
import fr.alnetix.jalvelix.api.data.Defer;
import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.IItem;
import fr.alnetix.jalvelix.api.data.IKey;
import fr.alnetix.jalvelix.api.data.ISource;
import fr.alnetix.jalvelix.api.design.IFormContext;
import fr.alnetix.jalvelix.api.design.IFormDesign;
import fr.alnetix.jalvelix.api.design.IFormPage;

import java.util.EnumSet;
import java.util.Objects;

/**
 * Internal implementation of {@link IFormPage}.
 * <p>
 * <b>Restrictions:</b> do not call directly, only provided for automated object creation.
 */
public final class FormPage extends AbstractDataPage implements IFormPage {

	/**
	 * Static because it runs as a super() argument, before the instance exists. A null key throws
	 * NullPointerException; a key whose cell structure is not an ISource throws
	 * IllegalArgumentException.
	 */
	private static ISource sourceOf(final IKey key) {
		final ICellStructure cs = Objects.requireNonNull(key, "key").getCellStructure();
		if (!(cs instanceof ISource)) {
			throw new IllegalArgumentException("key.cellStructure must be an instance of " + ISource.class.getSimpleName());
		}
		return (ISource)cs;
	}

	private static ISource sourceOf(final IItem item) {
		// Both the item and its source must be non-null, checked before the superclass constructor
		// runs.
		return Objects.requireNonNull(Objects.requireNonNull(item, "item").getSource(), "item.source");
	}

	private final IFormDesign _design;
	private final EnumSet<Defer> _defer;
	private final boolean _creating;
	private IKey _key;
	private IItem _item;
	private IFormContext _context = null;
	private boolean _proxyAfterDataItemFetchInvoked;

	/**
	 * Constructor for {@link FormPage} implementing {@link IFormPage}, for an existing item
	 * identified by its key.
	 * <p>
	 * <b>Restrictions:</b> do not call directly, only provided for automated object creation.
	 * @param designService the {@link DesignService} this item is tied to
	 * @param design the {@link IFormDesign} this item is tied to
	 * @param ticket the end-user identity (optional)
	 * @param key the data item's {@link IKey}
	 * @param defer deferred fetches
	 */
	FormPage(final DesignService designService, final IFormDesign design, final ITicket ticket, final IKey key, final EnumSet<Defer> defer) {
		super(designService, design, ticket, sourceOf(key));
		this._design = design;
		this._key = key;
		this._item = null;
		// Only this constructor keeps a defer set; the others leave it null, and getMasterItem
		// then falls back to its default set.
		this._defer = defer;
		this._creating = false;
		this._proxyAfterDataItemFetchInvoked = false;
	}

	/**
	 * Constructor for {@link FormPage} implementing {@link IFormPage}, for an already fetched item.
	 * <p>
	 * <b>Restrictions:</b> do not call directly, only provided for automated object creation.
	 * @param designService the {@link DesignService} this item is tied to
	 * @param design the {@link IFormDesign} this item is tied to
	 * @param ticket the end-user identity (optional)
	 * @param item the data item
	 */
	FormPage(final DesignService designService, final IFormDesign design, final ITicket ticket, final IItem item) {
		super(designService, design, ticket, sourceOf(item));
		this._design = design;
		this._key = Objects.requireNonNull(item.getKey(), "item.key");
		this._item = item;
		this._defer = null;
		this._creating = false;
		this._proxyAfterDataItemFetchInvoked = false;
	}

	/**
	 * Constructor for {@link FormPage} implementing {@link IFormPage}, for an item to create.
	 * <p>
	 * <b>Restrictions:</b> do not call directly, only provided for automated object creation.
	 * @param designService the {@link DesignService} this item is tied to
	 * @param design the {@link IFormDesign} this item is tied to
	 * @param ticket the end-user identity (optional)
	 * @param masterSource the master {@link ISource} of the instance to create
	 */
	FormPage(final DesignService designService, final IFormDesign design, final ITicket ticket, final ISource masterSource) {
		super(designService, design, ticket, masterSource);
		this._design = design;
		this._key = null;
		this._item = null;
		this._defer = null;
		// Create mode: key and item stay null until getMasterKey first asks the master source to
		// create the item.
		this._creating = true;
		this._proxyAfterDataItemFetchInvoked = false;
	}

	@Override
	public String toString() {
		return IFormPage.class.getSimpleName() + '@' + Long.toHexString(System.identityHashCode(this));
	}

	@Override
	public void setPageContext(final IFormContext context) throws IllegalStateException {
		// The context can be set only once; a second call throws even if it passes the same
		// context.
		if (this._context != null) {
			throw new IllegalStateException("Context already set: " + this._context);
		} else {
			this._context = Objects.requireNonNull(context, "context");
		}
	}

	public IFormContext requireContext() {
		if (this._context == null) {
			throw new IllegalStateException(IFormContext.class.getSimpleName() + " not set for this page instance.");
		} else {
			return this._context;
		}
	}

	/**
	 * Create-mode pages cannot be adapted. An equal defer set returns this same page. Otherwise a
	 * new page is built from the key; it refetches and has no context until setPageContext is
	 * called on it.
	 */
	public IFormPage adapt(EnumSet<Defer> defer) {
		if (this._creating) {
			throw new UnsupportedOperationException("Cannot adapt: this form page is to be used to create a new item.");
		}
		// A page built from an item has a null defer set, so any non-null set yields a new page.
		if (Objects.requireNonNull(defer, "defer").equals(this._defer)) {
			return this;
		}
		assert null != this._key : "key";
		return new FormPage(this.getDesignService(), this._design, this.getTicket(), this._key, defer);
	}

	public boolean isCreateForm() {
		return this._creating;
	}

	@Override
	public IKey getMasterKey() {
		// Lazy creation happens on the first call only; later calls return the cached key, so the
		// item is created once per page.
		if (this._creating && this._key == null && this._item == null) {
			final ISource source = this.getMasterSource();
			final ITicket ticket = this.getTicket();
			this._item =  source.createItem(ticket);
			this._key = this._item.getKey();
		}
		assert null != this._key : "key";
		return this._key;
	}

	public IItem getMasterItem() throws FetchException {
		if (this._item == null && !this._creating) {
			if (this._creating) {
				this.getMasterKey();
				assert null != this._item : "item";
			} else {
				final ISource source = this.getMasterSource();
				final ITicket ticket = this.getTicket();
				// With no explicit defer set, large objects and the ascending and descending
				// relations are deferred.
				final EnumSet<Defer> defer = this._defer != null ? this._defer : EnumSet.of(Defer.largeObjects, Defer.ascending, Defer.descending);
				this._item = source.fetchItem(ticket, this._key, defer);
			}
		}
		// The afterDataItemFetch hook runs at most once per page, and never in create mode. The
		// fetched item is already cached, so a missing context throws here but does not cause a
		// refetch on the next call.
		if (this._item != null && !this._creating && !this._proxyAfterDataItemFetchInvoked) {
			final IFormContext context = this.requireContext();
			final IItem processedItem = context.afterDataItemFetch(this._item);
			// A null result from the hook keeps the fetched item.
			if (processedItem != null) {
				this._item = processedItem;
			}
			this._proxyAfterDataItemFetchInvoked = true;
		}
		return this._item;
	}

}
