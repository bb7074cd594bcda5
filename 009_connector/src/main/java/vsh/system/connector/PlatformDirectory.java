package vsh.system.connector;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.auth.AuthnException;
import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.auth.IDirectoryService;
import fr.alnetix.jalvelix.api.auth.IPermission;
import fr.alnetix.jalvelix.api.auth.ISecure;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.auth.TicketExpiryException;
import fr.alnetix.jalvelix.api.auth.TicketTokenException;
import fr.alnetix.jalvelix.api.connector.IConnectorService;
import fr.alnetix.jalvelix.api.connector.IPlatformAuthnService;
import fr.alnetix.jalvelix.api.connector.IPlatformAuthzService;
import fr.alnetix.jalvelix.api.http.IHttpAttributes;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.commons.io.IOUtils;
import org.osgi.framework.Version;
import org.slf4j.Logger;

import vsh.system.connector.remote.RemotePermission;
import vsh.system.connector.remote.RemoteSource;
import vsh.system.connector.remote.RemoteUser;

/**
 * Directory service backed by a <i>Platform</i> server, reached through a
 * {@link PlatformConnector}, with its authentication and authorization
 * services.
 * <p />
 * Users and user ACLs are cached locally and refreshed using
 * <code>If-Modified-Since</code> requests, with respect to the received
 * <i>Expires</i> &amp; <i>Last-Modified</i> dates.
 */
public final class PlatformDirectory implements IDirectoryService, IConnectorService
{
    static final String TRUST_KEYGEN = "AES";

    static final String TRUST_CIPHER = "AES/CBC/PKCS5Padding";

    /**
     * Authentication using password, trust, one-time-password, ...
     *
     */
    static enum CredentialsType
    {
        /**
         * Account password.
         */
        PASSWORD,

        /**
         * One-time password (i.e. security token).
         */
        OTP_TOKEN,

        /**
         * Authentication using a trust key (encrypted nonce).
         */
        TRUST_KEY
    }

    static final public String PATH_IDENTITY_USERS = "/identity/users/";

    static final public String PATH_IDENTITY_SESSIONS = "/identity/sessions/";

    static final public String PATH_IDENTITY_CONNECT = "/identity/connect/";

    static final public String PATH_PERMISSIONS = "/permissions/";

    private final Pattern PATTERN_IDENTITY_SESSION_TOKEN = Pattern.compile("(/.+?"
            + PATH_IDENTITY_SESSIONS + ")([^/]+)$"); // 1:=connectorContext + identity

    private final PlatformConnector _connector;

    private final AuthnService _authnService;

    private final AuthzService _authzService;

    private UUID _attachId;

    private final UserCache _userCache;

    private final Locale _defaultLocale;

    private final ZoneId _defaultZoneId;

    PlatformDirectory(PlatformConnector connector)
    {
        assert null != connector : "required connector";

        this._connector = connector;
        this._authnService = new AuthnService();
        this._authzService = new AuthzService();
        this._attachId = null; // derived on first use
        this._userCache = new UserCache();
        this._defaultLocale = Locale.ROOT;
        this._defaultZoneId = ZoneId.of("UTC");
    }

    // --XXX Object

    @Override
    public String toString()
    {
        return String.format(
                "PlatformDirectory[endpoint:=\"%s\";defaultLocale:=\"%s\";defaultTimeZone:=\"%s\"]"
                , this._connector
                , this.getDefaultLocale()
                , this.getDefaultTimeZone());
    }

    @Override
    public int hashCode()
    {
        return
                this._connector.hashCode() ^
                        this.getClass().getName().hashCode();
    } // hashCode

    @Override
    public boolean equals(Object obj)
    {
        if ( ! (obj instanceof PlatformDirectory))
            return false;
        PlatformDirectory x = (PlatformDirectory) obj;
        return (this == x._connector.getDirectoryService());
    } // equals(Object)

    // --XXX IConnectorService

    @Override
    public PlatformConnector getConnector()
    {
        return this._connector;
    } // getConnector

    void updateRequired()
    {
        // Invalidate user & permission caches (there may be changes) ..
        this._userCache.invalidate();
        this._authzService._pset = null;
    } // updateRequired

    public UUID getAttachId()
    {
        if (this._attachId != null)
            return this._attachId;

        // Derived from the connector attach id, so that both differ
        UUID connectorAttachId = this._connector.getAttachId();

        long msb = connectorAttachId.getMostSignificantBits();
        long lsb = connectorAttachId.getLeastSignificantBits();

        this._attachId = new UUID((msb ^ lsb), (msb ^ 0x7FFF_FFFF));
        return this._attachId;
    } // getAttachId

    public Version getAttachVersion()
    {
        // Same version as the connector
        return this._connector.getAttachVersion();
    } // getAttachVersion

    public Locale getDefaultLocale()
    {
        return this._defaultLocale;
    } // getDefaultLocale

    public ZoneId getDefaultTimeZone()
    {

        return this._defaultZoneId;
    } // getDefaultTimeZone

    public IPlatformAuthnService getAuthnService()
    {
        return this._authnService;
    } // getAuthnService

    public IPlatformDirectoryAuthzService getAuthzService()
    {
        return this._authzService;
    } // getAuthzService

    // --XXX IDirectoryService

    @Override
    public IUser getUser(String principal)
    {
        // Do not trace-log possible null-principal, just return null.
        if (Convert.isNullOrEmpty(principal))
            return null;

        // Evaluate cache data (using Last-Modified, i.e. without ETAG) ..
        RemoteUser user = this._userCache.getUser(principal);
        if (user != null && ! user.isExpired())
            return user;

        final Logger log = this._connector.getPlatformService().getLogger();

        NetworkDriver driver = this._connector.getConnectorDriver();

        final String uri = PATH_IDENTITY_USERS + ConnectorIO.uriPathEncode(principal);

        INetworkRequest rq = null;
        INetworkResponse rs = null;
        JsonResponseAdapter jsonRsAdapter = null; // response output (JSON)
        try
        {
            rq = driver.newGet(uri);
            if (user != null)
                rq.setIfModifiedSince(user.getLastModified());

            // ! 410 GONE is considered as a FAILURE !
            rs = driver.createJsonRequestAdapter(
                    rq
                    , true) // #enableCache
                    .execute(); // #call

            NetworkDriver.requireStatusIn(rs, 200, 304 // {Not Modified}
            );

            int statusCode = rs.getStatusCode();

            // Managed: If-Modified-Since
            if (user != null && 304 == statusCode)
            {
                user.extendValidity(rs);

                // Unchanged ..
                return user;
            }

            jsonRsAdapter = driver.createJsonResponseAdapter(rs);

            JsonNode json = jsonRsAdapter.read();
            if ( ! (json instanceof ObjectNode))
                throw new DataFormatException("No JSON object at " + uri);

            user = new RemoteUser(this
                    , (ObjectNode) json
                    , rs.getExpires());

            // Store into private cache ..
            this._userCache.addUser(user);

            return user;
        }
        catch (Exception e)
        {
            log.error("Failed to get user \"{}\".", principal, e);
            return null;
        }
        finally
        {
            ConnectorIO.close(jsonRsAdapter);
            driver.close(rq, rs);
        }
    } // getUser

    /**
     * Tells whether the specified ticket has been issued by this directory.
     *
     * @param ticket Ticket to test to match this facility implementation.
     * @return {@code true} if and only if the specified ticket is a
     *         {@link Ticket} instance.
     */
    boolean isPlatformTicket(ITicket ticket)
    {
        return (ticket instanceof Ticket);
    } // isPlatformTicket

    static void clearCredentials(char[] cred)
    {
        // Cleanup security credentials (password ..)
        if (cred != null && cred.length > 0)
        Arrays.fill(cred, '*');
    } // clearCredentials

    /**
     * Platform-side {@link ITicket ticket} instance, wrapping a
     * {@link TicketToken} and its serialized form.
     *
     */
    private final class Ticket implements ITicket
    {
        private final TicketToken _instance;

        private final String _serialized;

        private boolean _invalidated;

        /**
         * @param principal User principal matching this ticket instance
         * @param platformToken Platform HTTP authentication token
         * @param lastModified UTC time in milliseconds when the Platform
         *            API returned the Platform Authentication token.
         * @param expiryTime UTC time in milliseconds
         * @throws IOException Platform token serialization failure
         */
        private Ticket(String principal
                , String platformToken
                , long lastModified
                , long expiryTime) throws IOException
        {
            this._instance = new TicketToken(principal, platformToken, lastModified, expiryTime);
            this._serialized = ConnectorIO.toBase64(this._instance); // Immutable String Token
            this._invalidated = false;
        }

        /**
         * @param instance TicketToken Authenticated platform token, for a given
         *            principal (fetched during authentication).
         * @param serialized String Serialized TicketToken (immutable, so we keep the
         *            String ..)
         * @throws IOException Platform token serialization failure
         */
        private Ticket(final TicketToken instance, final String serialized) throws IOException
        {
            assert null != instance : "required instance:TicketToken";
            assert ConnectorIO.toBase64(instance).equals(serialized);

            this._instance = instance;
            this._serialized = serialized;
            this._invalidated = false;
        }

        private String getPrincipal()
        {
            return this._instance.getPrincipal();
        } // getPrincipal

        private String getPlatformToken()
        {
            return this._instance.getToken();
        } // getPlatformToken

        // --XXX ITicket

        public IUser getAuthenticatedUser() throws TicketExpiryException, TicketTokenException
        {
            if (this._invalidated)
                throw new TicketTokenException("Ticket \"" + this._instance.getToken() + "\" has been invalidated.");

            // Local expiry check only, no server call
            if (System.currentTimeMillis() > this._instance.getExpiryTime())
                throw new TicketExpiryException(this);

            return getUser(this._instance.getPrincipal());
        } // getAuthenticatedUser

        public IAuthnService getAuthnService()
        {
            // This Ticket instance can only have been produced by this specific instance.
            return PlatformDirectory.this._authnService;
        } // getAuthnService

        public String getTicketToken()
        {
            // Serialized (Base64) form of the ticket token.
            return this._serialized;
        } // getTicketToken

        public long getTicketExpiryTime()
        {
            return this._instance.getExpiryTime();
        } // getTicketExpiryTime

        /**
         * Deletes the remote user session and the matching cached resources.
         * <p />
         * This method will throw a {@link TicketTokenException}
         * in case of:
         *
         * <ul>
         *
         * <li>General I/O failure
         *
         * <li>Remote session lookup failure
         *
         * </ul>
         */
        public void invalidate() throws TicketTokenException
        {
            if (this._invalidated)
                return;

            NetworkDriver driver = PlatformDirectory.this._connector.getConnectorDriver();

            final String uri = PATH_IDENTITY_SESSIONS + this._instance.getToken();

            INetworkRequest rq = null;
            INetworkResponse rs = null;

            try
            {
                rq = driver.newDelete(uri);
                rs = rq.execute(); // #call

                NetworkDriver.requireStatusIn(rs, 205, 404);

                // Confirm logout ...
                this._invalidated = true;

                // Clean-up cache sources (user permission ..)
                deleteCachedResources();
            }
            catch (IOException e)
            {
                throw new TicketTokenException("Failed to invalidate ticket token " + this._instance + ", due to " + e,
                        e);
            }
            finally
            {
                driver.close(rq, rs);
            }
        } // invalidate

        /**
         * Clean-up cached resources related to the currently
         * managed user session.
         */
        private void deleteCachedResources()
        {
            // * "/identity/sessions/" resource of the token
            // * "/sources/" resource of the token

            INetworkCache cache = PlatformDirectory.this._connector.getConnectorDriver().getCache();

            final String tokenId = this._instance.getToken();

            cache.invalidate(
                    PATH_IDENTITY_SESSIONS + tokenId,
                    "/sources/" + tokenId)
                    ;
        } // deleteCachedResources

        // --XXX Object

        @Override
        public int hashCode()
        {
            return this._instance.hashCode();
        } // hashCode

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
                return true;
            if ( ! (obj instanceof Ticket))
                return false;
            Ticket x = (Ticket) obj;
            return this._instance.equals(x._instance);
        } // equals

        @Override
        public String toString()
        {
            return String.format(Locale.ROOT,
                    "Ticket[principal:=\"%s\";token:=\"%s\";lastModified:=\"%tFT%<tT.%<tL\";expiryTime:=\"%tFT%<tT.%<tL\";invalidated:=%b]"
                    , this._instance.getPrincipal()
                    , this._instance.getToken()
                    , this._instance.getLastModified()
                    , this._instance.getExpiryTime()
                    , this._invalidated);
        } // toString
    } // Ticket

    /**
     * Platform Authentication service
     *
     */
    private final class AuthnService implements IPlatformAuthnService
    {
        private UUID _attachId;

        private final String _ticketKey;

        AuthnService()
        {
            this._attachId = null; // derived on first use

            // authnTicketKey:= <authnTicketKeyPrefix><connectorAttachId>
            // Use exported connector AttachId as unique identifier
            this._ticketKey = "ticket:token:" + PlatformDirectory.this.getConnector().getAttachId();
        }

        // --XXX Object

        @Override
        public String toString()
        {
            return IPlatformAuthnService.class.getSimpleName() + '@' + getConnector();
        } // toString

        // --XXX IPlatformAuthnService

        @Override
        public PlatformConnector getConnector()
        {
            // Direct delegation, all connector instances are platform connectors ...
            return PlatformDirectory.this.getConnector();
        } // getConnector

        /**
         * Returns an authenticated ticket for the given user.
         *
         * @param user IUser User to authenticate ({@code null} gives
         *            {@code null}).
         * @param userPassword char[] User password (from user input). It is
         *            wiped (using {@link Arrays#fill(char[], char)
         *            Arrays.fill(password, '*')}) once sent, so the caller must
         *            keep its own copy if it is e.g. expected to retry.
         * @return ITicket ticket matching a <i>Platform Session Ticket</i>, or
         *         {@code null} if the authentication failed.
         */
        public ITicket authenticate(IUser user, char[] userPassword)
        {
            return (null == user
                    ? null
                    : authenticate(user.getPrincipal(), userPassword));
        } // authenticate

        public ITicket authenticate(String userPrincipal, char[] userPassword)
        {
            return (null == userPassword
                    ? null
                    : authenticateImpl(userPrincipal, userPassword, CredentialsType.PASSWORD));
        } // authenticate

        private ITicket authenticateImpl(final String userPrincipal,
                Object credentialsData, final CredentialsType credentialsType)
        {
            Logger log = PlatformDirectory.this._connector.getPlatformService().getLogger();

            boolean debugEnabled = log.isDebugEnabled();
            boolean traceEnabled = (debugEnabled && log.isTraceEnabled());

            if (Convert.isNullOrEmpty(userPrincipal))
                return null; // do not trace, null login is allowed

            char[] creds; // Authentication credentials (e.g., password, otp)
            SecretKey trust; // Authentication Trust Key (i.e. symmetric-key)

            // Valid request body
            switch (credentialsType)
            {
                case PASSWORD:
                case OTP_TOKEN:

                    if ( ! (credentialsData instanceof char[]))
                        throw new IllegalArgumentException(
                                "Non-null char[] credentials required: "
                                        + credentialsType);

                    creds = (char[]) credentialsData;
                    trust = null;
                    break;

                case TRUST_KEY:

                    if ( ! (credentialsData instanceof SecretKey))
                        throw new IllegalArgumentException(
                                "Non-null SecretKey credentials required: "
                                        + credentialsType);

                    creds = null;
                    trust = (SecretKey) credentialsData;
                    break;

                default:
                    throw new UnsupportedOperationException(
                            CredentialsType.class.getSimpleName() + ": " + credentialsType);
            } // valid credentials

            // Get connector
            NetworkDriver driver = PlatformDirectory.this._connector.getConnectorDriver();

            final String uri = PATH_IDENTITY_SESSIONS + ConnectorIO.uriPathEncode(userPrincipal);

            INetworkRequest rq = null;
            INetworkResponse rs = null;
            JsonRequestAdapter jsonRqAdapter = null; // body data (JSON)
            JsonResponseAdapter jsonRsAdapter = null; // response output (JSON)
            try
            {
                rq = driver.newPost(uri);

                // HTTPS SHOULD always be used to provide data privacy.
                jsonRqAdapter = driver.createJsonRequestAdapter(rq, false)
                // no cache
                ;

                // Structured request
                JsonGenerator jsonGenerator = jsonRqAdapter.getGenerator();

                jsonGenerator.writeStartObject();

                // Typically a JSON document as using the following pattern:
                // { credentials:"${secret}" }
                // { cnonce:"e45502e5-817a-4a72-abfe-757896cf0b03", signed:"${signed}", vector:"${vector}" }

                switch (credentialsType)
                {
                    case PASSWORD:
                        jsonGenerator.writeFieldName("credentials");
                        jsonGenerator.writeString(creds, 0, creds.length);

                        clearCredentials(creds);
                        break;

                    case OTP_TOKEN:
                        // { otp:"${secret}" }
                        jsonGenerator.writeFieldName("otp");
                        jsonGenerator.writeString(creds, 0, creds.length);

                        clearCredentials(creds);
                        break;

                    // == Trust key

                    case TRUST_KEY:

                        // cnonce:="${nonce}"
                        final String cnonce = UUID.randomUUID().toString();

                        // signed:= AES/CBC(cnonce)
                        Cipher cipher = Cipher.getInstance(TRUST_CIPHER);
                        cipher.init(Cipher.ENCRYPT_MODE, trust);

                        final byte[] signed = cipher.doFinal(cnonce.getBytes(StandardCharsets.UTF_8));
                        // Initialization vector generated by the cipher
                        final byte[] vector = cipher.getIV();

                        jsonGenerator.writeStringField("cnonce", cnonce);
                        jsonGenerator.writeBinaryField("signed", signed);
                        jsonGenerator.writeBinaryField("vector", vector);
                        break;

                    default:
                        throw new UnsupportedOperationException(
                                CredentialsType.class.getSimpleName() + ": " + credentialsType);
                } // #switch(credentialsType)

                jsonGenerator.writeEndObject();

                // #call
                rs = jsonRqAdapter.execute();

                NetworkDriver.requireStatusIn(rs, 201, 403);

                int statusCode = rs.getStatusCode();
                if (201 != statusCode)
                {
                    final String message = String.format(
                            "Authentication failure (code %3$s) for \"%1$s\" on \"%2$s\"."
                            , userPrincipal
                            , PlatformDirectory.this._connector
                            , statusCode);

                    ConnectorIO.LogLevel authnFailLogLevel = PlatformDirectory.this._connector.getPlatformService()
                            .getAuthnFailLogLevel();
                    switch (authnFailLogLevel)
                    {
                        case TRACE:
                            if (traceEnabled)
                                log.trace(message);
                            break;
                        case DEBUG:
                            if (debugEnabled)
                                log.debug(message);
                            break;
                        case INFO:
                            if (log.isInfoEnabled())
                                log.info(message);
                            break;
                        case WARN:
                            log.warn(message);
                            break;
                        case ERROR:
                            log.error(message);
                            break;
                        default:
                            log.error("Invalid configuration value for option \"{}\", must be one of: {}"
                                    , "authn.fail.logLevel"
                                    , Arrays.toString(ConnectorIO.LogLevel.values()));
                            log.warn(message);
                            break;
                    } // #switch(authnFailLogLevel)

                    return null;
                } // #code!=201

                // Header: Location - .../identity/sessions/{authenticationToken}
                String location = NetworkDriver.requireHeader(rs, "Location");
                Matcher matcher = PATTERN_IDENTITY_SESSION_TOKEN.matcher(location);
                if ( ! matcher.matches())
                {
                    log.warn("Failed to get ticket from {}: {}", "Location", location);
                    return null;
                } // #matcher

                // Local current date is taken as Last-Modified.
                long lastModified = System.currentTimeMillis(); // local-date
                long expires = NetworkDriver.requireDateHeader(rs, "Expires").getTime();

                return new Ticket(userPrincipal, matcher.group(2), lastModified, expires);
            }
            catch (Exception e)
            {
                // Explain (provide gory details when enabled at DEBUG-level) ..
                final String message = String.format("Failed to get ticket for \"%s\", due to %s"
                        , userPrincipal
                        , e);

                if (debugEnabled)
                    log.error(message, e);
                else
                    log.error(message);

                return null;
            }
            finally
            {
                ConnectorIO.close(jsonRqAdapter, jsonRsAdapter);
                driver.close(rq, rs);
            }
        } // authenticateImpl

        /**
         * Re-creates a ticket from its serialized token.
         * <p />
         * While the token has not expired, the ticket is re-created locally.
         * Otherwise, the remote session is checked using
         * <code>If-Modified-Since</code> and a fresh ticket is returned with
         * the received dates.
         *
         * @param token String Serialized ticket token.
         * @return ITicket Ticket matching the specified token.
         * @throws TicketTokenException Invalid ticket format or remote
         *             failure (e.g. session too old to be renewed).
         */
        public ITicket authenticate(String token) throws TicketTokenException
        {
            final TicketToken ticketToken;
            try
            {
                ticketToken = (TicketToken) ConnectorIO.deserialize(token);
            }
            catch (Exception e)
            {
                throw new TicketTokenException("Failed to deserialize token " + token, e);
            } // #token

            final Logger log = PlatformDirectory.this._connector.getPlatformService().getLogger();

            long expiryTime = ticketToken.getExpiryTime();

            long lastModified = ticketToken.getLastModified();

            // Fast return without any server check while the token has not expired.
            if (expiryTime > System.currentTimeMillis())
                try
                {
                    if (log.isTraceEnabled())
                        log.trace("Authenticating ticket for \"{}\""
                                , ticketToken.getPrincipal());

                    return new Ticket(ticketToken, token);
                }
                catch (IOException e)
                {
                    // Not expected
                    throw new TicketTokenException("Failed to re-create ticket, due to " + e, e);
                } // #create

            // Check using remote: If-Modified-Since for the currently
            // authenticated User.

            NetworkDriver driver = PlatformDirectory.this._connector.getConnectorDriver();

            // No value encoding here
            final String uri = PATH_IDENTITY_SESSIONS + ticketToken.getToken();

            try (INetworkRequest rq = driver.newGet(uri))
            {
                rq.setIfModifiedSince(lastModified); // #cacheTest

                try (INetworkResponse rs = driver.createJsonRequestAdapter(rq, true) // #enableCache
                        .execute())
                {
                    // * 200 - OK
                    // * 304 - If-Modified-Since
                    // * 410 - GONE
                    NetworkDriver.requireStatusIn(rs, 200, 304, 410);

                    // 410 GONE: the session can no longer be renewed
                    if (410 == rs.getStatusCode())
                        throw new TicketTokenException(
                                "User must re-authenticate, ticket token cannot be renewed (too old): "
                                        + ticketToken);

                    lastModified = NetworkDriver.requireDateHeader(rs, "Last-Modified").getTime();
                    expiryTime = NetworkDriver.requireDateHeader(rs, "Expires").getTime();

                    if (log.isTraceEnabled())
                        log.trace("Authenticating ticket for \"{}\" (after server update)"
                                , ticketToken.getPrincipal());

                    return new Ticket(ticketToken.getPrincipal()
                            , ticketToken.getToken() // platform token (not the serialized one)
                            , lastModified
                            , expiryTime);
                } // #remoteCall
            }
            catch (IOException e)
            {
                throw new TicketTokenException("Failed to authenticate ticket token " + ticketToken + ", due to " + e,
                        e);
            } // #authenticate
        } // authenticate

        /**
         * Retrieve <i>current</i> {@link ITicket} instance from the specified
         * HTTP service call attributes.
         * <p />
         * Search SEQUENCE
         *
         * <ol>
         *
         * <li>Check for direct {@link ITicket} in the incoming call, i.e. e.g.
         * assigned by a parent / caller service
         *
         * <li>Instantiate an {@link ITicket ticket} matching the serialized
         * {@link ITicket#getTicketToken() ticket token} stored in session
         *
         * </ol>
         *
         * @param call HTTP service call
         * @return ITicket Authenticated <i>ticket</i>, or {@code null} if the
         *         specified call should be managed as <i>anonymous</i>
         */
        public ITicket getTicketFor(IHttpServiceCall call)
        {
            if (call == null)
                return null;

            final IHttpAttributes attributes = call.getAttributes();

            // Required HTTP session ...
            if (attributes.hasSession())
            {
                // Prefer call-scope ticket over session scope
                ITicket ticket = attributes.getCallAttributeAs(this._ticketKey,
                        ITicket.class);

                if (null != ticket)
                    return ticket; // ***

                // Consider the token as immutable ...
                String token = attributes.getSessionAttributeAs(this._ticketKey,
                        String.class);

                if (null != token)
                    try
                    {
                        ticket = authenticate(token);

                        // For repeated getTicketFor#call ...
                        if (null != ticket)
                            attributes.putCallAttribute(this._ticketKey, ticket);

                        return ticket;
                    }
                    catch (TicketTokenException e)
                    {
                        Logger log = PlatformDirectory.this._connector.getPlatformService().getConfigService()
                                .getHttpLogger();
                        log.info("Discarding ticket stored in session, due to " + e);

                        attributes.removeSessionAttribute(this._ticketKey);

                        return null;
                    } // #try authenticate
            } // has Session ?

            return null;
        } // getTicketFor

        /**
         * Key of the ticket in call and session attributes
         * (<code>ticket:token:</code> followed by the connector attach id).
         */
        public String getTicketKey()
        {
            return this._ticketKey;
        } // getTicketKey

        public ITicket authenticateWithTrust(IUser user) throws AuthnException
        {
            return (null == user
                    ? null
                    : authenticateWithTrust(user.getPrincipal()));
        } // authenticateWithTrust

        public ITicket authenticateWithTrust(String userPrincipal) throws AuthnException
        {
            SecretKey authnTrustKey = PlatformDirectory.this._connector.getPlatformService().requireTrustKey();

            return authenticateImpl(userPrincipal, authnTrustKey, CredentialsType.TRUST_KEY);
        } // authenticateWithTrust

        public ITicket authenticateWithToken(IUser user, String oneTimePassword)
        {
            return (null == user
                    ? null
                    : authenticateWithToken(user.getPrincipal(), oneTimePassword));
        } // authenticateWithToken

        public ITicket authenticateWithToken(String userPrincipal, String oneTimePassword)
        {
            return (null == oneTimePassword
                    ? null
                    : authenticateImpl(userPrincipal,
                            oneTimePassword.toCharArray(),
                            CredentialsType.OTP_TOKEN));
        } // authenticateWithToken

        public String getPlatformAuthnToken(ITicket ticket) throws AuthnException
        {
            if ( ! (Objects.requireNonNull(ticket, "ticket") instanceof Ticket))
                throw new TicketTokenException(String.format(
                        "Cannot get platform authentication token using ticket %s@%s"
                        , ticket.getClass().getName()
                        , System.identityHashCode(ticket)));

            final Logger log = PlatformDirectory.this._connector.getPlatformService().getLogger();

            NetworkDriver driver = PlatformDirectory.this._connector.getConnectorDriver();

            final String uri = PATH_IDENTITY_CONNECT + ((Ticket) ticket).getPlatformToken();

            try (INetworkRequest rq = driver.newGet(uri))
            {
                // Plain-text response body
                rq.setHeader(
                        "Accept",
                        "text/plain");

                INetworkResponse rs // #call
                        = rq.execute();

                try (rs)
                {
                    NetworkDriver.requireStatusIn(rs, 200, 410 // GONE ~ !session
                    );

                    if (410 == rs.getStatusCode())
                        throw new TicketTokenException(
                                "User must re-authenticate, ticket has expired.");

                    // Token read as UTF-8 text
                    try (InputStream stream = rs.getContent())
                    {
                        final String platformAuthnToken = IOUtils.toString(stream, StandardCharsets.UTF_8);
                        if (Convert.isNullOrEmpty(platformAuthnToken))
                            throw new AuthnException("Platform server failed to provide an authentication token.");

                        if (log.isTraceEnabled())
                            log.trace("Got platform authentication token for: {}"
                                    , ((Ticket) ticket).getPrincipal());

                        return platformAuthnToken; // ***
                    } // #rs
                }
            }
            catch (IOException e)
            {
                throw new AuthnException("Platform server communication fault: " + e, e);
            } // >
        } // getPlatformAuthnToken

        public UUID getAttachId()
        {
            if (this._attachId != null)
                return this._attachId;

            // Swap the halves of the connector attach id
            UUID base = getConnector().getAttachId();
            assert null != base : "cannot derive attachId for authentication service";

            this._attachId = new UUID(
                    base.getLeastSignificantBits(),
                    base.getMostSignificantBits());

            return this._attachId;
        } // getAttachId

        public Version getAttachVersion()
        {
            return getConnector().getAttachVersion();
        } // getAttachVersion
    } // AuthnService

    /**
     * Platform Authorization service
     *
     */
    private final class AuthzService implements IPlatformDirectoryAuthzService
    {
        private PermissionSet _pset;

        AuthzService()
        {
            this._pset = null; // pending
        } // AuthzService

        // --XXX Object

        @Override
        public String toString()
        {
            return IPlatformAuthzService.class.getSimpleName() + '@' + getConnector();
        } // toString

        // --XXX IPlatformAuthzService

        @Override
        public PlatformConnector getConnector()
        {
            // Direct delegation, all connector instances are platform connectors ...
            return PlatformDirectory.this.getConnector();
        } // getConnector

        /**
         * Get specified <i>permission</i> among all permissions.
         *
         * @param permissionName String Permission name
         * @return IPermission Permission matching the normalized permission
         *         name, or {@code null} if none matches.
         */
        public IPermission getPermission(String permissionName)
        {
            if (Convert.isNullOrEmpty(permissionName))
                return null;

            // Check using re-normalized (non-null) expected permission name
            permissionName = RemotePermission.toNormalName(permissionName);

            for (IPermission p : getPermissions())
                if (permissionName.equals(p.getName()))
                    return p;

            return null;
        } // getPermission

        /**
         * List all permissions regarding all sources and users.
         *
         * @return List&lt;IPermission&gt; Immutable sorted list of all
         *         permissions, or an empty list when none could be read.
         */
        public List<IPermission> getPermissions()
        {
            PermissionSet pset = this._pset;
            if (pset != null && ! pset.isExpired())
                return pset.getPermissions();

            PlatformService ps = PlatformDirectory.this._connector.getPlatformService();
            NetworkDriver driver = PlatformDirectory.this._connector.getConnectorDriver();
            final Logger log = ps.getLogger();

            INetworkRequest rq = null;
            INetworkResponse rs = null;
            JsonResponseAdapter jsonRsAdapter = null; // response output (JSON)

            final String uri = PATH_PERMISSIONS;
            try
            {
                rq = driver.newGet(uri);

                // Check Last-Modified
                if (pset != null)
                    rq.setIfModifiedSince(pset.getLastModified());

                // ! 410 GONE is considered as a FAILURE !
                rs = driver.createJsonRequestAdapter(
                        rq
                        , true) // #enableCache
                        .execute(); // #call

                NetworkDriver.requireStatusIn(rs, 200, 304 // {Not Modified, Expires}
                );

                long expires = NetworkDriver.requireDateHeader(rs, "Expires").getTime();

                if (pset != null && expires > 0 && 304 == rs.getStatusCode())
                {
                    // Not modified: keep local permission data
                    pset.extendValidity(expires);
                }
                else
                {
                    long lastModified = NetworkDriver.requireDateHeader(rs, "Last-Modified").getTime();

                    jsonRsAdapter = driver.createJsonResponseAdapter(rs);

                    pset = new PermissionSet(lastModified, expires,
                            jsonRsAdapter.read()
                    );

                    // Clear & Update cache
                    if (pset.canReplace(this._pset))
                    {
                        this._pset = pset;

                        PlatformDirectory.this._userCache.invalidate();
                    }
                } // #updatePset
            }
            catch (IOException e)
            {
                // Non-fatal error, cache past access

                final String msg = "Call failed to \"" + uri + "\", due to " + e;

                if (log.isTraceEnabled())
                    log.error(msg, e);
                else
                    log.error(msg);
            }
            finally
            {
                ConnectorIO.close(jsonRsAdapter);
                driver.close(rq, rs);
            }

            return (pset != null
                    ? pset.getPermissions()
                    : Collections.emptyList());
        } // getPermissions

        public List<IPermission> getPermissions(IUser user, ISecure secureObject)
        {
            if (user == null)
                throw new NullPointerException("user");
            if ( ! (user instanceof RemoteUser) ||
                    ! PlatformDirectory.this.equals(((RemoteUser) user).getDirectoryService()))
                throw new UnsupportedOperationException(
                        "The specified user is not associated with the expected directory service instance: " + user);

            if (secureObject == null)
                throw new NullPointerException("secureObject");
            if ( ! (secureObject instanceof RemoteSource) ||
                    ! PlatformDirectory.this._connector.equals(((RemoteSource) secureObject).getSourceConnector()))
                throw new UnsupportedOperationException(
                        "The specified secureObject is not associated with the expected connector instance: "
                                + secureObject);

            final UserACL userACL = PlatformDirectory.this.fetchUserACL((RemoteUser) user);

            if (userACL != null)
            {
                final AccessControlList sourceACL = userACL.getAccessControlList((RemoteSource) secureObject);
                if (sourceACL != null)
                    return sourceACL.getPermissions();
            }

            // Read failure or ACL without any match.
            return Collections.emptyList();
        } // getPermissions

        @Override
        public AccessControlList getAccessControlList(RemoteUser user, RemoteSource source)
        {
            final UserACL userACL = PlatformDirectory.this.fetchUserACL(user);

            // Check Access Control List by declared sourceId
            return (userACL != null
                    ? userACL.getAccessControlList(source)
                    : null);
        } // getAccessControlList

        /**
         * Tells whether the secure object is a source of this directory's
         * connector.
         *
         * @param secureObject ISecure
         * @return boolean
         */
        public boolean canPermit(ISecure secureObject)
        {
            if ( ! (secureObject instanceof RemoteSource))
                return false;

            return _connector.equals(((RemoteSource) secureObject).getSourceConnector());
        } // canPermit

        /**
         * Checks the permission against the permissions of the user on the
         * secure object.
         */
        public boolean allows(IUser user, ISecure secureObject, IPermission permission)
        {
            if (permission == null)
                throw new NullPointerException("permission");
            if ( ! (permission instanceof RemotePermission) ||
                    ! PlatformDirectory.this.equals(((RemotePermission) permission).getDirectoryService()))
                throw new UnsupportedOperationException(
                        "The specified permission is not associated with the expected authorization service instance: " + permission);

            return getPermissions(user, secureObject)
                    .contains(permission);
        } // allows
    } // AuthzService

    /**
     * Fetch user ACL for the specified user.
     * <p />
     * No ACL is fetched when no permission is defined, nor while the cached
     * ACL has not expired yet.
     *
     * @param user RemoteUser
     * @return {@code null} when no permission is defined or the ACL cannot be
     *         read, otherwise the ACL available for the user.
     */
    private UserACL fetchUserACL(RemoteUser user)
    {
        List<IPermission> allPermissions = this._authzService.getPermissions();
        // Just return null (no permission defined).
        if (null == allPermissions || allPermissions.isEmpty())
            return null; // ***

        UserACL userACL = this._userCache.getUserACL(user);
        if (userACL != null && ! userACL.isExpired())
            return userACL; // ***

        PlatformService ps = this._connector.getPlatformService();
        NetworkDriver driver = this._connector.getConnectorDriver();
        final Logger log = ps.getLogger();

        INetworkRequest rq = null;
        INetworkResponse rs = null;
        JsonResponseAdapter jsonRsAdapter = null; // response output (JSON)

        final String uri = PATH_PERMISSIONS + ConnectorIO.uriPathEncode(user.getPrincipal()) + "/sources/";
        try
        {
            rq = driver.newGet(uri);

            // Check Last-Modified
            if (userACL != null)
                rq.setIfModifiedSince(userACL.getLastModified());

            // ! 410 GONE is considered as a FAILURE !
            rs = driver.createJsonRequestAdapter(
                    rq
                    , true) // #enableCache
                    .execute(); // #call

            NetworkDriver.requireStatusIn(rs,
                    200, 304
            );

            int statusCode = rs.getStatusCode();

            // Managed: If-Modified-Since
            if (userACL != null && 304 == statusCode)
            {
                userACL.extendValidity(rs.getExpires());

                // Unchanged ..
                return userACL;
            }

            // Last-Modified:="${user.ACLLastModified}"
            Date dtLastModified = NetworkDriver.requireDateHeader(rs, "Last-Modified");
            // Expires:="${user.ACLExpires}"
            Date dtExpires = NetworkDriver.requireDateHeader(rs, "Expires");

            jsonRsAdapter = driver.createJsonResponseAdapter(rs);

            JsonNode json = jsonRsAdapter.read();
            if ( ! (json instanceof ObjectNode))
                throw new DataFormatException("No JSON object at " + uri);

            boolean useBinaryFormat // Access Control List data format
                    = jsonRsAdapter.isDataFormatBinary();

            Map<String, IPermission> mapPermissions = new THashMap<>(allPermissions.size());
            for (IPermission p : allPermissions)
                // no expected clashes
                mapPermissions.put(p.getName(), p);

            Map<UUID, AccessControlList> mapACL = new THashMap<>(json.size());
            // Scan fields & convert to UUID
            for (Iterator<String> it = json.fieldNames(); it.hasNext();)
            {
                String fieldName = it.next();

                UUID sourceId;
                try
                {
                    sourceId = UUID.fromString(fieldName);
                }
                catch (RuntimeException e)
                {
                    throw new DataFormatException(String.format(
                            "Received unexpected source ID (\"%2$s\"): %1$s"
                            , uri
                            , fieldName));
                } // #fieldName

                AccessControlList acl = new AccessControlList(
                        mapPermissions
                        , (ObjectNode) json.get(fieldName)
                        , useBinaryFormat
                );

                mapACL.put(sourceId, acl);
            }

            userACL = new UserACL(mapACL,
                    dtLastModified.getTime(),
                    dtExpires.getTime());

            // Store into private cache ..
            this._userCache.addUserACL(user, userACL);

            return userACL;
        }
        catch (IOException | DataFormatException e)
        {
            // Non-fatal error, cache past access
            final String msg = "Call failed to \"" + uri + "\", due to " + e;

            if (log.isTraceEnabled())
            {
                log.error(msg, e);
            }
            else
            {
                log.error(msg);
            }

            return null; // discarding (malformed) JSON node
        }
        finally
        {
            ConnectorIO.close(jsonRsAdapter);
            driver.close(rq, rs);
        }
    } // fetchUserACL

    /**
     * Locally cached set of all permissions.
     *
     */
    final class PermissionSet
    {
        private static final String NODE_PERMISSIONS = "permissions";

        private final long _lastModified;

        private final AtomicLong _expiryTime;

        /**
         * <b>Sorted</b> immutable permission list, without duplicates.
         */
        private final List<IPermission> _all;

        PermissionSet(
                long lastModified
                , long expiryTime
                , JsonNode jsonData) throws DataFormatException
        {
            this._lastModified = lastModified;
            this._expiryTime = new AtomicLong(expiryTime);

            JsonNode permissionsNode = jsonData.path(NODE_PERMISSIONS);
            if ( ! permissionsNode.isArray())
                throw new DataFormatException("Missing \"" + NODE_PERMISSIONS + "\" node.");

            ArrayNode permissionsArray = (ArrayNode) permissionsNode;

            int count = permissionsArray.size();
            if (count > 0)
            {
                List<IPermission> list = new ArrayList<>(count);
                for (JsonNode permissionNode : permissionsArray)
                    list.add(new RemotePermission(PlatformDirectory.this, permissionNode));

                // Sorted (natural ordering), without duplicates
                this._all = Collections.unmodifiableList(
                        new ArrayList<>(
                                new TreeSet<>(list)));
            }
            else
                this._all = Collections.emptyList();
        } // PermissionSet

        @Override
        public String toString()
        {
            return String.format(
                    "PermissionSet[expires:=%tFT%<tT;permissions:=%d]"
                    , this._expiryTime.get()
                    , this._all.size());
        } // toString

        /**
         * Access sorted permissions.
         */
        List<IPermission> getPermissions()
        {
            return this._all;
        } // getPermissions

        /**
         * @return {@code true} when the local permissions data has expired,
         *         or {@code false} when data can still be used.
         */
        boolean isExpired()
        {
            return (this._expiryTime.get() < System.currentTimeMillis());
        } // isExpired

        /**
         * Retrieve <i>freshness</i> timestamp, used for
         * <code>If-Modified-Since</code> requests.
         *
         * @return UTC time in milliseconds (using {@link System#currentTimeMillis()}
         *         scheme).
         */
        long getLastModified()
        {
            return this._lastModified;
        } // getLastModified

        /**
         * Allow <i>expiry-time</i> controlled change: an earlier expiry time
         * is replaced by the default expiry time.
         *
         * @param newExpiryTime long New expiry time, UTC time in milliseconds.
         * @throws IOException Failed to get the default expiry time.
         */
        void extendValidity(long newExpiryTime) throws IOException
        {
            if (newExpiryTime < this._expiryTime.get())
            {
                if (newExpiryTime != 0)
                {
                    Logger log = PlatformDirectory.this._connector.getPlatformService().getLogger();
                    if (log.isTraceEnabled())
                        log.trace(String.format(
                                "Cannot extend permissions validity backwards to %tFT%<tT, applying default validity extension."
                                , newExpiryTime));
                }

                newExpiryTime = ConnectorIO.defaultExpiryTime();
            }

            this._expiryTime.set(newExpiryTime);
        } // extendValidity

        /**
         * @param ps PermissionSet Permission set which may be replaced by this
         *            one.
         * @return {@code true} if and only if the specified permission set is
         *         {@code null} or older than this one.
         */
        boolean canReplace(PermissionSet ps)
        {
            return (null == ps || this._lastModified > ps._lastModified);
        } // canReplace
    } // PermissionSet

    /**
     * Local implementation containing permission ACL by Source ID.
     *
     */
    final class UserACL
    {
        /**
         * Access control lists by source attach id.
         */
        private final Map<UUID, AccessControlList> _sourceACL;

        /**
         * Freshness timestamp, UTC time in milliseconds.
         */
        private final long _lastModified;

        /**
         * Expiry date, UTC time in milliseconds.
         */
        private final AtomicLong _expiryTime;

        UserACL(
                Map<UUID, AccessControlList> sourceACL
                , long lastModified
                , long expiryTime)
        {
            assert null != sourceACL : "sourceACL";

            this._sourceACL = sourceACL;
            this._lastModified = lastModified;
            this._expiryTime = new AtomicLong(expiryTime);
        } // UserACL

        @Override
        public String toString()
        {
            return String.format(
                    "UserACL[sourceCount:=%d;lastModified:=%tFT%<tT;expires:=%tFT%<tT]"
                    , this._sourceACL.size()
                    , this._lastModified
                    , this._expiryTime.get());
        } // toString

        AccessControlList getAccessControlList(RemoteSource source)
        {
            return this._sourceACL.get(source.getAttachId());
        } // getAccessControlList

        boolean isExpired()
        {
            return this._expiryTime.get() < System.currentTimeMillis();
        } // isExpired

        /**
         * Retrieve <i>freshness</i> timestamp, used for
         * <code>If-Modified-Since</code> requests.
         *
         * @return UTC time in milliseconds.
         */
        long getLastModified()
        {
            return this._lastModified;
        } // getLastModified

        /**
         * Allow <i>expiry-time</i> controlled change: an earlier expiry time
         * is replaced by the default expiry time.
         *
         * @param newExpiryTime long New expiry time, UTC time in milliseconds.
         * @throws IOException Failed to get the default expiry time.
         */
        void extendValidity(long newExpiryTime) throws IOException
        {
            if (newExpiryTime < this._expiryTime.get())
            {
                if (newExpiryTime != 0)
                {
                    Logger log = PlatformDirectory.this._connector.getPlatformService().getLogger();
                    if (log.isTraceEnabled())
                        log.trace(String.format(
                                "Cannot extend ACL validity backwards to %tFT%<tT, applying default validity extension."
                                , newExpiryTime));
                }

                newExpiryTime = ConnectorIO.defaultExpiryTime();
            }

            this._expiryTime.set(newExpiryTime);
        } // extendValidity
    } // UserACL

    /**
     * User cache management.
     * <p />
     * Cached maps are held by {@link SoftReference}s.
     *
     */
    final class UserCache
    {
        /**
         * {@link #_userCache} &lt;Principal &rarr; RemoteUser&gt;
         */
        private SoftReference<ConcurrentMap<String, RemoteUser>> _userCache;

        /**
         * {@link #_permCache} &lt;Principal &rarr; UserACL&gt;
         */
        private SoftReference<ConcurrentMap<String, UserACL>> _permCache;

        /**
         * No population data by default.
         */
        private UserCache()
        {
            this._userCache = null;
            this._permCache = null;
        }

        @Override
        public String toString()
        {
            SoftReference<ConcurrentMap<String, RemoteUser>> userCacheRef;
            ConcurrentMap<String, RemoteUser> userCacheObj;

            SoftReference<ConcurrentMap<String, UserACL>> permCacheRef;
            ConcurrentMap<String, UserACL> permCacheObj;

            // snapshot
            userCacheObj = (((userCacheRef = this._userCache) != null
                    && (userCacheObj = userCacheRef.get()) != null)
                            ? userCacheObj
                            : null);

            permCacheObj = (((permCacheRef = this._permCache) != null
                    && (permCacheObj = permCacheRef.get()) != null)
                            ? permCacheObj
                            : null);

            return String.format(
                    "UserCache[userCacheSize:=%d;permissionCacheSize:=%d]"
                    , userCacheObj != null ? userCacheObj.size() : 0
                    , permCacheObj != null ? permCacheObj.size() : 0);
        } // toString

        RemoteUser getUser(String principal)
        {
            Objects.requireNonNull(principal, "principal");

            // snapshot
            SoftReference<ConcurrentMap<String, RemoteUser>> userCacheRef;
            ConcurrentMap<String, RemoteUser> userCacheObj;

            userCacheObj = (((userCacheRef = this._userCache) != null
                    && (userCacheObj = userCacheRef.get()) != null)
                            ? userCacheObj
                            : null);

            return (userCacheObj != null
                    ? userCacheObj.get(principal)
                    : null);
        } // getUser

        void addUser(RemoteUser user)
        {
            // Explicit test (also better than NPE with corrupt concurrent data)
            String principal = (
            Objects.requireNonNull(Objects.requireNonNull(user, "user")
                    .getPrincipal()
                    , "principal"));

            // snapshot
            SoftReference<ConcurrentMap<String, RemoteUser>> userCacheRef;
            ConcurrentMap<String, RemoteUser> userCacheObj;

            if ((userCacheObj = (((userCacheRef = this._userCache) != null
                    && (userCacheObj = userCacheRef.get()) != null)
                            ? userCacheObj
                            : null)) == null)
                this._userCache = new SoftReference<>(
                        userCacheObj = new ConcurrentHashMap<>(
                                4
                                , 0.75f
                                , 4));

            userCacheObj.put(principal, user);
        } // addUser

        UserACL getUserACL(RemoteUser user)
        {
            // Explicit test (also better than NPE with corrupt concurrent data)
            String principal = (
            Objects.requireNonNull(Objects.requireNonNull(user, "user")
                    .getPrincipal()
                    , "principal"));

            // snapshot
            SoftReference<ConcurrentMap<String, UserACL>> permCacheRef;
            ConcurrentMap<String, UserACL> permCacheObj;

            permCacheObj = (((permCacheRef = this._permCache) != null
                    && (permCacheObj = permCacheRef.get()) != null)
                            ? permCacheObj
                            : null);

            return (permCacheObj != null ? permCacheObj.get(principal) : null);
        } // getUserACL

        void addUserACL(RemoteUser user, UserACL acl)
        {
            Objects.requireNonNull(acl, "acl");

            // Explicit test (also better than NPE with corrupt concurrent data)
            String principal = (
            Objects.requireNonNull(Objects.requireNonNull(user, "user")
                    .getPrincipal()
                    , "principal"));

            // snapshot
            SoftReference<ConcurrentMap<String, UserACL>> permCacheRef;
            ConcurrentMap<String, UserACL> permCacheObj;

            if ((permCacheObj = (((permCacheRef = this._permCache) != null
                    && (permCacheObj = permCacheRef.get()) != null)
                            ? permCacheObj
                            : null)) == null)
                this._permCache = new SoftReference<>(
                        permCacheObj = new ConcurrentHashMap<>(
                                4
                                , 0.75f
                                , 4));

            permCacheObj.put(principal, acl);
        } // addUserACL

        void invalidate()
        {
            SoftReference<ConcurrentMap<String, UserACL>> permCacheRef;
            ConcurrentMap<String, UserACL> permCacheObj;

            permCacheObj = (((permCacheRef = this._permCache) != null
                    && (permCacheObj = permCacheRef.get()) != null)
                            ? permCacheObj
                            : null);

            if (permCacheObj != null)
                permCacheObj.clear();

            SoftReference<ConcurrentMap<String, RemoteUser>> userCacheRef;
            ConcurrentMap<String, RemoteUser> userCacheObj;

            userCacheObj = (((userCacheRef = this._userCache) != null
                    && (userCacheObj = userCacheRef.get()) != null)
                            ? userCacheObj
                            : null);

            if (userCacheObj != null)
                userCacheObj.clear();
        } // invalidate
    } // UserCache

    void invalidateUserCache()
    {
        this._userCache.invalidate();
    } // invalidateUserCache
} // PlatformDirectory
