/*
 * Streams a file and records its absolute path, size and last-modified time when it is built. Each
 * query reads these values again from that path and refreshes the cache, but only while the path
 * still names a regular file; otherwise the last cached value is returned.
 */
package vsh.system.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

public final class InstrumentedFileInputStream
extends InstrumentedInputStream
{
	//	Fields
	private final String  _path;
	private       long    _size;
	private       long    _lastModTime;
	//end(Fields)

	
	//	Constructors
	/**
	 *	Constructor
	 *	@throws java.io.FileNotFoundException if the file cannot be opened for reading.
	 *	@throws IOException if the file is too big.
	 */
	InstrumentedFileInputStream( final File file ) throws IOException
	{
		// The file is opened here, so a file that cannot be opened fails with
		// FileNotFoundException before the size is checked.
		super( new FileInputStream( file ) );

		final long size = file.length();
		
		// The limit is Integer.MAX_VALUE * 8 = 17179869176 bytes; any larger file is rejected.
		if ( size > Integer.MAX_VALUE * 8L )
		{
			throw new IOException(
				String.format(
					"File too big, cannot determine compatible %s value.  Max size: %d bytes.",
					"Content-Length",
					Integer.MAX_VALUE * 8L
				)
			);
			
		}
		//end(if)

		_path        = file.getAbsolutePath();
		_size        = size;
		_lastModTime = file.lastModified();
		
	} //end(constructor)
	//end(Constructors)

	
	//	Functionality
	@Override public long getContentLength()
	{
		long s      = _size;
		File   file = new File( _path );
		
		// If the file was deleted or replaced by a directory, the size seen at the last successful
		// check is returned.
		if ( file.isFile() )
		{
			s = file.length();
			
			if ( s != _size )
			{
				_size = s;
			}
			//end(if)
		
		}
		//end(if)
		
		return s;
	
	} //end(getContentLength)
				
	@Override public long getLastModified()
	{
		long lm      = _lastModTime;
		File   file = new File( _path );
		
		// The same fallback applies as for the length: without a regular file, the cached time
		// stands.
		if ( file.isFile() )
		{
			lm = file.lastModified();
			
			if ( lm != _lastModTime )
			{
				_lastModTime = lm;
			}
			//end(if)
		
		}
		//end(if)
		
		return lm;
	
	} //end(getLastModified)
	//end(Functionality)

	
	//	java.lang.Object
	@Override public String toString()
	{
		// The last-modified time is formatted with the HTTP date pattern, using the same query and
		// refresh path as getLastModified.
		String lm = HttpHeaderList.createDateFormatter( "EEE, dd MMM yyyy HH:mm:ss zzz" )
			.format( new Date( getLastModified() ) );
		
		return String.format(
			"InstrumentedFileInputStream[path:=\"%s\";contentLength:=%d;lastModified:=%s]",
			_path,
			getContentLength(),
			lm
		);
	
	} //end(toString)
	//end(java.lang.Object)

	
} //end(InstrumentedFileInputStream)
