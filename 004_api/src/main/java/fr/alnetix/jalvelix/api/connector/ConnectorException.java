package fr.alnetix.jalvelix.api.connector;

/**
 * Checked: a fault in talking to a connector's data.
 */
public class ConnectorException extends Exception {

  public ConnectorException(String message) {

    super(message);
  }

  public ConnectorException(String message, Throwable cause) {

    super(message, cause);
  }
}
