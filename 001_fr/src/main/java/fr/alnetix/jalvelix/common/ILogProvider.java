package fr.alnetix.jalvelix.common;

import org.slf4j.Logger;

/**
 * Minimalist {@code org.slf4j.Logger} provider.<br>
 * Providers may indicate the <i>optional</i> (dynamic) capacity of the underlying logging
 * service to provide an SLF4J {@code Logger} at runtime.
 */
@FunctionalInterface
public interface ILogProvider {

  /**
   * Tries getting a non-null {@code Logger} instance.
   * 
   * @return a logger, or <code>null</code> if the logger is <i>de facto</i> unavailable
   */
  Logger tryGetLogger();

}
