package vsh.system.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * An input stream for the HTTP request body, the mirror of {@link HttpResponseStream}, with an
 * optional {@link BufferedReader} on the same stream. Closing it reads the rest of the body
 * first, so the connection is not left waiting on unread input.
 */
public final
  class HttpRequestStream
extends InputStream
{
  private final InputStream _stream;
  private final BufferedReader _reader;
  private boolean _closed;

  HttpRequestStream(final InputStream stream, final String readerEncoding)
  throws IOException
  {
    if(stream == null)
      throw new IOException("InputStream must not be null.");

    _stream = stream;
    _closed = false;
    _reader = (readerEncoding != null)
      ? new BufferedReader(new InputStreamReader(this, readerEncoding), 1024)
      : null;
  }

  public boolean isClosed()
  {
    return _closed;
  }

  public BufferedReader getReader()
  throws IOException
  {
    if(_reader == null)
      throw new IOException("No reader created for request body, only input stream was requested.");

    return _reader;
  }

  public int read()
  throws IOException
  {
    return _stream.read();
  }

  public int read(final byte[] b, final int off, final int len)
  throws IOException
  {
    return _stream.read(b, off, len);
  }

  public int available()
  throws IOException
  {
    return _stream.available();
  }

  public void close()
  throws IOException
  {
    if(_closed)
      return;

    try{
      final byte[] skip = new byte[1024];
      while(_stream.read(skip) >= 0)
        ;
      _stream.close();
    }
    finally
    {
      _closed = true;
    }
  }

  public String toString()
  {
    return String.format("HttpRequestStream[closed:=%b;reader:=%s]", _closed, _reader != null);
  }
}
