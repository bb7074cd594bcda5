package vsh.system.locale;

import fr.alnetix.jalvelix.api.activation.IRankedService;
import fr.alnetix.jalvelix.api.auth.IAuthnService;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.locale.FormatType;
import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;
import fr.alnetix.jalvelix.api.themes.ITemplateDictionary;
import fr.alnetix.jalvelix.common.CommonIO;

import java.time.Clock;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.osgi.framework.Version;
import org.slf4j.Logger;

/**
 * IHttpTemplateFunction that returns a IDictionary related ITemplateDictionary
 * or a translated text; the locale is selected from:
 * <ul>
 * <li>The IUser locale get from the IHttpServiceCall authentication;
 * otherwise</li>
 * <li>The acceptable locales of the request headers; otherwise</li>
 * <li>The ITemplateDictionary locale (if given as argument) or
 * {@link Locale#ROOT}.</li>
 * </ul>
 * <p>
 * Function arguments:
 * <ul>
 * <li>Object[0]: the IDictionary identifier (IDictionary,
 * ITemplateDictionary, either the attachId (UUID) or the dictionary-name
 * (String))</li>
 * <li>Object[1]: the IDictionary key (String)</li>
 * <li>Object[n>=2]: values to format the IDictionary text</li>
 * </ul>
 */
final public class UDictFunction implements IHttpTemplateFunction
{
	public static final String DEFAULT_FUNCTION_NAME = "udict"; //$NON-NLS-1$

	final private LocaleServiceImpl _localeService;

	final private Supplier<List<IRankedService<IDictionary>>> _dictionaryProvider;

	/**
	 *
	 * @param localeService
	 *            The LocaleService instance.
	 * @param dictionaryProvider
	 *            A provider of IDictionary list, used to match the IDictionary
	 *            instance related to the call argument.
	 */
	UDictFunction( final LocaleServiceImpl localeService, final Supplier<List<IRankedService<IDictionary>>> dictionaryProvider ) {
		assert null != localeService : "localeService"; //$NON-NLS-1$
		assert null != dictionaryProvider : "dictionaryProvider"; //$NON-NLS-1$

		this._localeService = localeService;
		this._dictionaryProvider = dictionaryProvider;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString( ) {
		return String.format( "%s(dictionary:String|UUID|%s|%s[,key:String[,formattingParameters...]])", //$NON-NLS-1$
			DEFAULT_FUNCTION_NAME, IDictionary.class.getSimpleName( ),
			ITemplateDictionary.class.getSimpleName( ) );
	}

	@Override
	public String getName( final String forTemplateSystemName ) {
		return DEFAULT_FUNCTION_NAME;
	}

	@Override
	public Object execute( final IHttpServiceCall call, final List<?> arguments ) {
		assert call != null : "required call:IHttpServiceCall"; //$NON-NLS-1$
		assert arguments != null : "required arguments:List<?>"; //$NON-NLS-1$

		if ( arguments.isEmpty( ) ) {
			throw new IllegalArgumentException( DEFAULT_FUNCTION_NAME + "(): " + "function arguments must include (at least) the dictionary identifier." ); //$NON-NLS-1$ //$NON-NLS-2$
		}

		final int argCount = arguments.size( );
		final Logger log = this._localeService.getLogger( );

		IDictionary dict = null;
		Locale locale = null;
		String key = null;
		Object[] formatParameters = null;

		// Get the dictionary identifier (name/attachId) (dictionary argument may be a string/IDictionary/ITemplateDictionary).
		String dictName = null;
		UUID dictUuid = null;
		final Object firstArg = arguments.get( 0 );

		if ( firstArg instanceof UUID ) {
			dictUuid = ( UUID )firstArg;
		}
		else if ( firstArg instanceof String ) {
			final String firstString = ( String )firstArg;
			// The 36-character check runs before the regex. Any string in UUID form is taken as an
			// attachId, never as a name.
			if ( ( firstString.length( ) == 36 ) && CommonIO.UUID_STRING_PATTERN.matcher( firstString ).matches( ) ) {
				dictUuid = UUID.fromString( firstString );
			}
			else if ( firstString.length( ) > 0 ) {
				dictName = firstString;
			}
			else {
				throw new IllegalArgumentException( String.format( "%s(%s): first function argument must be dictionary name or attachId.", //$NON-NLS-1$
					DEFAULT_FUNCTION_NAME, arguments ) );
			}
		}
		else if ( firstArg instanceof IDictionary ) {
			dict = ( IDictionary )firstArg;
		}
		else if ( firstArg instanceof ITemplateDictionary ) {
			final ITemplateDictionary tplDict = ( ITemplateDictionary )firstArg;

			// The locale is required because line 748 may fall back to it.
			dict = Objects.requireNonNull( tplDict.getDictionaryInstance( ), "args[0].dictionaryInstance" ); //$NON-NLS-1$
			Objects.requireNonNull( tplDict.getDictionaryLocale( ), "args[0].dictionaryLocale" ); //$NON-NLS-1$
		}

		// Resolve the dictionary instance.
		if ( null == dict ) {
			// Sentinel so later calls on dict never see null. It is compared by identity.
			dict = NULL_DICTIONARY;

			// The first match in provider order wins.
			for ( final IRankedService<IDictionary> rsDict : this._dictionaryProvider.get( ) ) {
				final IDictionary svc = rsDict.getService( );

				if ( ( null != dictUuid ) && dictUuid.equals( svc.getAttachId( ) ) ) { // the dictionary resolved by the dictUuid?
					dict = svc;
					break;
				}
				if ( ( null != dictName ) && dictName.equals( svc.getDictionaryName( ) ) ) { // the dictionary resolved by the dictName?
					dict = svc;
					break;
				}
			}

			// No dictionary found for the argument?
			if ( dict == NULL_DICTIONARY ) {
				log.warn( String.format( "%s(%s): cannot select %s instance (\"%s\" unresolved).", DEFAULT_FUNCTION_NAME, arguments, IDictionary.class.getSimpleName( ), firstArg ) ); //$NON-NLS-1$
			}
		}

		// Get the key? (dictionary key may be null)
		if ( argCount > 1 ) {
			final Object secondArg = arguments.get( 1 );

			// The key is assigned inside the test; an empty string is rejected.
			if ( ( secondArg instanceof String ) && !( ( key = ( String )secondArg ).isEmpty( ) ) ) {
				// OK
			}
			else {
				throw new IllegalArgumentException( String.format( "%s(%s): second function argument must be dictionary translation key.", DEFAULT_FUNCTION_NAME, //$NON-NLS-1$
					arguments ) );
			}
		}

		// Get the formatParameters?
		if ( argCount > 2 ) {
			// NULL_DICTIONARY has no FormatType. For it, extra values only log a warning and
			// formatParameters stays null.
			if ( dict.getFormatType( ) != null ) {
				// With 5 arguments, indices 2 to 4 give 3 format values.
				formatParameters = arguments.subList( 2, argCount ).toArray( new Object[ argCount - 2 ] );
			}
			else if ( dict != NULL_DICTIONARY ) {
				throw new IllegalArgumentException( String.format( "%s(%s): cannot process formatting parameters, the \"%s\" dictionary was created with no %s.", //$NON-NLS-1$
					DEFAULT_FUNCTION_NAME, arguments, dict.getDictionaryName( ), FormatType.class.getSimpleName( ) ) );
			}
			else {
				log.warn( String.format( "%s(%s): cannot process formatting parameters for %s (\"%s\" unresolved).", DEFAULT_FUNCTION_NAME, arguments, //$NON-NLS-1$
					dict.getDictionaryName( ), firstArg ) );
			}
		}

		// Get the desired locale get from IUser instance (of IAuthnService)?
		if ( locale == null ) {
			// Stops at the first authenticated user, even when that user's locale is null; the
			// header lookup then applies.
			authnLoop: for ( final IAuthnService authn : call.getAuthnServices( ) ) {
				final ITicket ticket = authn.getTicketFor( call );
				if ( ticket == null ) {
					continue;
				}

				final IUser user = ticket.getAuthenticatedUser( );
				if ( user != null ) {
					locale = user.getLocale( );
					break authnLoop;
				}
			}
		}

		// Get the desired locale get from request headers?
		if ( locale == null ) {
			final List<Locale> acceptableLocales = call.getRequestHeaders( ).getAcceptableLocales( );

			if ( !acceptableLocales.isEmpty( ) ) {
				// With a key, each acceptable locale is tried in order against the locales holding
				// that key, stopping at the first match. Otherwise the top-priority header locale
				// is used as is.
				final Set<Locale> keyLocales = ( key != null ) ? dict.getTextLocales( key ) : null;

				if ( ( keyLocales != null ) && !keyLocales.isEmpty( ) ) {
					for ( Iterator<Locale> it = acceptableLocales.iterator( ); ( null == locale ) && it.hasNext( ); ) {
						final Locale rqLocale = it.next( );
						locale = this._localeService.negotiateLocale( rqLocale, keyLocales, /*onlyTrueLanguageMatch*/false );
					}
				}
				else {
					locale = acceptableLocales.get( /*the highest priority*/0 );
				}
			}
		}

		if ( locale == null ) {
			if ( log.isDebugEnabled( ) ) {
				// Logged only when debug is enabled.
				log.warn( String.format( "%s(%s): cannot select locale (not enough information in request).", DEFAULT_FUNCTION_NAME, arguments ) );
			}

			locale = firstArg instanceof ITemplateDictionary ? ( ( ITemplateDictionary )firstArg ).getDictionaryLocale( ) : /*fallback:*/Locale.ROOT;
		}

		// Get the ITemplateDictionary or ITranslated?
		return argCount == 1 ?
				firstArg instanceof ITemplateDictionary ? firstArg : this._localeService.toTemplateDictionary( dict, locale ) :
				this._localeService.getText( locale, dict, key, formatParameters );
	}

	/**
	 * Placeholder dictionary used when no dictionary instance is resolved.
	 */
	static final IDictionary NULL_DICTIONARY = new IDictionary( ) {
		private final UUID _attachId = new UUID( -6184429201797263978L, -6952968328845153525L );
		private final long _lastModified = Clock.systemUTC( ).millis( );

		@Override
		public String getDictionaryName( ) {
			return "NULL_DICTIONARY";
		}

		@Override
		public Set<String> getDictionaryKeys( ) {
			return Collections.emptySet( );
		}

		@Override
		public FormatType getFormatType( ) {
			return null;
		}

		@Override
		public Set<Locale> getTextLocales( final String key ) {
			return Collections.emptySet( );
		}

		@Override
		public Set<Locale> getTextLocales( ) {
			return Collections.emptySet( );
		}

		@Override
		public String getLocalText( final Locale locale, final String key ) {
			return null;
		}

		@Override
		public UUID getAttachId( ) {
			return this._attachId;
		}

		@Override
		public Version getAttachVersion( ) {
			return null;
		}

		@Override
		public long getLastModified( ) {
			return this._lastModified;
		}
	};
}
