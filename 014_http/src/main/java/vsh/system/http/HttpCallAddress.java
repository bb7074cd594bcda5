/*
 * Immutable parsed form of a relative request path: its directory segments, final file name, base
 * name, extension, and any ";jsessionid=" suffix. createAddress validates the URI and splits it on
 * "/". It peels off the last segment as the file name unless the URI ends with "/". The
 * constructor then strips the session id, splits off the extension and builds the encoded
 * directory path. Equality and hashing use toString, which is the encoded directory path plus the
 * encoded file name, so the session id never affects them.
 */
package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public final class HttpCallAddress implements IAddress
{
  /**
   * Marker that separates a path-parameter session id from the file name in the last segment.
   */
  static final String JSESSIONID_SUFFIX = ";jsessionid=";
  
  private final List<String> _pathElements;
  private final String _fileName;
  private final String _filePath;
  private final String _fileBaseName;
  private final String _fileExtension;
  private final String _jSessionId;
  
  HttpCallAddress(List<String> pathElements,
                  String parsedItem)
  {
    // Rejects a null list or one containing null, since every element is encoded into the file
    // path.
    if (pathElements == null ||
        pathElements.contains(null))
    {
      throw new IllegalArgumentException("List of path elements must not be null and must not contain null");
    }
    
    if (parsedItem == null)
      parsedItem = "";
    
    // Handle JSESSIONID...
    int index = parsedItem.lastIndexOf(JSESSIONID_SUFFIX);
    // The session id is taken from the last occurrence of the marker; for example,
    // "page.html;jsessionid=ABC" gives id "ABC" and file name "page.html".
    if (index > -1 && index < (parsedItem.length() - 1))
    {
      _jSessionId = parsedItem.substring(index + JSESSIONID_SUFFIX.length());
      parsedItem = parsedItem.substring(0, index);
    }
    else
      _jSessionId = null;
    
    // Get extension...
    index = parsedItem.lastIndexOf('.');
    // A dot at index 0 (".htaccess") or at the end ("file.") gives no extension. For example,
    // "Report.PDF" gives base name "Report" and extension "pdf"; only the extension is lowercased,
    // and both are path-segment encoded.
    if (index > 0 && index < (parsedItem.length() - 1))
    {
      _fileBaseName = HttpUriCodec.encodePathSegment(parsedItem.substring(0, index));
      _fileExtension = HttpUriCodec.encodePathSegment(parsedItem.substring(index + 1).toLowerCase(Locale.ROOT));
    }
    else
    {
      _fileBaseName = HttpUriCodec.encodePathSegment(parsedItem);
      _fileExtension = "";
    }
    
    _pathElements = Collections.unmodifiableList(pathElements);
    
    // Kept unencoded and without the session id; toString encodes it when building the key.
    _fileName = parsedItem;
    
    // Always starts and ends with "/": ["a", "b"] gives "/a/b/", and no elements give "/".
    StringBuilder filePath = new StringBuilder(32).append('/');
    for (String el : pathElements)
      filePath.append(HttpUriCodec.encodePathSegment(el)).append('/');
    _filePath = filePath.toString();
  }
  
  /**
   * Rejects a null or empty URI, one not starting with "/", and one with "?" after the first
   * character. For example, "/docs/guide.html" gives elements ["docs"] and file "guide.html",
   * while "/docs/" gives ["docs"] and an empty file name.
   */
  static HttpCallAddress createAddress(String relativeUri)
  {
    if (relativeUri == null || relativeUri.isEmpty() ||
        '/' != relativeUri.charAt(0))
    {
      throw new IllegalArgumentException("Address URI must be non-null and start with \"/\"; was: " + relativeUri);
    }
    
    // Looks for query string separator...
    if (relativeUri.indexOf('?') > 0)
      throw new IllegalArgumentException("Address URI must not contain \"?\" (the address cannot contain a query string); was: " + relativeUri);
    
    ArrayList<String> pathElements = new ArrayList<>(8);
    Scanner scanner = new Scanner(relativeUri).useDelimiter("/");
    while (scanner.hasNext())
      pathElements.add(scanner.next());
    scanner.close();

    // Check for directory path...
    final boolean isDirectory = '/' == relativeUri.charAt(relativeUri.length() - 1);
    
    // Check and extract file name...
    String parsedItem;
    // A URI ending in "/" keeps every segment as a directory, so the file name is empty and
    // isCollection is true.
    int lastIndex = pathElements.size() - 1;
    if (!isDirectory && lastIndex >= 0)
    {
      parsedItem = pathElements.get(lastIndex);
      pathElements.remove(lastIndex);
    }
    else
      parsedItem = "";
    
    return new HttpCallAddress(pathElements, parsedItem);
  }
  
  @Override
  public List<String> getPathItems()
  {
    return _pathElements;
  }
  
  /**
   * True for any directory-style address, including the base path.
   */
  public boolean isCollection()
  {
    return _fileName.isEmpty();
  }
  
  /**
   * True only when there are no directory segments and no file name, as for "/".
   */
  public boolean isBasePath()
  {
    return _pathElements.isEmpty() && _fileName.isEmpty();
  }
  
  @Override
  public String getFileName()
  {
    return _fileName;
  }
  
  @Override
  public String getFilePath()
  {
    return _filePath;
  }
  
  public String getFileBaseName()
  {
    return _fileBaseName;
  }
  
  public String getFileExtension()
  {
    return _fileExtension;
  }
  
  @Override
  public int hashCode()
  {
    // Matches equals, since both use the same toString key.
    return toString().hashCode();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    return obj == this ||
           obj instanceof HttpCallAddress &&
           toString().equals(((HttpCallAddress) obj).toString());
  }
  
  @Override
  public String toString()
  {
    return toString(this);
  }
  
  String getJSessionId()
  {
    return _jSessionId;
  }
  
  /**
   * Accepts any IAddress and gives "" for null. For example, a file path of "/docs/" and a file
   * name of "guide.html" give "/docs/guide.html".
   */
  static String toString(IAddress address)
  {
    if (address == null)
      return "";
    
    String filePath = address.getFilePath();
    String parsedItem = HttpUriCodec.encodePathSegment(address.getFileName());
    return new StringBuilder(filePath.length() +
                             parsedItem.length())
                      .append(filePath)
                      .append(parsedItem)
                      .toString();
  }
}
