package vsh.system.http;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Serves an in-memory copy of the source, so the source is read once at construction and the exact
 * length is known before any read.
 */
public final class InstrumentedDataInputStream
extends InstrumentedInputStream
{
	//	Inner types
	private static final class DataBufferStream
	extends ByteArrayInputStream
	{
		DataBufferStream( final byte[] buf )
		{
			super( buf );
			
		}
		
		int getBufferSize(){ return this.buf.length; }
	
	} //end(DataBufferStream)
	//end(Inner types)
	
	
	//	Constructors
	/**
	 *	Constructor
	 *	@throws FileNotFoundException if stream is null.
	 *	@throws IOException if stream is an instance of InstrumentedInputStream.
	 */
	InstrumentedDataInputStream( final InputStream stream ) throws IOException
	{
		super( buildDataBufferStream( stream ) );
		
	} //end(constructor)
	
	
	private static DataBufferStream buildDataBufferStream( final InputStream stream ) throws IOException
	{
		if ( stream == null )
		{
			throw new FileNotFoundException( "Source stream must not be null." );
		}
		else
		if ( stream instanceof InstrumentedInputStream )
		{
			// Nesting instrumented streams is refused with an IOException.
			throw new IOException( "Do not wrap other instances of InstrumentedInputStream, here: "+stream );
		}
		//end(if)
		
		// copy the whole source stream into memory
		final ByteArrayOutputStream target = new ByteArrayOutputStream();
		// Reads the source to its end; the source is not closed here, so closing it stays with the
		// caller.
		target.write( stream );
		
		return new DataBufferStream( target.toByteArray() );
		
	} //end(buildDataBufferStream)
	//end(Constructors)
	
	
	//	Functionality
	@Override public long getContentLength()
	{
		// The full buffer size, not the bytes still unread.
		return ((DataBufferStream)getStream()).getBufferSize();
		
	} //end(getContentLength)
	
	/**
	 *	Always returns {@code 0L}!
	 */
	@Override public long getLastModified()
	{
		// In-memory data has no timestamp to report.
		return 0;
	
	} //end(getLastModified)
	//end(Functionality)
	
	
	//	java.lang.Object
	@Override public String toString()
	{
		return String.format( "InstrumentedDataInputStream[contentLength:=%d]", getContentLength() );
		
	} //end(toString)
	//end(java.lang.Object)
	
	
} //end(InstrumentedDataInputStream)
