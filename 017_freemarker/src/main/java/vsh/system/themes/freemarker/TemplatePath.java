/*
 * Names an entry under a template package as a list of segments. The first segment is the package
 * name and the rest are folders and a file below that package's contents directory. Equality
 * follows the list, and toFile resolves the segments to a file on disk through the template
 * system.
 */
package vsh.system.themes.freemarker;

import java.io.File;
import java.util.List;

/**
 * Template path
 */
public final class TemplatePath
{
//~ Instance fields ..............................................................................................................................

  private final List<String> _path;

//~ Constructors .................................................................................................................................

  TemplatePath(List<String> path)
  {
    // At least two segments are required: the package name and one entry beneath it.
    assert(path!=null&&path.size()>1);

    this._path = path;
  }

//~ Methods ......................................................................................................................................

  @Override
  public int hashCode()
  {
    // XOR of the segment hashes is independent of order, and equal lists always give equal values,
    // so it stays consistent with equals.
    int hashCode = 0;

    for(final String s : this._path)
      hashCode ^= s.hashCode();

    return hashCode;
  }

  @Override
  public boolean equals(Object obj)
  {
    if(obj==this)
      return true;

    if(!(obj instanceof TemplatePath))
      return false;

    final TemplatePath x = (TemplatePath)obj;

    return this._path.equals(x._path);
  }

  @Override
  public String toString()
  {
    // Calculate buffer size
    int len = _path.size()-1;

    for(final String s : _path)
      len += s.length();

    // Create string
    final StringBuilder str = new StringBuilder(len);

    for(final String s : _path)
    {
      if(str.length()>0)
        str.append('/');

      str.append(s);
    }

    return str.toString();
  }

  // To Java File object
  File toFile(FmTemplateSystem templateSystem)
  {
    final String packageName = this._path.get(0);
    // The first segment picks the package, and an unknown package makes the whole path resolve to
    // null.
    final FmTemplatePackage tp = (FmTemplatePackage)templateSystem.getTemplatePackage(packageName);

    if(tp==null)
      return null;

    File f = tp.getThemeContentsDir();

    // Each later segment is appended under the contents directory. The loop returns null as soon
    // as one does not exist, so any non-null result exists on disk.
    for(int i = 1; i<this._path.size(); i++)
    {
      final String s = this._path.get(i);

      f = new File(f, s);

      if(!f.exists())
        return null;
    }

    return f;
  }
}
