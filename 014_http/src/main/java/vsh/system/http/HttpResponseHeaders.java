package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IContentType;
import fr.alnetix.jalvelix.api.http.ICookie;
import fr.alnetix.jalvelix.api.http.IResponseHeaders;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * Manages the list of HTTP response headers and cookies, and their commit
 * into an {@link javax.servlet.http.HttpServletResponse}.
 */
  public final class HttpResponseHeaders extends HttpHeaderList
  implements IResponseHeaders
{
  public static final String VALUE_NO_CACHE_NO_STORE = "no-cache, no-store";
  
  // collects the values of the HEADER_* constants declared by IResponseHeaders
  static final List<String> COMMON_HEADERS;
  /**
   * Collects the value of every HEADER_* field of IResponseHeaders. A field that cannot be read,
   * or is not a String (the cast throws ClassCastException), is skipped.
   */
  static
  {
    Field[] fields = IResponseHeaders.class.getDeclaredFields();
    List<String> list = new ArrayList<String>(fields.length);
    
    for(Field field: fields)
      if(field.getName().startsWith("HEADER_"))
        try{
          list.add((String)field.get(null)); 
        } catch(Exception x){} // ignore inaccessible fields

    COMMON_HEADERS = Collections.unmodifiableList(list);
  } // static init
  
  /**
   * Returns the spelling from COMMON_HEADERS that matches headerName ignoring case, or headerName
   * unchanged when none matches, so known headers are stored with one spelling.
   */
  static String toCommonHeader(String headerName)
  {
    for(String h: COMMON_HEADERS)
      if(h.equalsIgnoreCase(headerName))
        return h;
    return headerName;
  }
  
  /**
   * Guards _headers, _cookies and the switch of _committed, so that no header or cookie can be
   * added once commit has sent them.
   */
  private final Object _lock;
  /**
   * Hands the Content-Type computed by getHeaders over to getContentType on the same thread,
   * without sharing it between threads.
   */
  private final ThreadLocal<IContentType> _effectiveContentType;
  private final List<HttpHeaderItem> _headers;
  private final Map<String, HttpCookie> _cookies;
  private volatile boolean _committed;
  private long _lastModified;
  private boolean _implicitLastModified; 
  
  HttpResponseHeaders(HttpServiceCall call)
  {
    super(call);
    HttpService httpSvc = call.getHttpService();
    _lock = new Object();
    _headers = new ArrayList<HttpHeaderItem>(7);
    // The server header is always the first entry, so it is sent first.
    _headers.add(httpSvc.getHttpServerHeader());
    _cookies = new LinkedHashMap<String, HttpCookie>(3);
    _effectiveContentType = new ThreadLocal<IContentType>();
    _committed = false;
    _lastModified = httpSvc.getLastModifiedMinValue();
    _implicitLastModified = true;
  }
  
  /**
   * Runs once: a second call returns at once. Cookies are handled first, because any cookie adds
   * "Vary: Cookie", which must be in _headers before the header loop. vary() calls setHeader while
   * the lock is held; this works because Java monitors are reentrant and _committed is still
   * false.
   */
  void commit()
  {
    final HttpService httpSvc = _call.getHttpService();
    final Logger log = httpSvc.getLogger();
    final HttpServletResponse res = _call.getServletResponse();
    
    synchronized(_lock)
    {
      if(_committed)
        return;
      
      // maybe add a "Vary: Cookie" header
      boolean varyCookies = httpSvc.isUsingSessionCookies()
        && _call.getAttributes().hasSession();

      // commit cookies, using the native HttpServletResponse methods
      if(!_cookies.isEmpty())
      {
        if(log.isTraceEnabled())
          log.trace("Committing HTTP response cookies.");
        
        for(String cookieName: _cookies.keySet())
        {
          HttpCookie cookie = _cookies.get(cookieName);
          res.addCookie(cookie.toCookie());
          
          if(!varyCookies)
            varyCookies = true;
        }
      }
      
      // Vary is also needed when the request carried cookies, even if no cookie is set in the
      // response.
      if(varyCookies || !_call.getRequestHeaders().getCookies().isEmpty())
        try{ vary("Cookie"); }
        catch(IOException ignored) {}
      
      if(log.isTraceEnabled())
        log.trace("Committing HTTP response headers.");
      
      // commit headers, using the native HttpServletResponse methods
      try{
        for(HttpHeaderItem header: _headers)
          res.addHeader(header.getName(), header.getValue());
      
        // this acts as the commit flag of all HTTP headers
        _committed = true;
      }
      catch(Exception x)
      {
        log.error("Failed to commit HTTP response headers.", x);
      }
    } // lock
  }
  
  // IResponseHeaders
  
  public int count(String headerName)
  {
    checkHeaderName(headerName);
    int count = 0;

    synchronized(_lock)
    {
      for(HttpHeaderItem item: _headers)
        if(item.getName().equalsIgnoreCase(headerName))
          count++;
    }
    return count;
  }
  
  int count()
  {
    synchronized(_lock)
    {
      return _headers.size();
    }
  }
  
  /**
   * With distinct, names that differ only by case are merged and the result is sorted ignoring
   * case. The TreeSet keeps the first spelling found.
   */
  List<String> names(boolean distinct)
  {
    List<String> list = new ArrayList<String>(_headers.size());
    
    synchronized(_lock)
    {
      for(HttpHeaderItem header: _headers)
        list.add(header.getName());
    }
    
    if(distinct && list.size() > 1)
    {
      SortedSet<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      set.addAll(list);
      list.clear();
      list.addAll(set);
    }
    return list;
  }
  
  private void checkCommited() throws HttpHeadersCommittedException
  {
    if(_committed)
      throw new HttpHeadersCommittedException();
  }
  
  public String getHeader(String headerName)
  {
    List<String> values = getHeaders(headerName, 1);
    return values.isEmpty()? null: values.get(0);
  }
  
  public List<String> getHeaders(String headerName)
  {
    return getHeaders(headerName, Integer.MAX_VALUE);
  }
  
  /**
   * Returns at most limit values, in insertion order. Content-Type is the exception: it always
   * comes back as exactly one value. When none was set, that value is the default type, so
   * getHeader("Content-Type") never returns null.
   */
  private List<String> getHeaders(String headerName, int limit)
  {
    checkHeaderName(headerName);

    if(limit < 1)
      throw new IllegalArgumentException("Value limit must be greater than zero.");
    
    // Caps the initial capacity, so getHeaders(name) with Integer.MAX_VALUE does not allocate a
    // huge array.
    List<String> values = new ArrayList<String>(Math.min(limit, 64));
    
    synchronized(_lock)
    {
      for(HttpHeaderItem header: _headers)
      {
        if(!headerName.equalsIgnoreCase(header.getName()))
          continue;
        values.add(header.getValue());
        
        if(limit == values.size())
          break;
      }
    }
    // Content-Type values are reduced to the single effective value
    if(headerName.equalsIgnoreCase("Content-Type"))
    {
      _effectiveContentType.remove();
      computeContentType(values);
    }
    return values.isEmpty()? Collections.<String>emptyList(): values;
  }
  
  /**
   * Keeps the first value that parses into a content type without wildcards. Each value that fails
   * or is rejected is logged and skipped.
   */
  private void computeContentType(List<String> values)
  {
    final Logger log = _call.getHttpService().getLogger();
    IContentType ct = null;
    
    // sequentially iterate over the Content-Type values, until a valid entry is found
    for(String value: values)
    {
      try {
        String mediaType = value;
        String charset = null;

        // if a character set is required, be extra strict with syntax, reject invalid entries
        if(mediaType.startsWith("text"))
        {
          // Only a ';' after "text" splits off parameters. "text/html; charset=UTF-8" gives media
          // type "text/html" and charset "utf-8". Non-text values are passed to createContentType
          // whole.
          int splitAt = mediaType.indexOf(';');
          
          if(splitAt > "text".length())
          {
            mediaType = mediaType.substring(0, splitAt);
            String suffix = value.substring(splitAt+1).toLowerCase(Locale.ROOT);
            
            if(suffix.contains("charset="))
            {
              splitAt = suffix.indexOf("charset=") + "charset=".length();
              charset = suffix.substring(splitAt);
              if(charset.indexOf(';') >= 0)
                charset = charset.substring(0, charset.indexOf(';'));
              charset = charset.trim();
            }
          }
        }
        
        if(log.isTraceEnabled())
          log.trace(String.format("Verifying %1$s header \"%2$s\": media type: \"%3$s\", charset: %4$s", "Content-Type", value, mediaType, charset));

        ct = _call.createContentType(mediaType, charset);
        
        if(!(ct.isAnyType() || ct.isAnySubtype()))
          // valid item found
          break;
        
        // reject wild cards and sub types
        log.warn(String.format("Rejecting \"%s: %s\": wildcards are not allowed in response headers.", "Content-Type", ct));
        ct = null;
      }
      // log and skip invalid values
      catch(RuntimeException notFound)
      {
        log.warn(String.format("Invalid %1$s for \"%3$s\": %2$s", 
          "Content-Type", 
          value,
          _call.getUri()));
      }
    }
    
    // if no valid Content-Type header is found, set a working default
    if(ct == null)
    {
      ct = _call.createContentType(
        HttpServiceCall.DEFAULT_MEDIA_TYPE,
        HttpServiceCall.DEFAULT_RESPONSE_CHARSET.name());

      if(log.isTraceEnabled())
        log.trace(String.format("Computing default %1$s header: %2$s", "Content-Type", ct));
    }
    values.clear();
    values.add(ct.toString());
    // Read and cleared by getContentType on this thread.
    _effectiveContentType.set(ct);
  }
  
  public IContentType getContentType()
  {
    // Only the first 8 Content-Type values are considered.
    getHeaders("Content-Type", 8);
    
    // the call above has set the ThreadLocal _effectiveContentType
    IContentType ct = _effectiveContentType.get();
    // Cleared so a later call cannot see a stale value from this one.
    _effectiveContentType.remove();
    assert ct != null: IContentType.class.getSimpleName()+" value expected!";
    
    return ct;
  }
  
  public long getLastModified()
  {
    return _lastModified;
  }
  
  public boolean isImplicitLastModified()
  {
    return _implicitLastModified;
  }
  
  /**
   * True when no Content-Type was ever added, meaning the default from computeContentType applies.
   */
  public boolean isImplicitContentType()
  {
    synchronized(_lock)
    {
      for(HttpHeaderItem header: _headers)
        if(header.getName().equalsIgnoreCase("Content-Type"))
          return false;
    }

    return true;
  }

  /**
   * Adds an HTTP response header.
   */
  public void addHeader(String headerName, CharSequence value)
  throws HttpHeadersCommittedException
  {
    checkHeaderName(headerName);
    headerName = toCommonHeader(headerName);
    HttpHeaderItem item = new HttpHeaderItem(headerName, value, false);
    
    synchronized(_lock)
    {
      checkCommited();
      _headers.add(item);
    }
  }
  
  /**
   * Adds a unique HTTP response header, overriding any previous header of that name.
   */
  public void setHeader(String headerName, CharSequence value) 
  throws HttpHeadersCommittedException
  {
    checkHeaderName(headerName);
    
    headerName = toCommonHeader(headerName);
    
    synchronized(_lock)
    {
      checkCommited();

      // Removes every header whose name matches ignoring case before adding the new value. Nothing
      // is removed when the headers are already committed, because checkCommited throws first.
      for(Iterator<HttpHeaderItem> it = _headers.iterator();
          it.hasNext();)
      {
        HttpHeaderItem item = it.next();
        if(item.getName().equalsIgnoreCase(headerName))
          it.remove();
      }
      
      addHeader(headerName, value);
    }
  }
  
  /**
   * Adds an HTTP response header.
   */
  public void addIntHeader(String headerName, int value) 
  throws HttpHeadersCommittedException
  {
    addHeader(headerName, Integer.toString(value));
  }

  /**
   * Adds a unique HTTP response header, overriding any previous header of that name.
   */
  public void setIntHeader(String headerName, int value) 
  throws HttpHeadersCommittedException
  {
    setHeader(headerName, Integer.toString(value));
  }
  
  /**
   * Adds an HTTP response header, with the RFC 1123 date format.
   * @param headerName a valid HTTP header name.
   * @param value       an UNIX timestamp, in milliseconds.
   */
  public void addDateHeader(String headerName, long value) 
  throws HttpHeadersCommittedException
  {
    synchronized(_lock)
    { 
      addHeader(headerName, 
        rfc1123().format(new Date(value)));
    }
  }

  /**
   * Adds a unique HTTP response header, overriding any previous header of that name.
   * <p>
   * Updates the lastModified value, only if the header is "Last-Modified".
   * </p>
   */
  public void setDateHeader(String headerName, long value) 
  throws HttpHeadersCommittedException
  {
    // The lock keeps the header and _lastModified consistent with each other. The stored time
    // never goes below the service minimum: a value under that minimum is raised to it.
    synchronized(_lock)
    { 
      setHeader(headerName, 
        rfc1123().format(new Date(value)));
      
      if(headerName.equalsIgnoreCase("Last-Modified"))
      {
        _implicitLastModified = false;
        _lastModified = Math.max(value, _call.getHttpService().getLastModifiedMinValue());
      }
    }
  }
  
  /**
   * Adds or replaces a cookie, with no maximum age (-1).
   */
  public final ICookie addCookie(String name, String value)
  throws HttpHeadersCommittedException
  {
    return addCookie(name, value, -1);
  }

  /**
   * Adds or replaces a cookie, whose path and domain are set from the HTTP service
   * base path and host name.
   */
  public ICookie addCookie(String name, String value, int maxAgeInSeconds)
  throws HttpHeadersCommittedException
  {
    HttpCookie cookie = new HttpCookie(name, value);
    cookie.setMaxAge(maxAgeInSeconds);
    HttpService httpSvc = _call.getHttpService();

    // set the base path and host name as cookie path and domain, if possible
    try{
      // If path or domain cannot be set, the cookie is still stored without them.
      cookie.setPath(URI.create(httpSvc.getBasePath()));
      cookie.setDomain(httpSvc.getHostName());
    }
    catch(Exception x)
    {
      Logger log = _call.getHttpService().getLogger();
      
      if(log.isDebugEnabled())
        log.warn(String.format(
          "Failed to set path (\"%s\") and domain (\"%s\") for cookie \"%s\", due to %s", 
            httpSvc.getBasePath(), 
            httpSvc.getHostName(), 
            name, 
            x));
    }
    
    synchronized(_lock)
    {
      checkCommited();
      // A cookie with the same name replaces the earlier one. Its place in the LinkedHashMap keeps
      // the original insertion order.
      _cookies.put(name, cookie);
    }
    return cookie;
  }
  
  /**
   * Appends the specified HTTP request header name to the "Vary" response header.
   * <p>
   * For instance, when a response if sent in GZIP format, the method must be called with
   * parameter "Accept-Encoding", so that a possible HTTP
   * cache system be aware that several different responses must be cached, depending 
   * upon the value of the "Accept-Encoding" header.
   * </p>
   * <p>
   * The "Cookie" request header is added by {@link #commit()} when cookies are involved.
   * </p>
   * @param headerName a standard HTTP request header name.
   */
  public void vary(String headerName)
  throws IOException
  {
    // A null or malformed name throws IOException, which commit ignores for "Cookie".
    if(headerName == null 
        || !HEADER_NAME_FORMAT.matcher(headerName).matches())
      throw new IOException("Unexpected HTTP header name: "+headerName);
    
    // ensure it is a common request header, so the header value is correctly parsed
    headerName = HttpRequestHeaders.toCommonHeader(headerName); 
    
    // append the value to the pre-existing list, if exists
    String hv = getHeader("Vary");
    
    if(hv == null)
      hv = headerName;
    else
    {
      // when two custom request property with similar prefixes are used, conflict may occur
      // as when "Track" and tracking" headers are used, ensure that the right header name has been selected
      // by including a false separator and the right boundaries
      
      // eg: hv = "accept-encoding, accept-language, :api-key";
      // hn = ":api"
      // VALID = 'hv.contains(", "+hn)' or 'hv.contains(hn+", ")'
      // INVALID = 'hv.contains(hn)'
      
      String separator = ", ";
      // Matching ignores case, but the stored Vary value keeps the original spelling. Appending
      // "Cookie" to "Accept-Encoding" gives "Accept-Encoding, Cookie".
      String hvCmp = hv.toLowerCase(Locale.ROOT);

      // constrains:
      // - the input header name may appear after a space character
      // - the input header name may appear before a ", " delimiter
      // - the input header name may equal pre-existing header value
      String hnCmp = headerName.toLowerCase(Locale.ROOT);
      
      if(Arrays.asList(hvCmp.trim().split("\\s*,\\s*")).contains(hnCmp)) // Vary: xyz / abc, xyz / xyz, abc
      {
        Logger log = _call.getHttpService().getLogger();
        
        if(log.isTraceEnabled())
          log.trace("Ignoring repeated header Vary: "+headerName);
        
        return;
      }
      hv += separator+headerName;
    }
    // After commit, setHeader refuses the change through checkCommited.
    setHeader("Vary", hv);
  }
}
