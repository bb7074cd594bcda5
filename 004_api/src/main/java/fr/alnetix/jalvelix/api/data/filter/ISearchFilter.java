/*
 * A filter built from free query text, as returned by IFilterBuilder.search.
 */
package fr.alnetix.jalvelix.api.data.filter;

public interface ISearchFilter extends IFilter {

	String getQueryText();

}
