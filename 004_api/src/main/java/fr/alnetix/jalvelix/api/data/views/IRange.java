package fr.alnetix.jalvelix.api.data.views;

import fr.alnetix.jalvelix.api.connector.IConnector;
import fr.alnetix.jalvelix.api.data.ISource;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An range uses the list view semantic to fetch a limited set of data.
 */
public interface IRange {

  /**
   * Gets the master source.
   */
  public ISource getSource();

  /**
   * Gets the database connector.
   */
  public IConnector getConnector();

  /**
   * Fetch range inclusive first index (0 <= first < last).
   */
  public long getFirstIndex();

  /**
   * Fetch range inclusive last index (0 <= first < last).
   */
  public long getLastIndex();

  /**
   * Gets the fetched range count.
   */
  default public long getRangeCount() {
    // Both bounds are inclusive, hence the +1. For example, first 0 and last 49 give 50 items, one
    // standard page, and first == last gives 1. The subtraction is plain long arithmetic, so
    // bounds more than Long.MAX_VALUE apart wrap to a negative count.
    return getLastIndex() - getFirstIndex() + 1;
  }

  /**
   * Exports the range data to a writable JSON stream. The index and the count
   * are not evicted from the range.
   * <pre>
   * { "source-id": [str] // A global UID (UTF-8)
   * , "first-index": [long] // The range first index
   * , "last-index": [long] // The range last index
   * , "range-count": [long] // The range count
   * , "data": // The list first item index
   *   { los-id\[2\]state-id: [str] // '\[' or ']' or '.'
   *   , value-name: [str] // '.' separator
   *   , "data": // The inner embedded item
   *     { ...
   *     }
   *   , "items":
   *     [
   *       { ... }
   *     , ...
   *     ]
   *   }
   * , "data": // The list last item index + 1
   *   { ... }
   * }
   * </pre>
   */
  public void exportRange(
      OutputStream outputStream)
      throws IOException;

  /**
   * Exports the range data as the requested class (up-casting is forced by
   * Java).
   *
   * @param returnClass The type class.
   * @param <T>         The return type.
   */
  public <T> T exportRangeAs(
      Class<T> returnClass);
}
