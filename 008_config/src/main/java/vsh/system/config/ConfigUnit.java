package vsh.system.config;

import fr.alnetix.jalvelix.api.config.ConfigException;
import fr.alnetix.jalvelix.api.config.IConfigUnit;
import fr.alnetix.jalvelix.common.CommonIO;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TMap;
import gnu.trove.map.hash.THashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Maintains configuration entries.
 */
public class ConfigUnit implements IConfigUnit
{
	/**
	 * Configuration entries.
	 */
	private final TMap<String, String> _internalConfig = new THashMap<String, String>();

	/**
	 * Configuration entries with shell substitutions expanded.
	 */
	volatile private TMap<String, String> _expandedConfig = null;

	/**
	 * This is set on every change to _internalConfig and cleared only by expand().
	 */
	volatile private boolean _requiresExpansion;

	volatile private boolean _enableAutoExpand = true;

	private final ReadWriteLock _lock;

	/**
	 * Creates a new {@code ConfigUnit} instance.
	 */
	public ConfigUnit()
	{
		_requiresExpansion = false;
		// The lock must stay reentrant. The replace* methods hold the write lock while calling
		// set* methods that lock again. setString calls getStoredPropertyNames, whose default
		// takes the read lock while the write lock is held. Fairness makes waiting threads acquire
		// roughly in arrival order.
		_lock = new ReentrantReadWriteLock(true);
	}

	/**
	 * Creates a new {@code ConfigUnit} instance.
	 * A copy of the key-value pairs specified by the given {@code properties}
	 * object will be stored in this {@code ConfigUnit}. Keys and values are
	 * both converted to instances of {@code String} via their
	 * {@link Object#toString()} method.
	 * 
	 * @param properties
	 *            a {@code Properties} object whose entries are copied.
	 */
	public ConfigUnit(Properties properties)
	{
		this();
		if (properties != null && !properties.isEmpty())
		{
			populateMapWithProperties(_internalConfig, properties);
			_requiresExpansion = true;
		}
	}

	/**
	 * Replaces all entries of this {@code ConfigUnit} with the entries of
	 * the given {@code properties} object and marks the configuration for
	 * expansion.
	 * 
	 * @param properties
	 *            the {@code Properties} object holding the reloaded entries.
	 */
	protected void notifyReload(Properties properties)
	{
		final Lock lock = _lock.writeLock();
		lock.lock();
		try
		{
			_internalConfig.clear();
			if (properties != null && !properties.isEmpty())
				populateMapWithProperties(_internalConfig, properties);
			// The previous expansion is dropped so it cannot be served after the raw entries were
			// replaced. A reload calls none of the per-property hooks.
			_expandedConfig = null;
			_requiresExpansion = true;
		}
		finally
		{
			lock.unlock();
		}
	}

	private void populateMapWithProperties(TMap<String, String> map,
			Properties properties)
	{
		// keySet lists only direct entries, so values held in a defaults table of the Properties
		// object are not copied.
		for (final Object k : properties.keySet())
		{
			assert (k != null) : "required property name for value in Properties object";
			final Object v = properties.get(k);
			if (v != null)
				map.put(k.toString(), v.toString());
		}
	}

	/**
	 * Clones the internal configuration.
	 * 
	 * @return {@code Properties} with all items inside the internal
	 *         configuration, no shell expansion will be done.
	 */
	protected final Properties cloneInternalConfig()
	{
		final Properties duplicate = new Properties();
		final Lock lock = _lock.readLock();
		lock.lock();
		try
		{
			// Raw values are copied, with ${...} references left as written.
			for (final String key : _internalConfig.keySet())
				duplicate.setProperty(key, _internalConfig.get(key));
			return duplicate;
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Returns the lock object for this instance.
	 * 
	 * @return read/write lock for this instance.
	 */
	protected final ReadWriteLock getLock()
	{
		// Subclasses may hold this lock to group several calls. It is reentrant, so the setters
		// can still be called while holding it.
		return _lock;
	}

	/**
	 * Gets the properties managed by this configuration unit. The returned
	 * {@code Properties} values will be expanded if necessary before being
	 * returned.
	 * 
	 * @return expanded {@code Properties} object for the entries inside this {@code ConfigUnit}.
	 */
	@Override
	public final Properties toProperties()
	{
		final Properties properties = new Properties();
		boolean resubmit = false;
		_lock.readLock().lock();
		try
		{
			// With auto-expand on and nothing pending, only the expanded map is returned.
			if (_enableAutoExpand && _requiresExpansion)
				resubmit = true;
			else if (_expandedConfig != null && !_requiresExpansion)
				properties.putAll(_expandedConfig);
			// With auto-expand off, the raw entries are returned with the expanded values laid
			// over them while those are current, so a key present in both shows its expanded value.
			if (!resubmit && !_enableAutoExpand)
			{
				properties.putAll(_internalConfig);
				if (_expandedConfig != null && !_requiresExpansion)
					properties.putAll(_expandedConfig);
			}
		}
		finally
		{
			_lock.readLock().unlock();
		}
		// A read lock cannot be upgraded to the write lock, so the read lock is released first and
		// the write lock is taken separately.
		if (resubmit)
		{
			_lock.writeLock().lock();
			try
			{
				// This is checked again because another thread may have expanded or changed the
				// flags between the two locks.
				if (_requiresExpansion)
					expand();
				properties.putAll(_expandedConfig);
			}
			finally
			{
				_lock.writeLock().unlock();
			}
		}
		return properties;
	}

	@Override
	public final Properties toProperties(String prefix)
	{
		return this.toProperties(prefix, false);
	}

	@Override
	public final Properties toProperties(String prefix, boolean removePrefix)
	{
		return propertySubset(this.toProperties(), prefix, removePrefix);
	}

	/**
	 * Gets a subset of an existing {@code Properties} object.
	 * 
	 * @param properties
	 *            an existing {@code Properties} object.
	 * @param prefix
	 *            a search pattern to select properties by name.
	 * @param removePrefix
	 *            auto-removes the prefix given in {@code prefix}
	 *            from each property name found in the source {@code Properties}
	 *            object.
	 * @return {@code Properties} which contains the keys from the source
	 *         {@code Properties} object with the given prefix pattern.
	 */
	public static Properties propertySubset(Properties properties,
			String prefix, boolean removePrefix)
	{
		final Properties subset = new Properties();
		if (properties == null)
			return subset;
		// A null or empty prefix returns a copy of everything.
		if (prefix == null || prefix.isEmpty())
		{
			subset.putAll(properties);
			return subset;
		}
		// The prefix may not end in '.' or '_' because those separators are matched after it. With
		// prefix "cmd" and removePrefix set, "cmd.1" becomes "1", "cmd" becomes "", "cmdx" becomes
		// "x" and "cmd." becomes ".".
		final int prefixLength = prefix.length();
		final char prefixTailChar = prefix.charAt(prefixLength - 1);
		if ('.' == prefixTailChar || '_' == prefixTailChar)
			throw new IllegalArgumentException("Prefix must not end with \""
					+ prefixTailChar + "\"");
		final int tailPos = prefixLength + 1;
		for (final String name : properties.stringPropertyNames())
		{
			if (!name.startsWith(prefix))
				continue;
			final String value = properties.getProperty(name, "");
			char t;
			if (name.length() > tailPos
					&& ('.' == (t = name.charAt(prefixLength)) || '_' == t))
			{
				final String newName = removePrefix ? name.substring(tailPos)
						: name;
				subset.setProperty(newName, value);
			}
			else
			{
				final String newName = removePrefix ? name
						.substring(prefixLength) : name;
				subset.setProperty(newName, value);
			}
		}
		return subset;
	}

	/**
	 * Expands the configuration associated with this {@code ConfigUnit}.
	 * Expression substitutions of the form <code>${name}</code> are replaced
	 * with the value of the named property, and <code>$$</code> yields a
	 * literal <code>$</code>. Command substitutions of the form
	 * <code>$(...)</code> are not supported.
	 * 
	 * Examples:
	 * <p>
	 * <code>Init.cmd=${cmd}</code>
	 */
	public final void expand()
	{
		final Lock lock = _lock.writeLock();
		lock.lock();
		try
		{
			if (_requiresExpansion)
			{
				// Expansion works on a copy, so _internalConfig keeps the raw ${...} text and
				// every later expansion starts from it.
				final TMap<String, String> expandedProperties = new THashMap<String, String>(
						_internalConfig);
				if (!expandedProperties.isEmpty())
				{
					final List<String> keys = new ArrayList<String>(
							expandedProperties.size());
					for (final Object o : expandedProperties.keySet())
					{
						final String k = o.toString();
						keys.add(k);
					}
					final List<String> resolverStack = new ArrayList<String>(
							expandedProperties.size());
					while (keys.size() > 0)
					{
						// doExpand removes every key it finishes from keys, including referenced
						// keys it expands first, and that is what makes this loop end.
						this.doExpand(expandedProperties, keys.get(0), keys,
								resolverStack);
						resolverStack.clear();
					}
				}
				this._expandedConfig = expandedProperties;
				this._requiresExpansion = false;
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Applies a shell-style expression substitution to the item with the given
	 * {@code key} in the given {@code config} map.
	 * 
	 * @param config
	 *            map of configuration keys and values.
	 * @param key
	 *            a key in the given map.
	 * @param keys
	 *            list of keys in the given map.
	 * @param resolverStack
	 *            list of keys in the given map as they are being resolved.
	 */
	private void doExpand(TMap<String, String> config, String key, List keys,
			List<String> resolverStack)
	{
		// A key already on the resolution chain is a cycle. Returning here leaves the reference
		// unexpanded instead of recursing forever. With a=${b} and b=${a}, both end as "${b}".
		if (resolverStack.contains(key))
			return;
		resolverStack.add(key);

		final String value = config.get(key);
		if (value != null)
		{
			int exStartAt = value.indexOf('$');
			int textFrom = 0;
			int len = value.length();
			if (exStartAt >= 0)
			{
				final StringBuilder valueBuilder = new StringBuilder(len);
				while (exStartAt >= 0)
				{
					if (exStartAt > textFrom)
						valueBuilder.append(value
								.substring(textFrom, exStartAt));
					// "$$" becomes a single '$', so "a$$b" expands to "a$b".
					boolean isEscape = exStartAt < len - 1
							&& value.charAt(exStartAt + 1) == '$';
					// Both delimiters are searched anywhere after the '$'. The next branch accepts
					// only a '{' directly after it and at least one character before the '}', so
					// "${}" is not a reference.
					int exOpenDelim = value.indexOf('{', exStartAt);
					int exCloseDelim = value.indexOf('}', exStartAt);
					if (isEscape)
					{
						valueBuilder.append('$');
						textFrom = exStartAt + 2;
						exStartAt = value.indexOf('$', exStartAt + 2);
					}
					else if (exOpenDelim == exStartAt + 1
							&& exCloseDelim > exOpenDelim + 1)
					{
						final String exPropName = value.substring(
								exOpenDelim + 1, exCloseDelim);
						textFrom = exCloseDelim + 1;
						if (exPropName != null)
						{
							// A referenced key that is still pending is expanded first, so its
							// final value is inserted. Keys already done hold their final value in
							// config.
							if (keys.contains(exPropName))
								doExpand(config, exPropName, keys, resolverStack);
							// An unknown name is put back as the literal text "${name}".
							final String exPropValue = config.get(exPropName);
							if (exPropValue != null)
								valueBuilder.append(exPropValue);
							else
								valueBuilder.append('$').append('{')
										.append(exPropName).append('}');
						}
						exStartAt = value.indexOf('$', exStartAt + 1);
					}
					else if (exOpenDelim == -1 || exCloseDelim == -1)
					{
						valueBuilder.append(value.substring(exStartAt));
						textFrom = len;
						break;
					}
					else
					{
						// Unrecognized substitution pattern
						textFrom = exStartAt;
						// Because textFrom stays at the '$', an unrecognised pattern such as
						// "$x{y}" is copied as written.
						exStartAt = value.indexOf('$', exStartAt + 1);
					}
				}
				if (textFrom < len)
					valueBuilder.append(value.substring(textFrom));
				// The value is written back into the working map so later references to this key
				// see the expanded value.
				config.put(key, valueBuilder.toString());
			}
		}

		resolverStack.remove(resolverStack.size() - 1);
		// keys is a raw List. remove(Object) is the overload chosen because key is a String.
		keys.remove(key);
	}

	/**
	 * Determines if the configuration has been modified, or needs expansion.
	 * 
	 * @return {@code true} if the configuration is modified.
	 */
	protected final boolean isModified()
	{
		final Lock lock = _lock.readLock();
		lock.lock();
		try
		{
			return _requiresExpansion;
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Determines whether the properties exposed by this {@code ConfigUnit}
	 * are automatically expanded when read from. This property is set to
	 * {@code true} by default.
	 * 
	 * @return {@code true} if this {@code ConfigUnit} expands its properties
	 *         upon read.
	 * @see setAutoExpandEnabled
	 */
	public final boolean isAutoExpandEnabled()
	{
		final Lock lock = _lock.readLock();
		lock.lock();
		try
		{
			return _enableAutoExpand;
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Enables or disables automatic expansion of items managed by this
	 * {@code ConfigUnit}.
	 * 
	 * @param enabled
	 *            {@code true} if this {@code ConfigUnit} automatically expands
	 *            properties before they are read.
	 * @see isAutoExpandEnabled
	 */
	public final void setAutoExpandEnabled(boolean enabled)
	{
		final Lock lock = _lock.writeLock();
		lock.lock();
		try
		{
			_enableAutoExpand = enabled;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public final int getPropertyCount()
	{
		final Lock lock = _lock.readLock();
		lock.lock();
		try
		{
			return _internalConfig.size();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public Iterator<String> iterator()
	{
		return getPropertyNames().iterator();
	}

	public final List<String> getPropertyNames()
	{
		final Lock lock = _lock.readLock();
		lock.lock();
		List<String> names;
		try
		{
			names = new ArrayList<String>(_internalConfig.size());
			for (final Object k : _internalConfig.keySet())
				names.add(k.toString());
		}
		finally
		{
			lock.unlock();
		}
		// This is a snapshot taken under the read lock. Later changes do not appear in it, and it
		// cannot be modified.
		return Collections.unmodifiableList(names);
	}

	@Override
	public final List<String> getPropertyNameSequence(String baseName,
			boolean allowGaps)
	{
		List<String> sequence = null;
		final Properties subset = this.toProperties(baseName, true);
		if (subset.size() > 0)
		{
			final int capacity = (int) (subset.size() * 1.5);
			final TIntArrayList list = new TIntArrayList(capacity);
			sequence = new ArrayList<String>(capacity);
			int index;
			for (final Object k : subset.keySet())
			{
				final String key = k.toString();
				if (key.isEmpty())
				{
					// The bare base name comes before any indexed name, because indexed names are
					// appended after this loop.
					sequence.add(baseName);
					continue;
				}
				try
				{
					index = Integer.parseInt(key, 10);
					list.add(index);
				}
				catch (final RuntimeException e)
				{
					// Suffixes that are not base-10 integers are skipped.
					continue;
				}
			}
			if (list.size() > 0)
			{
				list.sort();
				boolean checkGaps = false;
				final StringBuilder nameBuilder = new StringBuilder(
						baseName.length() + 7).append(baseName).append('.');
				final int baseLength = nameBuilder.length();
				int lastIndex = -1;
				for (final TIntIterator it = list.iterator(); it.hasNext();)
				{
					index = it.next();
					// Without allowGaps the first index may be any value, but listing stops at the
					// first break, so indices 0, 1 and 3 give base.0 and base.1.
					if (!allowGaps)
					{
						if (checkGaps)
						{
							if (index != lastIndex + 1)
								break;
						}
						else
							checkGaps = true;
						lastIndex = index;
					}
					// Names are rebuilt with '.', whichever separator the stored key used.
					sequence.add(nameBuilder.append(index).toString());
					nameBuilder.setLength(baseLength);
				}
			}
		}
		return (sequence != null) ? sequence : Collections.<String> emptyList();
	}

	@Override
	public boolean hasProperty(String name)
	{
		return getString(name) != null;
	}

	@Override
	public final String getString(String name)
	{
		// Every call builds a full Properties copy and may trigger an expansion.
		return toProperties().getProperty(name);
	}

	@Override
	public final String getString(String name, String defaultValue)
	{
		return toProperties().getProperty(name, defaultValue);
	}

	@Override
	public final List<String> getStringSequence(String name)
	{
		return getStringSequence(name, true, -1);
	}

	@Override
	public final List<String> getStringSequence(String name, boolean allowGaps,
			int startIndex)
	{
		// A negative startIndex is normalised to -1, meaning there is no start index. Only in that
		// case is the bare name's value included.
		if (startIndex < 0)
			startIndex = -1;
		List<String> orderedValues = null;
		Map<Integer, String> map;
		final Properties subset = this.toProperties(name, true);
		if (subset.size() > 0)
		{
			final int capacity = (int) (subset.size() * 1.5);
			map = new THashMap<Integer, String>(capacity);
			orderedValues = new ArrayList<String>(capacity);
			int index;
			for (final String key : subset.stringPropertyNames())
			{
				// Values are trimmed and blank ones are skipped, unlike in getString.
				String value = subset.getProperty(key, "").trim();
				if (value.isEmpty())
					continue;
				if (key.isEmpty())
				{
					if (startIndex == -1)
						orderedValues.add(value);
					continue;
				}
				try
				{
					index = Integer.parseInt(key, 10);
					map.put(index, value);
				}
				catch (final RuntimeException e)
				{
					continue;
				}
			}
			if (map.size() > 0)
			{
				// Sort items by index
				int previousValue = -1;
				boolean checkGaps = false;
				// With a start index, keys below it are skipped. Without allowGaps, a first
				// remaining key above it ends the sequence empty. For keys 2, 3 and 5 with
				// startIndex 2 this yields items 2 and 3; with allowGaps and startIndex 1 it
				// yields 2, 3 and 5.
				boolean checkStartIndex = startIndex != -1
						&& orderedValues.size() == 0;
				// TreeSet orders the parsed indices numerically, so 10 follows 9.
				for (final int key : new TreeSet<Integer>(map.keySet()))
				{
					if (checkStartIndex)
					{
						if (key < startIndex)
							continue;
						if (key > startIndex && !allowGaps)
							break;
						checkStartIndex = false;
					}
					if (!allowGaps)
					{
						if (checkGaps)
						{
							if (key != previousValue + 1)
								break;
						}
						else
							checkGaps = true;
						previousValue = key;
					}
					orderedValues.add(map.get(key));
				}
			}
		}
		// An empty result is a new mutable list, whereas getPropertyNameSequence returns an
		// immutable empty list.
		return (orderedValues != null) ? orderedValues : new ArrayList<String>(
				0);
	}

	@Override
	public final boolean getBoolean(String name)
	{
		// A missing property reads as false, and so does any value other than "true" in any letter
		// case.
		return Boolean.valueOf(getString(name));
	}

	@Override
	public final boolean getBoolean(String name, boolean defaultValue)
	{
		final String value = getString(name);
		return (value != null) ? Boolean.valueOf(value) : defaultValue;
	}

	@Override
	public final boolean[] getBooleanSequence(String name)
	{
		return getBooleanSequence(name, true, -1);
	}

	@Override
	public final boolean[] getBooleanSequence(String name, boolean allowGaps,
			int startIndex)
	{
		final List<String> sequence = getStringSequence(name, allowGaps,
				startIndex);
		final boolean[] values = new boolean[sequence.size()];
		int ix = 0;
		for (final String item : sequence)
			values[ix++] = Boolean.valueOf(item);
		return values;
	}

	@Override
	public final int getInt(String name)
	{
		// A missing property throws NullPointerException naming the key. A non-numeric value
		// throws NumberFormatException.
		final String s = getString(name);
		if (s == null)
			throw new NullPointerException(name + ":=" + "NULL");
		return Integer.parseInt(s);
	}

	@Override
	public final int getInt(String name, int defaultValue)
	{
		int i = defaultValue;
		try
		{
			// Missing and malformed values both yield defaultValue.
			i = Integer.parseInt(getString(name));
		}
		catch (final NullPointerException | NumberFormatException e)
		{
			;
		}
		return i;
	}

	@Override
	public final int[] getIntSequence(String name)
	{
		return getIntSequence(name, 0, true, -1);
	}

	@Override
	public final int[] getIntSequence(String name, int defaultValue,
			boolean allowsGaps, int startIndex)
	{
		final List<String> sequence = getStringSequence(name, allowsGaps,
				startIndex);
		final int[] values = new int[sequence.size()];
		int ix = 0;
		for (final String item : sequence)
		{
			try
			{
				values[ix] = Integer.parseInt(item, 10);
			}
			catch (final NumberFormatException ex)
			{
				// An unparseable item becomes defaultValue so the array keeps one slot per item.
				values[ix] = defaultValue;
			}
			ix++;
		}
		return values;
	}

	/**
	 * Retrieves the list of property names that are currently stored in this
	 * instance. Subclasses may override this method to report the names
	 * stored elsewhere; it is used to tell an added property from a changed
	 * one.
	 * 
	 * @return list of stored property names.
	 * @see getPropertyNames
	 */
	protected List<String> getStoredPropertyNames()
	{
		return getPropertyNames();
	}

	/**
	 * Invoked automatically by the setter methods when a property with
	 * new name is added to the configuration. The method will be called
	 * on the new property AFTER the new property has been set.
	 * Implementors may override this method in order to store notifications
	 * about new values.
	 * 
	 * @param propertyName
	 *            - name of the property.
	 */
	protected void propertyAdded(String propertyName)
	{
	}

	/**
	 * Invoked automatically by the setter methods when a property with
	 * the specified name is changed from its previous value. The method will
	 * be called on the new property AFTER the new property has been set.
	 * Implementors may override this method in order to store notifications
	 * about new values.
	 * 
	 * @param propertyName
	 *            - name of the property.
	 */
	protected void propertyChanged(String propertyName)
	{
	}

	/**
	 * Invoked automatically by the setter and remove methods when a property
	 * with the specified name is removed from configuration. The method will
	 * be called on the removed property AFTER the property has been removed.
	 * Implementors may override this method in order to store notifications
	 * about new values.
	 * 
	 * @param propertyName
	 *            - name of the property.
	 */
	protected void propertyRemoved(String propertyName)
	{
	}

	@Override
	public final void remove(String name) throws ConfigException
	{
		if (name == null || name.isEmpty())
			throw new ConfigException(
					"Cannot remove property with undefined name.");
		else
			this.setString(name, null);
	}

	@Override
	public void removeSequence(String name) throws ConfigException
	{
		final Lock lock = _lock.writeLock();
		lock.lock();
		try
		{
			doRemoveArray(name);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * The caller must hold the write lock, because this method changes _internalConfig without
	 * locking.
	 */
	private void doRemoveArray(String name) throws ConfigException
	{
		int nameLength;
		if (name == null || (nameLength = name.length()) == 0)
			throw new ConfigException(
					"Cannot remove property array with undefined name.");
		// Names are gathered into a separate list first, so removing from _internalConfig below
		// does not disturb the iteration.
		List<String> names = new ArrayList<String>(getStoredPropertyNames());
		if (!_internalConfig.isEmpty())
			for (final String key : _internalConfig.keySet())
				if (!names.contains(key))
					names.add(key);
		String currentName;
		int currentNameLength;
		boolean hasRemoved = false;
		for (final Iterator it = names.iterator(); it.hasNext();)
		{
			currentName = (String) it.next();
			currentNameLength = currentName.length();
			// Only the bare name and names of the form name + '.' + an integer are removed. For
			// "p" this removes "p", "p.0" and "p.12" but keeps "p.", "p.x" and "px".
			if (currentNameLength < nameLength
					|| !currentName.startsWith(name)
					|| (currentNameLength - 1) == nameLength
					|| (currentNameLength > nameLength && currentName
							.charAt(nameLength) != '.'))
				continue;
			try
			{
				if (currentNameLength > nameLength)
					Integer.parseInt(currentName.substring(nameLength + 1),
							10);
			}
			catch (final NumberFormatException ex)
			{
				continue;
			}
			_internalConfig.remove(currentName);
			if (!hasRemoved)
				hasRemoved = true;
			propertyRemoved(currentName);
		}
		if (hasRemoved)
			_requiresExpansion = true;
	}

	@Override
	public void setString(String name, String value) throws ConfigException
	{
		final Lock lock = _lock.writeLock();
		lock.lock();
		try
		{
			// getStoredPropertyNames decides between an added and a changed property. A subclass
			// override can report names stored elsewhere.
			if (name == null || name.isEmpty())
				throw new ConfigException(
						"Cannot set property with undefined name.");
			else if (value == null)
			{
				// Removing always flags expansion and calls propertyRemoved, even when the name
				// was absent.
				_internalConfig.remove(name);
				_requiresExpansion = true;
				propertyRemoved(name);
			}
			else
			{
				// Distinguish an insert from an update
				if (getStoredPropertyNames().contains(name))
				{
					// Property is set
					if (!(value.equals(_internalConfig.get(name))))
					{
						// Setting an equal value changes nothing and fires no hook.
						_internalConfig.put(name, value);
						_requiresExpansion = true;
						// The hooks run while the write lock is held.
						propertyChanged(name);
					}
				}
				else
				{
					// Property is not set
					if (!(value.equals(_internalConfig.get(name))))
					{
						_internalConfig.put(name, value);
						_requiresExpansion = true;
						propertyAdded(name);
					}
				}
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void setSequence(String name, int startIndex,
			Iterable<String> values) throws ConfigException
	{
		if (name == null || name.isEmpty())
			throw new ConfigException(
					"Cannot set property array with undefined name.");
		else if (values == null)
			return;
		final List<String> storedPropertyNames = getStoredPropertyNames();
		final Lock lock = _lock.writeLock();
		lock.lock();
		try
		{
			boolean hasSetValues = false;
			// A negative startIndex stores the first value under the bare name. For ("p", -1, [a,
			// b, c]) this gives p=a, p.1=b and p.2=c. A startIndex of 0 gives p.0, p.1 and p.2.
			int ix = (startIndex < 0) ? -1 : startIndex;
			String currentName;
			for (final String value : values)
			{
				final StringBuilder nameBuilder = new StringBuilder(
						name.length() + 5).append(name);
				if (ix != -1)
					nameBuilder.append('.').append(ix++);
				currentName = nameBuilder.toString();
				// Distinguish an insert from an update
				if (value == null)
				{
					// A null value removes that slot.
					_internalConfig.remove(currentName);
					if (!hasSetValues)
						hasSetValues = true;
					propertyRemoved(currentName);
				}
				else if (storedPropertyNames.contains(currentName))
				{
					// Property is set
					_internalConfig.put(currentName, value);
					// Unlike setString, an unchanged value still fires propertyChanged and flags
					// expansion.
					if (!hasSetValues)
						hasSetValues = true;
					propertyChanged(currentName);
				}
				else
				{
					// Property is not set
					_internalConfig.put(currentName, value);
					if (!hasSetValues)
						hasSetValues = true;
					propertyAdded(currentName);
				}
				if (ix == -1)
					ix = 1; // values after an unindexed first entry start at index 1
			}
			if (hasSetValues)
				_requiresExpansion = true;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public final void replaceSequence(String name, int startIndex,
			Iterable<String> values) throws ConfigException
	{
		final Lock lock = _lock.writeLock();
		lock.lock();
		try
		{
			// Removal and setting run under one write lock, so no reader sees the sequence half
			// replaced.
			doRemoveArray(name);
			setSequence(name, startIndex, values);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Rejects a missing or empty variable argument list.
	 */
	private void checkEmptyVarArgs(String... values)
	{
		if (values != null && values.length != 0)
			return;
		// This is thrown from a method with no throws clause, so ConfigException is unchecked. A
		// null or empty varargs list is rejected here, whereas the Iterable forms treat null as a
		// no-op.
		throw new ConfigException(
				"Cannot set a property sequence with no values.");
	}

	@Override
	public void setSequence(String name, int startIndex, String... values)
			throws ConfigException
	{
		checkEmptyVarArgs(values);
		setSequence(name, startIndex, Arrays.asList(values));
	}

	@Override
	public void replaceSequence(String name, int startIndex, String... values)
			throws ConfigException
	{
		checkEmptyVarArgs(values);
		replaceSequence(name, startIndex, Arrays.asList(values));
	}

	@Override
	public byte[] getBinary(String name)
	{
		final String s = getString(name);
		byte[] value;
		try
		{
			// A missing property gives null and "" gives an empty array. Text that is not valid
			// hex, such as an odd length or a non-hex character, also gives null.
			value = (null != s) ? (s.isEmpty() ? CommonIO.EMPTY_BYTE_ARRAY
					: Hex.decodeHex(s.toCharArray())) : null;
		}
		catch (final RuntimeException e)
		{
			value = null;
		}
		catch (final DecoderException e)
		{
			value = null;
		}
		return value;
	}

	@Override
	public List<byte[]> getBinarySequence(String name)
	{
		return getBinarySequence(name, true, -1);
	}

	@Override
	public List<byte[]> getBinarySequence(String name, boolean allowGaps,
			int startIndex)
	{
		final List<String> sequence = getStringSequence(name, allowGaps,
				startIndex);
		final List<byte[]> values = new ArrayList<byte[]>(sequence.size());
		byte[] value;
		for (final String item : sequence)
		{
			try
			{
				value = (null != item) ? (item.isEmpty() ? CommonIO.EMPTY_BYTE_ARRAY
						: Hex.decodeHex(item.toCharArray())) : null;
			}
			catch (final NumberFormatException ex)
			{
				value = null;
			}
			catch (final DecoderException e)
			{
				value = null;
			}
			// A failed item is added as null so positions match the string sequence.
			values.add(value);
		}
		return values;
	}

	@Override
	public void setBinary(String name, byte[] value) throws ConfigException
	{
		try
		{
			// An empty array is stored as "" so it reads back as an empty array rather than null,
			// and null removes the property. Hex encoding gives two lowercase digits per byte, so
			// {0x0A, 0xFF} becomes "0aff".
			setString(
					name,
					(value != null) ? (value.length == 0 ? "" : new String(
							Hex.encodeHex(value))) : null);
		}
		catch (final ConfigException e)
		{
			// ConfigException is rethrown unchanged. As a RuntimeException subclass it must be
			// caught before the general handler, which would otherwise wrap it.
			throw e;
		}
		catch (final RuntimeException e)
		{
			throw new ConfigException("Failed to set byte array \"" + name
					+ "\": " + ((value != null) ? ("byte[" + value.length + "]")
							: null), e);
		}
	}

	@Override
	public void setBinarySequence(String name, int startIndex,
			Iterable<byte[]> values) throws ConfigException
	{
		if (values == null)
			return;
		final List<String> strings = new ArrayList<String>(7);
		for (final byte[] value : values)
			strings.add((value != null) ? (value.length == 0 ? "" : new String(
					Hex.encodeHex(value))) : null);
		setSequence(name, startIndex, strings);
	}

	@Override
	public void replaceBinarySequence(String name, int startIndex,
			Iterable<byte[]> values) throws ConfigException
	{
		final Lock lock = _lock.writeLock();
		lock.lock();
		try
		{
			doRemoveArray(name);
			setBinarySequence(name, startIndex, values);
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public final UUID getUuid(String name)
	{
		final String s = getString(name);
		UUID value;
		try
		{
			value = (null != s) ? UUID.fromString(s) : null;
		}
		catch (final RuntimeException e)
		{
			// Malformed text yields null, the same as a missing property.
			value = null;
		}
		return value;
	}

	@Override
	public final List<UUID> getUuidSequence(String name)
	{
		return getUuidSequence(name, true, -1);
	}

	@Override
	public final List<UUID> getUuidSequence(String name, boolean allowGaps,
			int startIndex)
	{
		final List<String> sequence = getStringSequence(name, allowGaps,
				startIndex);
		final List<UUID> values = new ArrayList<UUID>(sequence.size());
		UUID value;
		for (final String item : sequence)
		{
			try
			{
				value = UUID.fromString(item);
			}
			catch (final IllegalArgumentException ex)
			{
				value = null;
			}
			// A malformed item becomes a null entry so positions match the string sequence.
			values.add(value);
		}
		return values;
	}

	@Override
	public final void setUuid(String name, UUID value) throws ConfigException
	{
		try
		{
			setString(name, (value != null) ? value.toString() : null);
		}
		catch (final ConfigException e)
		{
			throw e;
		}
		catch (final RuntimeException e)
		{
			throw new ConfigException("Failed to set UUID \"" + name + "\": "
					+ value, e);
		}
	}

	@Override
	public final void setUuidSequence(String name, int startIndex,
			Iterable<UUID> values) throws ConfigException
	{
		if (values == null)
			return;
		final List<String> strings = new ArrayList<String>(7);
		for (final UUID value : values)
			strings.add((value != null) ? value.toString() : null);
		setSequence(name, startIndex, strings);
	}

	@Override
	public final void replaceUuidSequence(String name, int startIndex,
			Iterable<UUID> values) throws ConfigException
	{
		final Lock lock = _lock.writeLock();
		lock.lock();
		try
		{
			doRemoveArray(name);
			setUuidSequence(name, startIndex, values);
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public final void setInt(String name, int value) throws ConfigException
	{
		setString(name, Integer.toString(value));
	}

	@Override
	public final void setIntSequence(String name, int startIndex, int[] values)
			throws ConfigException
	{
		if (values == null)
			return;
		final List<String> strings = new ArrayList<String>(values.length);
		for (final int value : values)
			strings.add(Integer.toString(value));
		setSequence(name, startIndex, strings);
	}

	@Override
	public final void replaceIntSequence(String name, int startIndex,
			int[] values) throws ConfigException
	{
		final Lock lock = _lock.writeLock();
		lock.lock();
		try
		{
			doRemoveArray(name);
			setIntSequence(name, startIndex, values);
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public final void setBoolean(String name, boolean value)
			throws ConfigException
	{
		setString(name, value ? "true" : "false");
	}

	@Override
	public final void setBooleanSequence(String name, int startIndex,
			boolean[] values) throws ConfigException
	{
		if (values == null)
			return;
		final List<String> list = new ArrayList<String>(values.length);
		for (final boolean value : values)
			list.add(Boolean.toString(value));
		setSequence(name, startIndex, list);
	}

	@Override
	public final void replaceBooleanSequence(String name, int startIndex,
			boolean[] values) throws ConfigException
	{
		final Lock lock = _lock.writeLock();
		lock.lock();
		try
		{
			doRemoveArray(name);
			setBooleanSequence(name, startIndex, values);
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public String toString()
	{
		final StringBuilder b = new StringBuilder(32);
		b.append("ConfigUnit[").append("propertyCount:=")
				.append(this.getPropertyCount()).append(']');
		return b.toString();
	}

}
