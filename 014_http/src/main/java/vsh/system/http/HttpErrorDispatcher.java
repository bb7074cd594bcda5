/*
 * Handles errors routed to this Jetty error handler by building a text body: the status line, a
 * diagnostics section (current UTC time, the call id stored on the request by the call dispatcher,
 * the sanitized Referer) and the servlet error exception's stack trace with its causes. The body
 * is buffered in memory so Content-Length can be exact. Afterwards Last-Modified, Expires,
 * Cache-Control, Content-Type and Server are overridden and the bytes written.
 */
package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IHttpService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.slf4j.Logger;

/**
 * HTTP error processing and reporting.
 */
public final class HttpErrorDispatcher extends ErrorHandler {
    /** IO buffer size. */
    final private static int BUFFER_SIZE = 1024;

    /**
     * Initializes a new {@link HttpErrorDispatcher} instance.
     */
    HttpErrorDispatcher() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(final String target, final Request baseRequest, final HttpServletRequest request,
            final HttpServletResponse response) throws IOException {
        // The HttpService is looked up under the same servlet context attribute key the call
        // dispatcher uses.
        final HttpService httpSvc =
                (HttpService) baseRequest.getServletContext().getAttribute(IHttpService.class.getName());
        final Logger log = httpSvc.getLogger();

        /* Avoids passing this to the Jetty handler list. */
        baseRequest.setHandled(true);

        // The status already set on the response drives both the status line and the caching rule
        // below.
        final int httpStatus = response.getStatus();

        /* NB: Buffering here is useful as the task requires to compute the Content-Length header. */
        final ByteArrayOutputStream stream = new ByteArrayOutputStream(BUFFER_SIZE);

        /* I. Builds the text body. */
        {
            BufferedWriter writer = null;
            try {
                // The body is encoded with the same charset that the Content-Type header later
                // names.
                writer = new BufferedWriter(new OutputStreamWriter(stream, HttpServiceCall.DEFAULT_RESPONSE_CHARSET));

                /* HTTP status line. */
                writer.append("HTTP ").append(Integer.toString(httpStatus));
                // The status text is optional; for example, 404 gives "HTTP 404" followed by a
                // space and the text only when one is known.
                final String statusText = HttpServiceCall.toStatusText(httpStatus);
                if (statusText != null && !statusText.isEmpty()) {
                    writer.append(' ').append(statusText);
                }
                writer.append('\n');

                /* Diagnostics. */
                writer.append("\nDIAGNOSTICS:\n");
                // The timestamp uses a US-locale formatter fixed to UTC, so it does not depend on
                // the server's default locale or zone.
                writer.append(HttpHeaderList.createDateFormatter("EEE, dd MMM yyyy HH:mm:ss zzz").format(new Date()));
                writer.append('\n');

                {
                    // The call id is printed only when the attribute is present and is a String.
                    final String mdcId = findAttributeAs(String.class, HttpCallDispatcher.REQ_CALL_ID, request);
                    if (mdcId != null) {
                        writer.append(mdcId);
                        writer.append('\n');
                    }
                }

                {
                    /* Copy of the sanitized HTTP Request-Header Referer. */
                    final String referrer = HttpCallDispatcher.sanitizeURI(request.getHeader("Referer"));
                    // A missing Referer header stays null through sanitizeURI, so its line is
                    // omitted.
                    if (referrer != null) {
                        writer.append("Referer").append(':').append(' ');
                        writer.append(referrer).append('\n');
                    }
                }

                Throwable t = findAttributeAs(Throwable.class, "javax.servlet.error.exception", request);
                // One ServletException layer is unwrapped, so the trace starts at the cause it
                // carries, for example the failure the call dispatcher wrapped.
                if (t instanceof ServletException && t.getCause() != null) {
                    t = t.getCause();
                }
                final Fault f = t != null ? new Fault(t) : null;

                /* Error stack traces. */
                if (f != null) {
                    writer.append("\nSTACK TRACE:\n");
                    int causeCount = 0;
                    // Walks the cause chain: the first throwable is printed plain and each later
                    // one is prefixed with "Caused by: ".
                    for (Fault f1 = f; f1 != null;) {
                        if (causeCount > 0) {
                            writer.append("Caused by: ");
                        }
                        writer.append(f1.getClassName());
                        final String message = f1.getMessage();
                        if (message != null && !message.isEmpty()) {
                            writer.append(':').append(' ').append(message);
                        }
                        writer.append('\n');
                        for (final StackTraceElement frame : f1.getStack()) {
                            writer.append("\t at ").append(frame.getClassName()).append('.')
                                    .append(frame.getMethodName());
                            final String fn = frame.getFileName();
                            final int ln = frame.getLineNumber();
                            // Each frame is printed as "Class.method(File:line)", with "-" for a
                            // missing file name or a negative line number.
                            writer.append('(').append(fn != null ? fn : "-").append(':')
                                    .append(ln >= 0 ? Integer.toString(ln) : "-").append(')');
                            writer.append('\n');
                        }
                        // t and f1 advance together, so the loop ends when getCause() returns
                        // null.
                        f1 = (t = t.getCause()) != null ? new Fault(t) : null;
                        if (f1 != null) {
                            ++causeCount;
                        }
                    }
                }

                writer.flush();
            } catch (final IOException e) {
                // A write failure is logged and the response is still sent with whatever was
                // buffered.
                log.error("Failed to create error response: " + request.getRequestURL(), e);
            } finally {
                HttpServiceCall.close(writer);
            }
        }

        /* II. Overrides the response HTTP headers (since the target is here a HTTP error message
         * handler) so we can send a consistent HTTP response. */
        final long currentTime = System.currentTimeMillis();
        response.setDateHeader("Last-Modified", currentTime);
        // The caching rule matches the call dispatcher's: every error sets Last-Modified to now,
        // and all but 410 Gone also expire immediately and forbid caching.
        if (httpStatus != HttpServletResponse.SC_GONE) { // HTTP 410, see HttpCallDispatcher...
            response.setDateHeader("Expires", currentTime);
            response.setHeader("Cache-Control", "no-cache, no-store");
        }
        response.setHeader("Content-Type",
                HttpServiceCall.DEFAULT_MEDIA_TYPE + ";charset=" + HttpServiceCall.DEFAULT_RESPONSE_CHARSET.name());
        response.setHeader("Server", httpSvc.getHttpServerHeader().getValue());
        /* Content-Length must be accurate ! */
        final byte[] data = stream.toByteArray();
        // The length comes from the finished buffer, so it matches the bytes written below.
        response.setContentLength(data.length);

        /* III. Writes the HTTP response. */
        final ServletOutputStream out = response.getOutputStream();
        out.write(data);
        out.close();
    }

    /**
     * Returns null when the attribute is absent or is not of the requested type, so a foreign
     * value never causes a ClassCastException at the caller.
     */
    private static <T> T findAttributeAs(final Class<T> attributeType, final String attributeName,
            final HttpServletRequest request) {
        assert attributeType != null;
        assert attributeName != null;
        assert request != null;
        final Object value = request.getAttribute(attributeName);
        if (value == null) {
            return null;
        }
        return attributeType.isAssignableFrom(value.getClass()) ? (T) value : null;
    }
}
