/*
 * Computes CRC-32 checksums, either directly over a byte array or as an immutable value read from
 * a file given as a File or a Path. Files are streamed in 1024-byte chunks. A missing, non-regular
 * or unreadable file yields crc 0 with computed false, the same state as EMPTY. Equality compares
 * both fields, so a genuine checksum of 0 stays distinct from a failed one.
 */
package jalvelix.kernel.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public final class Crc32Value {

    /**
     * Null and empty arrays both return 0, which matches the CRC-32 of zero bytes.
     */
    public static long crc32Of(final byte[] input) {
        if (input == null || input.length == 0) {
            return 0L;
        }

        final Checksum checksum = new CRC32();
        checksum.update(input, 0, input.length);

        return checksum.getValue();
    }

    public static final Crc32Value EMPTY = new Crc32Value();

    private final long crc;
    /**
     * True only when the whole stream was read without an IOException; crc is meaningful only
     * then.
     */
    private final boolean computed;

    private Crc32Value() {
        this.crc = 0L;
        this.computed = false;
    }

    public Crc32Value(File file) {
        if (file == null || !file.isFile()) {
            crc = 0L;
            computed = false;
            return;
        }
        
        final Checksum checksum = new CRC32();
        long value = 0L;
        boolean done = false;
        
        try (final FileInputStream fi = new FileInputStream(file)) {
            final byte[] bytes = new byte[1024];
            
            int len;
            // Only the first len bytes of the buffer are fed, because a short read leaves stale
            // bytes beyond len.
            while ( (len = fi.read(bytes)) != -1 ) {
                checksum.update(bytes, 0, len);
            }
            
            value = checksum.getValue();
            done = true;
        } catch (IOException ignore) {
            // an unreadable file leaves whatever was computed before the failure
        }
        
        this.crc = value;
        this.computed = done;
    }
    
    public Crc32Value(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            crc = 0L;
            computed = false;
            return;
        }
        
        final Checksum checksum = new CRC32();
        long value = 0L;
        boolean done = false;
        
        try (final InputStream fi = Files.newInputStream(path)) {
            final byte[] bytes = new byte[1024];
            
            int len;
            while ( (len = fi.read(bytes)) != -1 ) {
                checksum.update(bytes, 0, len);
            }
            
            value = checksum.getValue();
            done = true;
        } catch (IOException ignore) {
            // an unreadable file leaves whatever was computed before the failure
        }
        
        crc = value;
        computed = done;
    }

    @Override
    public int hashCode() {
        // Keeps the low 32 bits, which hold the whole CRC-32, so 0xFFFFFFFF hashes to -1.
        return (int) crc;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Crc32Value)) {
            return false;
        }
        final Crc32Value other = (Crc32Value) obj;
        return this.crc == other.crc && this.computed == other.computed;
    }

    @Override
    public String toString() {
        // A computed checksum prints in decimal, e.g. Crc32Value[computed:=0]; otherwise it prints
        // Crc32Value[computed:=null].
        return String.format("Crc32Value[computed:=%s]", computed ? Long.valueOf(crc) : "null");
    }

    public long getCrc() {
        return crc;
    }

    public boolean getComputed() {
        return computed;
    }

}
