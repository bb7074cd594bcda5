/*
 * Checks HttpRequestStream as a request body: a UTF-8 reader decodes the first line, close drains
 * everything left in the wrapped stream, and without an encoding no reader exists.
 */
package vsh.system.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The request body as HttpServiceCall hands it out. */
class HttpRequestStreamTest {

    @Test
    void closingReadsTheRestOfTheBodyAndTheReaderDecodesIt() throws IOException {
        // The 50,000 filler bytes are far more than the reader's buffers pull in, so most of the
        // body is still unread when close runs; body.available() reaching 0 shows the drain.
        final ByteArrayInputStream body = new ByteArrayInputStream(("été\n" + "x".repeat(50_000)).getBytes(StandardCharsets.UTF_8));
        final HttpRequestStream stream = new HttpRequestStream(body, "UTF-8");
        assertEquals("été", stream.getReader().readLine());
        stream.close();
        assertTrue(stream.isClosed());
        assertEquals(0, body.available());

        // A null encoding builds no reader, so getReader throws instead of returning null.
        assertThrows(IOException.class, () -> new HttpRequestStream(new ByteArrayInputStream(new byte[0]), null).getReader());
    }
}
