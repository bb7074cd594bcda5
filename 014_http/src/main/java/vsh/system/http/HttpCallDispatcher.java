/*
 * Handles each servlet request by tagging it with a random call id, both in the logging MDC and as
 * a request attribute. It then cleans the request URI, strips the configured base path and parses
 * what remains into an address. The request and response are wrapped in a call object, which
 * passes through the selected filtering services in order and then goes to the one addressable
 * service the selector picks, with a 404 when none is picked. Before returning or rethrowing a
 * caught failure as ServletException, it disposes the call and removes the MDC entry.
 */
package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IAddress;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IFilteringService;
import fr.alnetix.jalvelix.api.http.IHttpService;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * HTTP call dispatching.
 */
public final class HttpCallDispatcher extends HttpServlet {
    /**
     * The {@link MDC} identifier value for the call-id mapping attribute.
     */
    public static final String MDC_CALL_ID = "call";
    /**
     * The {@link HttpServletRequest} attribute key used to group log messages with the same call.
     */
    public static final String REQ_CALL_ID = MDC.class.getName() + ':' + MDC_CALL_ID;

    /**
     * Initializes a new {@link HttpCallDispatcher} instance.
     */
    HttpCallDispatcher() {
    }

    /** {@inheritDoc} */
    public String getServletName() {
        return "JalveLixHttpCallDispatcher";
    }

    /** {@inheritDoc} */
    @Override
    protected void service(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        // The HttpService must already be stored as a servlet context attribute under the
        // IHttpService interface name before the first request; otherwise the logger lookup just
        // below throws NullPointerException.
        final HttpService httpSvc = (HttpService) getServletContext().getAttribute(IHttpService.class.getName());
        final Logger log = httpSvc.getLogger();
        // Trace is only checked when debug is on, so traceEnabled implies debugEnabled and the
        // trace-only blocks can test it alone.
        final boolean debugEnabled = log.isDebugEnabled(),
                traceEnabled = debugEnabled && log.isTraceEnabled();
        final IAddressParser addrParser = httpSvc.getAddressParser();
        final IFilteringServiceSelector filtSvcSelector = httpSvc.getFilteringServiceSelector();
        final IAddressableServiceSelector addrSvcSelector = httpSvc.getAddressableServiceSelector();
        // The same random id goes into the MDC for log lines on this thread and into a request
        // attribute, so the error handler can print it after this method has removed the MDC
        // entry.
        final String mdcId = UUID.randomUUID().toString();

        MDC.put(MDC_CALL_ID, mdcId);
        req.setAttribute(REQ_CALL_ID, mdcId);

        // Session data and null characters are removed before the base path is matched, so
        // ";jsessionid=..." cannot break the prefix test.
        String addressURI = sanitizeURI(req.getRequestURI());
        {
            final String basePathURI = httpSvc.getBasePath();
            assert basePathURI.startsWith("/") && basePathURI.endsWith("/")
                    : "basePathURI is not API-compliant (bad format): " + basePathURI;
            // A base path of "/" (length 1) leaves the URI untouched; for example, base "/api/"
            // and URI "/api/users" give substring(4), which is "/users" and keeps the leading
            // slash.
            if (basePathURI.length() > 1) {
                if (addressURI.startsWith(basePathURI)) {
                    addressURI = addressURI.substring(basePathURI.length() - 1);
                    assert addressURI.startsWith("/")
                            : "Unexpected addressURI \"" + addressURI + "\" after removing basePathURI: "
                                    + basePathURI;
                } else {
                    // A URI outside the base path fails the assertion when assertions are enabled;
                    // otherwise it is only logged and parsed unchanged.
                    final String warning =
                            "Unexpected addressURI \"" + addressURI + "\", does not start with basePathURI: "
                                    + basePathURI;
                    assert false : warning;
                    log.warn(warning);
                }
            }
        }
        final IAddress address = addrParser.parseAddress(addressURI);
        final HttpServiceCall serviceCall = new HttpServiceCall(httpSvc, address, req, resp);

        // The request line is logged when trace is on, or when debug is on and the service's
        // request-debug flag is set.
        if (traceEnabled || (debugEnabled && httpSvc.isRequestDebugEnabled())) {
            InetAddress remoteAddr;
            try {
                // Any runtime failure while reading the remote address is logged as "-" instead of
                // aborting the call.
                remoteAddr = serviceCall.getAttributes().getCallAttributeAs("REMOTE_ADDR", InetAddress.class);
            } catch (final RuntimeException e) {
                /* Remote address unavailable. */
                remoteAddr = null;
            }
            final String query = req.getQueryString();
            log.debug("{} {} {}", new Object[]{
                    remoteAddr != null ? HttpService.compressAddress(remoteAddr) : "-", req.getMethod(),
                    query != null ? addressURI + '?' + query : addressURI});
        }

        // caught keeps a filter or service failure until cleanup so it can be wrapped and
        // rethrown; exitEarly marks that a filter stopped or failed.
        Throwable caught = null;
        boolean exitEarly = false;
        final List<IFilteringService> filtSvcList = filtSvcSelector.selectFilteringServices(serviceCall);

        /* Iterates over the selected IFilteringService instances in the order defined by the
         * filtering service selector. Each one may preprocess the call and allow further processing
         * by returning true from filter(), or deflect the request by returning false, in which case
         * the implementation is expected to have prepared the response. */
        for (final IFilteringService filtSvc : filtSvcList) {
            if (traceEnabled) {
                log.trace("Filter invoked: {}", filtSvc);
            }
            try {
                // For example, a filter that returns false but leaves status 200 turns the
                // response into a 400 with Last-Modified, Expires and Cache-Control stamped with
                // the current date.
                if (!filtSvc.filter(serviceCall)) {
                    if (traceEnabled) {
                        log.trace("Filter prevented further processing.");
                    }
                    // Status and headers can only be changed while the response is not committed;
                    // after commit the filter's response is left as is.
                    if (!serviceCall.isCommitted()) {
                        int statusCode = serviceCall.getHttpStatusCode();
                        if (HttpServletResponse.SC_OK == statusCode) {
                            /* A deflected call must not report success. */
                            statusCode = HttpServletResponse.SC_BAD_REQUEST;
                            serviceCall.setHttpStatusCode(statusCode);
                        }
                        if (statusCode >= HttpServletResponse.SC_BAD_REQUEST) {
                            /* Override "Last-Modified" and "Expires" response headers for HTTP
                             * response status codes >= 400. */
                            final HttpResponseHeaders resHeaders =
                                    (HttpResponseHeaders) serviceCall.getResponseHeaders();
                            final String dateHeaderValue =
                                    resHeaders.rfc1123().format(new Date(System.currentTimeMillis()));
                            // Last-Modified is replaced only when the headers report it as
                            // implicit, so an explicit value set by the filter is kept.
                            if (resHeaders.isImplicitLastModified()) {
                                resHeaders.setHeader("Last-Modified", dateHeaderValue);
                            }
                            // A 410 Gone response gets no Expires or Cache-Control override, so it
                            // keeps any caching headers the filter set; other error codes get them
                            // only when those headers are absent.
                            if (statusCode != HttpServletResponse.SC_GONE) { // 410
                                if (resHeaders.count("Expires") == 0) {
                                    /* Error responses expire immediately. */
                                    resHeaders.setHeader("Expires", dateHeaderValue);
                                }
                                if (resHeaders.count("Cache-Control") == 0) {
                                    resHeaders.setHeader("Cache-Control", "no-cache, no-store");
                                }
                            }
                        }
                    }
                    // The response is closed here if the filter left it open, then the loop stops
                    // without consulting later filters.
                    if (!serviceCall.isResponseClosed()) {
                        serviceCall.close();
                    }
                    exitEarly = true;
                    break;
                }
            } catch (final IOException e) {
                /* Report filter operation failures. */
                log.error("Filter failed", e);
                // An IOException from a filter is logged and ends processing without a
                // ServletException; the response is whatever the filter left.
                exitEarly = true;
                break;
            } catch (final RuntimeException | LinkageError | AssertionError e) {
                /* Report critical issues when invoking the filtering service. */
                caught = e;
            }
            // Runtime errors, linkage errors and assertion errors are stored and rethrown after
            // cleanup, wrapped in a ServletException that names IFilteringService.
            if (caught != null) {
                log.error("Filter failed", caught);
                exitEarly = true;
                break;
            }
            /* Pass to next IFilteringService... */
        }
        // Cleanup for a stopped or failed filter chain: the call is disposed and the MDC entry
        // removed before any rethrow or return.
        if (exitEarly) {
            MDC.remove(MDC_CALL_ID);
            serviceCall.dispose();
            if (caught != null) {
                throw new ServletException(String.format(
                        "%s caught when invoking an implementation of %s, with message: %s",
                        caught.getClass().getSimpleName(), IFilteringService.class.getSimpleName(),
                        caught.getMessage()), caught);
            }
            return;
        }

        final IAddressableService addrSvc;
        /* Selects the IAddressableService instance in charge of the call, null if none matches. */
        addrSvc = addrSvcSelector.selectAddressableService(serviceCall);
        // With no matching addressable service, the answer is 404 via sendError when possible; any
        // failure while sending it is only logged, and the finally block always routes to the
        // early exit.
        if (addrSvc == null) {
            if (traceEnabled)
                log.trace("No instance of {} found for request: {}", IAddressableService.class.getSimpleName(), addressURI);
            try {
                if (!serviceCall.isCommitted()) {
                    serviceCall.sendError(HttpServletResponse.SC_NOT_FOUND);
                } else {
                    log.warn("Cannot send HTTP {} error status, headers already committed.",
                            HttpServletResponse.SC_NOT_FOUND);
                }
            } catch (final Exception e) {
                log.error("Failed to send HTTP {} error status.", HttpServletResponse.SC_NOT_FOUND, e);
            } finally {
                exitEarly = true; // 404
            }
        }
        // Same cleanup as the filter exit, reached here only on the 404 path.
        if (exitEarly) {
            MDC.remove(MDC_CALL_ID);
            serviceCall.dispose();
            if (caught != null) {
                throw new ServletException(String.format(
                        "%s caught when invoking an implementation of %s, with message: %s",
                        caught.getClass().getSimpleName(), IFilteringService.class.getSimpleName(),
                        caught.getMessage()), caught);
            }
            return;
        }

        if (traceEnabled)
            log.trace("Invoking: {} with {}", addressURI, addrSvc);
        // The addressable service writes the response through the call; close and dispose below
        // depend on it having returned.
        try {
            /* Invokes the selected IAddressableService for the current request (which will produce
             * the response via the call instance). */
            addrSvc.serviceCall(serviceCall);
        } catch (final IOException e) {
            final String message = String.format("Processing of call to \"%s\" (by %s) failed with: %s", addressURI,
                    addrSvc, e);
            // An HttpUploadException is logged without its stack trace and rethrown as a
            // ServletException; any other IOException is logged with its trace and the call then
            // completes normally.
            if (e instanceof HttpUploadException) {
                log.error(message);
                caught = e;
            } else {
                /* Report I/O operation failures. */
                log.error(message, e);
            }
        } catch (final RuntimeException | LinkageError | AssertionError e) {
            /* Report critical issues when invoking the addressable service. */
            caught = e;
        }
        // Cleanup happens before the throw so that the MDC entry does not leak into the next
        // request on this thread.
        if (caught != null) {
            log.error("Processing of call to \"{}\" (by {}) failed.", addressURI, addrSvc, caught);
            serviceCall.dispose();
            MDC.remove(MDC_CALL_ID);
            throw new ServletException(String.format(
                    "%s caught when invoking an implementation of %s, with message: %s",
                    caught.getClass().getSimpleName(), IAddressableService.class.getSimpleName(),
                    caught.getMessage()), caught);
        }
        // A service that leaves the response open is tolerated: a warning is logged and the
        // response is closed here.
        if (!serviceCall.isResponseClosed()) {
            log.warn("Call to \"{}\" was not closed after processing, trying to close now.", addressURI);
            serviceCall.close();
        }
        serviceCall.dispose();
        MDC.remove(MDC_CALL_ID);
    }

    /*
     * Removes embedded null characters ("\0") from the request URI and excludes session information
     * from the call address URI.
     */
    static String sanitizeURI(final String uri) {
        // Null and empty URIs are returned unchanged, so callers such as the Referer copy in the
        // error handler can pass a missing header.
        if (uri == null || uri.isEmpty()) {
            return uri;
        }
        /* Remove any session information e.g. ";jsessionid=XXX". */
        final int jSessionIdAt = uri.indexOf(";jsessionid=");
        // The URI is cut only when ";jsessionid=" occurs after index 0; for example,
        // "/a;jsessionid=X1" becomes "/a".
        String outUri = jSessionIdAt > 0 ? uri.substring(0, jSessionIdAt) : uri;
        /* Strip out null characters. */
        if (outUri.indexOf(0) < 0) {
            // Fast path: without a null character the cut string is returned without copying.
            return outUri;
        }
        // At least one null character is present here, so length - 1 is an upper bound; for
        // example, "/a\0b" yields "/ab".
        final StringBuilder b = new StringBuilder(outUri.length() - 1);
        for (int i = 0; i < outUri.length(); ++i) {
            final char c = outUri.charAt(i);
            if ('\0' == c) {
                continue;
            }
            b.append(c);
        }
        return b.toString();
    }
}
