/*
 * Wraps the response body stream and counts the bytes passed to its write methods, so a content
 * length can be reported. It can also offer a buffered character writer over the same wrapped
 * stream. Closing either one marks the stream closed, and any later close does nothing.
 */
package vsh.system.http;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * An output stream for the HTTP response body, counting the bytes written
 * through it, with an optional {@link BufferedWriter} on the same stream.
 */
public final
  class HttpResponseStream
extends OutputStream
{
  private final OutputStream _stream;
  private final BufferedWriter _writer;
  private boolean _closed;
  /**
   * Counts only bytes passed to this object's write methods; text written through the writer goes
   * straight to the wrapped stream and is not counted.
   */
  private long _length;
  
  HttpResponseStream(final OutputStream stream, String writerEncoding)
  throws IOException
  {
    if(stream == null)
      throw new IOException("OutputStream must not be null.");
    
    _stream = stream;
    _closed = false;
    _length = 0;
    
    BufferedWriter writer = null;
    
    if(writerEncoding != null)
    {
      // Text stays in the 1024-char buffer until a flush or close. This close shares the outer
      // closed flag, so closing the writer and then this stream closes the wrapped stream only
      // once.
      writer = new BufferedWriter(new OutputStreamWriter(stream, writerEncoding), 1024){
        public void close() throws IOException {
          if(_closed) 
            return;
          super.close();
          _closed = true;
        }
        public String toString() {
          return String.format("HttpResponseWriter[encoding:=%s]", writerEncoding);
        }
      };
    }
    _writer = writer;
  }
  
  public boolean isClosed()
  {
    return _closed;
  }
  
  public long getContentLength()
  {
    // a negative length means the counter overflowed
    return _length >= 0? _length: Long.MAX_VALUE;
  }
  
  public BufferedWriter getWriter() 
  throws IOException
  {
    if(_writer == null)
      throw new IOException("No writer created for response body, only output stream was requested.");

    return _writer;
  }
  
  public void write(final int b)
  throws IOException
  {
    _stream.write(b);
    _length++;
  }
  
  private void notNull(byte[] b) 
  throws IOException
  {
    if(b == null)
      throw new IOException("Cannot write: expecting non-null byte array as a parameter.");
  }
  
  public void write(final byte[] b)
  throws IOException
  {
    notNull(b);
    _stream.write(b);
    _length += b.length;
  }

  public void write(byte[] b, int off, int len) 
  throws IOException
  {
    notNull(b);
    _stream.write(b, off, len);
    // Only a positive length is added, so a zero-length write leaves the total unchanged.
    if(len > 0)
      _length += len;
  }
  
  public void flush()
  throws IOException
  {
    _stream.flush();
  }
  
  public void close()
  throws IOException
  {
    if(_closed)
      return;
    
    // With a writer, closing it flushes its buffer and also closes the wrapped stream; without
    // one, the stream is closed directly. The finally block marks this object closed even if
    // closing throws, so a second close is a no-op.
    try{
      if(_writer != null)
        _writer.close();
      else
        _stream.close();
    }
    finally
    {
      _closed = true;
    }
  }
  
  public String toString()
  {
    return String.format("HttpResponseStream[closed:=%b;length:=%s;writer:=%s]", _closed, _length, _writer);
  }
}
