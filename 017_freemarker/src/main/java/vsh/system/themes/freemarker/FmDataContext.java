package vsh.system.themes.freemarker;

import fr.alnetix.jalvelix.api.themes.ITemplateData;
import fr.alnetix.jalvelix.api.themes.ITemplateHash;
import fr.alnetix.jalvelix.api.themes.ITemplateList;

import freemarker.template.DefaultObjectWrapper;
import freemarker.template.DefaultObjectWrapperBuilder;

import gnu.trove.TCollections;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The FreeMarker specific implementation of the ITemplateData interface.
 */
public final class FmDataContext implements ITemplateData {
  /**
   * Shared builder for the FreeMarker object wrappers, with model caching disabled.
   */
  private static final DefaultObjectWrapperBuilder DEFAULT_OBJECT_WRAPPER_BUILDER = new DefaultObjectWrapperBuilder(FmTemplateSystem.FREEMARKER_VERSION);
  static {
    // Applies to every wrapper built from this shared builder.
    DEFAULT_OBJECT_WRAPPER_BUILDER.setUseModelCache(false);
  }

  /**
   * Create a new DefaultObjectWrapper using the FmDataContext.DEFAULT_OBJECT_WRAPPER_BUILDER.
   * @see FmDataContext#DEFAULT_OBJECT_WRAPPER_BUILDER
   * @return The freshly created DefaultObjectWrapper.
   */
  public static DefaultObjectWrapper createDefaultObjectWrapper() {
    return DEFAULT_OBJECT_WRAPPER_BUILDER.build();
  }

  private final FmTemplateFile _template;
  private final Map<String,Object> _data;
  private final Map<String,Object> _view;
  private final DefaultObjectWrapper _fmObjectWrapper;
  private boolean _trackUsage;
  private TObjectIntMap<String> _usageTracker;

  FmDataContext(FmTemplateFile template) {
    assert (null != template) : "required template:ITemplateFile";
    _template = template;
    _data = new THashMap<String,Object>();
    // A view, not a copy: later put and remove calls on _data show through it.
    _view = new MapView(_data);
    _fmObjectWrapper = createDefaultObjectWrapper();
    _trackUsage = false;
    _usageTracker = null;
  }

  @Override
  public String toString() {
    try {
      return String.format("ITemplateData[file:=\"%s/%s\";keys:=%s]",
          _template.getPackage().getPackageName(), _template.getName(), _data.keySet());
    } catch (RuntimeException e) {
      return String.format("%s@%s", getClass().getName(), Integer.valueOf(System.identityHashCode(this)));
    }
  }

  /**
   * Keys must be non-empty and made only of Java identifier characters other than '$'. For example
   * "user_name1" and "1x" pass; "a-b", "a.b" and "a$b" throw.
   */
  static void checkKey(String key) {
    if (null == key) {
      throw new NullPointerException("key");
    }
    final int len = key.length();
    if (0 == len) {
      throw new IllegalArgumentException("key may not be an empty string.");
    }
    for (int i=0;i<len;++i) {
      char c = key.charAt(i);
      if (!Character.isJavaIdentifierPart(c) || ('$'==c)) {
        throw new IllegalArgumentException("key may not contain \""+c+"\" ("+Integer.toHexString(c)+").");
      }
    }
  }

  /**
   * Enable or disable the key usage tracking.
   * When enabling it for the first time, the internal map is created.
   * The internal map is kept when disabling it, thus, the counts can be read
   * without loss after having called this method with <b>false</b>.
   * The method getKeyUsage(): TObjectIntMap can be used at any time to read the counts of the tracked keys.
   * Calling setTrackUsage(true) twice in a row has the same effect than calling only once.
   * @param trackUsage Whether to track or not.
   */
  void setTrackUsage(boolean trackUsage) {
    if (trackUsage && (null == _usageTracker)) {
      // Sized to the number of keys held when tracking is first enabled; later calls keep the
      // existing map and its counts.
      _usageTracker = new TObjectIntHashMap<String>(_data.size());
    }
    _trackUsage = trackUsage;
  }

  /**
   * Get the read-only map of the key usage counts.
   * Tracking of key usage must have been enabled by calling setTrackUsage(true),
   * since the internal data structure is allocated at the time of the call.
   * <b>Calling setTrackUsage(false) after having called setTrackUsage(true)
   * does not clear the map.</b>
   * @return An unmodifiable map of the key use counts.
   */
  TObjectIntMap<String> getKeyUsage() {
    if (null == _usageTracker) {
      throw new IllegalStateException("Key usage tracking not activated: refer to FmDataContext.setTrackUsage(trackUsage:boolean)");
    }
    return TCollections.unmodifiableMap(_usageTracker);
  }

  @Override
  public Object get(String key) {
    // A null key is never counted.
    if (null==key) { return null; }
    // Only keys present are counted, including those mapped to null; the first hit stores 1 and
    // each later hit adds 1.
    if (_trackUsage && _data.containsKey(key)) {
      _usageTracker.adjustOrPutValue(key, 1,1);
    }
    return _data.get(key);
  }

  /**
   * Put an object with the specified key into the current collection
   * of data context objects.
   */
  public void put(String key, Object data) {
    checkKey(key);
    _data.put(key, data);
  }

  /**
   * Removes the Data with the identifier key.
   * @param key the identifier of the Data to remove from the collection.
   */
  public void remove(String key) {
    // The key is not checked; an unknown key is a no-op, and its usage count is kept.
    _data.remove(key);
  }

  @Override
  public int size() {
    return _data.size();
  }

  public Set<String> keys() {
    return _view.keySet();
  }

  public <K,V> ITemplateHash<K,V> createHash(String key) {
    checkKey(key);
    // Replaces any value already stored under the key.
    ValueHash<K,V> hash = new ValueHash<K,V>(this, 16);
    put(key, hash);
    return hash;
  }

  @SafeVarargs
  public final <V> ITemplateList<V> createList(String key, V... values) {
    checkKey(key);
    ValueList<V> list;
    // A null or empty varargs array gives an empty list of capacity 16; otherwise capacity equals
    // values.length.
    if ((values == null) || (values.length <= 0)) {
      list = new ValueList<V>(this, 16);
    } else {
      list = new ValueList<V>(this, values.length);
      list.add(values);
    }
    put(key, list);
    return list;
  }

  DefaultObjectWrapper getFreeMarkerObjectWrapper() {
    return _fmObjectWrapper;
  }

  Map<String,Object> getMapView() { return _view; }

  /**
   * This class implements only a read-only view over another Map<String,Object>.
   * No operation or method that could be used to modify this instance is implemented.
   */
  private static final class MapView implements Map<String,Object> {
    /**
     * Orders the entries by their key.
     */
    private static final Comparator<Map.Entry<String,Object>> ENTRY_COMPARATOR = (o1, o2) -> o1.getKey().compareTo(o2.getKey());

    private final Map<String, Object> _view;

    private MapView(Map<String,Object> map) {
      _view = Collections.unmodifiableMap(map);
    }

    public String toString() {
      return String.format("MapView[size:=%s;keys:=%s]", Integer.valueOf(_view.size()), _view.keySet());
    }

    @Override
    public Set<String> keySet() {
      // A sorted snapshot built per call, so later changes to the data are not reflected.
      return Collections.unmodifiableSet(new TreeSet<String>(_view.keySet()));
    }

    @Override
    public Set<Map.Entry<String,Object>> entrySet() {
      // Keys are never null here since put rejects them, so compareTo cannot fail.
      Set<Map.Entry<String,Object>> entries = new TreeSet<Map.Entry<String,Object>>(ENTRY_COMPARATOR);
      entries.addAll(_view.entrySet());
      return Collections.unmodifiableSet(entries);
    }

    @Override
    public Collection<Object> values() {
      // Unlike keySet and entrySet, this is live and unsorted.
      return _view.values();
    }

    @Override
    public int size() { return _view.size(); }

    @Override
    public boolean isEmpty() { return _view.isEmpty(); }

    @Override
    public boolean containsKey(Object key) { return _view.containsKey(key); }

    @Override
    public boolean containsValue(Object value) { return _view.containsValue(value); }

    @Override
    public Object get(Object key) { return _view.get(key); }

    @Override
    public Object put(String key, Object value) { throw new UnsupportedOperationException(); }

    @Override
    public Object remove(Object key) { throw new UnsupportedOperationException(); }

    @Override
    public void putAll(Map<? extends String, ? extends Object> m) { throw new UnsupportedOperationException(); }

    @Override
    public void clear() { throw new UnsupportedOperationException(); }
  }

}
