/*
 * Builds the upload failure message from the context's file quantity limit and an optional file
 * name.
 */
package vsh.system.http;

/**
 * Thrown when the specified maximum quantity has been exceeded in an upload request.
 *
 */
public final
  class HttpUploadQuantityLimitException extends HttpUploadException
{
  HttpUploadQuantityLimitException(final String fileName, final FileUploadContext context)
  {
    super(initMessage(fileName, context));
  }
  
  private static String initMessage(String fileName, final FileUploadContext context)
  {
    assert context != null: "required context:FileUploadContext";
    // A null or blank name gives the shorter message; otherwise the trimmed name is appended, so
    // limit 5 and " a.txt " end with "for file: a.txt".
    fileName = fileName == null? "": fileName.trim();
    long limit = context.getFileUploadQuantityLimit();
    
    return fileName.isEmpty()?
      String.format(
          "Upload quantity limit (%d file(s)) exceeded.", 
          limit)
      :
      String.format(
          "Upload quantity limit (%d file(s)) exceeded, for file: %s", 
          limit, 
          fileName);
  }
}
