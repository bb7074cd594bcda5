/*
 * Builds the message for an upload that went over the time limit. It combines the context's limit
 * in milliseconds, the bytes read when the limit was hit and, if one is given, the file name.
 */
package vsh.system.http;

public final class HttpUploadTimeLimitException
extends HttpUploadException
{
	//	Constructors
	/**
	 *	Constructor
	 */
	HttpUploadTimeLimitException( final String fileNameOrNull, final FileUploadContext context, final long totalBytesReadWhenLimitHit )
	{
		super( initMessage( fileNameOrNull, context, totalBytesReadWhenLimitHit ) );
		
	} //end(constructor)
	
	private static String initMessage( final String fileNameOrNull, final FileUploadContext context, final long dataLength )
	{
		assert	context != null                       : "required context:FileUploadContext";
		// A null name, or one that is blank after trimming, gives the shorter message with no file
		// suffix.
		final   String    fileName       = (fileNameOrNull == null) ? "" : fileNameOrNull.trim();
		final   long      timeLimit      = context.getFileUploadTimeLimit();
		
		// For example, a limit of 30000 with 512 bytes read and name "a.txt" gives "Upload time
		// limit (30000 milliseconds) exceeded (read 512 byte(s)), for file: a.txt".
		return fileName.isEmpty()
			? String.format( "Upload time limit (%d milliseconds) exceeded (read %d byte(s)).",           timeLimit, dataLength                 )
			: String.format( "Upload time limit (%d milliseconds) exceeded (read %d byte(s)), for file: %s", timeLimit, dataLength, fileName )
		;
		
	} //end(initMessage)
	//end(Constructors)

	
} //end(HttpUploadTimeLimitException)
