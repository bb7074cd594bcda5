package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.IType;

/**
 * A special collection type 
 */
public interface IArrayType extends ICellStructure, IType {


}
