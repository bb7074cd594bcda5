/*
 * A marker type that gives IImageData its type parameter and adds nothing to IType.
 */
package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IType;

public interface IImageType extends IType {


}
