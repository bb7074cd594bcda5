package fr.alnetix.jalvelix.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.slf4j.Logger;

/**
 * I/O utility methods and data.
 *
 */
public abstract class CommonIO {
	protected CommonIO() {
		// not to be instantiated
	}

	/** An empty byte array. */
	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/**
	 * Pattern to determine if a string is a candidate UUID.
	 */
	public static final Pattern UUID_STRING_PATTERN = Pattern
			.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", Pattern.CASE_INSENSITIVE);

	/**
	 * Length of a standardized (canonical format) UUID string.
	 */
	public static final int UUID_STRING_LENGTH = 36;

	/**
	 * Matches identifiers containing prohibited characters in SE resource and
	 * package identifiers.
	 */
	public static final Pattern PATTERN_INVALID_PATH = Pattern
			.compile("(?:^.*?)(\\p{Cntrl}|\\?|\\*|\\s|\\\\|/|:|;|\\^|\\||<|>|\"|\'" + ")+(?:.*?$)");

	/** Regular expression to match a valid dot-delimited package name. */
	public static final Pattern PACKAGE_NAME_REGEX = Pattern.compile("^[-_\\.a-z0-9]+$", Pattern.CASE_INSENSITIVE);

	/**
	 * Thread-safe conveyance method to close a set of {@link AutoCloseable} objects
	 * and make sure that any exceptions thrown during the process are ignored. A
	 * <code>null</code> stream is simply ignored.
	 * 
	 * @param closeables Zero (empty -- valid argument), one or more closeables.
	 */
	public static void close(final AutoCloseable... closeables) {
		// Each closeable is closed independently, so one failure does not stop the rest.
		for (final AutoCloseable c : closeables) {
			if (null != c) {
				try {
					c.close();
				} catch (final Exception e) {
					// ignore any exceptions when closing.
				}
			}
		}
	}

	/**
	 * Transform the provided time to "rounded-to-the-second" time stamps. If the
	 * specified time is &lt; 0, then -1 is returned.
	 */
	public static long timeRoundedToSeconds(long time) {
		if (time < 0) {
			return -1L;
		}

		// This truncates down rather than rounding to nearest, e.g. 1999 gives 1000 and 1234567
		// gives 1234000.
		time -= (time % 1000);

		return time;
	}

	/**
	 * Returns the CURRENT time as "rounded-to-the-second" time stamps.
	 */
	public static long currentTimeRoundedToSeconds() {
		return timeRoundedToSeconds(System.currentTimeMillis());
	}

	/**
	 * Returns the CRC32 checksum of an input data set.
	 */
	public static long crc32(final byte[] data) {
		// A null input returns 0, the same as the CRC-32 of empty data.
		if (null == data || data.length == 0) {
			return 0L;
		}

		final Checksum checksum = new CRC32();

		checksum.update(data, 0, data.length);

		return checksum.getValue();
	}

	/**
	 * Returns the CRC-32 checksum of the contents of a file.
	 * 
	 * @param file the file to calculate the CRC-32 checksum of
	 * @return 0L, if not a file or otherwise not accessible; the calculated
	 *         checksum, otherwise;
	 */
	public static long crc32(final File file) {
		// A missing or unreadable file returns 0, which cannot be told apart from an empty file.
		if (null == file || !file.isFile()) {
			return 0L;
		}

		final Checksum checksum = new CRC32();

		try (FileInputStream stream = new FileInputStream(file)) {
			final byte[] chunk = new byte[1024];
			int chunkSize;

			while ((chunkSize = stream.read(chunk)) != -1) {
				// Only the chunkSize bytes actually read are fed in, because the last read is
				// usually shorter than 1024.
				checksum.update(chunk, 0, chunkSize);
			}
		} catch (final IOException e) {
			return 0L;
		}

		return checksum.getValue();
	}

	/**
	 * Returns <code>true</code> if the default file system is Windows (that is,
	 * default file separator character is {@code '\'}).
	 */
	public static boolean isWindowsFS() {
		return '\\' == File.separatorChar;
	}

	/**
	 * Requests forcing garbage collection if we are running in a Windows FS
	 * environment.
	 */
	public static void gcIfWindowsFS() {
		Thread.yield();

		if (isWindowsFS()) {
			System.gc();
		}
	}

	/**
	 * Attempts to remove the specified path/file from the file system.
	 * <p>
	 * If the system expects Windows-style paths, retry logic is undertaken to
	 * delete a file in case an attempt to that effect throws an {@link IOException}
	 * for the first time (maximum of 10 tries spaced 10 milliseconds apart).
	 * 
	 * @param file Path which must be a regular file or a symbolic link.
	 */
	public static void deleteFile(final Path file) throws IOException {
		Objects.requireNonNull(file, "file");

		if (!Files.isRegularFile(file) && !Files.isSymbolicLink(file)) {
			throw new NoSuchFileException("Cannot access as regular file: " + file);
		}

		if (!isWindowsFS()) {
			Files.delete(file);
			return;
		}

		// There are at most 10 attempts. The gc hint runs when i is 9, 5 and 1, and up to nine 10
		// ms sleeps separate attempts, about 90 ms in all.
		int i = 10;

		for (; i > 0; i--) {
			if ((i % 4) == 1) {
				System.gc();
			}

			try {
				Files.delete(file);
				return;
			} catch (final IOException e1) {
				if (i > 1) {
					try {
						Thread.sleep(10L);
					} catch (final InterruptedException e2) {
						// Interruption restores the interrupt flag and gives up with the delete
						// failure.
						Thread.currentThread().interrupt();

						throw e1;
					}
				} else {
					throw e1;
				}
			}
		}
	}

	/**
	 * Recursively deletes all files and directories of a given directory path
	 * provided as an argument to this method.
	 * 
	 * @param dir A directory path. <b>Actual directories will not be resolved,
	 *            symlinks will be deleted, not followed.</b>
	 * @return Number of files/directories deleted.
	 */
	public static int deleteDir(final Path dir, boolean inclusive) throws IOException {
		return deleteDir(null, null, dir, inclusive);
	}

	/**
	 * Recursively deletes all files and directories of a given directory path
	 * provided as an argument to this method.
	 * 
	 * @param dir       A directory path. <b>Actual directories will not be
	 *                  resolved, symlinks will be deleted, not followed.</b>
	 * @param inclusive If <code>false</code> then all contents of the directory are
	 *                  deleted individually, leaving the empty structure behind;
	 *                  otherwise the whole hierarchy is deleted
	 * @return Number of files/directories deleted.
	 */
	public static int deleteDir(final Logger log, final Path home, final Path dir, final boolean inclusive)
			throws IOException {

		Objects.requireNonNull(dir, "dir");
		if (!Files.isDirectory(dir)) {
			throw new NotDirectoryException("Cannot access as directory: " + dir);
		}

		// Path.startsWith compares whole name elements, so /a/bc is not inside /a/b.
		if (null != home && !dir.startsWith(home)) {
			throw new IOException(
					String.format("Home directory %s does not contain directory to delete: %s", home, dir));
		}

		final LongAdder counter = new LongAdder();

		// Files go through deleteFile, with the Windows retries. Directories go through a single
		// Files.delete once their contents are gone.
		Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(final Path f, final BasicFileAttributes attrs) throws IOException {
				if (null != log && log.isDebugEnabled()) {
					final Path logPath = (null != home) ? home.relativize(f) : f;

					log.debug("Deleting {}", logPath);
				}

				CommonIO.deleteFile(f);
				counter.increment();

				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(final Path d, final IOException e) throws IOException {
				// An error while listing a directory aborts the whole walk. Entries already
				// deleted stay deleted.
				if (null != e) {
					throw e;
				}

				// When not inclusive, the root directory itself is kept and not counted.
				if (inclusive || !dir.equals(d)) {
					if (null != log && log.isDebugEnabled()) {
						final Path logPath = (null != home) ? home.relativize(d) : d;

						log.debug("Deleting {}", logPath);
					}

					Files.delete(d);
					counter.increment();
				}

				return FileVisitResult.CONTINUE;
			}
		});

		// The count covers both files and directories.
		return (int) counter.sum();
	}

	/**
	 * Conveyance method that reads all of the bytes from an {@link InputStream}.
	 * The stream is guaranteed to be closed during the execution of this method.
	 * 
	 * @param source the stream to read all bytes from.
	 * @return The bytes read.
	 * @throws IOException if this method fails.
	 */
	public static byte[] readFully(final InputStream source) throws IOException {
		return readFully(source, null);
	}

	/**
	 * Conveyance method that reads all of the bytes from an {@link InputStream}.
	 * The stream is guaranteed to be closed during the execution of this method.
	 * 
	 * @param source The stream to read all bytes from. Closed automatically.
	 * @param buffer The buffer to use for reading from the stream, or
	 *               <code>null</code> to use a default-size buffer.
	 * @return The bytes read.
	 * @throws IOException if this method fails.
	 */
	public static byte[] readFully(final InputStream source, byte[] buffer) throws IOException {
		if (null == source) {
			return EMPTY_BYTE_ARRAY;
		}

		// A zero-length buffer would make read return 0 forever, so it is replaced like null.
		if (null == buffer || buffer.length == 0) {
			buffer = new byte[4096];
		}

		final ByteArrayOutputStream target = new ByteArrayOutputStream(buffer.length);

		try {
			int bytesRead;

			while ((bytesRead = source.read(buffer)) != -1) {
				target.write(buffer, 0, bytesRead);
			}
		} finally {
			// The source is closed even when reading fails. Closing a ByteArrayOutputStream has no
			// effect, so toByteArray still works afterwards.
			close(source, target);
		}

		return target.toByteArray();
	}

	/**
	 * Conveyance method that writes a array of bytes to an {@link OutputStream}.
	 * The stream is closed after the method returns.
	 * 
	 * @param data   The data to write.
	 * @param target The stream to write to; will be closed.
	 * @throws IOException if writing to the stream fails.
	 * @see #writeFully(byte[], OutputStream, byte[], boolean)
	 */
	public static void writeFully(final byte[] data, final OutputStream target) throws IOException {
		writeFully(data, target, null, true);
	}

	/**
	 * Conveyance method that writes a array of bytes to an {@link OutputStream}.
	 * 
	 * @param data      The data to write.
	 * @param target    The stream to write to.
	 * @param buffer    The buffer to use for writing, or <code>null</code> to use a
	 *                  default-size buffer.
	 * @param autoClose If <code>true</code> the target stream is closed after this
	 *                  invocation.
	 * @throws IOException if writing to the stream fails.
	 */
	public static void writeFully(final byte[] data, final OutputStream target, byte[] buffer, boolean autoClose)
			throws IOException {

		if (null == target) {
			throw new FileNotFoundException("No target output stream supplied.");
		}

		if (null == buffer || buffer.length == 0) {
			buffer = new byte[4096];
		}

		// null data writes nothing, but the target is still closed when autoClose is set.
		final ByteArrayInputStream source = new ByteArrayInputStream((null != data) ? data : EMPTY_BYTE_ARRAY);

		try {
			int bytesRead;

			while ((bytesRead = source.read(buffer)) != -1) {
				target.write(buffer, 0, bytesRead);
			}
		} finally {
			close(source);

			if (autoClose) {
				// An exception thrown while closing the target is ignored like any other close
				// failure.
				close(target);
			}
		}
	}

	/**
	 * Transforms a given byte count into a formatted string including values like
	 * "Bi", "KiB", "MiB", "GiB", "TiB", "PiB" and "EiB", using a ISO/IEC 80000
	 * binary prefix.
	 * <p>
	 * A zero-length or negative byte count yields a "0" result string.
	 * 
	 * @param size Zero, one or more bytes.
	 * @return The formatted string as per specification.
	 */
	public static String formatBytes(final long size) {
		if (size <= 0L) {
			return "0";
		}

		final String[] units = new String[] { "Bi", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB" };
		// digitGroups is floor(log base 1024 of size). For example, 1536 gives 1 and "1.5 KiB", 1
		// to 1023 give 0 and "Bi", and Long.MAX_VALUE gives 6 and "EiB".
		final int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

		return DecimalFormat.getInstance(Locale.US).format(size / Math.pow(1024, digitGroups)) + ' '
				+ units[digitGroups];
	}

	/**
	 * Returns the file extension of a given file name.
	 * 
	 * @param fileName A file name to extract the file extension from, which may
	 *                 include directory information.
	 */
	public static String toFileExtension(final String fileName) {
		String ext = null;

		if (null != fileName) {
			final int len = fileName.length();
			final int lastDotAt = fileName.lastIndexOf('.');
			final int nameAt = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1;

			// A leading dot (".profile") or a trailing dot ("a.") yields no extension.
			// "Report.PDF" gives "pdf", and null means no extension.
			if (lastDotAt > nameAt && lastDotAt < len - 1) {
				ext = fileName.substring(lastDotAt + 1).toLowerCase(Locale.ROOT);
			}
		}

		return ext;
	}

	/**
	 * Encodes a text string with the URI path rules. The method works from a
	 * standard Java Runtime Environment using {@link URI}'s constructor mechanism.
	 * Will encode the slash-character as well.
	 * <p>
	 * The returned string is guaranteed to contain characters from the US-ASCII
	 * subset of the Unicode character map only.
	 * <p>
	 * Empty arguments will be returned without transformation.
	 * 
	 * @param textToEncode Any text to encode as per URI path rules. No particular
	 *                     preprocessing is undertaken here.
	 * @return The URI's equivalent value of the argument, will only contain ASCII
	 *         characters of any value.
	 * @throws NullPointerException A <code>null</code> argument was passed as an
	 *         argument to this method.
	 */
	public static String uriPathEncode(String textToEncode) {
		if (null == textToEncode) {
			throw new NullPointerException("textToEncode");
		} else if (textToEncode.isEmpty()) {
			return textToEncode;
		}

		final boolean objectReplacementHack = (textToEncode.indexOf(':') >= 0);

		/*
		 * Colons are temporarily replaced by a marker containing the object
		 * replacement character, whose encoded form is turned into "%3A" afterwards.
		 */
		String encoded;

		if (objectReplacementHack) {
			textToEncode = textToEncode.replaceAll(":", "_\ufffc_");
		}

		try {
			// Non-ASCII characters come out as UTF-8 percent escapes, which keeps the result
			// ASCII-only.
			encoded = new URI(null, null, textToEncode, null).toASCIIString();

			if (objectReplacementHack) {
				encoded = encoded.replaceAll("_%EF%BF%BC_", "%3A");
			}

			if (encoded.indexOf('/') != -1) {
				// The URI keeps slashes as path separators, so they are escaped afterwards, e.g.
				// "a/b" gives "a%2Fb".
				encoded = encoded.replaceAll("/", "%2F");
			}
		} catch (final URISyntaxException e) {
			// The assert fires only with assertions enabled. Otherwise the input is returned
			// unencoded, with any colon marker still in it.
			assert (false) : String.format("uriPathEncode(\"%s\") -> %s", textToEncode, e);

			return textToEncode;
		}

		return encoded;
	}
}
