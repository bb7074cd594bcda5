/*
 * Wraps a user record received as JSON and answers identity and preference queries from it. Flags,
 * the last-modified time and the expiry are read once in the constructor, and the principal is
 * read there too, through its getter; the text attributes, locale and time zone are read on first
 * request and cached in mutable fields. Locale and time-zone codes are resolved through two sorted
 * lookup tables built once from what the runtime offers, and the directory supplies the fallbacks.
 * Cache validity lives in an atomic expiry time that extendValidity moves forward.
 */
package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.auth.IUser;

import gnu.trove.map.hash.THashMap;

import java.time.ZoneId;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

import vsh.system.connector.CachedResponse;
import vsh.system.connector.ConnectorIO;
import vsh.system.connector.Convert;
import vsh.system.connector.DataFormatException;
import vsh.system.connector.ICachedResource;
import vsh.system.connector.INetworkResponse;
import vsh.system.connector.NetworkResponse;
import vsh.system.connector.PlatformDirectory;

public final class RemoteUser implements IUser, ICachedResource
{
    static final String ATTR_PRINCIPAL = "principal";
    static final String ATTR_ACTIVE = "active";
    static final String ATTR_SURNAME = "surName";
    static final String ATTR_GIVENNAME = "givenName";
    static final String ATTR_MAIL = "mail";
    static final String ATTR_LOCALE = "locale";
    static final String ATTR_TIMEZONE = "timeZone";
    static final String ATTR_LASTMODIFIED = "lastModified";
    
    /**
     * Keys are a bare language code such as "fr" or language and country joined by a hyphen such
     * as "fr-CA"; locales with a variant or without a language are left out, so at most one locale
     * is kept per key.
     */
    private static final Map<String,Locale> LOCALES;
    private static final Map<String,ZoneId> TIMEZONES;
    static {
        final Locale[] locales = Locale.getAvailableLocales();
        Map<String,Locale> localeMap = new THashMap<>( locales.length );
        
        for( final Locale locale : locales )
        {
            if( !Convert.isNullOrEmpty( locale.getVariant() ) ){
                continue;
            }
            final String la = locale.getLanguage();
            if( Convert.isNullOrEmpty( la ) ){
                continue;
            }
            localeMap.put( toLocaleKey( la, locale.getCountry() ), locale );
        }
        // Copying into a TreeMap keeps the final tables in key order; both are then wrapped as
        // unmodifiable.
        localeMap = new TreeMap<>( localeMap );
        LOCALES = Collections.unmodifiableMap( localeMap );
        
        final Set<String> zoneIds = ZoneId.getAvailableZoneIds();
        Map<String,ZoneId> zoneIdMap = new THashMap<>( zoneIds.size() );
        
        for( final String zoneId : zoneIds )
        {
            final ZoneId tz = ZoneId.of( zoneId );
            if( tz != null ){
                zoneIdMap.put( zoneId, tz );
            }
        }
        zoneIdMap = new TreeMap<>( zoneIdMap );
        TIMEZONES = Collections.unmodifiableMap( zoneIdMap );
    }
    
    /**
     * An empty or null country yields the language alone, matching how getLocale builds two-letter
     * codes.
     */
    private static String toLocaleKey( final String la, final String co ) {
        return Convert.isNullOrEmpty( co ) ? la : la + '-' + co;
    }
    
    private final PlatformDirectory _directory;
    
    private final ObjectNode _json;
    
    private final boolean _active;
    
    private String _principal;
    private String _surName;
    private String _givenName;
    private String _mail;
    
    private Locale _locale;
    private ZoneId _zoneId;
    
    private final long _lastModified;
    private final AtomicLong _expiryTime;
    
    public RemoteUser( 
            final PlatformDirectory directory, 
            final ObjectNode json,
            final long expiryTime 
    ){
        if( null == directory ){
            throw new NullPointerException( "directory" );
        }
        if( null == json ){
            throw new NullPointerException( "json" );
        }
        this._directory = directory;
        this._json = json;
        
        final JsonNode ndLastMod = json.get( ATTR_LASTMODIFIED );
        this._lastModified = ( ndLastMod != null && ndLastMod.isNumber() ) ?
                ndLastMod.asLong( 0L ) : 
                0L;
        // A non-positive expiry, such as 0, is replaced by the connector's default expiry.
        this._expiryTime = new AtomicLong( (expiryTime > 0L) ? 
                expiryTime : 
                ConnectorIO.defaultExpiryTime() ); 
        final JsonNode ndActive = json.get( ATTR_ACTIVE );
        // Missing means inactive; Jackson's asBoolean also treats the text "true" and non-zero
        // numbers as true.
        this._active = ( ndActive != null ) && ndActive.asBoolean( false );
        
        // Reading the principal here makes a record without one fail at construction with
        // DataFormatException, so hashCode and equals can rely on it.
        this.getPrincipal();
        assert(null != this._principal) : "uninitialized identity principal";
    }

    @Override
    public String toString()
    {
        // Any failure while getting the shared mapper or writing falls back to the default Object
        // text.
        try {
            final ObjectWriter writer = this._directory.getConnector().getPlatformService()
                    .getSharedJsonMapper().writerWithDefaultPrettyPrinter();
            return writer.writeValueAsString( this._json );
        }
        catch( final Exception e ){
            return super.toString();
        }
    }
    
    @Override
    public int hashCode() {
        return this._principal.hashCode();
    }
    
    @Override
    public boolean equals( final Object obj )
    {
        if( obj == this ){
            return true;
        }
        if( !(obj instanceof RemoteUser) ){
            return false;
        }
        final RemoteUser x = (RemoteUser)obj;
        // Two users are equal only when they share a principal and are served through equal
        // connectors; hashCode uses the principal alone, which stays consistent with this.
        return this.getClass().equals( x.getClass() )
                && this._principal.equals( x._principal )
                && this._directory.getConnector().equals( x._directory.getConnector() );
    }
    
    @Override
    public PlatformDirectory getDirectoryService() {
        return this._directory;
    }
    
    private String readAttribute( final String attributeName, final boolean required )
            throws DataFormatException {
        String value = null;
        final JsonNode ndPrincipal = this._json.get( attributeName );
        if( ndPrincipal != null ){
            value = ndPrincipal.asText();
        }
        // An empty string counts as absent; a JSON null value comes back from asText as the text
        // "null", which is not empty.
        if( Convert.isNullOrEmpty( value ) ){
            if( required ){
                throw new DataFormatException( 
                        String.format( "Undefined \"%s\" attribute.", attributeName ) );
            }
            return null;
        }
        return value;
    }
    
    @Override
    public String getPrincipal() throws DataFormatException
    {
        final String s;
        if( this._principal != null ){
            s = this._principal;
        }
        else {
            this._principal = s = this.readAttribute( ATTR_PRINCIPAL, true );
        }
        return s;
    }
    
    /**
     * Maps the literal text "null" to an empty string.
     * @param s
     * @return 
     */
    private String withoutLiteralNull( final String s ){
        return "null".equals( s ) ? "" : s;
    }
    
    @Override
    public String getSurName()
    {
        final String s;
        if( this._surName != null ){
            s = this._surName;
        }
        else {
            // For example a JSON null surname reads as "null" and is cached as "", while a missing
            // one reads as null, is not cached and is read again on the next call.
            this._surName = s = this.withoutLiteralNull(
                    this.readAttribute( ATTR_SURNAME, false ) );
        }
        return s;
    }
    
    @Override
    public String getGivenName()
    {
        final String s;
        if( this._givenName != null ){
            s = this._givenName;
        }
        else {
            this._givenName = s = this.withoutLiteralNull( 
                    this.readAttribute( ATTR_GIVENNAME, false ) );
        }
        return s;
    }
    
    @Override
    public String getMail()
    {
        final String s;
        if( this._mail != null ){
            s = this._mail;
        }
        else {
            this._mail = s = this.withoutLiteralNull(
                    this.readAttribute( ATTR_MAIL, false ) );
        }
        return s;
    }
    
    @Override
    public Locale getLocale()
    {
        Locale locale = this._locale;
        if( locale != null ){
            return locale;
        }
        // The locale is optional: a missing one takes the directory default below.
        final String value = this.readAttribute( ATTR_LOCALE, false );
        if( null != value )
        {
            String la = null;
            String co = null;
            // Only lengths 2 and 5 are parsed: "de" gives key "de", and "de-AT" or "de_AT" gives
            // "de-AT" because the separator at index 2 is skipped; any other length leaves the
            // language null and falls to the default.
            switch( value.length() )
            {
            case 2:
                la = value;
                break;
            case 5:
                la = value.substring( 0, 2 );
                co = value.substring( 3 );
                break;
            }
            if( la != null ){
                // The lookup is case-sensitive, so "DE-at" finds nothing and the directory default
                // is used.
                locale = LOCALES.get( toLocaleKey( la, co ) );
            }
        }
        if( null == locale ){
            locale = this._directory.getDefaultLocale();
        }
        // The resolved or default locale is cached, so later changes to the directory default do
        // not reach this user.
        this._locale = locale;
        return locale;
    }
    
    @Override
    public ZoneId getZoneId()
    {
        ZoneId tz = this._zoneId;
        if( tz != null ){
            return tz;
        }
        final String value = this.readAttribute( ATTR_TIMEZONE, false );
        if( null != value ){
            // Zone IDs must match a runtime ID exactly, such as "Europe/Paris"; unknown ones fall
            // back to the directory default, which is then cached like the locale.
            tz = TIMEZONES.get( value );
        }
        if( null == tz ){
            tz = this._directory.getDefaultTimeZone();
        }
        this._zoneId = tz;
        return tz;
    }
    
    @Override
    public long getLastModified() {
        return this._lastModified;
    }
    
    @Override
    public boolean isActive() {
        return this._active;
    }
    
    @Override
    public boolean isExpired() {
        // Expired only once the expiry time lies strictly before the current clock time in
        // milliseconds.
        return this._expiryTime.get() < System.currentTimeMillis();
    }
    
    @Override
    public long getExpiryTime() {
        return this._expiryTime.get();
    }
    
    @Override
    public void extendValidity( final INetworkResponse rs ) 
    {
        // A null response also fails both checks and is reported as "null".
        if( !(rs instanceof CachedResponse) && !(rs instanceof NetworkResponse) ){
            throw new IllegalArgumentException( Objects.toString( rs ) );
        }
        long newExpiryTime = rs.getExpires();
        // For example with a current expiry of 5000 and a response expiring at 3000, the expiry
        // becomes the default instead; a response expiring at 0 takes the same path but skips the
        // trace message.
        if( newExpiryTime < this._expiryTime.get() )
        {
            // an earlier expiry is not applied; fall back to the default validity:
            if( newExpiryTime != 0L ){
                final Logger log = this._directory.getConnector().getPlatformService().getLogger();
                if( log.isTraceEnabled() )
                {
                    log.trace( String.format( 
                            "Cannot extend user resource validity (for \"%s\") backwards to %tFT%<tT, applying default validity extension.", 
                            this._principal, newExpiryTime ) );
                }
            }
            newExpiryTime = ConnectorIO.defaultExpiryTime();
        }
        this._expiryTime.set( newExpiryTime );
    }
}
