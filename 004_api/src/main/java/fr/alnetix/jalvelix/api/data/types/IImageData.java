/*
 * An image cell value that declares nothing beyond IData typed by IImageType.
 */
package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IData;

public interface IImageData extends IData<IImageType> {


}
