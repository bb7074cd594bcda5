package fr.alnetix.jalvelix.api.data.views;

import java.io.IOException;
import java.io.InputStream;

/**
 * A range builder is used to create an range.
 */
public interface IRangeBuilder {

  /**
   * Creates a range.
   */
  public IRange toRange();

  /**
   * Sets the range bounds (included).
   *
   * @param first The first item index (0 <= first).
   * @param last  The last item index (first <= last).
   * @throws IllegalArgumentException If invalid arguments.
   */
  public IRangeBuilder setRange(
      long first,
      long last)
      throws IllegalArgumentException;

  // JSON EXCHANGES:

  /**
   * Imports a range from an readable JSON stream. The JSON references are
   * preserved.
   *
   * @param inputStream The JSON input stream.
   * @throws IOException      If an unrecoverable I/O error occurred.
   */
  public IRange importRange(
      InputStream inputStream)
      throws IOException;

  /**
   * Imports a range from an actual data object as returned by exportRangeAs().
   * The JSON references are preserved.
   *
   * @param item     The constructed JSON object.
   */
  public IRange importRange(
      Object item);
}
