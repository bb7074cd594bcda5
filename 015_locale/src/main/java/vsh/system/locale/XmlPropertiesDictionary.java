/*
 * Serves localized strings for one named dictionary from embedded per-locale maps supplied at
 * construction, with XML override files from the locale service's override directory layered on
 * top. The constructor indexes the embedded keys, scans the override directory and caches the set
 * of locales that have text. Lookups try an override map first and then fall back to the embedded
 * map. Override changes arrive through dictionaryFileUpdated and dictionaryFileDeleted. These
 * mutate the override maps, rebuild the key index and locale cache while holding the
 * _embeddedLocalizedMaps monitor, then flip _hasOverrides and stamp the modification time.
 */
package vsh.system.locale;

import fr.alnetix.jalvelix.api.locale.DictionaryType;
import fr.alnetix.jalvelix.api.locale.FormatType;

import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Bundle;
import org.slf4j.Logger;

public final class XmlPropertiesDictionary extends AbstractBundleDictionary {

  /** Constant <code>DICT_ENTRY_ATTACH_ID</code> */
  public static final Pattern DICT_ENTRY_ATTACH_ID = Pattern.compile("^(.+?)\\.attachId$");
  /** Constant <code>DICT_ENTRY_DICT_FILE</code> */
  public static final Pattern DICT_ENTRY_DICT_FILE = Pattern.compile("^(.+?)(?:_([a-z]{2}))(?:_([A-Z]{2}))?\\.xml$");

  /** Constant <code>DICT_ENTRY_PATH="locale/dict/"</code> */
  public static final String DICT_ENTRY_PATH = "locale/dict/";

  /**
   * UTC epoch millis of construction or of the latest override change.
   */
  private long _lastModified;
  /**
   * Besides holding embedded text, this map is the monitor under which every override field is
   * mutated and snapshotted.
   */
  private final Map<Locale, Map<String, String>> _embeddedLocalizedMaps;
  /**
   * Built once from the embedded maps, so it never reflects overrides.
   */
  private final Map<String, Set<Locale>> _embeddedKeyLocales;
  /**
   * Sizes and checksums of the embedded files; a locale with no entry reads as the map's no-entry
   * value.
   */
  private final TObjectLongMap<Locale> _embeddedLocalizedFileSizes;
  private final TObjectLongMap<Locale> _embeddedLocalizedChecksums;
  /**
   * Lets readers skip the lock entirely while no override map exists.
   */
  private volatile boolean _hasOverrides;
  private volatile Map<Locale, Map<String, String>> _overrideLocalizedMaps;
  /**
   * Null only while the initial scan runs, so per-file updates skip rebuilding the index until the
   * scan ends.
   */
  private volatile Map<String, Set<Locale>> _overrideKeyLocales;
  /**
   * Union of embedded and override locales, rebuilt whenever overrides change.
   */
  private volatile Set<Locale> _textLocales;

  /**
   * <p>
   * Constructor for XmlPropertiesDictionary.
   * </p>
   *
   * @param localeServiceProxy a {@link vsh.system.locale.LocaleServiceProxy} object.
   * @param attachId           a {@link java.util.UUID} object.
   * @param dictionaryName     a {@link java.lang.String} object.
   * @param formatType         a {@link fr.alnetix.jalvelix.api.locale.FormatType} object.
   * @param localizedMaps      a {@link java.util.Map} object.
   * @param fileSizes          a {@link gnu.trove.map.TObjectLongMap} object.
   * @param checksums          a {@link gnu.trove.map.TObjectLongMap} object.
   */
  XmlPropertiesDictionary(
      final LocaleServiceProxy localeServiceProxy,
      final UUID attachId,
      final String dictionaryName,
      final FormatType formatType,
      final Map<Locale, Map<String, String>> localizedMaps,
      final TObjectLongMap<Locale> fileSizes,
      final TObjectLongMap<Locale> checksums
  ) {
    super(localeServiceProxy, attachId, dictionaryName, DictionaryType.XmlProperties, formatType);
    // These checks run only with assertions enabled.
    assert attachId.equals(this.getAttachId());
    assert dictionaryName.equals(this.getDictionaryName());
    assert null != this.getDictionaryType();
    assert null != this.getBundle();
    assert null != localizedMaps;
    this._embeddedLocalizedMaps = localizedMaps;
    this._embeddedLocalizedFileSizes = fileSizes;
    this._embeddedLocalizedChecksums = checksums;
    this._embeddedKeyLocales = createInvertedKeyLocaleIndex(localizedMaps);
    // Order matters: findOverrides creates the override map that cacheTextLocales reads, so the
    // cache must be built last.
    this.touch();
    this.findOverrides();
    this.cacheTextLocales();
  }

  /** {@inheritDoc} */
  @Override
  public Set<String> getDictionaryKeys() {
    if (this._hasOverrides) {
      final Map<String, Set<Locale>> overrideKeyLocales;
      // Snapshot the current override index
      synchronized (this._embeddedLocalizedMaps) {
        overrideKeyLocales = this._overrideKeyLocales;
      }
      // Merged copy; a key present in both sources appears once.
      final Set<String> keys = new THashSet(this._embeddedKeyLocales.size() + overrideKeyLocales.size());
      keys.addAll(this._embeddedKeyLocales.keySet());
      keys.addAll(overrideKeyLocales.keySet());
      return Collections.unmodifiableSet(keys);
    } else {
      // Returned directly; the index and its key set are already unmodifiable.
      return this._embeddedKeyLocales.keySet();
    }
  }

  /** {@inheritDoc} */
  @Override
  public Set<Locale> getTextLocales(final String key) {
    if (this._hasOverrides) {
      final Map<String, Set<Locale>> overrideKeyLocales;
      // Snapshot the current override index
      synchronized (this._embeddedLocalizedMaps) {
        overrideKeyLocales = this._overrideKeyLocales;
      }
      // Sized to the cached locale count, the most this result can hold.
      final Set<Locale> locales = new THashSet(this._textLocales.size());
      Set<Locale> set = this._embeddedKeyLocales.get(key);
      if (set != null) locales.addAll(set);
      set = overrideKeyLocales.get(key);
      if (set != null) locales.addAll(set);
      return locales.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(locales);
    } else {
      final Set<Locale> set = this._embeddedKeyLocales.get(key);
      // Keys unknown to the embedded index yield an empty set rather than null.
      return set != null ? set : Collections.emptySet();
    }
  }

  /** {@inheritDoc} */
  @Override
  public Set<Locale> getTextLocales() {
    return this._textLocales;
  }

  /** {@inheritDoc} */
  @Override
  public String getLocalText(final Locale locale, final String key) {
    // We check overrides first, if available
    if (this._hasOverrides) {
      final Map<Locale, Map<String, String>> overrideLocalizedMaps;
      final Map<String, String> overrideLocalText;
      // Reading the field and the per-locale map under the same lock keeps them consistent with a
      // concurrent update.
      synchronized (this._embeddedLocalizedMaps) {
        overrideLocalizedMaps = this._overrideLocalizedMaps;
        overrideLocalText = overrideLocalizedMaps.get(locale);
      }
      if (overrideLocalText != null) {
        final String overrideValue = overrideLocalText.get(key);
        // A key missing from the override falls through to the embedded value for the same locale.
        if (overrideValue != null) return overrideValue;
      }
    }
    // Default embedded value
    final Map<String, String> map = this._embeddedLocalizedMaps.get(locale);
    // Unknown locale or key gives null; no parent-locale fallback is tried here.
    return map != null ? map.get(key) : null;
  }

  public long getLastModified() {
    return this._lastModified;
  }

  private boolean hasDifferentFileSizeAndChecksum(final Locale locale, final long overridingSize, final long overridingSum) {
    // An override counts as different if either value differs. For a locale with no embedded file,
    // both reads give the no-entry value, so a non-empty override is normally loaded.
    return overridingSize != this._embeddedLocalizedFileSizes.get(locale) || overridingSum != this._embeddedLocalizedChecksums.get(locale);
  }

  private void findOverrides() {
    // Make sure that overriding localized maps are initially empty
    this._overrideLocalizedMaps = new THashMap(8);
    this._overrideKeyLocales = null;
    // Setup overrides if directory exists
    final LocaleServiceProxy localeServiceProxy = this.getLocaleServiceProxy();
    final Path dictOverrideDirectory = localeServiceProxy.getDictOverridePath();
    // Without the directory, _hasOverrides stays false and lookups use embedded text only.
    if (!Files.isDirectory(dictOverrideDirectory)) {
      this._overrideKeyLocales = Collections.emptyMap();
      return;
    }
    final Logger log = localeServiceProxy.getLogger();
    final String dictName = this.getDictionaryName();
    // Declared outside the loop so the error log can name the file being processed.
    String fileName = null;
    try (final DirectoryStream<Path> stream = Files.newDirectoryStream(dictOverrideDirectory)) {
      for (final Path p : stream) {
        fileName = p.getFileName().toString();
        final Matcher m = DICT_ENTRY_DICT_FILE.matcher(fileName);
        // With dictName "messages", "messages_de.xml" is taken and "other_de.xml" is skipped.
        if (m.matches() && dictName.equals(m.group(1))) {
          final Locale locale = localeServiceProxy.getCachedLocale(m.group(2), m.group(3));
          // An IOException here ends the whole scan, keeping the maps loaded so far. A
          // RuntimeException is not caught and escapes the constructor.
          this.dictionaryFileUpdated(locale, fileName);
        }
      }
    } catch (final IOException ex) {
      log.error("Aborted initialization of overriding dictionary files, for dictionary \"{}\", on file: {}", dictName, fileName, ex);
    }
    // The index is built once after the scan instead of once per file.
    this._overrideKeyLocales = this._overrideLocalizedMaps.isEmpty()
        ? Collections.emptyMap()
        : createInvertedKeyLocaleIndex(this._overrideLocalizedMaps);
  }

  /**
   * Builds an unmodifiable index from each key to the locales that define it.
   */
  private static Map<String, Set<Locale>> createInvertedKeyLocaleIndex(final Map<Locale, Map<String, String>> localizedText) {
    final THashMap<String, Set<Locale>> keyLocales = new THashMap();
    for (final Locale locale : localizedText.keySet()) {
      for (final String key : localizedText.get(locale).keySet()) {
        Set<Locale> locales = keyLocales.get(key);
        if (locales == null) {
          // Sized to the locale count, the most locales one key can have.
          locales = new THashSet(localizedText.size());
          keyLocales.put(key, locales);
        }
        locales.add(locale);
      }
    }
    // Inner sets are wrapped too, so callers cannot alter the index through them.
    keyLocales.transformValues(Collections::unmodifiableSet);
    return Collections.unmodifiableMap(keyLocales);
  }

  /** {@inheritDoc} */
  @Override
  protected void dictionaryFileUpdated(final Locale locale, final String fileName) throws IOException {
    // Sizes and checksums are compared against the embedded file, so an override
    // identical to the embedded dictionary is not loaded.
    final LocaleServiceProxy localeServiceProxy = this.getLocaleServiceProxy();
    final Bundle bundle = localeServiceProxy.getBundle();
    // With the bundle missing or not active, nothing changes, not even the timestamp.
    if (bundle == null || bundle.getState() != Bundle.ACTIVE) return;
    final Logger log = localeServiceProxy.getLogger();
    final Path dictFile = localeServiceProxy.getDictOverridePath().resolve(fileName);
    Map<String, String> entries = null;
    try (final InputStream stream = new BufferedInputStream(Files.newInputStream(dictFile), 2048)) {
      final FileBuffer fb = new FileBuffer(stream);
      // An override identical to the embedded file leaves entries null, which removes any earlier
      // override for that locale.
      if (this.hasDifferentFileSizeAndChecksum(locale, fb.getFileSize(), fb.getChecksum())) entries = fb.readXmlProperties();
    } catch (final IOException |RuntimeException ex) {
      log.error("Failed to read: {}/{} due to {}", bundle.getSymbolicName(), fileName, Objects.toString(ex));
      // Rethrown after logging; the override state is left as it was.
      throw ex;
    }
    synchronized (this._embeddedLocalizedMaps) {
      // Add or replace overriding localized map
      if (entries != null) this._overrideLocalizedMaps.put(locale, entries);
      else this._overrideLocalizedMaps.remove(locale);
      // Invert overrides, unless the initial scan is still running
      if (this._overrideKeyLocales != null) {
        this._overrideKeyLocales = createInvertedKeyLocaleIndex(this._overrideLocalizedMaps);
        this.cacheTextLocales();
      }
      // Set last so that lock-free readers see true only after the maps and index are in place.
      this._hasOverrides = !this._overrideLocalizedMaps.isEmpty();
    }
    // The timestamp is stamped after the lock is released, on every successful update.
    this.touch();
  }

  /** {@inheritDoc} */
  @Override
  protected void dictionaryFileDeleted(final Locale locale, final String fileName) throws IOException {
    // The index is rebuilt even when the locale had no override, so deletes are idempotent.
    synchronized (this._embeddedLocalizedMaps) {
      this._overrideLocalizedMaps.remove(locale);
      this._overrideKeyLocales = createInvertedKeyLocaleIndex(this._overrideLocalizedMaps);
      this.cacheTextLocales();
      this._hasOverrides = !this._overrideLocalizedMaps.isEmpty();
    }
    this.touch();
  }

  private void cacheTextLocales() {
    // Locks on _embeddedKeyLocales; callers in the update paths already hold the
    // _embeddedLocalizedMaps monitor.
    synchronized (this._embeddedKeyLocales) {
      // Without overrides, the cache is a read-only view of the embedded locales, with no copy
      // made.
      if (this._overrideLocalizedMaps.isEmpty())
        this._textLocales = Collections.unmodifiableSet(this._embeddedLocalizedMaps.keySet());
      else {
        final Set<Locale> set = new THashSet(this._embeddedLocalizedMaps.size() + this._overrideLocalizedMaps.size());
        set.addAll(this._embeddedLocalizedMaps.keySet());
        set.addAll(this._overrideLocalizedMaps.keySet());
        this._textLocales = Collections.unmodifiableSet(set);
      }
    }
  }

  private void touch() {
    // Read from the system UTC clock, so values follow wall-clock time and can move backwards if
    // that clock is adjusted.
    this._lastModified = Clock.systemUTC().millis();
  }
}
