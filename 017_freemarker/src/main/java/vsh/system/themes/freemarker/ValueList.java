/*
 * Keeps values in an ArrayList that Java code fills and edits through the template list API.
 * FreeMarker reads the same list as a sequence, and each element is wrapped with the data
 * context's object wrapper only when a template accesses it.
 */
package vsh.system.themes.freemarker;

import fr.alnetix.jalvelix.api.themes.ITemplateList;

import freemarker.template.DefaultObjectWrapper;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Template list service
 */
public final class ValueList<V> implements ITemplateList<V>, TemplateSequenceModel
{
//~ Instance fields ..............................................................................................................................

  // FM Models
  private final DefaultObjectWrapper _fmObjectWrapper;

  // Java objects
  private final ArrayList<V> _list;

//~ Constructors .................................................................................................................................

  ValueList(FmDataContext fmDataContext, int initialCapacity) {
    super();

    this._fmObjectWrapper = fmDataContext.getFreeMarkerObjectWrapper();
    // The capacity only presizes the backing array, and the list always starts empty.
    this._list = new ArrayList<V>(initialCapacity);
  }

//~ Methods ......................................................................................................................................

  @Override
  public String toString()
  {
    return String.format("ITemplateList[size:=%s]", _list.size());
  }

  public int size()
  {
    return this._list.size();
  }

  public V item(int itemIndex)
  {
    // Valid indexes run from 0 to size - 1, and ArrayList throws IndexOutOfBoundsException outside
    // that range.
    return this._list.get(itemIndex);
  }

  public V remove(int itemIndex)
  {
    return this._list.remove(itemIndex);
  }

  @SafeVarargs
public final ITemplateList<V> add(V... listItem)
  {
    // A null array or an empty argument list leaves the list unchanged, unlike addAll, which
    // throws on a null collection. Null elements inside the array are still added.
    if(listItem!=null&&listItem.length>0)
      Collections.addAll(this._list, listItem);

    return this;
  }

  public ITemplateList<V> addAll(Collection<? extends V> collection)
  {
    if(collection==null)
      throw new NullPointerException("collection");

    if(collection.isEmpty())
      return this;

    this._list.addAll(collection);

    return this;
  }

  public TemplateModel get(int index) throws TemplateModelException
  {
    // The lookup goes through item, so a template index out of range raises the list's
    // IndexOutOfBoundsException.
    return this._fmObjectWrapper.wrap(item(index));
  }
}
