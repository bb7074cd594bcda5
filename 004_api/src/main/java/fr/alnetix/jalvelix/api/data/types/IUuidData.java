/*
 * A UUID cell value whose generic getValue is narrowed to java.util.UUID.
 */
package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IData;

import java.util.UUID;

public interface IUuidData extends IData<IUuidType> {


	@Override
	UUID getValue();

}
