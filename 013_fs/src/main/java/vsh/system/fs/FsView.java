package vsh.system.fs;

import fr.alnetix.jalvelix.api.fs.IFileSystemDriver;
import fr.alnetix.jalvelix.api.fs.IFileSystemService;
import fr.alnetix.jalvelix.api.fs.IFileSystemView;
import fr.alnetix.jalvelix.api.fs.IPath;

/**
 * <b>INTERNAL API</b>, this is the VSH implementation of the {@link IFileSystemView} interface.
 * <br/>See {@link FsService} and {@link FsPath} classes for details.
 * <br/>Also: {@link IPath}.
 * <br/>In particular:
 *   <ul>
 *     <li>{@link #getPath(String)}</li>
 *   </ul>
 */
public final class FsView implements IFileSystemView {

  private final IFileSystemService _service;
  private final IFileSystemDriver _driver;

  /**
   * The service is only asserted, but a null driver is always rejected.
   */
  FsView(final IFileSystemService service, final IFileSystemDriver driver) {
    super();
    assert service != null : "required service:FsService";
    if (driver == null) {
      throw new IllegalArgumentException("Non-null " +
          IFileSystemDriver.class.getSimpleName() + " required.");
    }
    this._service = service;
    this._driver = driver;
  }

  /** {@inheritDoc} */
  @Override
  public IPath getRoot() { return _driver.getRoot(); }

  /**
   * Parses a path using the specified file system.
   * <br><b>Internal API</b>
   */
  @Override
  public IPath getPath(final String path) {
    // The path cache is keyed by driver, so views sharing a driver share parsed IPath instances.
    return _service.getPath(path, _driver);
  }

  /** Internal API */
  IFileSystemDriver getDriver() { return _driver; }

  @Override public String toString() {
    return String.format("IFileSystemView[service:=%s;driver:=%s]", _service, _driver);
  }
}
