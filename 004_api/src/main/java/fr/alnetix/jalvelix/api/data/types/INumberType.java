/*
 * The common base of the integer, decimal and float types, adding only the unsigned flag.
 */
package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IType;

public interface INumberType extends IType {



	boolean isUnsigned();

}
