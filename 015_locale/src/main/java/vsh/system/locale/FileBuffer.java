/*
 * Reads a stream fully into memory once, computing a CRC32 over the same bytes while copying. Size
 * and checksum can then be compared to detect changes, and the content can be parsed as XML
 * properties repeatedly without rereading the source.
 */
package vsh.system.locale;

import gnu.trove.map.hash.THashMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.io.output.ByteArrayOutputStream;

public final class FileBuffer {
    static final int BUFFER_SIZE = 2048;
    
    private long _checksum;
    private byte[] _data;
    
    FileBuffer(InputStream stream) throws IOException {
        //  calculate the data and checksum
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
        final Checksum checksum = new CRC32();
	
        final byte[] chunk = new byte[BUFFER_SIZE];
        // Each 2048-byte chunk feeds both buffer and checksum using the count actually read, so a
        // short final read adds no stale bytes; an empty stream yields length 0 and CRC32 value 0.
        // The stream is not closed here.
        for (int read; (read = stream.read(chunk)) != -1;) {
            baos.write(chunk, 0, read);
            checksum.update(chunk, 0, read);
        }
        this._data = baos.toByteArray();
        this._checksum = checksum.getValue();
    }

    long getChecksum() {
        return this._checksum;
    }

    long getFileSize() {
        return this._data.length;
    }
    
    Map<String, String> readXmlProperties() throws IOException {
        final Properties properties = new Properties();
        // A fresh stream over the byte array is used per call, so parsing can repeat; a malformed
        // XML document makes loadFromXML throw an IOException.
        try (final InputStream stream = new ByteArrayInputStream(this._data)) {
            properties.loadFromXML(stream);
        }
        final Map<String, String> map = new THashMap<>(properties.size());
        // Keys are turned into strings with toString and values read back through getProperty.
        for (Object key : properties.keySet())
            map.put(key.toString(), properties.getProperty(key.toString()));
        return map;
    }
}
