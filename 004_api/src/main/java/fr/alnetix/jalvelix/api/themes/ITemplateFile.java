package fr.alnetix.jalvelix.api.themes;

import fr.alnetix.jalvelix.api.IAttachable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Internal model for the interfacing with content of templates contained in templates packages.
 * <br>
 * Instances of this interface are provided by {@link ITemplatePackage}.
 */
public interface ITemplateFile extends IAttachable, Comparable<ITemplateFile>
{
	/**
	 * Resolves to "jalvelix/themes/templates". It sits directly under
	 * IThemeService.EVENT_TOPIC_THEMES ("jalvelix/themes") beside the stylesheet topic, not under
	 * IPackage.EVENT_TOPIC_PACKAGE, so template file events and package events use separate topic
	 * paths. Use merge with a Writer only when the template makes no binary output. Use the
	 * OutputStream overload otherwise, for example when isBinaryOnly() is true.
	 */
	static final String EVENT_TOPIC_TEMPLATE_FILE = "jalvelix/themes/templates";
	
	/**
	 * Provides the owner package for this template.
	 * @return Style package of that template.
	 */
	ITemplatePackage getPackage();
	
	/**
	 * Gets the supplied name for this template.
	 * @return Template name.
	 */
	String getName();

	/**
	 * Gets the default context of this template.
	 * @return Default context.
	 */
	ITemplateData createDataContext();

	/**
	 * Applies the marshalled data context into this template descriptor and get corresponding result with texting locale parameter.
	 * <br>
	 * Related template contents must not have functions generating binaries.
	 * @param writer Writing destination.
	 * @param context Contextuals data.
	 * @see #merge(ITemplateData, OutputStream)
	 */
	void merge( ITemplateData context, Writer writer ) throws IOException;
	
	/**
	 * Applies the marshalled data context into this template with texting locale parameter.
	 * <br>
	 * This is widely used when processed templates contains function for generating non-textual contents.
	 * @param outputStream Writing destination.
	 * @param context Contextuals data. 
	 * @throws IOException for I/O error when using supplied stream. 
	 */
	void merge( ITemplateData context, OutputStream outputStream ) throws IOException;
	
	/**
	 * Indicates if this template is provided as binary content.
	 * @return {@code true} if binary only, {@code false} otherwise.
	 */
	boolean isBinaryOnly();
}
