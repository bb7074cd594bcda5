package vsh.system.formatting;

import fr.alnetix.jalvelix.api.activation.IServiceActivator;
import fr.alnetix.jalvelix.api.activation.IServiceContext;

import org.slf4j.Logger;

/**
 * Service activator instance is created for a
 * <code>ServiceActivator</code> annotated type, and is used to manage
 * provided services lifecycle.
 */
public final class FormattingServiceActivator implements IServiceActivator {

  private final IServiceContext _context;

  /**
   * Creates service activator instance.
   */
  FormattingServiceActivator(IServiceContext context) {
    _context = context;
  }

  /**
   * Backs the bundle activator's logger supplier; the logger comes from the service context given
   * at construction.
   */
  Logger getLogger() {
    return _context.getSystemLogger();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() {
    // Nothing to release.
  }
}
