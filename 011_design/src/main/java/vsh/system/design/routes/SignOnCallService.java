/*
 * Serves a password sign-on page behind a page guard. GET renders a login form from a template,
 * and POST checks the submitted principal and credentials against the guard's password
 * authentication services; a caller that already holds a ticket is redirected away instead.
 * serviceCall first calls redirectIfAuthenticated, then either hands a POST to processForm or
 * renders the page. processForm validates lengths with checkInput, asks each service in turn for a
 * ticket, stores the token in the session and reuses redirectIfAuthenticated to choose the target.
 * Failures send the browser back to the same address with a fail code, and length violations are
 * counted in shared fields so their warnings are logged at most once per clock minute.
 */
package vsh.system.design.routes;

import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.auth.IAuthzService;
import fr.alnetix.jalvelix.api.auth.IPasswordAuthnService;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.connector.IConnectorService;
import fr.alnetix.jalvelix.api.design.IPageGuard;
import fr.alnetix.jalvelix.api.design.IPasswordAuthnDesign;
import fr.alnetix.jalvelix.api.http.IHttpAttributes;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.http.IResponseHeaders;
import fr.alnetix.jalvelix.api.themes.ITemplateData;
import fr.alnetix.jalvelix.api.themes.ITemplateFile;
import fr.alnetix.jalvelix.api.themes.ITemplateHash;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;

import vsh.system.design.PageGuard;
import vsh.system.design.PageRouter;
import vsh.system.design.PasswordAuthnPage;

public final class SignOnCallService
extends AbstractPageGuardCallService
{
    /**
     * Used only to time security warnings; its instant is truncated to whole minutes before
     * comparison.
     */
    private Clock _clock = Clock.systemUTC();
    /**
     * Start of the minute in which the last suspicious-input warning was logged; null until the
     * first one, which therefore always logs.
     */
    private Instant  _lastSecurityAlertTime = null;
    /**
     * Count of length violations since the last warning; read and reset when the next warning is
     * written.
     */
    private LongAdder _accumulatedSecurityIncidents = new LongAdder();
    
    public SignOnCallService( final IPageGuard pageGuard )
    {
        // The cast requires the supplied guard to be a PageGuard; the sign-on URI from its
        // password design is passed to the superclass.
        super( (PageGuard)pageGuard, pageGuard.getPasswordAuthnDesign().getSignOnUri() );
    }


    //==================================================================================================================
    //
    @Override
    public void serviceCall( final IHttpServiceCall call )
    throws IOException
    {
        if ( !call.allowMethods( IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET, IHttpServiceCall.HTTP_METHOD_POST ) )
            return;
        
        // Runs before the POST branch, so a caller whose session already yields a ticket is
        // redirected without the submitted form being checked.
        if ( redirectIfAuthenticated( call, null ) )
            return; // If already authenticated, just redirect request...
        else if ( call.isPost() )
        {
            // User not authenticated, verify parameters...
            this.processForm( call );
            return;
        }
        
        // Render response...
        final PageGuard guard = getPageGuard();
        final IPasswordAuthnDesign design = guard.getPasswordAuthnDesign();
        
        // Headers are set before the HEAD check so a HEAD response carries the same caching, type
        // and framing headers as the GET page.
        call.noCache();
        call.setContentType( call.createContentType( "text/html" ) );
        final IResponseHeaders headers = call.getResponseHeaders();
        headers.setHeader( "X-Frame-Options", "SAMEORIGIN" ); // Prevent clickjacking...
        headers.setHeader( "X-Content-Type-Options", "nosniff" );
        
        if ( call.isHead() )
        {
            // Do not generate body for HEAD requests, but report status 204
            call.setHttpStatusCode( 204 );
            call.close();
            return;
        }

        final ITemplateFile tFile;
        final ITemplateData tData;
        try
        {
            final PasswordAuthnPage page = new PasswordAuthnPage( guard.getDesignService(), design );
            tFile = page.getTemplate();
            tData = tFile.createDataContext();
            // The template receives the Content-Type header exactly as just set, including
            // whatever createContentType added.
            tData.put("contentType", call.getResponseHeaders().getHeader( "Content-Type" ) );
            page.push( tData, call );
        }
        catch ( final RuntimeException | LinkageError | AssertionError e )
        {
            // Only unchecked failures while building the page are caught, and an IOException still
            // propagates. The page becomes a plain-text 503 naming the design's template id, or
            // null when no design is configured.
            final Logger log = getLogger();
            log.error( "Failed to render " + call.getContextAddress(), e );
            call.setHttpStatusCode( 503 );
            call.setContentType( "text/plain" );
            
            call.sendText(
                IPasswordAuthnDesign.class.getSimpleName()+" unavailable: "+
                ( design != null ? design.getTemplateId() : null )
                );
            return;
        }
        tData.put( "actionUri", call.getUri() );
        // Tells the template which field names to use: username and password map to principal and
        // credentials, the names processForm reads.
        final ITemplateHash<String,String> params = tData.createHash( "params" );
        params.put( "username", "principal" );
        params.put( "password", "credentials" );
        
        try
        {
            // The finally closes the call even when merging into the writer fails partway.
            tFile.merge( tData, call.getResponseWriter() );
        }
        finally
        {
            call.close();
        }
    }

    
    //==================================================================================================================
    //
    private void processForm( final IHttpServiceCall call ) throws IOException
    {
        final Logger log = getLogger();
        final IHttpAttributes attributes = call.getAttributes();
        final PageGuard guard = getPageGuard();
        
        final IPasswordAuthnDesign design = guard.getPasswordAuthnDesign();
        
        // Get user provided values
        final String username = call.getParameter( "principal" );
        // A missing design falls back to 255 characters for both fields.
        final int maxUsernameLength = (design != null ? design.getMaxPrincipalLength() : 255);
        boolean validUsernameLength = false;
        
        final String password = call.getParameter( "credentials" );
        final int maxPasswordLength = (design != null ? design.getMaxCredentialsLength() : 255);
        boolean validPasswordLength = false;
        
        ITicket ticket = null;
        String fail = null;
        
        try
        {
            // checkInput takes an exclusive upper bound, so max + 1 allows exactly max characters:
            // with 255, a 255-character password passes and a 256-character one throws. The
            // password is checked first; if it throws, the username is never checked and stays
            // invalid.
            validPasswordLength = this.checkInput(
                password, 
                1, // Never allow empty passwords, otherwise user could bypass authentication simply by not supplying a password
                maxPasswordLength + 1
                );
            validUsernameLength = this.checkInput( username, 1, maxUsernameLength + 1 );
        }
        catch ( final IllegalArgumentException e )
        {
            // The exception message becomes the fail code sent back in the redirect, normally
            // input_validation.
            fail = e.getMessage();
            // We may be under attack! Implement a simple accumulator log, no more than 1 message per 1 MIN.
            final Instant instant = _clock.instant().truncatedTo( ChronoUnit.MINUTES );
            // Example: incidents at 10:00:05, 10:00:20 and 10:00:40 log once at 10:00 with the
            // plain message and leave the counter at 3. The next incident at 10:01:10 logs with 3
            // accumulated, resets the counter and counts itself toward the following warning.
            if ( _lastSecurityAlertTime == null || _lastSecurityAlertTime.isBefore( instant ) )
            {
                _lastSecurityAlertTime = instant;
                final long accumulated = _accumulatedSecurityIncidents.sumThenReset();
                if ( accumulated > 1 )
                    log.warn(
                        "{} \"{}\": suspicious form data submitted ({} accumulated incidents during warning interval).",
                        IPageGuard.class.getSimpleName(),
                        guard.getName(),
                        accumulated
                        );
                else
                    log.warn(
                        "{} \"{}\": suspicious form data submitted.",
                        IPageGuard.class.getSimpleName(),
                        guard.getName()
                        );
            }
            // Incremented after the possible reset, so the incident that triggers a warning is
            // reported in the next warning rather than this one.
            _accumulatedSecurityIncidents.increment();
        }
        
        // A null or empty field makes checkInput return false without throwing, so no service is
        // asked and fail stays null, ending as the generic authentication code.
        if ( validUsernameLength && validPasswordLength )
        {
            final Set<IPasswordAuthnService> authnServices = guard.getPasswordAuthnServices();
            if ( authnServices.isEmpty() )
                fail = "service_unavailable";
            else
            {
                // Services are tried in the set's iteration order and the first non-null ticket
                // wins; a null from one service moves on to the next.
                for ( final IPasswordAuthnService authn : authnServices )
                {
                    if ( null != ( ticket = authn.authenticate( username, password.toCharArray() )) )
                        break;
                }
            }
        }
        
        if ( null != ticket )
        {
            // Save ticket in session.
            final IAuthnService authn = ticket.getAuthnService();
            final String key = authn != null ? authn.getTicketKey() : null;
            // Without a non-empty key the token has no session attribute to go under, so the
            // request ends with 500 instead of a redirect.
            if ( null == key || key.isEmpty() )
            {
                log.error( "Cannot store ticket in session, invalid ticket key provided by "+authn );
                call.sendError( 500 );
                return;
            }
            attributes.replaceSession();
            attributes.putSessionAttribute( key, ticket.getTicketToken() );
            if ( log.isDebugEnabled() )
            {
                // The remote address serves only the debug line; any runtime failure reading or
                // compressing it leaves it null and the log shows a dash.
                String remoteAddr = null;
                try
                { remoteAddr = PageRouter.compressAddress( attributes.getCallAttributeAs( "REMOTE_ADDR", InetAddress.class ) ); }
                catch ( final RuntimeException e ) {}
                log.debug( "[{}] Authenticated \"{}\" using {}", remoteAddr != null ? remoteAddr : "-", username, authn );
            }
            // Passing the new ticket skips the service lookup in redirectIfAuthenticated, which
            // then picks the redirect target; its return value is not needed here.
            redirectIfAuthenticated( call, ticket );
        }
        else
        {
            if ( fail == null )
                fail = "authentication";
            
            // Redirect to self, adding the "fail" message...
            final URI redirect = call.createUri( call.getContextAddress() + "?fail=" + fail );
            call.sendRedirect( redirect );
        }
    }

    
    //=====================================================================================================================
    //
    private boolean checkInput( final String s, final int minInclusive, final int maxExclusive )
    throws IllegalArgumentException
    {
        // A minimum below 1 is rejected so an empty string can never count as valid; this message
        // would also surface as a fail code in processForm.
        if ( minInclusive < 1 )
            throw new IllegalArgumentException( "minInclusive:"+minInclusive );
        if ( s == null )
            return false;
        final int len = s.length();
        if ( len < minInclusive)
            return false;
        // The upper bound applies only when maxExclusive is at least minInclusive: a configured
        // maximum of 0 gives maxExclusive 1, so every non-empty value throws, while a negative
        // maximum leaves no upper bound.
        if ( len >= maxExclusive && maxExclusive >= minInclusive )
            throw new IllegalArgumentException( "input_validation" );
        
        return true;
    }

    
    //=================================================================================================================
    //
    private boolean redirectIfAuthenticated( final IHttpServiceCall call, ITicket ticket )
    throws IOException
    {
        final PageGuard guard = getPageGuard();
        final PageRouter router = guard.getDesignService().getRouter();
        
        final IHttpAttributes attributes = call.getAttributes();
        // Without an existing session the caller is reported as not authenticated and no service
        // is consulted.
        if ( !attributes.hasSession() )
            return false;
        
        attributes.requireSession(); // Enable sessions on demand
        
        // The label lets the loop jump past the block once a ticket is found; services are asked
        // in the order getAuthnServices returns them.
        AUTHENTICATE: if ( null == ticket )
        {
            // Since ticket has not been provided, but session may exists, verify the authentication for this request...
            for ( final IAuthnService authn : guard.getAuthnServices() )
            {
                if ( null != ( ticket = authn.getTicketFor( call ) ) )
                {
                    // The matching service is recorded on the call attributes, together with its
                    // connector's authorization service when it is a connector and that service
                    // exists.
                    attributes.addAuthnService( authn );
                    if ( authn instanceof IConnectorService )
                    {
                        final IAuthzService az = ((IConnectorService)authn).getConnector().getAuthorizationService();
                        if ( null != az )
                            attributes.addAuthzService( az );
                    }
                    break AUTHENTICATE;
                }
            }
        }
        
        if ( null != ticket )
        {
            // Use 'InitialURI' if provided, or Authz "home" page...
            String contextAddress = attributes.getSessionAttributeAs( "InitialURI", String.class );
            // An InitialURI kept in the session takes priority and is removed so it is used once;
            // otherwise the router's home for the authenticated user is used, or / if there is
            // none.
            if ( contextAddress == null )
            {
                final URI uri = router.getHomeAddress( ticket.getAuthenticatedUser() ); // if not set, use user's home page
                contextAddress = ( uri != null ? uri.toString() : "/" ); // or site's "index" if no home is defined
            }
            else
                attributes.removeSessionAttribute( "InitialURI" ); // "consume" initial URI
            final URI uri = call.createUri( contextAddress );
            call.sendRedirect( uri );
        }
        
        // True tells serviceCall that a redirect was sent and nothing else should be written.
        return ticket != null;
    }
    
}
