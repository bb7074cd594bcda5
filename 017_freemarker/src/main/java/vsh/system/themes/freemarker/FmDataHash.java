/*
 * Exposes an ITemplateData to FreeMarker as a hash model, merged with a fixed set of named
 * function adapters. Lookups try the functions first and fall back to the data context, so a
 * function hides any data entry of the same name. listHiddenKeys reports those hidden entries.
 */
package vsh.system.themes.freemarker;

import fr.alnetix.jalvelix.api.themes.ITemplateData;

import freemarker.template.DefaultObjectWrapper;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import gnu.trove.map.hash.THashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FmDataHash implements TemplateHashModel {
  private final DefaultObjectWrapper _fmObjectWrapper;
  private final ITemplateData _dataContext;
  private final Map<String, FunctionAdapter> _functions;

  FmDataHash(ITemplateData dataContext, List<FunctionAdapter> functions) {
    assert (null != dataContext) : "required dataContext:ITemplateData";
    _dataContext = dataContext;
    _fmObjectWrapper = FmDataContext.createDefaultObjectWrapper();
    Map<String, FunctionAdapter> fnMap;
    // With duplicate names, the later adapter in the list replaces the earlier one.
    if ((null == functions) || functions.isEmpty()) {
      fnMap = Collections.emptyMap();
    } else {
      fnMap = new THashMap<String, FunctionAdapter>(functions.size());
      for (FunctionAdapter fn : functions) {
        fnMap.put(fn.getName(), fn);
      }
      fnMap = Collections.unmodifiableMap(fnMap);
    }
    _functions = fnMap;
  }

  /**
   * @return The list of shadowed keys, empty list if there are none.
   */
  List<String> listHiddenKeys() {
    if (_functions.isEmpty()) {
      return Collections.emptyList();
    } else {
      List<String> hidden = new ArrayList<String>(_functions.size());
      for (String key : _functions.keySet()) {
        // A key whose data value is null is not reported, because the check uses get rather than a
        // key test.
        if (null != _dataContext.get(key)) {
          hidden.add(key);
        }
      }
      return hidden;
    }
  }

  @Override
  public TemplateModel get(String key) throws TemplateModelException {
    FunctionAdapter fn = _functions.get(key);
    if (null != fn) {
      return fn;
    } else {
      Object o = _dataContext.get(key);
      // Values that are already FreeMarker models pass through; anything else is wrapped by this
      // hash's own wrapper, which is built with model caching disabled.
      if (o instanceof TemplateModel) {
        return (TemplateModel) o;
      } else {
        return _fmObjectWrapper.wrap(o);
      }
    }
  }

  @Override
  public boolean isEmpty() throws TemplateModelException {
    // Example: an empty data context with one function is not empty.
    return ((_dataContext.size() == 0) && _functions.isEmpty());
  }

  @Override
  public String toString() {
    try {
      return String.format("FmDataHash[size:=%s]", Integer.valueOf(_dataContext.size()));
    } catch (Exception e) {
      return super.toString();
    }
  }

}
