package fr.alnetix.jalvelix.api.fs;

/**
 * Unchecked and not an IOException: a file system fault.
 */
public class FileSystemException extends RuntimeException {

  public FileSystemException(String message) {

    super(message);
  }

  public FileSystemException(String message, Throwable cause) {

    super(message, cause);
  }
}
