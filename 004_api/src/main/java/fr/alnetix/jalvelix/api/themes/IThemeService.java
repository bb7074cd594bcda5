package fr.alnetix.jalvelix.api.themes;

import fr.alnetix.jalvelix.api.SystemService;
import fr.alnetix.jalvelix.api.fs.IFileSystemView;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Service managing the expositions of theme assets into {@link IViewSystem} instances within application.
 * <br>
 * Instances of this services are expected to publish published {@link ITemplateSystem} instances
 * and associate style packages to template packages for building enterprise content.
 * <br>
 * Interaction scenario (webserver):
 * <ol>
 * <li>Specify theme system for handling attached template packages: {@link #getTemplateSystems()}</li>
 * <li>Plug template packages mounted by provider; {@link ITemplateSystem#addTemplatePackage(String)}</li>
 * <li>Exposes assets of template packages attached: {@link #attachTemplatePackage(String, String)}</li>
 * </ol>
 * Restrictions:
 * <ul>
 * <li>The implementation of this interface assumes {@link ITemplatePackage} instances provided by theme system.</li> 
 * <li>A future restriction may impose an IAttachable capability on provided {@link IStylePackage}, {@link ITemplatePackage} and {@link IStyleSheet} instances ({@link IAttachable}).</li>
 * <li>If one of list above is null, implementation of this interface needs to create an {@code AttachID} for this instance.</li>
 * </ul>
 * Important notes:
 * {@link IViewSystem} instances attached to this service can enable access to this service via identifiers of interests. 
 */
@SystemService
public interface IThemeService
{
	/** Assets path into the web application. */
	static final String THEME_ASSETS_FOLDER = "themes";
	
	/** URI for accessing to theme file system. */
	static final String THEME_MEDIA_URI = "/theme/";
	
	/** Property key for theme media uri. */
	static final String KEY_THEME_MEDIA_URI = "themeMediaUri";

	/** Topic for publications of {@link ITemplateSystem} changes. */
	static final String EVENT_TOPIC_THEMES = "jalvelix/themes";
	
	/** Key for property describing published event type.*/
	static final String EVENT_PROPERTY_CHANGETYPE = "changeType";
	
	/** Key value for published event type. Type indicating addition of supplied content into this service. */
	static final String EVENT_CHANGETYPE_ADD ="ADD";
	
	/** Key value for published event type. Type indicating remove of supplied content from this service. */
	static final String EVENT_CHANGETYPE_REMOVE ="REMOVE";
	
	/** Key value for published event type. Type indicating published content attachment to this service. */
	static final String EVENT_CHANGETYPE_ATTACH ="ATTACH";
	
	/** Key value for published event type. Type indicating published content detachment from this service. */
	static final String EVENT_CHANGETYPE_DETACH ="DETACH";
	
	/**
	 * Provides available template systems component instantiated by plugin service elements attached to this service.
	 * <br>Current implementation do not guarantee immutability of returned component.
	 * @return Constitutive component of template system instances for theme system management.
	 */
	List<ITemplateSystem> getTemplateSystems();
	
	/**
	 * Gets for specified name, template system instance provided by OSGi Plugins registered within this service.
	 * <br>
	 * Note : Implementation of this method is provided to ease facilitating of getting instance from provider specific {@link ITemplateSystem#getName()} value.
	 * This is achieved by implementation of {@link #getTemplateSystems()} components content check.
	 * @param systemName System name. Must not be non-null.
	 * @return Template system instance if defined, {@code null} otherwise.
	 */
	ITemplateSystem getTemplateSystem( String systemName );
	
	/**
	 * Gets the file system proxy for accessing to this web application themes/styles.
	 * @return File system proxy.
	 */
	IFileSystemView getThemeFileSystem();
	
	/**
	 * Publish wanted template package managed by specified template system.
	 * <br>
	 * Implementation require usage of the file system Enterprise provided since click of the file system proxy {@link #getThemeFileSystem()} corresponds to the content of published package.
	 * <br>
	 * If a published content is added to this service for wanted package, this method lockout adding service for that package. 
	 * @param systemName Name of template system defining package. Must not be non-null and attached to this component.
	 * @param packageName Template package name. Must not be non-null and properly attached to given systemName {@link ITemplateSystem#addTemplatePackage(String)}.
	 * @throws IOException Resources I/O problem.
	 * @throws UnsupportedThemePackageException Input is not supported for attach required system to web application. 
	 * @throws IllegalArgumentException Required system is not attached to this service, theme packs is not attached to selected system.
	 * @see {@link ITemplateSystem#addTemplatePackage(String, InputStream)}.
	 */
	void attachTemplatePackage( String packageName, String systemName ) throws IOException, UnsupportedThemePackageException, IllegalArgumentException;
	
	/**
	 * Indicates if a supplied asset is defined within this package
	 * @param assetName Non null asset name to check. 
	 * @return Defined state for specified asset name.
	 * @throws IllegalArgumentException Thrown if supplied asset name is {@code null}.
	 */
	boolean isAssetDefined( String assetName ) throws IllegalArgumentException;
	
	/**
	 * Indicates if a supplied asset attachment is defined within this package.
	 * @param systemName Non null system name to attach sources into. 
	 * @param packageName Non null package source name to check. 
	 * @return Defined state for specified asset name.
	 * @throws IllegalArgumentException Thrown if supplied asset name is {@code null}.
	 */
	boolean isAttachmentDefined( String packageName, String systemName ) throws IllegalArgumentException;
	
	/**
	 * Unpublish wanted template pack previously published to this service.
	 * @param packageName Wanted package name. Must not be non-null and but not necessary properly attached given systemName {@link ITemplateSystem#removeTemplatePackage(String)}.
	 * @throws IllegalArgumentException Required system is not attached to this service or theme packs is not detained from web application.
	 * @see {@link ITemplateSystem#addTemplatePackage(String, InputStream)}.
	 */
	void detachTemplatePackage( String packageName ) throws IllegalArgumentException;
	
	/**
	 * Indicates if a supplied detachment is defined within this system.
	 * @param packageName Non null system name to detach. 
	 * @return Defined state for specified asset name.
	 * @throws IllegalArgumentException Thrown if supplied asset name is {@code null}.
	 */
	boolean isDetachmentDefined( String packageName ) throws IllegalArgumentException;
	
	/**
	 * Drops specified pack previously published to this system.
	 * <br /> To achieve this, the template system instance already specified into {@link #attachTemplatePackage(String, String)}
	 * will removes specified package from it package/template list and if achieved, package name is drop from published theme list.
	 * @param packageName Wanted package name. Must not be non-null and but not necessary properly attached given systemName {@link ITemplateSystem#removeTemplatePackage(String)}.
	 * @throws UnsupportedThemeOperationException package is still into published themes (detach needed) or succeed to remove it.
	 * @throws IOException Resources I/O problem.
	 * @throws IllegalArgumentException Required system is not attached to this service, theme packs is not published or file system proxy in dropping mode is currently disabled.
	 */
	void dropTemplatePackage( String packageName ) throws IOException, IllegalArgumentException;
	
	/**
	 * Gets for specified name, packaged template instance for resources exposing assets related to sources mounted within published theme packs.
	 * <br>
	 * Note: Implementation of this method is provided to ease getting instance from provider specific {@link ITemplatePackage#getPackageName()} value.
	 * <br>This is achieved by implementation of {@link #getTemplateSystems()} components content check.
	 * @param packageName Package name. Must not be non-null.
	 * @return Template package instance if defined, {@code null} otherwise.
	 */
	ITemplatePackage getTemplatePackage( String packageName );

	/** 
	 * Gets included template for given id.
	 * <br>Default implementation requires calling {@link ITemplatePackage#getTemplate(UUID)} and will return the first non null value according {@link #getTemplateSystems()}
	 * @param attachId Attachment id.
	 * @return Included template for given id.
	 * @see IAttachable
	 */
	ITemplateFile getTemplate( UUID attachId );

	/**
	 * Gets included styleSheet for given id.
	 * <br>Default implementation requires calling {@link ITemplatePackage#getStyleSheet(UUID)} and will return first the non null value according {@link #getTemplateSystems()}
	 * @param attachId Attachment id.
	 * @return Included styleSheet for given id.
	 * @see IAttachable
	 */
	IStyleSheet getStyleSheet( UUID attachId );
}
