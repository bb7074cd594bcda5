package fr.alnetix.jalvelix.api.config;

/**
 * Unchecked: a configuration fault, thrown with no throws clause.
 */
public class ConfigException extends RuntimeException {

  public ConfigException(String message) {

    super(message);
  }

  public ConfigException(String message, Throwable cause) {

    super(message, cause);
  }
}
