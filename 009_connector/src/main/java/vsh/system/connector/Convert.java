/*
 * Converts UUIDs to and from 16-byte big-endian arrays and to and from text, passes null through,
 * and tests strings for null or empty.
 */
package vsh.system.connector;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.UUID;

/**
 * Convenience.
 */
public final class Convert {

	private Convert() {
  }

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static byte[] toData(UUID uuid) {
		// ByteBuffer is big-endian by default, so the most significant long fills bytes 0 to 7 and
		// the least significant long fills bytes 8 to 15.
		return null != uuid
			? ByteBuffer.allocate(16)
				.putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits())
			  .array()
			: null;
	}

	public static String toText(UUID uuid) {
		return null != uuid ? uuid.toString() : null;
	}

	public static UUID toUuid(byte[] data16) throws DataFormatException {
		try {
			// Null input or any length other than 16 returns null instead of throwing.
			if (null == data16 || data16.length != 16) {
				return null;
			}
			LongBuffer buffer = ByteBuffer.wrap(data16).asLongBuffer();
			return new UUID(buffer.get(), buffer.get());
		} catch (RuntimeException e) {
			throw new DataFormatException("Cannot convert to UUID: " + (data16 != null ? "byte[" + data16.length + "]" : null), e);
		}
	}

	public static UUID toUuid(String text) throws DataFormatException {
		try {
			// An empty string returns null; malformed text makes UUID.fromString throw, and that
			// exception is wrapped in DataFormatException.
			return null != text && text.length() > 0 ? UUID.fromString(text) : null;
		} catch (RuntimeException e) {
			throw new DataFormatException("Cannot convert text to UUID: " + text, e);
		}
	}

}
