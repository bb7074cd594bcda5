package vsh.system.connector;

/**
 * Unchecked and not an IOException: data from the platform server that does not have the
 * expected form.
 */
public class DataFormatException extends RuntimeException {

	public DataFormatException(String message) {
		super(message);
	}

	public DataFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
