package fr.alnetix.jalvelix.api.themes;

import fr.alnetix.jalvelix.api.PluginService;

import java.util.List;

/**
 * Represents a function or filter to apply to template enabling capability to alter layout and/or data items.
 * <br>
 * Functions factories extends a template system ({@link ITemplateSystem}) are expected to be published as PlugInServices {@literal with system}.
 */
@PluginService
public interface ITemplateFunction
{
	/**
	 * Gets the name associated with this function including {@code prefix}.
	 * @param prefix Prefix of attachment. May not match with the category given by other way but the factory must recognize this category.
	 * @return Name with specified prefix.
	 */
	String getName( String prefix );
	
	/**
	 * Execute this function with specified arguments. 
	 * @param args Argument of function call.
	 * @return Result of function.
	 */
	Object execute( List<?> args );
}
