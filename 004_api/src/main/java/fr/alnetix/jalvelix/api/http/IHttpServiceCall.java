/*
 * Declares the per-request handle that a service uses to read one HTTP request and to build its
 * response. A caller reads the request through the header, parameter, upload and stream getters.
 * It shapes the response with the header, status and content setters, then writes the body either
 * through the stream and writer getters or through one of the send methods. Addresses, URIs and
 * content types come from the create methods and are passed to the redirect, stream and send
 * methods. Because the interface extends Closeable, a call can be held in try-with-resources, and
 * isCommitted, isRequestClosed and isResponseClosed let a caller check its state before writing
 * more.
 */
package fr.alnetix.jalvelix.api.http;

import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.auth.IAuthzService;
import fr.alnetix.jalvelix.api.fs.IMediaType;
import fr.alnetix.jalvelix.api.fs.IPath;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * Represent a HTTP Request / Response
 */
public interface IHttpServiceCall extends Closeable {

  /** HEAD Method */
  public static final String HTTP_METHOD_HEAD = "HEAD".intern();
  /** GET Method */
  public static final String HTTP_METHOD_GET = "GET".intern();
  /** POST Method, Content is send on request stream */
  public static final String HTTP_METHOD_POST = "POST".intern();
  /** PUT Method, Content is send on request stream */
  public static final String HTTP_METHOD_PUT = "PUT".intern();
  /** DELETE Method */
  public static final String HTTP_METHOD_DELETE = "DELETE".intern();
  /** OPTIONS Method */
  public static final String HTTP_METHOD_OPTIONS = "OPTIONS".intern();
  /** TRACE Method */
  public static final String HTTP_METHOD_TRACE = "TRACE".intern();

  /** PROPFIND Method */
  public static final String HTTP_METHOD_PROPFIND = "PROPFIND";
  /** PROPPATCH Method */
  public static final String HTTP_METHOD_PROPPATCH = "PROPPATCH";
  /** MKCOL Method */
  public static final String HTTP_METHOD_MKCOL = "MKCOL";
  /** COPY Method */
  public static final String HTTP_METHOD_COPY = "COPY";
  /** MOVE Method */
  public static final String HTTP_METHOD_MOVE = "MOVE";
  /** LOCK Method */
  public static final String HTTP_METHOD_LOCK = "LOCK";
  /** UNLOCK Method */
  public static final String HTTP_METHOD_UNLOCK = "UNLOCK";

  /**
   * 100 Continue
   */
  public static final int HTTP_STATUS_CONTINUE = 100;

  /**
   * 101 Switching Protocols
   */
  public static final int HTTP_STATUS_SWITCHING_PROTOCOLS = 101;

  /**
   * 200 OK
   */
  public static final int HTTP_STATUS_OK = 200;

  /**
   * 201 Created
   */
  public static final int HTTP_STATUS_CREATED = 201;

  /**
   * 202 Accepted
   */
  public static final int HTTP_STATUS_ACCEPTED = 202;

  /**
   * 203 Non-Authoritative Information
   */
  public static final int HTTP_STATUS_NON_AUTHORITATIVE_INFORMATION = 203;

  /**
   * 204 No Content
   */
  public static final int HTTP_STATUS_NO_CONTENT = 204;

  /**
   * 205 Reset Content
   */
  public static final int HTTP_STATUS_RESET_CONTENT = 205;

  /**
   * 206 Partial Content
   */
  public static final int HTTP_STATUS_PARTIAL_CONTENT = 206;

  /**
   * 300 Multiple Choices
   */
  public static final int HTTP_STATUS_MULTIPLE_CHOICES = 300;

  /**
   * 301 Moved Permanently.
   */
  public static final int HTTP_STATUS_MOVED_PERMANENTLY = 301;

  /**
   * 302 Found.
   */
  public static final int HTTP_STATUS_FOUND = 302;

  /**
   * 303 See Other.
   */
  public static final int HTTP_STATUS_SEE_OTHER = 303;

  /**
   * 304 Not Modified.
   */
  public static final int HTTP_STATUS_NOT_MODIFIED = 304;

  /**
   * 305 Use Proxy.
   */
  public static final int HTTP_STATUS_USE_PROXY = 305;

  /**
   * 307 Temporary Redirect.
   */
  public static final int HTTP_STATUS_TEMPORARY_REDIRECT = 307;

  /**
   * 400 Bad Request.
   */
  public static final int HTTP_STATUS_BAD_REQUEST = 400;

  /**
   * 401 Unauthorized.
   */
  public static final int HTTP_STATUS_UNAUTHORIZED = 401;

  /**
   * 402 Payment Required.
   */
  public static final int HTTP_STATUS_PAYMENT_REQUIRED = 402;

  /**
   * 403 Forbidden.
   */
  public static final int HTTP_STATUS_FORBIDDEN = 403;

  /**
   * 404 Not Found.
   */
  public static final int HTTP_STATUS_NOT_FOUND = 404;

  /**
   * 405 Method Not Allowed.
   */
  public static final int HTTP_STATUS_METHOD_NOT_ALLOWED = 405;

  /**
   * 406 Not Acceptable.
   */
  public static final int HTTP_STATUS_NOT_ACCEPTABLE = 406;

  /**
   * 407 Proxy Authentication Required.
   */
  public static final int HTTP_STATUS_PROXY_AUTHENTICATION_REQUIRED = 407;

  /**
   * 408 Request Timeout.
   */
  public static final int HTTP_STATUS_REQUEST_TIMEOUT = 408;

  /**
   * 409 Conflict.
   */
  public static final int HTTP_STATUS_CONFLICT = 409;

  /**
   * 410 Gone.
   */
  public static final int HTTP_STATUS_GONE = 410;

  /**
   * 411 Length Required.
   */
  public static final int HTTP_STATUS_LENGTH_REQUIRED = 411;

  /**
   * 412 Precondition Failed.
   */
  public static final int HTTP_STATUS_PRECONDITION_FAILED = 412;

  /**
   * 413 Request Entity Too Large.
   */
  public static final int HTTP_STATUS_REQUEST_ENTITY_TOO_LARGE = 413;

  /**
   * 414 Request-URI Too Long.
   */
  public static final int HTTP_STATUS_REQUEST_URI_TOO_LONG = 414;

  /**
   * 415 Unsupported Media Type.
   */
  public static final int HTTP_STATUS_UNSUPPORTED_MEDIA_TYPE = 415;

  /**
   * 416 Requested Range Not Satisfiable.
   */
  public static final int HTTP_STATUS_REQUESTED_RANGE_NOT_SATISFIABLE = 416;

  /**
   * 417 Expectation Failed.
   */
  public static final int HTTP_STATUS_EXPECTATION_FAILED = 417;

  /**
   * 500 Internal Server Error
   */
  public static final int HTTP_STATUS_INTERNAL_SERVER_ERROR = 500;

  /**
   * 501 Not Implemented.
   */
  public static final int HTTP_STATUS_NOT_IMPLEMENTED = 501;

  /**
   * 502 Bad Gateway.
   */
  public static final int HTTP_STATUS_BAD_GATEWAY = 502;

  /**
   * 503 Service Unavailable.
   */
  public static final int HTTP_STATUS_SERVICE_UNAVAILABLE = 503;

  /**
   * 504 Gateway Timeout.
   */
  public static final int HTTP_STATUS_GATEWAY_TIMEOUT = 504;

  /**
   * 505 HTTP Version Not Supported.
   */
  public static final int HTTP_STATUS_HTTP_VERSION_NOT_SUPPORTED = 505;

  /** Get the HTTP Service handling this Call. */
  public IHttpService getHttpService();

  /** Get Context Addres - Application absolute Address. 
   **/
  public String getContextAddress();
  
  /** Create a Virtual NameSpace Address (with caution). */
  public IAddress createAddress(final CharSequence path);

  /**
   * Counterpart of createAddress that returns a java.net.URI for the given path instead of an
   * IAddress. sendRedirect has overloads for both types, so either result can be passed to it.
   */
  public URI createUri(final CharSequence path);

  /** Get Full Address (Application + request path). **/
  public IAddress getAddress();

  /** Get Full URI (Application + request path) **/
  public URI getUri();

  /** Get Full URL (Application + request path) **/
  public URL getUrl();

  /**
   * Returns the IHttpAttributes holder that belongs to this call.
   */
  public IHttpAttributes getAttributes();

  /**
   * Returns the authentication services for this call as a List, which keeps their order.
   */
  public List<IAuthnService> getAuthnServices();

  /**
   * Returns the authorization services as a List, kept separate from the authentication services
   * above.
   */
  public List<IAuthzService> getAuthzServices();
  
  /** Get Request Headers **/
  public IRequestHeaders getRequestHeaders();

  /**
   * Getter paired with setRequestCharset. It returns a java.nio Charset rather than a charset
   * name.
   */
  public Charset getRequestCharset();

  public void setRequestCharset(final Charset charset);
  
  /** Request Headers **/
  public Set<String> getHeaderNames();

  /**
   * Reads one request header by name. IRequestHeaders.getHeaders returns a List for names that can
   * carry several values.
   */
  public String getHeader(final CharSequence name);

  /**
   * Integer form of a header value. The overload below adds a defaultValue argument, so the caller
   * can supply its own fallback int.
   */
  public int getIntHeader(final CharSequence name);

  public int getIntHeader(final CharSequence name, final int defaultValue);

  /**
   * Returns a date header as a long. IRequestHeaders documents its date values as milliseconds
   * since January 1, 1970.
   */
  public long getDateHeader(final CharSequence name);
  
  /**
   * Returns the conditional-request date as a long, in the same shape as getDateHeader.
   * getIfUnmodifiedSince below does the same for the opposite condition.
   */
  public long getIfModifiedSince();
  
  public long getIfUnmodifiedSince();
  
  /**
   * Returns the cookies of the request. Cookies for the response are added through
   * IResponseHeaders.addCookie instead.
   */
  public List<ICookie> getCookies();
  
  /**
   * Returns the full response header set. Use it for addHeader, addCookie, count and vary, which
   * this interface does not declare itself.
   */
  public IResponseHeaders getResponseHeaders();
  
  /** Response Headers **/
  public void setHeader(final String name, final CharSequence value) throws IOException;
  
  /**
   * Typed variants of setHeader: an int here, and a long in milliseconds (dateMillis) for
   * setDateHeader.
   */
  public void setIntHeader(final String name, final int value) throws IOException;

  public void setDateHeader(final String name, final long dateMillis) throws IOException;

  /**
   * Create a Content-Type
   */
  public IContentType createContentType(final String mediaType);

  /**
   * Create a Content-Type
   */
  public IContentType createContentType(final String minorType, final String parametersType);

  /**
   * Create a Content-Type
   */
  public IContentType createContentType(final IMediaType minorType, final Charset charset);

  /** Create Compatible filename from fileName paramter. */
  public String createCompatibleFileName(final CharSequence fileName);

  /**
   * Tells whether the request carries uploads. listFileUploadItems and getFileUpload return
   * IFormPart objects and are declared to throw IOException.
   */
  public boolean isFileUpload();
  
  public List<IFormPart> listFileUploadItems() throws IOException;

  public IFormPart getFileUpload(final CharSequence name) throws IOException;
  
  /**
   * Returns the IFormConstraints object for this call's uploads. It is kept apart from the
   * IFormPart items themselves.
   */
  public IFormConstraints getFileUploadConstraints();
  
  /** Allowed Methods **/
  public List<String> getAllowMethods();

  /**
   * Takes method names as varargs, for example allowMethods(HTTP_METHOD_GET, HTTP_METHOD_HEAD),
   * and returns a boolean. Unlike getAllowMethods, it is declared to throw IOException.
   */
  public boolean allowMethods(final String... methods) throws IOException;

  /**
   * Returns the method as a String. HTTP_METHOD_HEAD and the next six constants are built with
   * intern(), so they are not compile-time constants and cannot be case labels in a switch over
   * this value. The WebDAV constants are plain literals and can be.
   */
  public String getHttpMethod();

  /** Http Method Compliance **/
  public boolean isHead();

  /**
   * Boolean shortcuts exist only for HEAD, GET, POST, PUT and DELETE. Compare any other method,
   * such as the WebDAV ones, against getHttpMethod.
   */
  public boolean isGet();

  public boolean isPost();

  public boolean isPut();

  public boolean isDelete();
  
  /**
   * Takes one of the HTTP_STATUS_* values, for example HTTP_STATUS_CREATED (201). Unlike
   * sendError, it is not declared to throw IOException.
   */
  public void setHttpStatusCode(final int statusCode);
  
  /** Request InputStreams **/
  public BufferedReader getRequestReader() throws IOException;
  
  /**
   * Gives the request as raw bytes, next to the character view returned by getRequestReader.
   */
  public InputStream getRequestStream() throws IOException;

  
  /** Parameters **/
  public String getParameter(final CharSequence name);

  /**
   * Integer form of a parameter. The overload below takes a defaultValue argument, as getIntHeader
   * does.
   */
  public int getIntParameter(final CharSequence name);

  public int getIntParameter(final CharSequence name, final int defaultValue);

  /**
   * Returns the named parameter as an IntStream. This fits names that occur more than once, which
   * getParameterValues shows they can.
   */
  public IntStream getIntParameterStream(final CharSequence name);

  public List<String> getParameterNames();

  public List<String> getParameterValues(final CharSequence name);
  
  /**
   * Returns the raw query string, while the methods above give parameters one name at a time.
   */
  public String getQueryString();
  

  /** Response Streams **/
  public OutputStream getResponseStream() throws IOException;

  /**
   * Takes a file name and an IContentType along with the stream. createCompatibleFileName and the
   * createContentType factories produce values of these kinds.
   */
  public OutputStream getResponseStream(final CharSequence fileName, final IContentType contentType) throws IOException;

  public BufferedWriter getResponseWriter() throws IOException;

  /**
   * Character counterpart of the two getResponseStream overloads, returning a BufferedWriter.
   */
  public BufferedWriter getResponseWriter(final CharSequence fileName, final IContentType contentType) throws IOException;
  
  /**
   * Lets a caller check the response state before setting more headers or a status.
   */
  public boolean isCommitted();

  public boolean isRequestClosed();

  public boolean isResponseClosed();

  /**
   * Restates Closeable.close with IOException, which is what lets a call be used in
   * try-with-resources.
   */
  @Override
  public void close() throws IOException;

  /**
   * Takes a time in milliseconds (timeMillis); setLastModified below takes the same unit.
   */
  public void setExpires(final long timeMillis) throws IOException;

  public void setLastModified(final long timeMillis) throws IOException;

  /**
   * The String overload below sits beside this IContentType one, and createContentType builds the
   * IContentType form.
   */
  public void setContentType(final IContentType contentType) throws IOException;

  public void setContentType(final String contentType) throws IOException;

  public void setContentLanguage(final Locale locale) throws IOException;

  /**
   * Takes a long, so lengths above Integer.MAX_VALUE (2147483647 bytes) can be expressed.
   */
  public void setContentLength(final long contentLength) throws IOException;

  public String encodeUrl(final CharSequence url);

  /**
   * Takes an HTTP_STATUS_* code, for example HTTP_STATUS_NOT_FOUND (404).
   */
  public void sendError(final int statusCode) throws IOException;

  /**
   * Sends a Basic challenge for the given realm; the request side reads Basic credentials through
   * IRequestHeaders.getBasicAuthentication. In HTTP, the challenge travels in the WWW-Authenticate
   * header, whose name IResponseHeaders declares.
   */
  public void sendBasicChallenge(final CharSequence realm) throws IOException;

  /** Disable Auto Compress of the Response. **/
  public void noAutoCompress() throws IOException;
  
  public void noCache() throws IOException;
  
  /**
   * The sendData overloads take the content as an IPath, a File or an InputStream, each with or
   * without an explicit content type string.
   */
  public void sendData(final IPath resourcePath) throws IOException;

  public void sendData(final IPath resourcePath, final String contentType) throws IOException;

  public void sendData(final File resourceFile) throws IOException;

  public void sendData(final File resourceFile, final String contentType) throws IOException;

  public void sendData(final InputStream resourceStream) throws IOException;

  public void sendData(final InputStream resourceStream, final String contentType) throws IOException;

  /**
   * Takes a DispositionType value for the response.
   */
  public void setDispositionType(final DispositionType dispositionType) throws IOException;

  /**
   * Each sendFileDownload overload takes the download name and media type first, then the source
   * as a File, an IPath or an InputStream.
   */
  public void sendFileDownload(final CharSequence fileName, final String fileMediaType, final File downloadFile) throws IOException;

  public void sendFileDownload(final CharSequence fileName, final String fileMediaType, final IPath downloadPath) throws IOException;

  public void sendFileDownload(final CharSequence fileName, final String fileMediaType, final InputStream inputStream) throws IOException;

  /**
   * The sendText overloads take a CharSequence or a Reader. The charset, where given, is a String
   * name rather than a Charset.
   */
  public void sendText(final CharSequence text) throws IOException;

  public void sendText(final CharSequence text, final String charset) throws IOException;

  public void sendText(final Reader reader) throws IOException;

  public void sendText(final Reader reader, final String charset) throws IOException;

  /**
   * The three overloads accept the target as a CharSequence, an IAddress or a URI. createAddress
   * and createUri build the last two from a path.
   */
  public void sendRedirect(final CharSequence uri) throws IOException;

  public void sendRedirect(final IAddress uri) throws IOException;

  public void sendRedirect(final URI uri) throws IOException;

}
