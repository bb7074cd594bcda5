/*
 * A marker type that gives IDateData its type parameter and declares nothing beyond IType.
 */
package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IType;

public interface IDateType extends IType {


}
