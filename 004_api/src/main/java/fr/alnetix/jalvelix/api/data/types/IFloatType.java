/*
 * A float number type whose isFloat32 flag distinguishes single precision from double precision.
 */
package fr.alnetix.jalvelix.api.data.types;

public interface IFloatType extends INumberType {


	boolean isFloat32();

}
