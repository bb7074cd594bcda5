package fr.alnetix.jalvelix.api.themes;

import fr.alnetix.jalvelix.api.PluginService;
import fr.alnetix.jalvelix.api.SystemService;
import fr.alnetix.jalvelix.api.fs.IFileSystemDriver;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A template engine provider. It is published both as a system service and as a plugin. Its
 * default lookups scan getTemplatePackages() in list order and return the first match. The cost
 * grows with the number of packages, and the order of the list decides which package wins when
 * names or attach ids repeat.
 */
@SystemService
@PluginService
public interface ITemplateSystem
{
	/**
	 * Gets the name for this provider.
	 * @return Provider name.
	 */
	String getName();

	/**
	 * Gets included template packages.
	 * <br>Current implementation do not guarantee immutability of returned component.
	 * @return Component instance containing template packages of this vendor.
	 */
	List<ITemplatePackage> getTemplatePackages();
	
	/**
	 * Gets for specified name, packaged template instance.
	 * <br>
	 * Note: Implementation of this method is provided to ease getting instance from provider specific {@link ITemplatePackage#getPackageName()} value.
	 * This is achieved by implementation of {@link #getTemplatePackages()} component content check.
	 * @param packageName Package name. Must not be non-null.
	 * @return Template package instance if defined, {@code null} otherwise.
	 */
	default ITemplatePackage getTemplatePackage( String packageName )
	{
		// A null name throws here, before any package is read.
		Objects.requireNonNull( packageName, "packageName" );
		for ( final ITemplatePackage it : getTemplatePackages() )
		{
			// A package whose name is null never matches. When names are duplicated, the earliest
			// package in the list is returned.
			if ( packageName.equals( it.getPackageName() ) )
			{
				return it;
			}
		}
		// Returned for an empty package list as well as for an unknown name.
		return null;
	}
	
	/**
	 * Gets the Enterprise file system binded to this system.
	 * @return Associated file system.
	 */
	IFileSystemDriver getFileSystemDriver();
	
	/**
	 * Indicates if included template packages mounted into this instance can be modified.
	 * @return {@code true} if modifiable {@code false} otherwise. 
	 */
	boolean isModifiable();
	
	/**
	 * Includes template packages mounted by supplied theme system into this instance.
	 * <br>
	 * Implementation should support attachments having then has specified prefixes
	 * <br>
	 * {@code <dynamic_attach_prefix>/<pack_name>}
	 * @param packageName Wanted package name to attach.
	 * @throws IOException Unable to read supplied resource.
	 * @throws UnsupportedThemePackageException Input is not supported for adding template package.
	 * @throws UnsupportedThemeOperationException Current template packages of this provider is not modifiable.
	 */
	void addTemplatePackage( String packageName ) throws IOException, UnsupportedThemePackageException;
	
	/**
	 * Includes template packages mounted by supplied theme system into this instance.
	 * <br>
	 * Implementation should support attachments having then has specified prefixes
	 * <br>
	 * {@code <dynamic_attach_prefix>/<pack_name>}
	 * @param packageName Wanted package name to attach.
	 * @param packageContent Attached resource.
	 * @throws IOException Unable to read supplied resource.
	 * @throws UnsupportedThemePackageException Input is not supported for adding template package.
	 * @throws UnsupportedThemeOperationException Current template packages of this provider is not modifiable.
	 */
	void addTemplatePackage( String packageName, InputStream packageContent ) throws IOException, UnsupportedThemePackageException;
	
	/**
	 * Remove template packages with supplied name.
	 * @param packageName Wanted package name to attach.
	 * @throws UnsupportedThemeOperationException Current template packages of this provider is not modifiable.
	 */
	void removeTemplatePackage( String packageName );
	
	/** 
	 * Gets included template for given id.
	 * <br>Implementation is default provided but may be overriden via implementation of {@link #getTemplatePackages()}.
	 * @param attachId Attachment id.
	 * @return Included template for given id.
	 * @see IAttachable
	 */
	default ITemplateFile getTemplate( UUID attachId )
	{
		// A null id throws immediately instead of being passed on to every package.
		Objects.requireNonNull( attachId, "attachId" );
		for ( final ITemplatePackage it : getTemplatePackages() )
		{
			// Each package resolves the id itself. A null result means not found and moves the
			// search on to the next package.
			final ITemplateFile match = it.getTemplate( attachId );
			if ( null != match )
			{
				// The first package in list order that knows the id wins. Later packages are not
				// consulted.
				return match;
			}
		}
		return null;
	}
	
	/**
	 * Gets included styleSheet for given id.
	 * <br>Implementation is default provided but may be overriden via implementation of {@link #getTemplatePackages()}.
	 * @param attachId Attachment id.
	 * @return Included styleSheet for given id.
	 * @see IAttachable
	 */
	default IStyleSheet getStyleSheet( UUID attachId )
	{
		// Same null rule as getTemplate.
		Objects.requireNonNull( attachId, "attachId" );
		for ( final ITemplatePackage it : getTemplatePackages() )
		{
			// Delegates to the package lookup, which returns null when the id is absent.
			final IStyleSheet match = it.getStyleSheet( attachId );
			if ( null != match )
			{
				return match;
			}
		}
		// Returned when no package holds the id, including when the list is empty.
		return null;
	}
}
