/*
 * A marker type that gives IUuidData its type parameter and declares nothing beyond IType.
 */
package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IType;

public interface IUuidType extends IType {



}
