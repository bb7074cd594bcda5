package fr.alnetix.jalvelix.api.themes;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents a package used. May refer to a StyleSheet or Template package.
 */
public interface IPackage
{
	/**
	 * Topic for publication of template packages changes.
	 * <br>These events refers to changes in attachment within organized {@link ITemplateSystem} instance.
	 */
	static final String EVENT_TOPIC_PACKAGE = "jalvelix/themes/packages";
			
	/**
	 * Gets this package name.
	 * @return Package name.
	 */
	String getPackageName();
	
	/**
	 * Indicates if this package is exportable.
	 * @return {@code true} if this package is exportable, {@code false} otherwise.
	 */
	boolean isExportable();

	/**
	 * Exports this package into supplied stream instance.
	 * @param outputStream Output stream. Must not be non-null.
	 * @throws UnsupportedThemeOperationException Indicates if this package does not support export operation.
	 */
	void exportPackage( OutputStream outputStream ) throws IOException; 
}
