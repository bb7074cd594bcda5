/*
 * A binary cell value that can be read whole as a byte array or through streams. It carries file
 * name and file type metadata, whose setters may throw UnsupportedOperationException.
 */
package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IData;

import java.io.InputStream;
import java.io.OutputStream;

public interface IBinaryData extends IData<IBinaryType> {

	@Override
	byte[] getValue();

	InputStream getValueReader();

	OutputStream getValueWriter();

	String getFileName();
	
	void setFileName(String fileName) throws UnsupportedOperationException;

	String getFileType();

	void setFileType(String fileType) throws UnsupportedOperationException;

}
