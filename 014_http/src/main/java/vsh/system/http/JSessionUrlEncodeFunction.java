package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IAddress;
import fr.alnetix.jalvelix.api.http.IHttpAttributes;
import fr.alnetix.jalvelix.api.http.IHttpService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;

import java.net.URI;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;

/**
 * Template function "sid" that adds ";jsessionid=<id>" to a URL so the session can be carried
 * without cookies.
 */
public final class JSessionUrlEncodeFunction
implements IHttpTemplateFunction
{
	//	Constants
	public static final String  DEFAULT_FUNCTION_NAME = "sid";
	//end(Constants)

	
	//	Constructors
	JSessionUrlEncodeFunction(){}
	//end(Constructors)
	
	
	// IHttpTemplateFunction
	@Override public String toString()
	{
		return DEFAULT_FUNCTION_NAME+"(url:String|URI|URL|IAddress)";
	
	}
	//end(toString)
	
	@Override public String getName( final String forTemplateSystemName )
	{
		return DEFAULT_FUNCTION_NAME;
	
	} //end(getName)

	public Object execute( final IHttpServiceCall call, final List<?> arguments )
	{
		assert call      != null : "required call:IHttpServiceCall";
		assert arguments != null : "required arguments:List<?>";
		
		final IHttpService httpSvc = call.getHttpService();
		// Only HttpService exposes a logger; with other implementations the debug messages are
		// skipped.
		final Logger       log     = ( httpSvc instanceof HttpService )
			? ((HttpService)httpSvc).getLogger()
			: null
		;
		// Only the first argument is used; a missing or unsupported argument yields an empty
		// string.
		final Object       arg     = (arguments.size() >= 1) ? arguments.get(0) : null;
		final String       url     =
			arg instanceof String
			? (String) arg
			: (
				(arg instanceof URI) || (arg instanceof URL)
				? arg.toString()
				: (
			       arg instanceof IAddress
			       ? call.createUri( arg.toString() ).toString()
			       : null
			    )
			)
		;

		if ( url == null )
		{
			if ( (log != null) && log.isDebugEnabled() )
			{
				log.debug( "{}({}): requires single argument (may be of type String, URI, URL, or IAddress).", DEFAULT_FUNCTION_NAME, arguments );
			
			}
			//end(if)
		
			return "";
			
		}
		//end(if)

		if (
			( arguments.size() > 1 )
			&& ( (log != null) && log.isDebugEnabled() )
		)
		{
			log.debug( "{}({}): too many arguments (expected: 1) -> ignoring extra arguments.", DEFAULT_FUNCTION_NAME, arguments );
		
		}
		//end(if)
		
		final IHttpAttributes attrs = call.getAttributes();
		
		// With session cookies on, the id is put in the URL only when the call attribute asks for
		// it.
		if ( httpSvc.isUsingSessionCookies() )
		{
			// session cookies in use: encode the session id into the URL
			// only if the call attribute "session-id-encoding" is set to true
			final Boolean sid = attrs.getCallAttributeAs( IHttpAttributes.KEY_SESSION_ID_ENCODING, Boolean.class );

			if ( ( sid == null ) || !sid ) return url;
			//end(if)
		
		}
		//end(if)
		
		// obtain the session id (if any, otherwise empty)
		String sid = attrs.hasSession() ? attrs.getSessionId() : "";
		assert sid != null : "session id must not be null!";

		// No session, or an empty id, leaves the URL unchanged.
		if ( sid.isEmpty() ) return url;
		//end(if)

		sid = ";jsessionid="+sid;
		
		// insert the session token before the query or fragment part, if any; append it otherwise
		int qsAt = url.indexOf( '?' );
		final int fragAt = url.indexOf( '#' );
		if ( ( fragAt > 0 ) && ( ( qsAt < 0 ) || ( fragAt < qsAt ) ) ) qsAt = fragAt;
		
		// The token goes before the query or fragment, e.g. "/a?x=1" becomes "/a;jsessionid=ID?x=1"; a URL
		// that starts with '?' gets it in front, and a bare fragment such as "#top" gets it appended,
		// so it still points into the same page.
		if ( qsAt == 0 ) return sid+url;

		if ( qsAt >  0 ) return url.substring(0,qsAt)+sid+url.substring(qsAt);
		
		return url+sid;

	} //end(execute)
	//end(IHttpTemplateFunction)
	
	
} //end(JSessionUrlEncodeFunction)
