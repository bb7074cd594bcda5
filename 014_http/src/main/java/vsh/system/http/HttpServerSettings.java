/*
 * Holds one HTTP server's settings as immutable values: protocol, socket address, context path and
 * the base path derived from it, session timeout and session cookie mode. The constructor
 * normalizes the paths once. The comparison methods then check two settings either as a whole or
 * one aspect at a time.
 */
package vsh.system.http;

import java.net.InetSocketAddress;

/**
 * An immutable settings structure that manages HTTP server settings:
 * host, protocol, port, context path, base path, session timeout...
 *
 */
  public final
  class HttpServerSettings
{
  private final String _protocol;
  private final InetSocketAddress _hostAddr;
  private final String _contextPath;
  private final String _basePath;
  private final boolean _usingSessionCookies;
  private final int _sessionTimeout;
  
  HttpServerSettings(
      final String protocol, 
      InetSocketAddress hostAddress, 
      String contextPath, 
      final int sessionTimeoutInSeconds,
      final boolean usingSessionCookies)
  {
    // These checks run only when assertions are enabled; otherwise invalid arguments are stored as
    // given, and a null context path fails with a NullPointerException at the length call below.
    assert ("http".equals(protocol) || "https".equals(protocol)): "unsupported protocol: "+protocol;
    assert hostAddress != null: "required hostAddress:InetSocketAddress";
    assert contextPath != null && contextPath.startsWith("/") && contextPath.endsWith("/"): 
      "required valid context path (must start and end with \"/\"), was "+contextPath;
    
    // A context path other than "/" loses its trailing slash and must be a single segment: "/app/"
    // becomes "/app", while "/a/b/" fails the assertion.
    if(contextPath.length() > 1)
    {
      String s = contextPath.substring(0, contextPath.length()-1);
      assert s.length() > 1 && s.indexOf('/', 1) == -1: 
        "required valid context path (must be non-empty with no intermediate \"/\"), was "+contextPath;
      
      contextPath = s;
    }
    _protocol = protocol;
    _hostAddr = hostAddress;
    _contextPath = contextPath;
    // The base path always ends with "/": "/app" gives "/app/", and the root "/" stays "/".
    _basePath = contextPath.length() > 1? _contextPath + '/': contextPath;
    // Any timeout below -1 is clamped to -1, so -5 is stored as -1; zero and positive values are
    // kept.
    _sessionTimeout = Math.max(sessionTimeoutInSeconds, -1);
    _usingSessionCookies = usingSessionCookies;
  }
  
  public String getProtocol()
  {
    return _protocol;
  }
  
  public InetSocketAddress getHostAddress()
  {
    return _hostAddr;
  }
  
  public String getHostName()
  {
    return _hostAddr.getHostName();
  }
  
  public int getPort()
  {
    return _hostAddr.getPort();
  }

  public String getContextPath()
  {
    return _contextPath;
  }
  
  public String getBasePath()
  {
    return _basePath;
  }
 
  public boolean isRootContext()
  {
    // True only for the root, since every longer context path has already lost its trailing slash.
    return "/".equals(_contextPath);
  }
  
  public int getSessionTimeout()
  {
    return _sessionTimeout;
  }
  
  public boolean isUsingSessionCookies()
  {
    return _usingSessionCookies;
  }
  
  public boolean isHostUnresolved()
  {
    return _hostAddr.isUnresolved();
  }

  public boolean equals(Object obj)
  {
    if(obj == this)
      return true;
    if(!(obj instanceof HttpServerSettings))
      return false;
    
    HttpServerSettings x = (HttpServerSettings) obj;
    
    // Hosts are compared by host name and port, not by resolved address.
    return _hostAddr.getHostName().equals(x._hostAddr.getHostName())
        && _hostAddr.getPort() == x._hostAddr.getPort()
        && _contextPath.equals(x._contextPath)
        && _sessionTimeout == x._sessionTimeout
        && _usingSessionCookies == x._usingSessionCookies
        && _protocol.equals(x._protocol);
  }
  
  public int hashCode()
  {
    // Session timeout is left out of the hash; this stays consistent with equals, because equal
    // settings still hash alike. The cookie flag toggles the sign bit.
    return (_usingSessionCookies? Integer.MIN_VALUE: 0) 
      ^ _protocol.hashCode()
      ^ _hostAddr.getHostName().hashCode()
      ^ _hostAddr.getPort() 
      ^ _contextPath.hashCode();
  }
  
  public String toString()
  {
    return String.format("HttpServerSettings[%s://%s:%d%s]", _protocol, _hostAddr.getHostName(), _hostAddr.getPort(), _basePath);
  }
  
  public boolean isSameHost(HttpServerSettings compareTo)
  {
    assert compareTo != null: "require compareTo:HttpServerSettings";
    
    return _hostAddr.getHostName().equals(compareTo._hostAddr.getHostName())
        && _hostAddr.getPort() == compareTo._hostAddr.getPort();
  }

  public boolean isSameProtocol(final HttpServerSettings compareTo)
  {
    assert compareTo != null: "require compareTo:HttpServerSettings";
    return _protocol.equals(compareTo._protocol);
  }
  
  public boolean isSameContextPath(final HttpServerSettings compareTo)
  {
    assert compareTo != null: "require compareTo:HttpServerSettings";
    return _contextPath.equals(compareTo._contextPath);
  }
  
  public boolean isSameSessionTimeout(final HttpServerSettings compareTo)
  {
    assert compareTo != null: "require compareTo:HttpServerSettings";
    return _sessionTimeout == compareTo._sessionTimeout;
  }
  
  public boolean isSameSessionCookieMode(final HttpServerSettings compareTo)
  {
    assert compareTo != null: "require compareTo:HttpServerSettings";
    return _usingSessionCookies == compareTo._usingSessionCookies;
  }
}
