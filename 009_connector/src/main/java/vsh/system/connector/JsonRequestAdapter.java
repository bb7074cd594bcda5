/*
 * Wraps an outgoing network request so that its body can be streamed as JSON or BSON, with the
 * format fixed at construction from the platform default. The first getGenerator call creates the
 * generator and its request stream and also sets the content headers. execute closes both before
 * sending, and once the adapter is closed no further content can be written.
 */
package vsh.system.connector;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public final class JsonRequestAdapter implements Closeable {

    private final NetworkDriver _driver;
    private final INetworkRequest _rq;
    private final boolean _dataFmtBin;

    private boolean _closed;
    private JsonGenerator _jsonGenerator;
    private OutputStream _contentStream;

    JsonRequestAdapter(final NetworkDriver driver, final INetworkRequest networkRequest, final boolean acceptJsonResponse) {
        _dataFmtBin = driver.getPlatformService().isDefaultDataFormatBinary();

        if (acceptJsonResponse) {
            // When the binary format is the default, the Accept header offers BSON and JSON with
            // BSON listed first; otherwise it offers JSON only.
            networkRequest.setHeader("Accept", _dataFmtBin ? ConnectorIO.MEDIATYPE_BSON + ',' + ConnectorIO.MEDIATYPE_JSON : ConnectorIO.MEDIATYPE_JSON);
        }

        _driver = driver;
        _rq = networkRequest;
        _closed = false;
        _jsonGenerator = null;
        _contentStream = null;
    }

    @Override // Object
    public String toString() {
        return String.format("JsonRequestAdapter[%s %s]", _rq.getHttpMethod(), _rq.getUri());
    }

    public INetworkResponse execute() throws IOException {
        // Closing first ends the body before the request is sent; any later getGenerator call
        // throws.
        close();
        return _rq.execute();
    }

    public boolean isDataFormatBinary() {
        return _dataFmtBin;
    }

    public synchronized JsonGenerator getGenerator() throws IOException {
        if (_closed) {
            throw new IOException("Cannot generate content, request adapter already closed.");
        }

        // Later calls reuse the same generator, so the headers are set and the stream is opened
        // only once.
        if (_jsonGenerator != null) {
            return _jsonGenerator;
        }

        final PlatformService ps = _driver.getPlatformService();

        // The headers are set before the request stream is obtained. For compression, only the
        // Content-Encoding header is set here.
        _rq.setHeader("Content-Type", _dataFmtBin ? ConnectorIO.MEDIATYPE_BSON : ConnectorIO.MEDIATYPE_JSON);
        if (ps.isDefaultDataAutoCompress()) {
            _rq.setHeader("Content-Encoding", "gzip");
        }

        // The mapper matches the chosen format, so its generator writes the same format that the
        // Content-Type header declares.
        final ObjectMapper jsonMapper = _dataFmtBin ? ps.getSharedBsonMapper() : ps.getSharedJsonMapper();
        final JsonFactory jsonFactory = jsonMapper.getFactory();

        _contentStream = _rq.getRequestStream();
        _jsonGenerator = jsonFactory.createGenerator(_contentStream, JsonEncoding.UTF8);
        return _jsonGenerator;
    }

    @Override
    public synchronized void close() throws IOException {
        ConnectorIO.close(_jsonGenerator, _contentStream);
        _closed = true;
        _jsonGenerator = null;
        _contentStream = null;
    }

    public void writeUuid(final String fieldName, final UUID uuid) throws IOException {
        JsonIO.writeUuid(getGenerator(), _dataFmtBin, fieldName, uuid);
    }

    public void writeUuid(final UUID uuid) throws IOException {
        // A null field name makes JsonIO write a bare value, for example an array element.
        JsonIO.writeUuid(getGenerator(), _dataFmtBin, null, uuid);
    }
}
