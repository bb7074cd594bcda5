/*
 * Buffers data that is written once and then read back. Bytes written through getOutputStream stay
 * in memory until the platform's disk cache threshold is passed, then move to a file. The nested
 * builder stream and the outer class share _diskBuffer, _cachedData and _bufferBuilderStream, and
 * which of them are null is the buffer's state: a builder stream means still writing, and
 * afterwards cached bytes or a disk file hold the result. Calls must go write, close, then
 * getInputStream, and dropBuffer releases everything.
 */
package vsh.system.connector;

import fr.alnetix.jalvelix.common.CommonIO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.UUID;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;

public class NetworkBuffer {

  static final int DEFAULT_DISK_CACHE_THRESHOLD = 32 * 1024;
  static final int READ_BUFFER_SIZE = 4 * 1024;

  final PlatformService _platformSvc;

  private volatile File _diskBuffer;
  private volatile byte[] _cachedData;
  private volatile BufferBuilderStream _bufferBuilderStream;
  private SimpleDateFormat _dateFormatRFC1123;

  /**
   * Creates the Connector Network Driver Network Buffer subsystem.
   */
  NetworkBuffer(PlatformService platformService) {
    assert null != platformService : "required platformService:IPlatformService";

    _platformSvc = platformService;
    _diskBuffer = null;
    _cachedData = null;
    // The builder stream is created here, so a new buffer starts writable and isBuffering returns
    // true.
    _bufferBuilderStream = new BufferBuilderStream();
  }

  /**
   * Closes the builder stream if still open, which may copy memory bytes into _cachedData just
   * before it is cleared, then deletes any disk file and clears all three fields. Returns null, or
   * the absolute path of a disk file that could not be deleted.
   */
  protected String dropBuffer() {
    final Logger log = _platformSvc.getLogger();

    String undeletedFileAbsPath = null;

    BufferBuilderStream bufferBuilderStream = _bufferBuilderStream;
    if ((bufferBuilderStream != null) && (!bufferBuilderStream.isClosed())) {
      try {
        bufferBuilderStream.close();
      } catch (IOException e) {
        log
                .warn(String.format("Failed to close buffer %s, due to %s", bufferBuilderStream, e));
      }
    }

    final File diskBuffer = _diskBuffer;
    if ((null != diskBuffer) && (diskBuffer.isFile())) {
      try {
        CommonIO.deleteFile(diskBuffer.toPath());
      } catch (IOException | RuntimeException e) {
        undeletedFileAbsPath = diskBuffer.getAbsolutePath();
        log.warn(String.format(
                "Failed to delete disk buffer (may be locked): %s (%s bytes).",
                diskBuffer
                        .getAbsolutePath(),
                diskBuffer.length()));
      }
    }

    _bufferBuilderStream = null;
    _cachedData = null;
    _diskBuffer = null;

    return undeletedFileAbsPath;
  }

  protected final OutputStream getOutputStream() throws IOException {
    OutputStream stream = _bufferBuilderStream;
    if (stream == null) {
      throw new IOException("Cannot write to buffer, closed.");
    }

    return _bufferBuilderStream;
  }

  protected final InputStream getInputStream() throws IOException {
    if (_bufferBuilderStream != null) {
      throw new IOException("Cannot read from buffer yet, incomplete (not closed).");
    }

    // After close, close() has set _cachedData only when no disk file was used, so one of the two
    // sources holds the data; each call opens a new stream from the start.
    return (_cachedData != null) ? new ByteArrayInputStream(_cachedData) : new FileInputStream(
            _diskBuffer);
  }

  public final boolean isBuffering() {
    return _bufferBuilderStream != null;
  }

  /**
   * While writing, reports the builder stream's running count; after close, the cached array or
   * disk file length; and 0 after dropBuffer.
   */
  public final long getCurrentBufferSize() {
    final BufferBuilderStream bbs = _bufferBuilderStream;
    if (null != bbs) {
      return bbs.currentSize();
    }
    final byte[] cachedData = _cachedData;
    if (null != cachedData) {
      return cachedData.length;
    }
    final File diskBuffer = _diskBuffer;
    if (null != diskBuffer && diskBuffer.isFile()) {
      return diskBuffer.length();
    }
    return 0;
  }

  /**
   * Counts written bytes and moves its content from a memory stream to a file the first time the
   * count passes the threshold; _target is null once closed.
   */
  private final class BufferBuilderStream extends OutputStream {

    /** switch from in-ram buffer to on-disk buffer after (approximately) N bytes */
    private final long _diskCacheThreshold;
    private volatile long _written;
    private volatile OutputStream _target;

    private BufferBuilderStream() {
      _diskCacheThreshold = _platformSvc.getDataDiskCacheThreshold();
      _written = 0L;
      _target = new ByteArrayOutputStream(READ_BUFFER_SIZE);
    }

    @Override
    public String toString() {
      return "BufferBuilderStream:" + NetworkBuffer.this;
    }

    @Override
    public void write(int b) throws IOException {
      // Wrapping the byte keeps the counting and switching logic in the three-argument write
      // alone.
      final byte[] tmp = new byte[1];
      tmp[0] = (byte) b;
      write(tmp, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      final OutputStream target = _target;
      if (null == target) {
        throw new IOException("Cannot buffer data, target stream closed.");
      }

      target.write(b, off, len);

      final long total = (_written += len);

      // switch to disk cache when it is too big a job to hold in RAM only
      if ((total > _diskCacheThreshold) && (target instanceof ByteArrayOutputStream)) {

        // With a 32768-byte threshold, writes of 30000 then 4000 bytes give totals 30000 and
        // 34000, so the second write lands in memory and then all 34000 bytes are copied to the
        // file; later writes go straight to the file, as the target is no longer a
        // ByteArrayOutputStream.
        final String diskBufferFileName = UUID.randomUUID().toString();
        final ByteArrayOutputStream baos = (ByteArrayOutputStream) target;
        FileOutputStream fos = null;
        try {
          final Logger log = _platformSvc.getLogger();
          // Uses a bundle data file, or the JVM temporary directory when that is null; the random
          // UUID name keeps separate buffers from sharing a file.
          _diskBuffer =
                  _platformSvc.getBundleContext()
                          .getDataFile(diskBufferFileName);
          if (_diskBuffer == null) {
            _diskBuffer = new File(System.getProperty("java.io.tmpdir"), diskBufferFileName);
          }
          if (log.isTraceEnabled()) {
            log.trace(String
                    .format("Switching from memory buffer to disk buffer for part (reached threshold of %d byte(s)): %s",
                            _diskCacheThreshold, _diskBuffer));
          }

          fos = new FileOutputStream(_diskBuffer);
          baos.writeTo(fos);
          baos.reset();
          fos.flush();

          final long sizeOnDisk = _diskBuffer.length();
          assert (total == sizeOnDisk) : "failed to dump memory buffer to disk: expected " + total
                  + " byte(s), but size was " + sizeOnDisk;

          // From here writes append to the file, and close() sees a non-null _diskBuffer and
          // leaves _cachedData unset.
          _target = fos;
        } catch (IOException | RuntimeException e) {
          final File failedDiskBuffer = _diskBuffer;
          // The target stays in memory, so close() must keep using the memory stream.
          _diskBuffer = null;
          if (null != fos) {
            try {
              fos.close();
            } catch (IOException closeError) {
              e.addSuppressed(closeError);
            }
            // The partial file is deleted only if it was opened; any close failure travels as a
            // suppressed exception of the rethrown error.
            if (null != failedDiskBuffer) {
              failedDiskBuffer.delete();
            }
          }
          throw new IOException(String.format("Failed to switch to on-disk buffer %s, due to %s",
                  diskBufferFileName, e), e);
        }
      }
    }

    public long currentSize() {
      return _written;
    }

    public boolean isClosed() {
      return _target == null;
    }

    @Override
    public void close() throws IOException {
      super.close();

      final OutputStream target = _target;
      // A second close is an error, so dropBuffer checks isClosed before closing.
      if (null == target) {
        throw new IOException("Stream already closed.");
      }
      // else: continue; not closed yet

      _target = null;
      // Clearing the outer reference lets getInputStream proceed and makes isBuffering false, even
      // if the steps below fail.
      _bufferBuilderStream = null;

      if (null == NetworkBuffer.this._diskBuffer) {
        // the memory stream contents become the read buffer
        try {

          _cachedData = ((ByteArrayOutputStream) target).toByteArray();
        } catch (RuntimeException e) {
          throw new IOException("Failed to assign in-memory buffer, due to " + e, e);
        }
      }
      // For a file target this closes the file, which stays on disk until dropBuffer deletes it.
      target.close();
    }
  }

  /**
   * Creates the RFC 1123 header date formatter on first use and reuses it for later calls on this
   * buffer.
   */
  protected SimpleDateFormat rfc1123() {
    SimpleDateFormat df = _dateFormatRFC1123;
    if (_dateFormatRFC1123 == null) {
      df = NetworkDriver.createDateFormatter(NetworkDriver.HEADER_DATE_RFC1123);
      _dateFormatRFC1123 = df;
    }

    return df;
  }

}
