package fr.alnetix.jalvelix.api.connector;

/**
 * Checked: data could not be stored through a connector.
 */
public class StoreException extends ConnectorException {

  public StoreException(String message) {

    super(message);
  }

  public StoreException(String message, Throwable cause) {

    super(message, cause);
  }
}
