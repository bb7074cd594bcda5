package fr.alnetix.jalvelix.api;

import java.util.EventObject;

/**
 * Object that represents an event raised from a Framework component.
 */
public class Event<C extends IEventContext> extends EventObject {
	/**
	 * Event topic prefix.
	 */
	public static final String EVENT_TOPIC_PREFIX = "jalvelix";

	/**
	 * The event context data.
	 */
	private final C _eventContext;

	/**
	 * Constructor
	 * @param  source The object on which the Event occurred; must not be null
	 * @param  eventContext the event context data; must not be null
	 * @throws IllegalArgumentException if source or eventContext is null
	 */
	public Event(final Object source, final C eventContext) {
		// EventObject's constructor rejects a null source with IllegalArgumentException, so only
		// the context needs checking here.
		super(source);
		// This check can only come after super(), so a null source is reported before a null
		// context.
		if(eventContext == null) {
			throw new IllegalArgumentException("eventContext"); //$NON-NLS-1$
		}
		
		this._eventContext = eventContext;
	}
	
	/**
	 * Retrieve the event context.
	 * @return the event context
	 */
	public C getContext() {
		return this._eventContext;
	}
	
	@Override
	public String toString() {
		// Only the context is printed; the source does not appear in the text.
		return String.format("Event[%s]",  this._eventContext);
	}
}
