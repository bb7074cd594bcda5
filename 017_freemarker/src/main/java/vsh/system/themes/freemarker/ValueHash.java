/*
 * Stores values under the string form of their keys and shows the same map to FreeMarker as a hash
 * model. Java code fills it through put, putAll, item and remove, which all turn keys into strings
 * via key and reject null. Templates read it through get, keys and values, and every value is
 * wrapped by the data context's object wrapper on the way out. The key and value models are built
 * once but open a fresh iterator over the live map each time they are iterated.
 */
package vsh.system.themes.freemarker;

import fr.alnetix.jalvelix.api.themes.ITemplateHash;

import freemarker.template.DefaultObjectWrapper;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Template hash
 */
public final class ValueHash<K, V> implements ITemplateHash<K, V>, TemplateHashModelEx
{
//~ Instance fields ..............................................................................................................................

  // FM Models
  private final DefaultObjectWrapper _fmObjectWrapper;
  private final TemplateCollectionModel _fmKeys;
  private final TemplateCollectionModel _fmValues;

  // Java objects
  private final LinkedHashMap<String, V> _hash;

//~ Constructors .................................................................................................................................

	ValueHash(FmDataContext fmDataContext, int initialCapacity) {
		super();

		this._fmObjectWrapper = fmDataContext.getFreeMarkerObjectWrapper();
		// A LinkedHashMap keeps insertion order, so templates list keys and values in the order
		// they were first put.
		this._hash = new LinkedHashMap<String, V>(initialCapacity);
		// Each iterator() call creates a new FmIterator, so a template can loop over keys or
		// values repeatedly and always sees the current contents.
		this._fmKeys = () -> new FmIterator(this._fmObjectWrapper, this._hash.keySet().iterator());
		this._fmValues = () -> new FmIterator(this._fmObjectWrapper, this._hash.values().iterator());
	}

//~ Methods ......................................................................................................................................

  @Override
  public String toString()
  {
    return String.format("ITemplateHash[size:=%s]", _hash.size());
  }

  public int size()
  {
    return _hash.size();
  }

  public boolean isEmpty() throws TemplateModelException
  {
    return this._hash.isEmpty();
  }

  // Key
  private String key(Object itemKey)
  {
    // Any non-null key is stored by its toString, so the Integer 1 and the String "1" map to the
    // same entry.
    if(itemKey==null)
      throw new NullPointerException("itemKey");

    return itemKey.toString();
  }

  public ITemplateHash<K, V> put(K itemKey, V item)
  {
    final String k = key(itemKey);

    // Putting an existing key again replaces its value but keeps its original position in
    // iteration order.
    this._hash.put(k, item);

    return this;
  }

  public ITemplateHash<K, V> putAll(Map<? extends K, ? extends V> map)
  {
    if(map==null)
      throw new NullPointerException("map");

    if(map.isEmpty())
      return this;

    // Each key goes through key, so a null key in the map throws partway through, after the
    // earlier entries have already been stored.
    for(K mapKey : map.keySet())
    {
      final String k = key(mapKey);
      this._hash.put(k, map.get(mapKey));
    }

    return this;
  }

  public V item(K itemKey)
  {
    final String k = key(itemKey);

    return this._hash.get(k);
  }

  public V remove(K itemKey)
  {
    final String k = key(itemKey);

    return this._hash.remove(k);
  }

  public TemplateModel get(String key) throws TemplateModelException
  {
    // The template key is already a string and is used directly. The stored value, or null when
    // the key is absent, goes to the wrapper.
    return this._fmObjectWrapper.wrap(_hash.get(key));
  }

  public TemplateCollectionModel keys() throws TemplateModelException
  {
    return this._fmKeys;
  }

  public TemplateCollectionModel values() throws TemplateModelException
  {
    return this._fmValues;
  }

//~ Inner Classes ................................................................................................................................

  // Iterator
  static final class FmIterator implements TemplateModelIterator {
    private final ObjectWrapper _wrapper;
    private final Iterator<?> _iterator;

    FmIterator(ObjectWrapper wrapper, Iterator<?> iterator) {
      _wrapper = wrapper;
      _iterator = iterator;
    }

    public TemplateModel next() throws TemplateModelException {
      try {
        // Runtime failures from the map iterator are rethrown as TemplateModelException, such as
        // reading past the end or advancing after the map changed.
        return _wrapper.wrap(_iterator.next());
      } catch (RuntimeException e) {
        throw new TemplateModelException(e.getMessage(), e);
      }
    }

    public boolean hasNext() throws TemplateModelException {
      return _iterator.hasNext();
    }
  }
}
