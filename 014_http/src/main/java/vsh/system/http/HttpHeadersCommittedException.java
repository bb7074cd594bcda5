package vsh.system.http;

import java.io.IOException;

/**
 * The I/O exception raised when response headers were already committed by {@link HttpServiceCall HTTP service call}.
 * 
 */
public final class HttpHeadersCommittedException extends IOException {
    /**
     * Initializes a new {@link HttpHeadersCommittedException} instance.
     */
    public HttpHeadersCommittedException() {
        super("HTTP response headers already committed.");
    }
}
