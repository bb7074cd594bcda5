package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.IType;

/**
 * isLargeObject marks values kept in an external source. The file name and file type cells may be
 * unsupported and throw UnsupportedOperationException.
 */
public interface IBinaryType extends IType {

	/**
	 * will be stored in external source
	 */
	boolean isLargeObject();

	/**
	 * this cell may be consumed to easily get and set the file name (of the associated value)
	 *
	 * @return
	 * @throws UnsupportedOperationException
	 */
	ICell getFileNameCell();

	/**
	 * this cell may be consumed to easily get and set the type/extension (of the associated value)
	 *
	 * @return
	 * @throws UnsupportedOperationException
	 */
	ICell getFileTypeCell();

}
