package vsh.system.connector;

import fr.alnetix.jalvelix.common.CommonIO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.Header;
import org.osgi.framework.Bundle;

/**
 * Convenience utilities
 */
public final class ConnectorIO extends CommonIO {
	
	public static enum LogLevel {
		TRACE,
		DEBUG,
		INFO,
		WARN,
		ERROR,
	}
	
	static final Pattern REGEX_COMMA = Pattern.compile(",");
	public static final Pattern LOCALE_PATTERN = Pattern.compile("^([a-z]{2})(?:_([A-Z]{2}))?$");
	
	@SuppressWarnings("unchecked")
	private static final SortedSet<?> EMPTY_SORTED_SET = Collections.unmodifiableSortedSet(new TreeSet<Object>());
	
	public static final String CONNECTOR_DESCRIPTOR_FILETYPE ="scd";
	static final String CONNECTOR_DESCRIPTOR_ZIPENTRY = "META-INF/descriptor.json";
	static final String NODE_EXPORT_INTERFACE = "exportInterface";
	static final String NODE_EXPORT_IMPLEMENTATION = "exportImplementation";
	static final String NODE_EXPORT_VERSION = "exportVersion";
	static final String NODE_ENDPOINT = "endPoint";
	static final String NODE_ATTACH_ID = "attachId";
	
	public static final String MEDIATYPE_JSON = "application/json".intern();
	public static final String MEDIATYPE_BSON = "application/x-jackson-smile".intern();
	
	private ConnectorIO() {
	}
	
	/**
	 * Zips the bundles entries from the bundle directory dir to the output stream target.
	 * @param bundle the bundle
	 * @param bundleDirEntry the directory entry in the bundle to zip (no leading "/", trailing "/" expected).
	 * @param target the output stream to zip to
	 * @return the number of zipped entries
	 * @exception IOException I/O errors
	 */
	public static int zipBundleEntries(Bundle bundle, String bundleDirEntry, OutputStream target) throws IOException {
		List<String> pathsToAdd = new ArrayList<String>();
		
		assert '/' != bundleDirEntry.charAt(0) : "no \"/\" expected at start of " + bundleDirEntry;
		assert '/' == bundleDirEntry.charAt(bundleDirEntry.length() - 1) : "\"/\" expected at end of " + bundleDirEntry;
		
		@SuppressWarnings("unchecked")
		Enumeration<String> en = bundle.getEntryPaths(bundleDirEntry);
		while (en != null && en.hasMoreElements()) {
			String path = en.nextElement();
			if (path.endsWith("/")) {
				addZipBundleEntryPaths(bundle, path, pathsToAdd);
			} else {
				pathsToAdd.add(path);
			}
		}
		
		byte[] chunk = new byte[1024];
		ZipOutputStream z = null;
		InputStream entryStream = null;
		try {
			z = new ZipOutputStream(target);
			z.setLevel(Deflater.BEST_COMPRESSION);
			for (String path : pathsToAdd) {
				assert path != null && path.startsWith(bundleDirEntry) : "bad path: " + path;
				String entryPath = path.substring(bundleDirEntry.length());
				entryStream = bundle.getEntry(path).openStream();
				ZipEntry e = new ZipEntry(entryPath);
				z.putNextEntry(e);	
				for (int count; (count = entryStream.read(chunk)) != -1;) {
					z.write(chunk, 0, count);	
				}		
				z.closeEntry();
				close(entryStream);
				entryStream = null;
			}
		} finally {
			close(z, entryStream);
		}
		return pathsToAdd.size();
	}
	
	private static int addZipBundleEntryPaths(Bundle bundle, String path, List<String> paths) throws IOException {
		int count = 0;
		@SuppressWarnings("unchecked")
		Enumeration<String> en = bundle.getEntryPaths(path);
		while (en != null && en.hasMoreElements()) {
			String childPath = en.nextElement();
			if (childPath.endsWith("/")) {
				count += addZipBundleEntryPaths(bundle, childPath, paths);
			} else {
				paths.add(childPath);
				++count;
			}
		}
		return count;
	}

	/*
	 * Filter headers by name (ignore case)
	 */
	static List<Header> findHeaders(final List<Header> all, final String headerName) {
		if (headerName == null)	{
			throw new NullPointerException("headerName");
		}
		final List<Header> list = new ArrayList<>(all.size());
		for (Header h : all) {
			if (headerName.equalsIgnoreCase(h.getName())) {
				list.add(h);
			}
		}
		return list;
	}
	
	/*
	 * Get first header by name
	 */
	static Header firstHeader(final List<Header> all, final String headerName) {
		if (headerName == null)	{
			throw new NullPointerException("headerName");
		}
		for (Header h : all) {
			if (headerName.equalsIgnoreCase(h.getName())) {
				return h;
			}
		}
		return null;
	}
	
	static String firstHeaderValue(final List<Header> all, final String headerName) {
		Header header = firstHeader(all, headerName);
		return header != null ? header.getValue() : null;
	}
  
	/**
	 * Converts the data into a Base64 encoded string
	 * @param data the data
	 * @return the Base64 encoded data, or an empty string
	 * @exception IOException I/O errors
	 */
  public static String toBase64(byte[] data) throws IOException {
  	return data != null && data.length > 0
  			? new String(Base64.encodeBase64(data, false), "US-ASCII")
  			: "";
  }
	
	/**
	 * Converts the object into a Base64 encoded serialized dump
	 * @param object the object
	 * @return the Base64 encoded serialized dump
	 * @exception IOException I/O errors
	 */
  public static String toBase64(Serializable object) throws IOException {
  	return toBase64(toBinary(object));
  }
  
	/**
	 * Converts the object into a byte array containing a serialized dump
	 * @param object the object
	 * @return the byte array containing a serialized dump of the object. May be a zero-length array (not null)
	 * @exception IOException I/O errors
	 */
  public static byte[] toBinary(Serializable object) throws IOException {
  	if (object == null) {
  		return EMPTY_BYTE_ARRAY;
  	} else {
		  ByteArrayOutputStream buffer = new ByteArrayOutputStream(64);
		  ObjectOutputStream oos = null;
		  try {
		  	oos = new ObjectOutputStream(buffer);
		  	oos.writeObject(object);
		  } finally {
		  	close(oos);
		  }
		  return buffer.toByteArray();
  	}
  }

  /**
   * Creates an object from a Base64 encoded serialized data structure
   * @param base64Data the Base64 encoded serialized data
   * @exception IOException I/O errors
   */
  public static Serializable deserialize(String base64Data) throws IOException {
    return deserialize(base64Data != null && base64Data.length() > 0 ? Base64.decodeBase64(base64Data.getBytes("US-ASCII")) : null);
  }

  /**
   * Creates an object from a serialized data structure
   * @param data the serialized data
   * @exception IOException I/O errors
   */
  public static Serializable deserialize(byte[] data) throws IOException {
    if (data == null || data.length == 0) {
      throw new IOException("no data");
    }
    Serializable obj = null;
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new ByteArrayInputStream(data));
			obj = (Serializable)ois.readObject();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Deserialization failed, due to " + e, e);
		} finally {
			close(ois);
		}
		return obj;
  }
	
	public static long defaultExpiryTime() {
		return currentTimeRoundedToSeconds() + 15000L;
	}

}
