package vsh.system.config;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.jalvelix.api.Event;
import fr.alnetix.jalvelix.api.config.IConfigResource;
import fr.alnetix.jalvelix.api.config.IConfigResourceEventContext;
import fr.alnetix.jalvelix.api.config.IConfigResourceEventListener;
import fr.alnetix.jalvelix.api.config.ResourceType;
import fr.alnetix.jalvelix.api.fs.FileEventType;
import fr.alnetix.jalvelix.common.CommonIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * Reference to a {@link JalveLix} configuration resource.
 */
public final class ProxyConfigResource implements IConfigResource {

  final ResourceType _type;
  final String _name;
  private final ProxyConfigService _proxyConfigService;
  private final CopyOnWriteArrayList<IConfigResourceEventListener> _listeners;
  private final AtomicLong _lastModified;
  final Path _path;
  private Path _temp;
  private long _lastCrc32Value;
  private boolean _lastCrc32Computed;

  /**
   * Create a matching file-extension for given resource type.
   *
   * @param type required; not null
   * @param withDot True to prefix resource type string with a dot.
   * @return Not-null file-extension for config resource.
   */
  static String toExtension(ResourceType type, boolean withDot) {
    // Lowercasing uses Locale.ROOT so the extension does not depend on the default locale.
    return withDot ? '.' + type.toString().toLowerCase(Locale.ROOT) : type.toString().toLowerCase(Locale.ROOT);
  } // toExtension(..)

  ProxyConfigResource(ProxyConfigService proxyConfigService, Path path, String name, ResourceType type) {
    assert (null != proxyConfigService) : "proxyConfigService";
    assert (null != path) : "path";
    assert (null != name) : "name";
    assert (null != type) : "type";
    _proxyConfigService = proxyConfigService;
    _type = type;
    _name = name;
    _path = path;
    // Initializing last-modification/CRC-32 for resources related to files, which may trigger file events:
    _temp = null;
    _lastCrc32Computed = false;
    _lastCrc32Value = 0L;
    // Starting at "now" means file events whose modification time is not later than construction
    // are suppressed.
    _lastModified = new AtomicLong(CommonIO.currentTimeRoundedToSeconds());
    _listeners = new CopyOnWriteArrayList<>();
  } // ProxyConfigResource(..)

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return String.format("IConfigResource[type:=%s;name:=\"%s\"]", _type, _name);
  } // toString()

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } // if
    if (!(obj instanceof ProxyConfigResource)) {
      return false;
    } // if
    final ProxyConfigResource x = (ProxyConfigResource) obj;
    return _type.equals(x._type) && _name.equals(x._name);
  } // equals(..)

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Hashing only the name stays consistent with equals, because equal resources always share a
    // name.
    return _name.hashCode();
  } // hashCode()

  /*
   * (non-Javadoc)
   * @see fr.alnetix.jalvelix.api.config.IConfigResource#exists()
   */
  @Override
  public boolean exists() {
    return Files.exists(_path);
  } // exists()

  /*
   * (non-Javadoc)
   * @see fr.alnetix.jalvelix.api.config.IConfigResource#as(java.lang.Class)
   */
  @Override
  public <T> T as(Class<T> representation) throws IOException {
    Objects.requireNonNull(representation, "representation:Class");
    if (InputStream.class.equals(representation)) {
      return (T) (getInputStream());
    } // if IN
    if (OutputStream.class.equals(representation)) {
      return (T) (getOutputStream());
    } // if OUT
    // The text is decoded as UTF-8. Streams returned above are owned and closed by the caller.
    if (String.class.equals(representation)) {
      // NOTE: assuming UTF-8 by default
      try (final InputStream stream = getInputStream()) {
        return (T) (IOUtils.toString(stream, StandardCharsets.UTF_8));
      } // TRY
    } // if STRING
    if (JsonNode.class.equals(representation)) {
      final ObjectMapper jsonMapper = new ObjectMapper();
      // The try-with-resources below closes the stream, so the parser must not close it too.
      jsonMapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
      try (final InputStream stream = getInputStream()) {
        final JsonNode json = jsonMapper.readValue(stream, JsonNode.class);
        return (T) json;
      } // try
    } // if JSON
    throw new IOException(String.format("Cannot retrieve \"%s\" %s resource as instance of %s, unsupported conversion.",
        _name, _type, representation.getName()));
  } // as(..)

  /*
   * (non-Javadoc)
   * @see fr.alnetix.jalvelix.api.config.IConfigResource#getInputStream()
   */
  @Override
  public InputStream getInputStream() throws IOException {
    return Files.newInputStream(_path);
  } // getInputStream()

  /*
   * (non-Javadoc)
   * @see fr.alnetix.jalvelix.api.config.IConfigResource#getOutputStream()
   */
  @Override
  public OutputStream getOutputStream() throws IOException {
    // The temporary file is the target name plus "~", for example "a.json" gives "a.json~". It is
    // computed once, and every stream from this resource writes to that same file.
    if (_temp == null)
      _temp = _path.resolveSibling(_path.getFileName().toString() + '~');
    final OutputStream stream = Files.newOutputStream(_temp);
    // Wrap to assign last-modified, warn other listeners and copy to actual file when close() is invoked.
    return new OutputStream() {

      // Bytes go to the temporary file and are checksummed. Only close() moves them onto the real
      // path.
      private boolean _closed = false;
      private IOException _fault = null;
      private Checksum _crc32Builder = new CRC32();

      /*
       * (non-Javadoc)
       * @see java.lang.Object#toString()
       */
      @Override
      public String toString() {
        return String.format("OutputStream[file:=\"%s\";closed:=%b]", _path.getFileName(), _closed);
      } // toString()

      private void checkClosed() throws IOException {
        if (_closed)
          throw new IOException("Stream closed.");
      } // checkClosed()

      private byte[] checkNotNull(byte[] b) throws IOException {
        if (b != null)
          return b;
        throw new IOException("Cannot write null array of bytes.");
      } // checkNotNull(..)

      /*
       * (non-Javadoc)
       * @see java.io.OutputStream#write(int)
       */
      @Override
      public void write(int b) throws IOException {
        checkClosed();
        try {
          stream.write(b);
          // Read once into a local, because close() sets the field to null.
          final Checksum checksum = _crc32Builder;
          if (checksum != null)
            checksum.update(b);
        } catch (IOException e) {
          // The fault is recorded before closing, so close() takes the discard path and deletes
          // the temporary file.
          _fault = e;
          CommonIO.close(this);
          throw e;
        } // try .. catch
      } // write(..)

      /*
       * (non-Javadoc)
       * @see java.io.OutputStream#write(byte[])
       */
      @Override
      public void write(byte[] b) throws IOException {
        // Arguments are evaluated left to right, so a null array raises an IOException instead of
        // a NullPointerException from b.length.
        write(checkNotNull(b), 0, b.length);
      } // write(..)

      /*
       * (non-Javadoc)
       * @see java.io.OutputStream#write(byte[], int, int)
       */
      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        checkClosed();
        try {
          stream.write(checkNotNull(b), off, len);
          final Checksum checksum = _crc32Builder;
          if (checksum != null)
            checksum.update(b, off, len);
        } catch (IOException e) {
          _fault = e;
          CommonIO.close(this);
          throw e;
        } // try .. catch
      } // write(..)

      /*
       * (non-Javadoc)
       * @see java.io.OutputStream#flush()
       */
      @Override
      public void flush() throws IOException {
        checkClosed();
        try {
          stream.flush();
        } catch (IOException e) {
          _fault = e;
          CommonIO.close(this);
          throw e;
        } // try .. catch
      } // flush()

      /*
       * (non-Javadoc)
       * @see java.io.OutputStream#close()
       */
      @Override
      public void close() throws IOException {
        // A second close() has no effect. _closed is set first, so the stream counts as closed even if
        // the rest of this method fails.
        if (_closed)
          return;
        final Logger log = _proxyConfigService.getSystemLogger();
        _closed = true;
        { // Store CRC-32 for later comparison when processing file events:
          final Checksum checksum = _crc32Builder;
          // A CRC is kept only for a stream written without fault. processConfigResourceEvent uses
          // it to recognise this resource's own writes.
          if ((checksum != null) && (_fault == null)) {
            _lastCrc32Value = checksum.getValue();
            _lastCrc32Computed = true;
          } else {
            _lastCrc32Value = 0L;
            _lastCrc32Computed = false;
          } // if .. else
          _crc32Builder = null;
        } // block
        if (_fault != null) {
          final IOException fault = _fault;
          _fault = null;
          log.warn("Failed to write \"{}\", removing temporary file.", _temp.getFileName());
          CommonIO.close(stream);
          CommonIO.deleteFile(_temp);
          throw new IOException("Failed to write " + _temp.getFileName(),
              fault);
        } // if
          // Move temporary file to actual file (ensure that stream is closed):
        try {
          stream.flush();
          stream.close();
          if (log.isTraceEnabled())
            log.trace("Wrote \"{}\", preparing to {} \"{}\".",
                _temp.getFileName(), Files.exists(_path) ? "replace" : "create", _path.getFileName());
          // REPLACE_EXISTING lets the move overwrite the old file, which is kept if the move
          // fails.
          Files.move(_temp, _path, StandardCopyOption.REPLACE_EXISTING);
          // This is set after the move, so the file event caused by the move is suppressed by the
          // timestamp check.
          _lastModified.set(CommonIO.currentTimeRoundedToSeconds());
          if (log.isDebugEnabled())
            log.debug("Stored \"{}\" ({}).", _proxyConfigService.toShortPath(_path.toString()),
                CommonIO.formatBytes(Files.size(_path)));
        } finally {
          // If the move did not happen, the temporary file is removed anyway.
          if (Files.isRegularFile(_temp)) {
            CommonIO.deleteFile(_temp);
          }
        } // try .. finally
      } // close()

    }; // OutputStream
  } // getOutputStream()

  /*
   * (non-Javadoc)
   * @see fr.alnetix.jalvelix.api.config.IConfigResource#delete()
   */
  @Override
  public void delete() throws IOException {
    // The CRC is reset so that later events are not matched against content that was deleted.
    // _lastModified is left unchanged.
    if (exists()) {
      CommonIO.deleteFile(_path);
      _lastCrc32Computed = false;
      _lastCrc32Value = 0L;
    } // if
  } // delete()

  /**
   * Listeners are cleared only while the service is not yet disposed.
   */
  void dispose() {
    if (_proxyConfigService.isDisposed())
      return; // nothing to do
    _listeners.clear();
  } // dispose()

  /*
   * (non-Javadoc)
   * @see fr.alnetix.jalvelix.api.config.IConfigResource#addConfigResourceListener(fr.alnetix.jalvelix.api.config.IConfigResourceEventListener)
   */
  @Override
  public void addConfigResourceListener(IConfigResourceEventListener listener) {
    Objects.requireNonNull(listener, "listener");
    // Once the service is disposed, adding and removing listeners are silently ignored.
    if (_proxyConfigService.isDisposed())
      return;
    _listeners.addIfAbsent(listener);
  } // addConfigResourceListener(..)

  /*
   * (non-Javadoc)
   * @see fr.alnetix.jalvelix.api.config.IConfigResource#removeConfigResourceListener(fr.alnetix.jalvelix.api.config.IConfigResourceEventListener)
   */
  @Override
  public void removeConfigResourceListener(IConfigResourceEventListener listener) {
    Objects.requireNonNull(listener, "listener");
    if (_proxyConfigService.isDisposed())
      return;
    _listeners.remove(listener);
  } // removeConfigResourceListener(..)

  /**
   * Process new configuration resource event.
   *
   * @param event required; not null
   */
  public void processConfigResourceEvent(Event<IConfigResourceEventContext> event) {
    if (_proxyConfigService.isDisposed())
      return; // nothing to do.
    final Logger log = _proxyConfigService.getSystemLogger();
    { // Check if the event may correspond to application-induced file update:
      long ftime = 0L;
      // The context must be a ConfigResourceEventContext, otherwise this throws
      // ClassCastException.
      final ConfigResourceEventContext eventContext = (ConfigResourceEventContext) event.getContext();
      final FileEventType eventType = eventContext.getFileEventType();
      if ((eventType != FileEventType.DELETED) && Files.exists(_path)) {
        try {
          ftime = Files.getLastModifiedTime(_path).toMillis();
        } catch (IOException e) {
          log.warn("Failed to determine last modification time (so assuming that it is the same as current time) for \"{}\".", _path.getFileName(), e);
        } // TRY .. CATCH
      } // if
      // For a deleted or missing file, or when the modification time cannot be read, the current
      // time is used instead.
      if (ftime <= 0L)
        ftime = CommonIO.currentTimeRoundedToSeconds();
      // An event for a file no newer than the last write by this resource is treated as
      // self-induced. For example, after a store at 1000000 ms, a file time of 999500 ms is
      // suppressed.
      if (ftime <= _lastModified.get()) {
        if (log.isTraceEnabled())
          log.trace("Suppressing configuration resource change notifications (file event probably triggered by application) for \"{}\".", _path.getFileName());
        return; // nothing to do
      } // if
      if (_lastCrc32Computed && eventContext.matchesCrc32(_lastCrc32Value)) {
        if (log.isTraceEnabled())
          log.trace("Suppressing configuration resource change notifications (CRC-32 value of file matches CRC-32 of "
              + "last data written by application) for \"{}\".", _path.getFileName());
        return; // nothing to do
      } // if
      // The state is reset so that the next event for a recreated file always passes the timestamp
      // check and is not matched against the old CRC.
      if (eventType == FileEventType.DELETED) {
        _lastCrc32Computed = false;
        _lastCrc32Value = 0L;
        _lastModified.set(0L);
      } // if
        // Continue processing: propagate event to resource listeners:
    } // block
    // Iteration runs over a snapshot, so listeners may add or remove listeners during dispatch. A
    // failing listener is logged and does not stop the others.
    for (final IConfigResourceEventListener listener : _listeners) {
      try {
        listener.configResourceEvent(event);
      } catch (RuntimeException | LinkageError | AssertionError e) {
        log.error("Listener {} failed.", listener, e);
      } // TRY .. CATCH
    } // for
  } // processConfigResourceEvent

} // class
