/*
 * Gives one HTTP service call access to its servlet session and request attributes, creating,
 * replacing or destroying the session on demand and caching it in _session. Most session accessors
 * call checkSession and throw until requireSession or replaceSession has joined or created a
 * session. While replaceSession or destroySession invalidates a session, a thread-local holds its
 * id, so code running on the same thread during invalidation can ask isReplacingSession or
 * isDestroyingSession. After destroySession, the _destroyed flag stops the session from being
 * recreated through this object. The class also caches the resolved client address and keeps
 * ordered, duplicate-free lists of authentication and authorization services behind read-only
 * views.
 */
package vsh.system.http;

import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.auth.IAuthzService;
import fr.alnetix.jalvelix.api.http.IHttpAttributes;
import fr.alnetix.jalvelix.common.CommonIO;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;

public class HttpAttributes implements IHttpAttributes
{
  /**
   * Id of the session that replaceSession is invalidating on this thread; it is set only between
   * copying the attributes and the finally block, so isReplacingSession is true only while that
   * call is running.
   */
  private static final ThreadLocal<String> _replaceSession = new ThreadLocal<>();
  /**
   * Id of the session that destroySession is invalidating on this thread, with the same
   * set-then-remove lifetime; isDestroyingSession reads it.
   */
  private static final ThreadLocal<String> _destroySession = new ThreadLocal<>();
  
  private final HttpServiceCall _call;
  /**
   * Session joined by this call, null until requireSession or replaceSession sets it and reset to
   * null by destroySession; hasSession and checkSession read only this field, not the request.
   */
  private HttpSession _session;
  /**
   * Client address resolved on first use by getRemoteAddr and returned unchanged on later calls.
   */
  private InetAddress _remoteAddr;
  /**
   * Once true, requireSession and replaceSession return null and destroySession returns at once.
   */
  private boolean _destroyed;

  /**
   * Read-only views over the backing lists below; callers of getAuthnServices or getAuthzServices
   * see later additions but cannot modify the lists.
   */
  private final List<IAuthnService> _authnSvcView;
  private final List<IAuthnService> _authnSvcList;
  private final List<IAuthzService> _authzSvcView;
  private final List<IAuthzService> _authzSvcList;

  HttpAttributes(HttpServiceCall call)
  {
    assert call != null : "required call:IHttpServiceCall";
    _call = call;
    _session = null;
    _destroyed = false;
    _remoteAddr = null;
    
    _authnSvcList = new ArrayList<>(3);
    _authnSvcView = Collections.unmodifiableList(_authnSvcList);
    _authzSvcList = new ArrayList<>(3);
    _authzSvcView = Collections.unmodifiableList(_authzSvcList);
  }
  
  /**
   * Asks the request directly rather than _session, so a session the client already has is seen
   * even if this object has not joined it; returns 0 when no session exists. A session without a
   * Long creation attribute is treated as an error, and the stored millisecond value goes through
   * CommonIO.timeRoundedToSeconds.
   */
  public long getSessionCreationTime()
  {
    HttpSession session = _call.getServletRequest().getSession(false);
    if (session == null)
      return 0;
    Object attribute = session.getAttribute(KEY_SESSION_CREATED);
    if (!(attribute instanceof Long))
      throw new IllegalStateException("Missing session attribute: " + KEY_SESSION_CREATED);
    long msecTime = (Long) attribute;
    return CommonIO.timeRoundedToSeconds(msecTime);
  }
  
  @Override
  public boolean hasSession()
  {
    // Only reports a session joined through this object; isSessionAvailable below also sees one
    // that exists in the container but has not been joined yet.
    return _session != null;
  }
  
  boolean isSessionAvailable()
  {
    return _call.getServletRequest().getSession(false) != null;
  }
  
  private void checkSession()
  {
    if (_session == null)
      throw new IllegalStateException("Session required.");
  }
  
  private void checkAttributeName(String attributeName)
  {
    if (attributeName == null || attributeName.isEmpty())
      throw new IllegalArgumentException("Attribute name may not be null or empty.");
  }
  
  /**
   * Returns the session id, creating or joining the servlet session on the first call and caching
   * it; returns null after destroySession. Once the response is committed, it only logs a warning
   * and still tries to get the session.
   */
  public String requireSession()
  {
    if (_destroyed)
      return null;
    
    HttpSession session = _session;
    if (session == null)
    {
      // Warn if HTTP response headers were already committed...
      if (_call.isCommitted())
        _call.getHttpService().getLogger().warn("HTTP response headers committed, session (if required) should have been created earlier.");
      
      // Create/join session and update field with it...
      session = _call.getServletRequest().getSession(true);
      _session = session;
    }
    return session.getId();
  }
  
  /**
   * Gives the client a new session id while keeping the state: every attribute except the creation
   * attribute is copied, the old session is invalidated, and a new one is created and filled. For
   * example, session A holding {user, KEY_SESSION_CREATED} becomes session B holding {user}.
   * Values are copied as stored, so Serialized wrappers carry over without deserialization. With
   * no existing session, it simply creates one.
   */
  public String replaceSession()
  {
    if (_destroyed)
      return null;
    
    // Warn if HTTP response headers were already committed...
    if (_call.isCommitted())
      _call.getHttpService().getLogger().warn("HTTP response headers committed, session should have been replaced earlier.");
    
    final HttpServletRequest request = _call.getServletRequest();
    HttpSession session = _session;
    // Falls back to a session the client already has, so replacing works even before
    // requireSession has been called.
    if (session == null)
      session = request.getSession(false);
    try
    {
      Map<String,Object> attributeMap = Collections.emptyMap();
      if (session != null)
      {
        // Keep track of the session being replaced...
        _replaceSession.set(session.getId());
        
        // Save session attributes...
        attributeMap = new THashMap<>();
        Enumeration<String> attributeNames = session.getAttributeNames();
        while (attributeNames.hasMoreElements())
        {
          String name = attributeNames.nextElement();
          // The creation attribute belongs to the old session and is not copied.
          if (isImmutableAttribute(name))
            continue;
          Object value = session.getAttribute(name);
          attributeMap.put(name, value);
        }
        
        // Invalidation must come first; while the old session is still valid, getSession(true)
        // would return that same session instead of a new one.
        session.invalidate();
      }
      
      // Create new session and restore saved attributes...
      _session = session = request.getSession(true);
      if (!attributeMap.isEmpty())
      {
        for (String key : attributeMap.keySet())
          session.setAttribute(key, attributeMap.get(key));
      }
    }
    finally
    {
      // Remove tracking...
      _replaceSession.remove();
    }
    return session.getId();
  }
  
  /**
   * True only on a thread that is inside replaceSession, between saving the attributes and the
   * finally block.
   */
  static boolean isReplacingSession()
  {
    return _replaceSession.get() != null;
  }
  
  @Override
  public String getSessionId()
  {
    // Never creates a session: checkSession throws if none is joined, so requireSession here only
    // returns the cached id.
    checkSession();
    return requireSession();
  }
  
  String getRequestedSessionId()
  {
    return _call.getServletRequest().getRequestedSessionId();
  }
  
  /**
   * Calls requireSession so that there is a session to invalidate; it joins an existing one or
   * creates one if none exists. A RuntimeException from invalidate is swallowed, and the object is
   * marked destroyed either way.
   */
  public void destroySession()
  {
    if (_destroyed)
      return;
    if (requireSession() != null)
    {
      HttpSession session = _session;
      assert null != session;
      try
      {
        _destroySession.set(session.getId());
        session.invalidate();
      }
      catch (RuntimeException ignored)
      {
      }
      finally
      {
        // Remove tracking...
        _destroySession.remove();
      }
      
      // From here on, requireSession and replaceSession return null and checkSession throws.
      _destroyed = true;
      _session = null;
    }
  }
  
  static boolean isDestroyingSession()
  {
    return _destroySession.get() != null;
  }
  
  /**
   * checkSession throws when no session is joined, so in that case the 0 fallback is not returned.
   */
  public int getMaxInactiveInterval()
  {
    checkSession();
    HttpSession session = _session;
    return session != null ? session.getMaxInactiveInterval() : 0;
  }
  
  /**
   * Creates or joins the session if needed, then normalizes the value. Any negative value becomes
   * -1, which the servlet API treats as never expiring. Zero becomes 1, so zero gives a one-second
   * timeout instead of never expiring. For example, -30 becomes -1, 0 becomes 1, and 600 stays
   * 600.
   */
  public void setMaxInactiveInterval(int intervalInSeconds)
  {
    requireSession();
    HttpSession session = _session;
    if (session != null)
    {
      if (intervalInSeconds < 0)
        intervalInSeconds = -1;
      else if (intervalInSeconds == 0)
        intervalInSeconds = 1;
      session.setMaxInactiveInterval(intervalInSeconds);
    }
  }
  
  /**
   * Returns a sorted, read-only list of names with the creation attribute left out; throws if no
   * session is joined.
   */
  public List<String> getSessionAttributeNames()
  {
    checkSession();
    HttpSession session = _session;
    List<String> list = null;
    if (session != null)
    {
      list = new ArrayList<>(8);
      Enumeration names = session.getAttributeNames();
      while (names.hasMoreElements())
      {
        String key = names.nextElement().toString();
        if (KEY_SESSION_CREATED.equals(key))
          continue;
        list.add(key);
      }
      Collections.sort(list);
    }
    return list != null ? Collections.unmodifiableList(list) : Collections.emptyList();
  }

  /**
   * Stores nulls, Strings and byte arrays as they are and wraps every other value in Serialized,
   * which getSessionAttribute unwraps on each read.
   */
  private Object serialize(Serializable object)
  throws IOException
  {
    // TODO is it beneficial to lightly serialize specific cases?
    if (object == null ||
        object instanceof String ||
        object.getClass().isPrimitive() ||
        object instanceof byte[])
    {
      return object;
    }
    else
      return new Serialized(object);
  }

  /**
   * Uses the thread's context class loader to resolve classes of serialized values.
   */
  public Object getSessionAttribute(String attributeName)
  {
    return getSessionAttribute(attributeName, Thread.currentThread().getContextClassLoader());
  }
  
  /**
   * A Serialized value is deserialized on every read with the given loader. A null loader, such as
   * an unset context loader or a class from the bootstrap loader, falls back to the loader of
   * IHttpAttributes. Read failures are rethrown as UnsupportedOperationException.
   */
  private Object getSessionAttribute(String attributeName, ClassLoader classLoader)
  {
    checkAttributeName(attributeName);
    checkSession();
    Object value = _session.getAttribute(attributeName);
    if (value instanceof Serialized)
    {
      if (classLoader == null)
        classLoader = IHttpAttributes.class.getClassLoader();

      try
      {
        value = ((Serialized) value).deserialize(classLoader);
      }
      catch (IOException | ClassNotFoundException e)
      {
        throw new UnsupportedOperationException(e);
      }
    }
    return value;
  }
  
  /**
   * Uses asType's own loader, so a serialized value is rebuilt with the class the caller expects.
   * A missing attribute or a value of another type yields null rather than an exception.
   */
  @SuppressWarnings("unchecked")
  public <T> T getSessionAttributeAs(String attributeName, Class<T> asType)
  {
    if (asType == null)
      throw new IllegalArgumentException("asType:Class<T> required");
    
    Object value = getSessionAttribute(attributeName, asType.getClassLoader());
    return asType.isInstance(value) ? (T) value : null;
  }
  
  /**
   * Same as the overload above, but with an explicit loader from the supplier; a null supplier, or
   * a supplier that returns null, is rejected before the session is touched.
   */
  @SuppressWarnings("unchecked")
  public <T> T getSessionAttributeAs(String attributeName,
                                     Class<T> asType,
                                     Supplier<ClassLoader> definer)
  throws IllegalArgumentException, IllegalStateException, UnsupportedOperationException
  {
    if (asType == null)
      throw new IllegalArgumentException("asType:Class<T> required");
    if (definer == null)
      throw new IllegalArgumentException("definer:Supplier<ClassLoader> required");

    ClassLoader classLoader = definer.get();
    if (classLoader == null)
      throw new IllegalArgumentException("definer:Supplier<ClassLoader> -> classLoader required");

    Object value = getSessionAttribute(attributeName, classLoader);
    return asType.isInstance(value) ? (T) value : null;
  }
  
  /**
   * KEY_SESSION_CREATED is the only attribute that callers cannot put or remove and that
   * replaceSession does not copy.
   */
  private boolean isImmutableAttribute(String attributeName)
  {
    return KEY_SESSION_CREATED.equals(attributeName);
  }
  
  private void enforceSessionAttributeImmutability(String attributeName)
  {
    if (isImmutableAttribute(attributeName))
      throw new IllegalArgumentException("Immutable attribute: " + attributeName);
  }
  
  /**
   * Returns the raw stored value, so a Serialized wrapper is not deserialized here. A null name
   * returns null after the immutability and session checks, and a RuntimeException from the
   * session also yields null.
   */
  public Object removeSessionAttribute(String attributeName)
  {
    enforceSessionAttributeImmutability(attributeName);
    checkSession();
    if (attributeName != null)
    {
      try
      {
        HttpSession session = _session;
        Object value = session.getAttribute(attributeName);
        session.removeAttribute(attributeName);
        return value;
      }
      catch (RuntimeException ignored) {}
    }
    return null;
  }
  
  /**
   * When the service uses serializable sessions, a non-Serializable value is rejected with
   * NotSerializableException and the rest go through serialize. Otherwise the value is stored as
   * it is, and the warning is logged only while debug logging is on. A null value reaches
   * setAttribute, which the servlet API treats as removing the attribute.
   */
  public void putSessionAttribute(String attributeName,
                                  Object value)
  throws IOException
  {
    checkAttributeName(attributeName);
    enforceSessionAttributeImmutability(attributeName);
    checkSession();

    boolean serialize = _call.getHttpService().isSessionSerializable();
    if (value != null && !(value instanceof Serializable))
    {
      if (serialize)
        throw new NotSerializableException(value.getClass().getName());
      else
      {
        Logger log = _call.getHttpService().getLogger();
        if (log.isDebugEnabled())
          log.warn("Session attribute \"{}\" (of type {}) does not implement the {} interface: this prevents usage of persistent/distributed sessions.",
                   attributeName,
                   value.getClass().getName(),
                   Serializable.class.getName());
      }
    }
    
    // The cast holds because a non-null, non-Serializable value has already thrown when serialize
    // is true.
    if (serialize)
      value = serialize((Serializable) value);
    
    _session.setAttribute(attributeName, value);
  }
  
  /**
   * Lists only real request attributes, sorted and read-only; the synthetic REMOTE_ADDR from
   * getCallAttribute is not included.
   */
  public List<String> getCallAttributeNames()
  {
    List<String> list = new ArrayList<>(8);
    Enumeration names = _call.getServletRequest().getAttributeNames();
    while (names.hasMoreElements())
      list.add(names.nextElement().toString());
    Collections.sort(list);
    return Collections.unmodifiableList(list);
  }
  
  /**
   * Returns null when the header is missing or cannot be parsed by InetAddress.getByName, which
   * may do a name lookup for a host name; the failure is logged at warn level only when debug is
   * on.
   */
  private InetAddress getHeaderAddr(String headerName)
  {
    String headerValue = _call.getServletRequest().getHeader(headerName);
    if (headerValue != null)
    {
      try
      {
        return InetAddress.getByName(headerValue);
      }
      catch (UnknownHostException | RuntimeException uhex)
      {
        Logger log = _call.getHttpService().getLogger();
        if (log.isDebugEnabled())
          log.warn("Cannot convert {} ({}) to {}.", headerName, headerValue, InetAddress.class.getSimpleName(), uhex);
      }
    }
    return null;
  }
  
  private InetAddress getRemoteAddr()
  {
    // Address already retrieved and (optionally) resolved...
    if (_remoteAddr != null)
      return _remoteAddr;
    
    InetAddress remoteAddr;
    
    // Save service and logger references...
    HttpService httpService = _call.getHttpService();
    Logger log = httpService.getLogger();
    
    HttpServletRequest rq = _call.getServletRequest();
    String cgi = rq.getRemoteAddr();
    try
    {
      remoteAddr = InetAddress.getByName(cgi);
    }
    catch (UnknownHostException | RuntimeException uhex)
    {
      String msg = String.format(Locale.ROOT,
                                 "Cannot convert %s (%s) to %s.",
                                 "REMOTE_ADDR",
                                 cgi,
                                 InetAddress.class.getSimpleName());
      if (log.isDebugEnabled())
        log.warn(msg, uhex);
      throw new UnsupportedOperationException(msg, uhex);
    }
    
    // Consult policy...
    HttpService.RemoteAddrOption option = httpService.getRemoteAddrOption();
    if (option == HttpService.RemoteAddrOption.accept ||
        option == HttpService.RemoteAddrOption.auto && remoteAddr.isLoopbackAddress())
    {
      // Take source IP from the X-Real-IP header if set...
      InetAddress headerAddr = getHeaderAddr("X-Real-IP");
      if (headerAddr != null)
        remoteAddr = headerAddr;
    }
    
    // The result is cached, so the header and the option are read only once per call.
    _remoteAddr = remoteAddr;
    return remoteAddr;
  }
  
  /**
   * REMOTE_ADDR is computed by getRemoteAddr and is never read from the request attributes.
   */
  public Object getCallAttribute(String attributeName)
  {
    checkAttributeName(attributeName);
    
    HttpServletRequest rq = _call.getServletRequest();
    if ("REMOTE_ADDR".equals(attributeName))
    {
      return getRemoteAddr();
    }
    return rq.getAttribute(attributeName);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getCallAttributeAs(String attributeName,
                                  Class<T> asType)
  {
    if (asType == null)
      throw new IllegalArgumentException("Attribute type may not be null.");

    // Returns the computed address directly; for REMOTE_ADDR with any other type, the isInstance
    // check below applies, so Object.class still gets the InetAddress.
    if ("REMOTE_ADDR".equals(attributeName) &&
        InetAddress.class.equals(asType))
    {
      return (T) getRemoteAddr();
    }
    
    Object value = getCallAttribute(attributeName);
    return asType.isInstance(value) ? ((T) value) : null;
  }
  
  /**
   * Unlike putCallAttribute, the name is not checked: a null name returns null, and an empty name
   * is passed to the request.
   */
  public Object removeCallAttribute(String attributeName)
  {
    if (attributeName != null)
    {
      HttpServletRequest req = _call.getServletRequest();
      Object value = req.getAttribute(attributeName);
      req.removeAttribute(attributeName);
      return value;
    }
    return null;
  }
  
  public void putCallAttribute(String attributeName,
                               Object value)
  {
    checkAttributeName(attributeName);
    // A null value removes the attribute, as the servlet API defines for setAttribute.
    _call.getServletRequest().setAttribute(attributeName, value);
  }
  
  List<IAuthnService> getAuthnServices()
  {
    return _authnSvcView;
  }
  
  List<IAuthzService> getAuthzServices()
  {
    return _authzSvcView;
  }
  
  /**
   * Keeps one entry for each equal service. An instance that is the same as, or equal to, one
   * already listed removes that entry and is appended, so the order follows the last addition. For
   * example, adding B2 (equal to B) to [A, B, C] gives [A, C, B2].
   */
  public void addAuthnService(IAuthnService authenticationService)
  {
    if (authenticationService == null)
      throw new IllegalArgumentException("null " + IAuthnService.class.getName());
    
    for (int i = 0; i < _authnSvcList.size(); i++)
    {
      IAuthnService svc = _authnSvcList.get(i);
      if (svc == authenticationService ||
          svc.equals(authenticationService))
      {
        _authnSvcList.remove(i);
        _authnSvcList.add(authenticationService);
        return;
      }
    }
    _authnSvcList.add(authenticationService);
  }
  
  /**
   * Same dedupe-and-move-to-end rule as addAuthnService, applied to the authorization list.
   */
  public void addAuthzService(IAuthzService authorizationService)
  {
    if (authorizationService == null)
      throw new IllegalArgumentException("null " + IAuthzService.class.getName());
    
    for (int i = 0; i < _authzSvcList.size(); i++)
    {
      IAuthzService svc = _authzSvcList.get(i);
      if (svc == authorizationService ||
          svc.equals(authorizationService))
      {
        _authzSvcList.remove(i);
        _authzSvcList.add(authorizationService);
        return;
      }
    }
    _authzSvcList.add(authorizationService);
  }
}
