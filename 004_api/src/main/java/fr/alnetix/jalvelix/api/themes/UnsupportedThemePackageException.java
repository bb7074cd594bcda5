package fr.alnetix.jalvelix.api.themes;

/**
 * Exceptions report to supplied theme package unsupported by target template system.
 * <br />
 * This is thrown to avoid platform/template system conflicts.
 * @see {@link IThemeService}
 * @see {@link ITemplateSystem}
 */
public class UnsupportedThemePackageException extends Exception  {

	/** Source template system name. */
	private final String _incompatibleTemplateSystemName;

	/** Unsupported theme package name. */
	private final String _incompatibleThemePackageName;

	/**
	 * Default template constructor initialized via supplied source template system and theme package.
	 * <br /> A default message is calculated including those instances.
	 * @param incompatibleTemplateSystem Incompatible template system instances. Must not be non-null.
	 * @param incompatibleThemePackageName Incompatible theme package instance source. Must not be non-null.
	 */
	public UnsupportedThemePackageException( final ITemplateSystem incompatibleTemplateSystem, final String incompatibleThemePackageName )
	{
		// Passes a null cause, which leaves getCause() returning null.
		this( incompatibleTemplateSystem, incompatibleThemePackageName, null );
	}

	/**
	 * Default template constructor initialized via supplied source template system, thrown cause and theme package.
	 * <br /> A default message is calculated including those instances.
	 * @param incompatibleTemplateSystem Incompatible template system instances. Must not be non-null.
	 * @param incompatibleThemePackageName Incompatible theme package instance source. Must not be non-null.
	 * @param cause Cause of thrown exception.
	 */
	public UnsupportedThemePackageException( final ITemplateSystem incompatibleTemplateSystem, final String incompatibleThemePackageName, final Throwable cause )
	{
		// The %s conversion formats the system through String.valueOf, so the message shows its
		// toString() and not getName(). For example: ITemplateSystem "<toString>" cannot attach
		// theme pack "p".
		super( String.format( "%s \"%s\" cannot attach theme pack \"%s\".", ITemplateSystem.class.getSimpleName(), incompatibleTemplateSystem, incompatibleThemePackageName ), cause );
		// The name is stored separately from the message. A null system gets past the format call,
		// but getName() then throws NullPointerException.
		_incompatibleTemplateSystemName = incompatibleTemplateSystem.getName();
		// Kept as given and not checked for null.
		_incompatibleThemePackageName = incompatibleThemePackageName;
	}

	/**
	 * Provides source template system.
	 * 
	 * @return get template system that cannot handle theme pack.
	 */
	public String getIncompatibleTemplateSystemName()
	{
		return _incompatibleTemplateSystemName;
	}
	/**
	 * Provides source theme package.
	 * 
	 * @return get theme pack to be handled by a template system.
	 */
	public String getIncompatibleThemePackageName()
	{
		return _incompatibleThemePackageName;
	}

}
