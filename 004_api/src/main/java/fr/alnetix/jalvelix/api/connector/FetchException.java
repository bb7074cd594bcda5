package fr.alnetix.jalvelix.api.connector;

/**
 * Checked: data could not be fetched through a connector.
 */
public class FetchException extends ConnectorException {

  public FetchException(String message) {

    super(message);
  }

  public FetchException(String message, Throwable cause) {

    super(message, cause);
  }
}
