package vsh.system.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream over a wrapped stream that also tells the length and modification time of its
 * data; reads and close go to the wrapped stream.
 */
public abstract class InstrumentedInputStream
extends InputStream
{
	private final InputStream _stream;

	protected InstrumentedInputStream( final InputStream stream )
	{
		_stream = stream;
	}

	protected InputStream getStream()
	{
		return _stream;
	}

	public abstract long getContentLength();

	public abstract long getLastModified();

	@Override public int read() throws IOException
	{
		return _stream.read();
	}

	@Override public int read( final byte[] b, final int off, final int len ) throws IOException
	{
		return _stream.read( b, off, len );
	}

	@Override public long skip( final long n ) throws IOException
	{
		return _stream.skip( n );
	}

	@Override public int available() throws IOException
	{
		return _stream.available();
	}

	@Override public void close() throws IOException
	{
		_stream.close();
	}
}
