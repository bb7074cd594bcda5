/*
 * Narrows each criteria method inherited from ILogicCriteria so that it returns IConjunction
 * rather than ILogicCriteria. Calls can then be chained and the result keeps its conjunction type,
 * and with it its conjunction-only methods. The builder methods toFilter, getContext,
 * getCriteriaCount, conjunction and disjunction are inherited unchanged.
 */
package fr.alnetix.jalvelix.api.data.filter;

import java.util.Collection;

/**
 * Conjunction means that when full criteria should be applied exclusively
 */
public interface IConjunction extends ILogicCriteria {

	/**
	 * A covariant override with the same contract and only a narrower return type, so a chain such
	 * as all().eq(...).gt(...) stays an IConjunction.
	 */
	@Override
	IConjunction eq(String cellId, Object value);

	@Override
	IConjunction eq(String cellId, String value, boolean ignoreCase);

	@Override
	IConjunction notEq(String cellId, Object value);

	@Override
	IConjunction notEq(String cellId, String value, boolean ignoreCase);

	@Override
	IConjunction like(String cellId, String pattern);


	@Override
	IConjunction like(String cellId, String pattern, boolean ignoreCase);

	@Override
	IConjunction between(String cellId, Object min, Object max);

	@Override
	IConjunction isNull(String cellId);

	@Override
	IConjunction notNull(String cellId);

	/**
	 * There are varargs and Collection overloads of in and notIn, and a call passing a single
	 * Collection binds to the Collection form.
	 */
	@Override
	IConjunction in(String cellId, Object... values);

	@Override
	IConjunction notIn(String cellId, Collection<?> values);

	@Override
	IConjunction notIn(String cellId, Object... values);

	@Override
	IConjunction in(String cellId, Collection<?> values);

	@Override
	IConjunction le(String cellId, Object value);

	@Override
	IConjunction lt(String cellId, Object value);

	@Override
	IConjunction ge(String cellId, Object value);

	@Override
	IConjunction gt(String cellId, Object value);

}
