/*
 * Mirrors IConjunction for the "any" side: every criteria method of ILogicCriteria is narrowed to
 * return IDisjunction. A chain begun from IFilterBuilder.any() therefore keeps its disjunction
 * type across each added criterion. The remaining builder methods are inherited unchanged.
 */
package fr.alnetix.jalvelix.api.data.filter;

import java.util.Collection;

/**
 * Disjunction means that any criteria may correspond
 */
public interface IDisjunction extends ILogicCriteria {

	/**
	 * A covariant override with an unchanged contract, so chained calls such as
	 * any().eq(...).isNull(...) still return IDisjunction.
	 */
	@Override
	IDisjunction eq(String cellId, Object value);

	@Override
	IDisjunction eq(String cellId, String value, boolean ignoreCase);

	@Override
	IDisjunction notEq(String cellId, Object value);

	@Override
	IDisjunction notEq(String cellId, String value, boolean ignoreCase);

	@Override
	IDisjunction like(String cellId, String pattern);

	@Override
	IDisjunction like(String cellId, String pattern, boolean ignoreCase);

	@Override
	IDisjunction between(String cellId, Object min, Object max);

	@Override
	IDisjunction isNull(String cellId);

	@Override
	IDisjunction notNull(String cellId);

	/**
	 * A single Collection argument selects the Collection overload below, not this varargs form.
	 */
	@Override
	IDisjunction in(String cellId, Object... value);

	@Override
	IDisjunction in(String cellId, Collection<?> value);

	@Override
	IDisjunction notIn(String cellId, Collection<?> values);

	@Override
	IDisjunction notIn(String cellId, Object... values);

	@Override
	IDisjunction le(String cellId, Object value);

	@Override
	IDisjunction lt(String cellId, Object value);

	@Override
	IDisjunction ge(String cellId, Object value);

	@Override
	IDisjunction gt(String cellId, Object value);

}
