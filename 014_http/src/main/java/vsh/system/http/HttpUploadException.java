package vsh.system.http;

import java.io.IOException;

/**
 * Thrown in case of a failed HTTP file upload.
 */
  public class
  HttpUploadException extends IOException
{

  HttpUploadException(final String message)
  {
    super(message);
  }
  
  HttpUploadException(final String message, Throwable cause)
  {
    super(message, cause);
  }
  
  /**
   * The message uses a fixed prefix instead of the class name and leaves out the cause.
   */
  public String toString()
  {
    return "jalvelix.system.HttpUploadException: "+getMessage();
  }
}
