package fr.alnetix.jalvelix.api.data.filter;

import fr.alnetix.jalvelix.api.data.ICellStructure;

import java.util.Collection;

/**
 * A criteria for lists filtering
 */
public interface ILogicCriteria {


	/**
	 *
	 * @return <code>null</code> if this is not a valid filter yet (as a criteria builder), otherwise, the filter
	 */
	IFilter toFilter();

	/**
	 *
	 * @return the context of the filter
	 */
	ICellStructure getContext();



	/**
	 * @return the number of criteria in this aggregation
	 */
	int getCriteriaCount();


	/**
	 * Create a Conjunction ("AND" in SQL parlance)
	 *
	 * @return the conjunction builder
	 */
	IConjunction conjunction();

	/**
	 * Create a Disjunction ("OR" in SQL parlance)
	 *
	 * @return the disjunction builder
	 */
	IDisjunction disjunction();

	/**
	 * Criteria::ByEquality
	 *
	 * @param cellId
	 * @param value
	 * @return
	 */
	ILogicCriteria eq(String cellId, Object value);

	/**
	 * Criteria::ByEquality - string comparison
	 *
	 * @param cellId
	 * @param value
	 * @param ignoreCase
	 * @return
	 */
	ILogicCriteria eq(String cellId, String value, boolean ignoreCase);

	/**
	 * Criteria::ByString comparison using wildcards
	 *
	 * @param cellId
	 * @param pattern
	 * @return
	 */
	ILogicCriteria like(String cellId, String pattern);

	/**
	 * Criteria::ByString comparison using wildcards
	 *
	 * @param cellId
	 * @param pattern
	 * @param ignoreCase
	 * @return
	 */
	ILogicCriteria like(String cellId, String pattern, boolean ignoreCase);

	/**
	 * Criteria::ByRange
	 *
	 * @param cellId
	 * @param min
	 * @param max
	 * @return
	 */
	ILogicCriteria between(String cellId, Object min, Object max);

	/**
	 * Criteria::ByNullValue
	 *
	 * @param cellId
	 * @return
	 */
	ILogicCriteria isNull(String cellId);

	/**
	 * Criteria::ByNonNullValue
	 *
	 * @param cellId
	 * @return
	 */
	ILogicCriteria notNull(String cellId);


	/**
	 * Criteria::ByInequality
	 * @param cellId
	 * @param value
	 * @return
	 */
	ILogicCriteria notEq(String cellId, Object value);

	/**
	 * Criteria::ByInequality - string comparison
	 *
	 * @param cellId
	 * @param value
	 * @param ignoreCase
	 * @return
	 */
	ILogicCriteria notEq(String cellId, String value, boolean ignoreCase);

	/**
	 * Criteria::ByInclusion
	 *
	 * @param cellId
	 * @param values
	 * @return
	 */
	ILogicCriteria in(String cellId, Collection<?> values);


	/**
	 * Criteria::ByInclusion
	 *
	 * @param cellId
	 * @param values
	 * @return
	 */
	ILogicCriteria in(String cellId, Object... values);

	/**
	 * Criteria::ByExclusion
	 *
	 * @param cellId
	 * @param values
	 * @return
	 */
	ILogicCriteria notIn(String cellId, Collection<?> values);

	/**
	 * Criteria::ByExclusion
	 *
	 * @param cellId
	 * @param values
	 * @return
	 */
	ILogicCriteria notIn(String cellId, Object... values);

	/**
	 * Criteria::LessOrEqual
	 *
	 * @param cellId
	 * @param value
	 * @return
	 */
	ILogicCriteria le(String cellId, Object value);


	/**
	 * Criteria::LessThan
	 *
	 * @param cellId
	 * @param value
	 * @return
	 */
	ILogicCriteria lt(String cellId, Object value);

	/**
	 * Criteria::GreaterOrEqual
	 *
	 * @param cellId
	 * @param value
	 * @return
	 */
	ILogicCriteria ge(String cellId, Object value);


	/**
	 * Criteria::GreaterThan
	 *
	 * @param cellId
	 * @param value
	 * @return
	 */
	ILogicCriteria gt(String cellId, Object value);


}
