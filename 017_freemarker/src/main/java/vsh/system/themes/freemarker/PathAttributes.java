package vsh.system.themes.freemarker;

import fr.alnetix.jalvelix.api.fs.IPath;

import java.util.List;

/**
 * Path attributes
 */
public class PathAttributes
{
//~ Instance fields ..............................................................................................................................

  // Path
  private final IPath _path;

  // Path attributes
  private boolean _tsPath;
  private boolean _tpPath;
  private boolean _templatePath;
  private boolean _tpMediaFolderPath;
  private boolean _tpMediaPath;
  private boolean _tpStyleFolderPath;
  private boolean _spPath;
  private boolean _spMediaFolderPath;
  private boolean _spMediaPath;
  private boolean _styleSheetPath;

  // Template System
  private final FmTemplateSystem _templateSystem;

  // Template Package
  private FmTemplatePackage _templatePackage;

  // Template File
  private FmTemplateFile _templateFile;

  // Style Package
  private FmStylePackage _stylePackage;

  // Style Sheet
  private FmStyleSheet _styleSheet;

//~ Constructors .................................................................................................................................

  /**
   * Class constructor
   *
   * @param  path            Template Path
   * @param  templateSystem  FM Template System
   */
  PathAttributes(IPath path, FmTemplateSystem templateSystem)
  {
    assert(templateSystem!=null) : "required templateSystem";
    assert(path!=null) : "required path";
    assert(path.getDriver() instanceof PackageFsDriver) : "wrong filesystem driver: " + path.getDriver();

    _path = path;
    _templateSystem = templateSystem;

    // Init class fields
    _templatePackage = null;
    _templateFile = null;
    _stylePackage = null;
    _styleSheet = null;
    // Must run after _path is assigned, since it reads only _path. The flags are fixed from then
    // on because the path is final.
    init();

    // Check FM objects (in assertion block only)
    try
    {
      // Assert false throws only when assertions are enabled, so the catch block runs only then.
      // With assertions off, the FM objects are not resolved here and are looked up lazily on
      // first use.
      assert false;
    }
    catch(AssertionError e)
    {
      // Resolving all objects here fills the cached fields, so the asserts below can check that
      // each path kind has every object it depends on.
      getTemplatePackage();
      getTemplateFile();
      getStylePackage();
      getStyleSheet();
      // Each check reads "not this kind of path, or its owning objects exist". A style sheet path
      // needs the template package, style package and sheet all resolved.
      assert(!_tpPath||(_tpPath&&(_templatePackage!=null))) : String.format("\"%s\" is template package path, but object refs. undefined", path.getFullPath());
      assert(!_templatePath||(_templatePath&&(_templatePackage!=null&&_templateFile!=null))) : String.format("\"%s\" is template file path, but object refs. undefined", path.getFullPath());
      assert(!_spPath||(_spPath&&(_templatePackage!=null&&_stylePackage!=null))) : String.format("\"%s\" is style package path, but object refs. undefined", path.getFullPath());
      assert(!_styleSheetPath||(_styleSheetPath&&(_templatePackage!=null&&_stylePackage!=null&&_styleSheet!=null))) : String.format("\"%s\" is style sheet path, but object refs. undefined", path.getFullPath());
    }
  }

//~ Methods ......................................................................................................................................

  // Init class fields
  private void init()
  {
    final IPath path = _path;
    // Folder depth drives classification. 0 is the template system, 1 is a theme package, and from
    // 2 on ffr.get(1) names the theme. For example, <theme>/style/<pack>/<sheet> has 4 folders,
    // with ffr.get(2) being "style" and ffr.get(3) the pack.
    final List<IPath> ffr = path.getFoldersFromRoot();
    final int ffrCount = ffr.size();
    final String fileName = path.getFileName();

    // Is Template System Path
    _tsPath = (ffrCount==0);

    // Is Template Package (Theme Package) Path
    _tpPath = (ffrCount==1);

    // Is Theme Package (Template Package) Template File
    _templatePath = (ffrCount==2&&FmIO.isTemplateFileName(fileName));

    // Is Theme Package (Template Package) /media Folder Path
    _tpMediaFolderPath = (ffrCount==2&&"media".equals(fileName));

    // Is Theme Package (Template Package) /media/This* (Media) Path
    _tpMediaPath = (ffrCount>2&&"media".equals(ffr.get(2).getFileName()));

    // Is Theme Package (Template Package) /style Path
    _tpStyleFolderPath = (ffrCount==2&&"style".equals(fileName));

    // Is Style Package Path
    _spPath = (ffrCount==3&&"style".equals(ffr.get(2).getFileName()));

    // Is Style Sheet Path
    _styleSheetPath = (ffrCount==4&&"style".equals(ffr.get(2).getFileName())&&FmIO.isStyleSheetFileName(fileName));

    // Is Style Package /media Folder Path
    _spMediaFolderPath = (ffrCount==4&&"media".equals(fileName)&&"style".equals(ffr.get(2).getFileName()));

    // Is Style Package /media/This* (Media) Path
    _spMediaPath = (ffrCount>4&&"media".equals(ffr.get(4).getFileName())&&"style".equals(ffr.get(2).getFileName()));
  }

  // Get Template Package (Theme Package)
  FmTemplatePackage getTemplatePackage()
  {
    // Only a non-null result is cached. A missing package is looked up again on every call.
    if(this._templatePackage!=null)
      return this._templatePackage;

    // Get Package Name
    final List<IPath> ffr = _path.getFoldersFromRoot();
    String themePackName = null;

    // A package path names itself. Deeper paths take the name from the second folder from root.
    // The system path yields null and no lookup.
    if(_tpPath)
      themePackName = _path.getFileName();
    else if(ffr.size()>=2)
      themePackName = ffr.get(1).getFileName();

    // Get Theme Package
    if(themePackName!=null)
      this._templatePackage = (FmTemplatePackage)_templateSystem.getTemplatePackage(themePackName);

    return this._templatePackage;
  }

  // Get Template File
  FmTemplateFile getTemplateFile()
  {
    if(this._templateFile!=null)
      return this._templateFile;

    FmTemplatePackage themePack = null;

    // Only template file paths resolve a template. Every other path returns null.
    if(_templatePath&&(themePack=this.getTemplatePackage())!=null)
      this._templateFile = (FmTemplateFile)themePack.getTemplate(_path.getFileName());

    return this._templateFile;
  }

  // Get Style Package
  FmStylePackage getStylePackage()
  {
    if(this._stylePackage!=null)
      return this._stylePackage;

    // Get Template Package
    FmTemplatePackage themePack = null;

    // Style packages are looked up inside the theme package, so without one the result is null.
    if((themePack=this.getTemplatePackage())!=null)
    {
      // Get Style Pack name
      final List<IPath> ffr = _path.getFoldersFromRoot();
      String stylePackName = null;

      if(_spPath)
        stylePackName = _path.getFileName();
      else if(ffr.size()>=4&&"style".equals(ffr.get(2).getFileName()))
        stylePackName = ffr.get(3).getFileName();

      // Get Style Package
      if(stylePackName!=null)
        this._stylePackage = (FmStylePackage)themePack.getStylePackage(stylePackName);
    }

    return this._stylePackage;
  }

  // Get Style Sheet
  FmStyleSheet getStyleSheet()
  {
    if(this._styleSheet!=null)
      return this._styleSheet;

    FmStylePackage stylePack = null;

    // Only style sheet paths resolve a sheet, and only when their style package exists.
    if(_styleSheetPath&&(stylePack=this.getStylePackage())!=null)
      this._styleSheet = (FmStyleSheet)stylePack.getStyleSheet(_path.getFileName());

    return this._styleSheet;
  }

  // Is Template System Path
  boolean isTemplateSystemPath()
  {
    return _tsPath;
  }

  // Is a Template Package (Theme Package) Path
  boolean isThemePackPath()
  {
    return _tpPath;
  }

  // Is Theme Package Media Folder Path
  boolean isThemeMediaFolder()
  {
    return _tpMediaFolderPath;
  }

  // Is Theme Style Folder Path
  boolean isThemeStyleFolder()
  {
    return _tpStyleFolderPath;
  }

  // Is Theme Package Media Path
  boolean isThemeMediaPath()
  {
    return _tpMediaPath;
  }

  // Is Template File Path
  boolean isTemplateFilePath()
  {
    return _templatePath;
  }

  // Is Style Package Path
  boolean isStylePackPath()
  {
    return _spPath;
  }

  // Is Style Package /media Folder Path
  boolean isStyleMediaFolder()
  {
    return _spMediaFolderPath;
  }

  // Is Style Package Media Path
  boolean isStyleMediaPath()
  {
    return _spMediaPath;
  }

  // Is Style Sheet Path
  boolean isStyleSheetPath()
  {
    return _styleSheetPath;
  }

  // Hash Code
  @Override
  public int hashCode()
  {
    // Identity is the path alone. Flags and cached objects all derive from it, so equal paths
    // describe the same attributes.
    return _path.hashCode();
  }

  // Equals
  @Override
  public boolean equals(Object obj)
  {
    if(obj==this)
      return true;

    if(!(obj instanceof PathAttributes))
      return false;

    final PathAttributes x = (PathAttributes)obj;

    return _path.equals(x._path);
  }

  // To string
  @Override
  public String toString()
  {
    return String.format("PathAttributes[%s]", _path);
  }

}
