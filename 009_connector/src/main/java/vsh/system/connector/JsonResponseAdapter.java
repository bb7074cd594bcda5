/*
 * Wraps an incoming network response and decodes its body with the JSON or BSON mapper chosen from
 * its Content-Type header. The body can be taken whole as a tree through read, or streamed through
 * a parser that getParser creates on first use and close releases.
 */
package vsh.system.connector;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.StatusLine;

public final class JsonResponseAdapter implements Closeable {

    private final INetworkResponse _rs;
    private final ObjectMapper _jsonMapper;
    private final boolean _dataFmtBin;

    private boolean _closed;
    private JsonParser _jsonParser;
    private InputStream _contentStream;

    JsonResponseAdapter(final NetworkDriver driver, final INetworkResponse response) throws IOException {
        assert null != driver : "required driver";
        assert null != response : "required response";

        final PlatformService ps = driver.getPlatformService();

        final String contentType = response.getFirstHeaderValue("Content-Type");
        // The match is exact string equality, so a Content-Type that carries parameters or differs
        // in case matches neither type and the constructor throws IOException.
        if (ConnectorIO.MEDIATYPE_BSON.equals(contentType)) {
            _jsonMapper = ps.getSharedBsonMapper();
            _dataFmtBin = true;
        }
        else if (ConnectorIO.MEDIATYPE_JSON.equals(contentType)) {
            _jsonMapper = ps.getSharedJsonMapper();
            _dataFmtBin = false;
        }
        else {
            // The positional arguments put the header name after the two expected types in the
            // message, even though it is passed first.
            throw new IOException(String.format("Expected \"%2$s\" or \"%3$s\", got %1$s: %4$s", "Content-Type", ConnectorIO.MEDIATYPE_JSON, ConnectorIO.MEDIATYPE_BSON, contentType));
        }

        _rs = response;
        _closed = false;
        _jsonParser = null;
        _contentStream = null;
    }

    @Override // Object
    public String toString() {
        final StatusLine status = _rs.getStatusLine();
        return String.format("JsonResponseAdapter[%s %s | %s %s]", status.getStatusCode(), status.getReasonPhrase(), _rs.getMethod(), _rs.getUri());
    }

    public INetworkResponse getNetworkResponse() {
        return _rs;
    }

    public boolean isDataFormatBinary() {
        return _dataFmtBin;
    }

    public JsonNode read() throws IOException {
        // read neither checks nor sets the closed flag and does not use the shared parser. It
        // always closes the content stream, even when parsing fails.
        final InputStream content = _rs.getContent();
        try {
            return _jsonMapper.readValue(content, JsonNode.class);
        }
        finally {
            ConnectorIO.close(content);
        }
    }

    public synchronized JsonParser getParser() throws IOException {
        if (_closed) {
            throw new IOException("Cannot parse content, response adapter already closed.");
        }

        // Repeated calls return the same parser, so the body stream is fetched only once.
        if (_jsonParser != null) {
            return _jsonParser;
        }

        _contentStream = _rs.getContent();
        _jsonParser = _jsonMapper.getFactory().createParser(_contentStream);
        return _jsonParser;
    }

    @Override
    public synchronized void close() throws IOException {
        // After close, getParser throws, even if it had never been called before.
        ConnectorIO.close(_jsonParser, _contentStream);
        _closed = true;
        _jsonParser = null;
        _contentStream = null;
    }
}
