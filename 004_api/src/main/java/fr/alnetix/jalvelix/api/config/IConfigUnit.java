/*
 * Typed configuration set that is an Iterable of strings, with single-value getters and setters
 * for strings, ints, booleans, UUIDs and binary data. Each type also has sequence forms, addressed
 * by a base name: they are read back as lists or arrays and written from a start index. Every
 * sequence type has both set and replace writers with matching parameters. Units can be exported
 * as Properties, either whole or limited to a base name. Every mutating method declares
 * ConfigException.
 */
package fr.alnetix.jalvelix.api.config;

import java.util.List;
import java.util.Properties;
import java.util.UUID;

public interface IConfigUnit extends Iterable<String> {

	/**
	 * Sentinel of -1, named for use as an unspecified startAt in the sequence methods.
	 */
	public int UNSPECIFIED_SEQUENCE_START = -1;

	public boolean hasProperty(String name);

	public String getString(String name);

	public String getString(String name, String defaultValue);

	public List<String> getStringSequence(String baseName);

	/**
	 * This overload makes the sort-by-name and start-index choices explicit; the one-argument form
	 * takes neither.
	 */
	public List<String> getStringSequence(String baseName,
			boolean sortByName, int startAt);

	public int getInt(String name);

	public int getInt(String name, final int defaultValue);

	public int[] getIntSequence(String baseName);

	/**
	 * Unlike the string sequence form, the int form also takes a defaultValue alongside the sort
	 * flag and start index.
	 */
	public int[] getIntSequence(String baseName, final int defaultValue,
			boolean sortByName, int startAt);

	public boolean getBoolean(String name);

	public boolean getBoolean(String name,
			final boolean defaultValue);

	public boolean[] getBooleanSequence(String baseName);

	/**
	 * Boolean sequences take a default value and a start index but, unlike the other types, no
	 * sort flag.
	 */
	public boolean[] getBooleanSequence(String baseName,
			final boolean defaultValue, int startAt);

	public UUID getUuid(String name);

	public List<UUID> getUuidSequence(String baseName);

	public List<UUID> getUuidSequence(String baseName,
			boolean sortByName, int startAt);

	public byte[] getBinary(String name);

	public List<byte[]> getBinarySequence(String baseName);

	public List<byte[]> getBinarySequence(String baseName,
			boolean sortByName, int startAt);

	public List<String> getPropertyNames();

	public int getPropertyCount();

	/**
	 * Returns the property names under a base name, with a flag for sorting them by name.
	 */
	public List<String> getPropertyNameSequence(String baseName,
			boolean sortByName);

	public Properties toProperties();

	public Properties toProperties(String baseName);

	/**
	 * Same export limited to a base name, with a stripName flag passed through to the
	 * implementation.
	 */
	public Properties toProperties(String baseName, boolean stripName);

	public void remove(String name) throws ConfigException;

	public void removeSequence(String baseName) throws ConfigException;

	public void setString(String name, String value) throws ConfigException;

	/**
	 * Sequence writers come in set and replace pairs with the same parameters; the string pairs
	 * also have varargs overloads.
	 */
	public void setSequence(String baseName, final int startAt,
			Iterable<String> values) throws ConfigException;

	public void replaceSequence(String baseName,
			final int startAt, Iterable<String> values)
			throws ConfigException;

	public void setSequence(String baseName, final int startAt, String... values)
			throws ConfigException;

	public void replaceSequence(String baseName,
			final int startAt, String... values)
			throws ConfigException;

	public void setUuid(String name, UUID value) throws ConfigException;

	public void setUuidSequence(String baseName, final int startAt, Iterable<UUID> values)
			throws ConfigException;

	public void replaceUuidSequence(String baseName, final int startAt, Iterable<UUID> values)
			throws ConfigException;

	public void setBinary(String name, byte[] data) throws ConfigException;

	public void setBinarySequence(String baseName, final int startAt,
			Iterable<byte[]> values) throws ConfigException;

	public void replaceBinarySequence(String baseName, final int startAt,
			Iterable<byte[]> values) throws ConfigException;

	public void setInt(String name, int value) throws ConfigException;

	/**
	 * Int and boolean sequences are written from primitive arrays, while string, UUID and binary
	 * sequences are written from Iterables.
	 */
	public void setIntSequence(String baseName, final int startAt,
			int[] values) throws ConfigException;

	public void replaceIntSequence(String baseName, final int startAt,
			int[] values) throws ConfigException;

	public void setBoolean(String name, boolean value) throws ConfigException;

	public void setBooleanSequence(String baseName, final int startAt,
			boolean[] values) throws ConfigException;

	public void replaceBooleanSequence(String baseName, final int startAt,
			boolean[] values) throws ConfigException;
}
