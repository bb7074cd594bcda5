package fr.alnetix.jalvelix.api.themes;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

/**
 * Template package topic resolves to "jalvelix/themes/packages/templates", beside the styles
 * topic under the generic package topic. A package iterates its template files and may carry its
 * own style package list, which overrides the one from its template system. isModifiable() governs
 * addStylePackage and removeStylePackage. When it is false, adding throws the unchecked
 * UnsupportedThemeOperationException rather than an IOException. Style package names passed to
 * addStylePackage are expected to be unique within the package. The UUID lookups back
 * ITemplateSystem's default getTemplate and getStyleSheet searches, so they must return null
 * rather than throw when nothing matches.
 */
public interface ITemplatePackage extends IPackage, Comparable<ITemplatePackage>, Iterable<ITemplateFile>
{
	/** Topic for publication of template packages changes. */
	static final String EVENT_TOPIC_TEMPLATE_PACKAGE = IPackage.EVENT_TOPIC_PACKAGE + "/templates";
			
	/**
	 * Gets the system assigned to this package.
	 * @return Attached Template System instance.
	 */
	ITemplateSystem getSystem();
	
	/**
	 * Gets the included templates.
	 * @return Collection of included templates. Must not be non-null.
	 */
	List<ITemplateFile> getTemplates();
	
	/**
	 * Gets templates instance for given template name.
	 * @param templateName Provider specific name.
	 * @return Templates instance if existing for given name, {@code null} otherwise.
	 */
	ITemplateFile getTemplate( String templateName );
	
	/**
	 * Gets templates instance for given attachId.
	 * @param attachId Generated attach id of template. Must not be non-null.
	 * @return Templates instance if existing for given name, {@code null} otherwise.
	 */
	ITemplateFile getTemplate( UUID attachId );
	
	/**
	 * Gets a style sheet descriptor for given attachId.
	 * @param attachId Generated attach id of style sheet. Must not be non-null.
	 * @return Style sheet instance if existing for given name, {@code null} otherwise.
	 */
	IStyleSheet getStyleSheet( UUID attachId );
	
	/**
	 * Provides included style pack mounted into current context.
	 * <br>Template packages may override style packages lists provided by template systems.
	 * @return Style packages (styleSheets).
	 */
	List<IStylePackage> getStylePackages();
	
	/**
	 * Provides included style pack mounted into current context for given name.
	 * <br>Template packages may override style packages lists provided by template systems.
	 * @param stylePackageName Provider specific style package name. Must not be non-null.
	 * @return Style packages (styleSheets) for supplied name if existing, {@code null} otherwise.
	 */
	IStylePackage getStylePackage( String stylePackageName );
	
	/**
	 * Indicates if included style pack mounted into current context can be modified.
	 * @return {@code true} if modifiable {@code false} otherwise. 
	 */
	boolean isModifiable();
	
	/**
	 * Add new style package into this package.
	 * <br>
	 * Implementation must support the input at specified stream for adding style sheet package.
	 * @param stylePackageName Package name. Must not be non-null and unique.
	 * @param packageContent Content of style sheets descriptor set.
	 * @throws IOException Resources I/O problem or format problem accessing to provided data.
	 * @throws UnsupportedThemeOperationException Current style packages of this package is not modifiable.  
	 */
	void addStylePackage( String stylePackageName, InputStream packageContent ) throws IOException;
	
	/**
	 * Remove styleSheet package with supplied name.
	 * @param styleSheetName Package name.
	 * @throws IOException Resources I/O problem.
	 */
	void removeStylePackage( String styleSheetName ) throws IOException;
}
