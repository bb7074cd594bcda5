/*
 * Maps file names or extensions to media types through a file-backed store whose keys are
 * lower-cased extensions and whose values are media-type strings, and caches parsed MediaType
 * objects under their media-type string. On construction, defaults are loaded from a classpath
 * properties resource only when the store is empty, and auto-store is enabled only after that.
 * When the store reports a reload, its callback empties the cache. forFileType reduces its input
 * to a key, looks up the media-type string and parses it through forMediaType. suggestExtension
 * works the other way, searching the store for extensions mapped to a given type.
 */
package vsh.system.config;

import fr.alnetix.jalvelix.api.fs.IMediaType;
import fr.alnetix.jalvelix.common.CommonIO;

import gnu.trove.map.hash.THashMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;

import org.slf4j.Logger;

/**
 * MediaType configuration service.
 */
public final class MediaTypeService implements IConfigStoreService {

  private static final String PATH_DEFAULTS = "META-INF/mime.properties";

  private final ConfigService _cfgSvc;
  private final FileConfigStore _store;
  private final ConcurrentMap<String, MediaType> _cache;

  MediaTypeService(ConfigService configService) {
    assert configService != null : "required configService:IConfigService";
    _cfgSvc = configService;
    _cache = new ConcurrentHashMap<>(64, 0.75f, 4);
    // The callback runs on store events and drops every cached parse, so lookups re-parse strings
    // from the current configuration; an already empty cache is left alone without logging.
    _store = new FileConfigStore(configService, "config-mediatypes", event -> {
      final Logger log = _cfgSvc.getSystemLogger();
      if (_cache.isEmpty())
        return;
      _cache.clear();
      log.debug("Cleared {} cache (configuration reloaded).", IMediaType.class.getSimpleName());
    }); // store
    // The assert expects auto-store to be off here, so the defaults below are written with it off;
    // it is switched on only once they are in place.
    assert !_store.isAutoStoreEnabled() : "not expected auto-store enabled: have API defaults changed?";
    maybeAddDefaultMediaTypes();
    _store.setAutoStoreEnabled(true);
  } // MediaTypeService(..)

  @Override
  public void dispose() {
    final Logger log = _cfgSvc.getSystemLogger();
    if (log.isTraceEnabled())
      log.trace("Disposing of mediatypes configuration...");
    _store.dispose(false);
  } // dispose()

  @Override
  public boolean tryStoreUpdate() {
    _cfgSvc.getSystemLogger().trace("Processing external update to mediatypes configuration...");
    // The result is whatever the store's tryLoad reports.
    return _store.tryLoad();
  } // tryStoreUpdate()

  private void maybeAddDefaultMediaTypes() {
    final Logger log = _cfgSvc.getSystemLogger();
    final int initialCount = _store.getPropertyCount();
    // Any existing mapping skips the defaults entirely, so a partly filled store is never topped
    // up.
    if (initialCount > 0) {
      log.debug("{} media type(s) reloaded when activating configuration.", initialCount);
      return;
    }
    log.debug("No media types found when activating configuration, trying to apply default settings.");
    try {
      // The path is resolved by the class loader, so it is relative to the classpath root.
      final URL defaultsFile = this.getClass().getClassLoader().getResource(PATH_DEFAULTS);
      if (defaultsFile == null) {
        throw new FileNotFoundException("Not found: " + PATH_DEFAULTS);
      } // if
      final Properties p = new Properties();
      try (final InputStream stream = defaultsFile.openStream()) {
        p.load(stream);
      } // try
      // Add defaults to configuration store and cache --> initializes both
      final Map<String, MediaType> builder = new THashMap<>(p.size());
      for (Object o : p.keySet()) {
        String key = o.toString();
        String strMediaType = p.getProperty(key);
        assert strMediaType != null : "required strMediaType";
        // Quick validation of media type used:
        final Matcher m = MediaType.MEDIA_TYPE_PATTERN.matcher(strMediaType);
        // A malformed default aborts construction with IllegalStateException; mappings set earlier
        // in this loop stay in the store while the cache is left unfilled.
        if (!m.matches()) {
          throw new IllegalStateException(String.format("Resource %s contains unexpected media type: %s",
              PATH_DEFAULTS, strMediaType));
        } // if
        final String t1 = m.group(1), t2 = m.group(2);
        MediaType objMediaType = new MediaType(t1, t2);
        // The cache is keyed by the media-type string and the store by the lower-cased key, e.g.
        // "HTML=text/html" stores "html" -> "text/html" and caches "text/html".
        builder.put(strMediaType, objMediaType);
        key = key.toLowerCase(Locale.ROOT);
        _store.setString(key, strMediaType);
        log.debug("Adding default mediatype mapping: \"{}\" => \"{}\".", key, strMediaType);
      } // for
      _cache.putAll(builder);
      log.info("Configured {} mediatype mappings.", _cache.size());
    } catch (IOException e) {
      throw new IllegalStateException("Failed to configure default media type mappings.", e);
    } // try .. catch
  } // maybeAddDefaultMediaTypes()

  MediaType forMediaType(String mediaType) {
    if (mediaType == null)
      throw new IllegalArgumentException("Media type must not be null");
    final Logger log = _cfgSvc.getSystemLogger();
    // The raw input is the cache key, so strings differing only in case get separate entries.
    MediaType mt = _cache.get(mediaType);
    if (mt != null) {
      log.trace("Retrieved media type \"{}\" from cache.", mt);
      return mt;
    } // if
    // Not in cache, so check if syntax is possibly okay:
    final Matcher m = MediaType.MEDIA_TYPE_PATTERN.matcher(mediaType);
    if (!m.matches())
      throw new IllegalArgumentException(String.format("Cannot parse media type: \"%s\".", mediaType));
    final String t1 = m.group(1), t2 = m.group(2);
    mt = new MediaType(t1, t2);
    // When two threads race, the first cached instance is kept, but this call still returns its
    // own new instance.
    _cache.putIfAbsent(mediaType, mt);
    log.trace("Adding media type \"{}\" to cache.", mt);
    return mt;
  } // forMediaType(..)

  MediaType forFileType(String fileNameOrExtension) {
    if (fileNameOrExtension == null || fileNameOrExtension.isEmpty())
      throw new IllegalArgumentException("Filename/extension must not be null or empty.");
    if (".".equals(fileNameOrExtension) || "..".equals(fileNameOrExtension))
      throw new IllegalArgumentException(String.format("Filename/extension cannot be \"%s\".", fileNameOrExtension));
    final Logger log = _cfgSvc.getSystemLogger();
    final int len = fileNameOrExtension.length();
    final int lastDotAt = fileNameOrExtension.lastIndexOf('.');
    String ext;
    // An extension is taken only when the dot is neither first nor last: "notes.TXT" gives "txt",
    // while ".bashrc", "file." and "txt" are lower-cased and used whole.
    if (lastDotAt > 0 && lastDotAt < (len - 1))
      ext = fileNameOrExtension.substring(lastDotAt + 1).toLowerCase(Locale.ROOT);
    else
      ext = fileNameOrExtension.toLowerCase(Locale.ROOT);
    // Keys with no mapping fall back to DEFAULT_DATA_MEDIA_TYPE, which still goes through
    // forMediaType and its cache.
    final String strMediaType = _store.getString(ext, MediaType.DEFAULT_DATA_MEDIA_TYPE);
    final MediaType objMediaType = forMediaType(strMediaType);
    log.trace("Retrieved media type \"{}\" for file {} \"{}\".",
        objMediaType, ext.length() == fileNameOrExtension.length() ? "name" : "extension", ext);
    return objMediaType;
  } // forFileType(..)

  String suggestExtension(IMediaType forMediaType) {
    String suggestion = "data";
    if (forMediaType != null) {
      final String t = forMediaType.getType(), s = forMediaType.getSubtype();
      final SortedSet<String> matches = new TreeSet<>();
      // Every extension whose type equals the argument is collected in a TreeSet, so the
      // alphabetically first wins, e.g. "htm" before "html"; with no match the URI-path-encoded
      // subtype is used unless it is "*", then the type unless it is "*" or "application", else
      // "data".
      for (final String extension : _store) {
        String strMediaType = _store.getString(extension);
        if (strMediaType == null)
          continue;
        // Each stored value is parsed via forMediaType, which throws IllegalArgumentException on
        // an unparsable string.
        final MediaType objMediaType = forMediaType(strMediaType);
        if (objMediaType.equals(forMediaType))
          matches.add(extension);
      } // for
      if (!matches.isEmpty())
        suggestion = matches.first();
      else if (!"*".equals(s)) {
        suggestion = CommonIO.uriPathEncode(s);
      } else if (!"*".equals(t) && !"application".equals(t))
        suggestion = CommonIO.uriPathEncode(t);
    } // if
    return suggestion;
  } // suggestExtension(..)

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return String.format("MediaTypeService[cache:=%s;store:=%s]", _cache, _store);
  } // toString()

} // class
