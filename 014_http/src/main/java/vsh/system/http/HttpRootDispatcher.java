package vsh.system.http;

import fr.alnetix.jalvelix.common.CommonIO;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A servlet for managing HTTP requests to the server root ("/"):
 * <ul>
 * <li>A GET/HEAD request to "/" is redirected to the base path.</li>
 * <li>A "304 Not Modified" status is returned for other GET/HEAD requests, 
 * when If-Modified-Since is not before the servlet creation time.</li>
 * <li>A "404 Not Found" status is returned for other GET/HEAD requests.</li>
 * <li>A "405 Method Not Allowed" status is returned for other methods.</li>
 * </ul>
 */
public final class HttpRootDispatcher extends HttpServlet
{
  private final HttpService _httpService;
  private final long _lastModified;
  
  private HttpRootDispatcher(HttpService httpService)
  {
    assert null != httpService : "httpService";
    _httpService = httpService;
    // Rounded to seconds, because If-Modified-Since carries only whole seconds. Without rounding,
    // an exact match would compare as earlier.
    _lastModified = CommonIO.currentTimeRoundedToSeconds();
  }
  
  static ServletContextHandler createRootContext(final HttpService httpService)
  {
    ServletContextHandler root = new ServletContextHandler();
    root.setContextPath("/");
    root.setResourceBase(".");
    root.addServlet(new ServletHolder(new HttpRootDispatcher(httpService)), "/*");
    return root;
  }
  
  public String getServletName()
  {
    return "JalveLixHttpRootDispatcher";
  }
  
  protected void service(final HttpServletRequest req, final HttpServletResponse resp)
  throws ServletException, IOException
  {
    // Set before any branch, so 405, 404 and 304 responses all carry the server header.
    resp.setHeader("Server", _httpService.getHttpServerHeader().getValue());

    final String httpMethod = req.getMethod();
    String body;
    
    if(!"GET".equalsIgnoreCase(httpMethod)
        && !"HEAD".equalsIgnoreCase(httpMethod))
      
      body = status(405, resp);
    else
    {
      // GET("/") --> redirect to the base path
      
      if("/".equals(req.getRequestURI()))
      {
        // Returns before the caching headers are set, so the redirect carries none of them.
        _httpService.sendRedirect(req, resp, _httpService.getBasePath());
        return;
      }
      
      long ifModifiedSince = 0;
      
      // A missing header gives -1, which is clamped to 0. An unparsable header throws, which
      // leaves 0, so the request falls through to 404.
      try { ifModifiedSince = Math.max(0, req.getDateHeader("If-Modified-Since")); }
      catch(Exception x) {}

      if(ifModifiedSince > 0 && ifModifiedSince >= _lastModified)
      {
        resp.setStatus(304);
        body = null;
      }
      else
      {
        body = status(404, resp);
      }
    }
    
    // Expires caching, rounded to the next minute
    
    long timeNow = System.currentTimeMillis();
    // Rounded to the next full minute. For example, at 12:00:30.500 expires becomes 12:01:00.000
    // and max-age is 29.
    long expires = timeNow + (1000 * 60 * 1);
    expires -= expires % (1000 * 60 * 1);
    
    resp.setDateHeader("Last-Modified", _lastModified);
    resp.setDateHeader("Expires", expires); 
    resp.setHeader("Cache-Control", "public, max-age="+(int) Math.floor((expires - timeNow) / 1000d)); 
    
    resp.setHeader("Content-Type", HttpServiceCall.DEFAULT_MEDIA_TYPE + ";charset=" + HttpServiceCall.DEFAULT_RESPONSE_CHARSET.name());
    PrintWriter out = resp.getWriter();
    
    // A 304 response has a null body, so nothing is printed.
    if(body != null && !body.isEmpty())
      out.println(body);
    out.close();
  }
  
  private String status(int httpStatus, HttpServletResponse resp)
  {
    resp.setStatus(httpStatus);
    return String.format("HTTP %s %s", httpStatus, HttpServiceCall.HTTP_STATUS_MAP.get(httpStatus));
  }
}
