package fr.alnetix.jalvelix.api.design;

/**
 * A form design links the master source implicitly using the context ID as the
 * internal source ID.
 */
public interface IFormDesign extends IDataDesign {
}
