package fr.alnetix.jalvelix.api;

/**
 * Interface that describes an Event Context of a Framework component. An Event Context is a snapshot 
 * of information about the object at the moment the event was triggered.
 */
public interface IEventContext {
}
