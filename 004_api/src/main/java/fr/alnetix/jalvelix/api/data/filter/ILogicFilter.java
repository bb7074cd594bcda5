package fr.alnetix.jalvelix.api.data.filter;

/**
 * Encapsulation for lists filtering
 */
public interface ILogicFilter extends IFilter {

}
