package fr.alnetix.jalvelix.api.design;

/**
 * A dashboard design presents to logged users a set of authorized list pages.
 */
public interface IDashboardDesign extends IThemedDesign {
}
