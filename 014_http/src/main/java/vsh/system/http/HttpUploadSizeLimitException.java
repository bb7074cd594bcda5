/*
 * Builds the message for an upload that went over the size limit. It combines the context's
 * configured limit, the bytes read when the limit was hit and, if one is given, the file name.
 */
package vsh.system.http;

public final class HttpUploadSizeLimitException
extends HttpUploadException
{
	//	Constructors
	/**
	 *	Constructor
	 */
	HttpUploadSizeLimitException( final String fileNameOrNull, final FileUploadContext context, final long totalBytesReadWhenLimitHit )
	{
		super( initMessage( fileNameOrNull, context, totalBytesReadWhenLimitHit ) );
		
	} //end(constructor)
	
	private static String initMessage( final String fileNameOrNull, final FileUploadContext context, final long dataLength )
	{
		assert	context != null                       : "required context:FileUploadContext";
		// A null name, or one that is blank after trimming, gives the shorter message with no file
		// suffix.
		final   String    fileName       = (fileNameOrNull == null) ? "" : fileNameOrNull.trim();
		final   long      sizeLimit      = context.getFileUploadSizeLimit();
		
		// For example, a limit of 1024 with 2048 bytes read and no name gives "Upload size limit
		// (1024 bytes) exceeded (read 2048 byte(s))."
		return fileName.isEmpty()
			? String.format( "Upload size limit (%d bytes) exceeded (read %d byte(s)).",           sizeLimit, dataLength                 )
			: String.format( "Upload size limit (%d bytes) exceeded (read %d byte(s)), for file: %s", sizeLimit, dataLength, fileName )
		;
		
	} //end(initMessage)
	//end(Constructors)

	
} //end(HttpUploadSizeLimitException)
