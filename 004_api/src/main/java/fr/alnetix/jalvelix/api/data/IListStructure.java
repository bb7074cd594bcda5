/*
 * Supplies builders for filters, sorts and ranges. Its defaults build a range from two bounds and
 * a sort that applies one order to several cells.
 */
package fr.alnetix.jalvelix.api.data;

import fr.alnetix.jalvelix.api.data.filter.IFilterBuilder;
import fr.alnetix.jalvelix.api.data.sort.ISort;
import fr.alnetix.jalvelix.api.data.sort.ISortBuilder;
import fr.alnetix.jalvelix.api.data.sort.Order;
import fr.alnetix.jalvelix.api.data.views.IRange;
import fr.alnetix.jalvelix.api.data.views.IRangeBuilder;

public interface IListStructure {

	public IFilterBuilder buildFilter();

	public ISortBuilder buildSort();

	public IRangeBuilder buildRange();

	default IRange createRange(final long first, final long last) throws IllegalArgumentException {
		// Bounds checking is left to the builder's setRange, which may throw
		// IllegalArgumentException.
		return this.buildRange().setRange(first, last).toRange();
	}

	default ISort createSort(final Order order, final ICell... cells) throws IllegalArgumentException {
		// Null or empty cells throw before any builder is made. Otherwise each cell is added in
		// argument order with the same order value, so cells a and b sort by a, then b.
		if (cells == null || cells.length == 0)
			throw new IllegalArgumentException("Cannot define sort without specifying cells.");

		final ISortBuilder builder = this.buildSort();
		for (final ICell cell : cells) {
			builder.add(order, cell);
		}
		return builder.toSort();
	}
}
