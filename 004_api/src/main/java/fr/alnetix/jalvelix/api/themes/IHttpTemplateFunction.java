package fr.alnetix.jalvelix.api.themes;

import fr.alnetix.jalvelix.api.PluginService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.util.List;

/**
 * Represents a function to apply to template enabling actions depends on current {@link IHttpServiceCall} instance.
 * <br>
 * Functions factories extends a template system ({@link ITemplateSystem}) are expected to be published as PlugInServices {@literal with system}.
 * They takes in parameter the current {@link IHttpServiceCall} instance enabling analysis of service request for content generation.
 * This is somes examples of way of using this enable HTTP service call.
 * <ul>
 * <li>Access to request header</li>
 * <li>Sessions Manager</li>
 * <li>Request parameters</li>
 * <li>Basic server informations</li>
 * </ul>
 * @see {@link IHttpServiceCall}, {@link IHttpService}, {@link fr.alnetix.jalvelix.api.IViewSystem}.
 */
@PluginService
public interface IHttpTemplateFunction
{
	/** Indexation key for http request instance into context templates. */
	public static final String KEY_HTTP_SERVICE_CALL = IHttpServiceCall.class.getSimpleName();
	
	/**
	 * Gets the name associated with this function including {@code prefix}.
	 * @param prefix Prefix of attachment. May not match with the category given by other way but the factory must recognize this category.
	 * @return Name with specified prefix.
	 */
	String getName( String prefix );
	
	/**
	 * Execute this function with specified arguments. 
	 * @param http Current HTTP service call.
	 * @param args Argument of function call.
	 * @return Result of function.
	 */
	Object execute( IHttpServiceCall http, List<?> args );
}
