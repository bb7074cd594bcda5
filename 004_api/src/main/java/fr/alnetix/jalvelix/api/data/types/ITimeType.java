/*
 * A marker type that gives ITimeData its type parameter and adds nothing to IType.
 */
package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IType;

public interface ITimeType extends IType {



}
