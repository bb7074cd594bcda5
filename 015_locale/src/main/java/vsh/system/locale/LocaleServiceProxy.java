/*
 * A per-bundle ILocaleService that forwards text lookup and locale negotiation to a shared
 * LocaleServiceImpl and owns the dictionaries its bundle loads. getDictionary caches each
 * dictionary by name under a lock on _dictionaries. It builds XmlProperties dictionaries from the
 * bundle's locale/dict/ entries and registers each one as an IDictionary service, keeping the
 * registration in _dictSvcRegMap. dispose marks the proxy disposed, notifies the impl and
 * unregisters every stored registration. Updates and deletions of override files are routed by
 * file name to the cached dictionary of that name.
 */
package vsh.system.locale;

import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.locale.DictionaryType;
import fr.alnetix.jalvelix.api.locale.FormatType;
import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.locale.ILocaleService;
import fr.alnetix.jalvelix.api.locale.ILocalized;
import fr.alnetix.jalvelix.api.locale.ITranslated;
import fr.alnetix.jalvelix.api.themes.ITemplateDictionary;
import fr.alnetix.jalvelix.common.CommonServices;

import gnu.trove.map.TMap;
import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TObjectLongHashMap;

import java.beans.Introspector;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.slf4j.Logger;

final public class LocaleServiceProxy implements ILocaleService {
	final private LocaleServiceImpl _impl;

	/**
	 * Held weakly so the proxy does not keep the Bundle reachable; getBundle can therefore return
	 * null once the bundle object has been garbage collected.
	 */
	final private WeakReference<Bundle> _bundle;

	final private IServiceContext _serviceContext;

	/**
	 * Dictionary by name.
	 */
	final private TMap<String, AbstractBundleDictionary> _dictionaries;

	/**
	 * Dictionary service registration by dictionary name.
	 */
	final private Map<String, ServiceRegistration<IDictionary>> _dictSvcRegMap;

	/**
	 * Optional path to dictionaries overriding source files.
	 */
	final private Path _dictOverridePath;

	/**
	 * Volatile because getDictionary and the file handlers read it without holding a lock; it only
	 * ever goes from false to true.
	 */
	private volatile boolean _disposed;

	/**
	 * Constructor.
	 * 
	 * @param impl
	 * @param serviceContext
	 * @param bundle
	 */
	LocaleServiceProxy( final LocaleServiceImpl impl, final Bundle bundle, final IServiceContext serviceContext ) {
		_impl = impl;
		_bundle = new WeakReference<>( bundle );
		_serviceContext = serviceContext;
		_dictionaries = new THashMap<>( 4 ); // Dictionaries (if any) are unlikely to be many.
		_dictSvcRegMap = new ConcurrentHashMap<>( 4, 0.75f, 4 ); // We expect few dictionaries in a bundle.
		_dictOverridePath = impl.getDictOverridePath( bundle );
		_disposed = false;

		// Registers with the impl only after every field has been assigned.
		impl.proxyCreated( this );
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString( ) {
		// Reading the bundle's name or version may throw, in which case the default Object form is
		// returned instead.
		try {
			final Bundle b = getBundle( );
			final Version v = b != null ? b.getVersion( ) : null;

			return String.format( "proxy:(for:%s; version=%s):%s", b != null ? b.getSymbolicName( ) : null, v, _impl );
		}
		catch ( final RuntimeException e ) {
			return super.toString( );
		}
	}

	void dispose( ) {
		// A second call returns at once, so the impl is notified and registrations are released
		// only on the first call.
		if ( _disposed ) {
			return;
		}
		_disposed = true;

		/*
		 * Unregister this._dictSvcRegMap services.
		 */
		_impl.proxyDisposed( this );

		final Logger log = getLogger( );
		final boolean debug = log.isDebugEnabled( );

		// The outer loop repeats until the map is empty because getDictionary may store a
		// registration during a pass, and a ConcurrentHashMap iterator is not guaranteed to see
		// entries added while it runs.
		while ( !_dictSvcRegMap.isEmpty( ) ) {
			for ( Iterator<String> it = _dictSvcRegMap.keySet( ).iterator( ); it.hasNext( ); ) {
				final String dictionaryName = it.next( );
				if ( debug ) {
					try {
						log.debug( "Unregistering {} \"{}\" (for bundle \"{}\").", IDictionary.class.getSimpleName( ), dictionaryName,
							getBundle( ).getSymbolicName( ) );
					}
					catch ( final RuntimeException e ) {
						// log bundle may fail
					}
				}

				// The service is unregistered first, then the iterator's remove deletes that key
				// from the backing map.
				_serviceContext.unregister( _dictSvcRegMap.get( dictionaryName ) );
				it.remove( );
			}
		}
	}

	Logger getLogger( ) {
		return _impl.getLogger( );
	}

	public ITemplateDictionary toTemplateDictionary( final IDictionary dictionary, final Locale locale ) {
		return _impl.toTemplateDictionary( dictionary, locale );
	}

	/**
	 * Copies the values under the lock so callers get a snapshot they can iterate without holding
	 * it.
	 */
	List<IDictionary> dictionaries( ) {
		synchronized ( _dictionaries ) {
			return new ArrayList<IDictionary>( _dictionaries.values( ) );
		}
	}

	@Override
	public IDictionary getDictionary( final String dictionaryName, final DictionaryType dictionaryType, final FormatType formatType ) throws NullPointerException,
		IllegalArgumentException, IOException {

		// Once disposed, this returns null instead of throwing. A cached name is returned as is,
		// with no new registration, but only if both types match. For example, a first call
		// ("labels", XmlProperties, null) followed by ("labels", XmlProperties, some FormatType)
		// throws IllegalArgumentException, since Objects.equals treats null as its own value.
		if ( _disposed ) {
			return null;
		}

		Objects.requireNonNull( dictionaryName, "dictionaryName" ); //$NON-NLS-1$
		Objects.requireNonNull( dictionaryType, "dictionaryType" ); //$NON-NLS-1$

		final IDictionary rs;
		AbstractBundleDictionary dict;
		// The lock is held across loading, so two threads asking for the same new name build and
		// cache only one instance; bundle file I/O happens while it is held.
		synchronized ( _dictionaries ) {
			dict = _dictionaries.get( dictionaryName );
			if ( dict != null ) {
				if ( !Objects.equals( dict.getDictionaryType( ), dictionaryType ) ) {
					throw new IllegalArgumentException( String.format( "Cannot get %1$s \"%2$s\" using %3$s.%4$s; already using %3$s.%5$s", //$NON-NLS-1$
						IDictionary.class.getSimpleName( ), dictionaryName, DictionaryType.class.getSimpleName( ), dictionaryType, dict.getDictionaryType( ) ) );
				}
				if ( !Objects.equals( dict.getFormatType( ), formatType ) ) {
					throw new IllegalArgumentException( String.format( "Cannot get %1$s \"%2$s\" using %3$s.%4$s; already using %3$s.%5$s", //$NON-NLS-1$
						IDictionary.class.getSimpleName( ), dictionaryName, FormatType.class.getSimpleName( ), formatType, dict.getFormatType( ) ) );
				}
				return dict;
			}
			else {
				// The name is validated only when the dictionary is first created, not on cache
				// hits.
				AbstractBundleDictionary.requireValidDictionaryName( dictionaryName );

				// XmlProperties is the only supported type; any other type throws before anything
				// is cached.
				switch ( dictionaryType ) {
					case XmlProperties:
						dict = createXmlPropertiesDictionary( dictionaryName, formatType );
						assert null != dict : IDictionary.class.getSimpleName( );
						_dictionaries.put( dictionaryName, dict );
					break;
					default:
						throw new UnsupportedOperationException( String.format( "Not implemented for %s.%s", DictionaryType.class.getSimpleName( ), dictionaryType ) );
				}
				rs = dict;
			}
		}

		final Logger log = getLogger( );

		// Registration happens outside the lock. If it fails, the error is logged and the
		// dictionary stays cached and is still returned, but it has no service registration.
		if ( !_disposed ) {
			try {
				// A collected bundle raises NullPointerException here, which the RuntimeException
				// handler below logs.
				final Bundle bundle = Objects.requireNonNull( getBundle( ), "bundle" ); //$NON-NLS-1$

				final Dictionary<String, Object> properties = CommonServices.createServiceProperties( 0 );
				properties.put( "name", dictionaryName );
				// For example, bundle symbolic name "app.ui" with dictionary "labels" gives
				// "app.ui.labels".
				properties.put( "qname", bundle.getSymbolicName( ) + '.' + dictionaryName );
				// The key is the decapitalized simple class name, "dictionaryType"; the FormatType
				// property below becomes "formatType" and is omitted when the format type is null.
				properties.put( Introspector.decapitalize( DictionaryType.class.getSimpleName( ) ), dictionaryType.toString( ) );
				if ( formatType != null ) {
					properties.put( Introspector.decapitalize( FormatType.class.getSimpleName( ) ), formatType.toString( ) );
				}

				final ServiceRegistration<IDictionary> sr = bundle.getBundleContext( ).registerService( IDictionary.class, rs, properties );
				_dictSvcRegMap.put( dictionaryName, sr );
				// dispose may have emptied the map before this registration was stored.
				if ( _disposed && _dictSvcRegMap.remove( dictionaryName, sr ) ) {
					// remove(key, value) succeeds only if the entry still holds this exact
					// registration, and only then is it unregistered here.
					_serviceContext.unregister( sr );
				}

				if ( log.isDebugEnabled( ) ) {
					log.debug( "Registered {} \"{}\" (for bundle \"{}\").", IDictionary.class.getSimpleName( ), dictionaryName, bundle.getSymbolicName( ) );
				}
			}
			catch ( final RuntimeException e ) {
				log.error( "Failed to register {} \"{}\".", IDictionary.class.getSimpleName( ), dictionaryName, e );
			}
		}

		return rs;
	}

	/**
	 * Scans locale/dict/ without recursion. It maps each file matching the dictionary-file pattern
	 * with this name to a Locale built from its language and country groups. The first matching
	 * attach-id file with a valid first line supplies the attachId, and without one the impl
	 * assigns it. Each dictionary file is then read fully, and any read failure is logged and
	 * rethrown, so no partial dictionary is returned.
	 */
	private XmlPropertiesDictionary createXmlPropertiesDictionary( final String dictionaryName, final FormatType formatType ) throws NullPointerException,
		IllegalArgumentException, IOException {

		final Bundle bundle = getBundle( );
		final Logger log = getLogger( );

		// Collect the list of dictionary files.
		UUID attachId = null; // The attachId of the dictionary.
		final Map<URL, Locale> dictEntries = new THashMap<>( _impl.getLocaleCacheSize( ) ); // <URL of dictionary entry, Locale of dictionary entry>

		// Traverse: locale/dict/*
		for ( Enumeration<?> entryPaths = bundle.findEntries( "locale/dict/", null, false ); ( null != entryPaths ) &&
			entryPaths.hasMoreElements( ); ) {
			final URL entry = ( URL )entryPaths.nextElement( );
			final String path = entry.toString( );
			final char lastChar = path.charAt( path.length( ) - 1 );

			// Directory entries end with '/', so only file entries reach the pattern checks.
			if ( '/' == lastChar ) { // SKIP: Entry is a sub-dir
				continue;
			}

			// Keeps only the last path segment, so the patterns see a bare file name.
			final String file = path.substring( path.lastIndexOf( '/' ) + 1 );
			Matcher matcher = XmlPropertiesDictionary.DICT_ENTRY_DICT_FILE.matcher( file );

			if ( matcher.matches( ) ) {
				if ( !dictionaryName.equals( matcher.group( 1 ) ) ) {
					continue; // SKIP: Dict name does not match
				}

				final String language = matcher.group( 2 );
				final String country = matcher.group( 3 );
				final Locale locale = _impl.getCachedLocale( language, country );
				dictEntries.put( entry, locale );

				continue;
			}

			// Once an attachId is set, later non-dictionary files are not examined; an empty
			// attach-id file leaves it null, so a later matching one can still supply it.
			if ( attachId != null ) {
				continue; // SKIP: AttachId already read and validated previously
			}

			matcher = XmlPropertiesDictionary.DICT_ENTRY_ATTACH_ID.matcher( file );
			if ( matcher.matches( ) && dictionaryName.equals( matcher.group( 1 ) ) ) {
				String fileFirstLine = null;

				/*
				 * Get the attachId.
				 */
				try ( final Scanner scanner = new Scanner( entry.openStream( ) ) ) {
					if ( scanner.hasNextLine( ) ) {
						fileFirstLine = scanner.nextLine( ).trim( );
					}
					else {
						log.warn( "No content: {}", entry );
					}
				}
				catch ( final IOException e ) {
					log.error( "Failed to read: {} due to {}", entry, Objects.toString( e ) );
					// An unreadable attach-id file aborts the whole creation.
					throw e;
				}

				/*
				 * Load the attach id.
				 */
				if ( fileFirstLine != null ) {
					try {
						// The first line, trimmed, must parse as a UUID; otherwise
						// IllegalArgumentException names the entry and the offending line.
						attachId = UUID.fromString( fileFirstLine );
					}
					catch ( final RuntimeException e ) {
						throw new IllegalArgumentException(
							String.format( "Dictionary invalid: \"%1s\" (for bundle \"%2$s\"); bad entry (\"%3$s\"): \"%4$s\".", //$NON-NLS-1$
								dictionaryName, bundle.getSymbolicName( ), entry, fileFirstLine ) );
					}
				}
			}
		}

		// An attach-id file alone is not enough; at least one dictionary file for this name must
		// exist.
		if ( dictEntries.isEmpty( ) ) {
			throw new IllegalArgumentException( String.format( "Dictionary not found: \"%1$s\" (for bundle \"%2$s\").", dictionaryName, bundle.getSymbolicName( ) ) ); //$NON-NLS-1$
		}

		/*
		 * We don't have an explicit attachId, assign new.
		 */
		if ( attachId == null ) {
			attachId = _impl.getDictionaryAttachId( bundle, dictionaryName );
			if ( log.isDebugEnabled( ) ) {
				log.debug( "{} \"{}\" (for bundle \"{}\") assigned attachId: {}", IDictionary.class.getSimpleName( ), dictionaryName, bundle.getSymbolicName( ),
					attachId );
			}
		}

		/*
		 * Read dictionary entries.
		 */
		final int capacity = dictEntries.size( );
		// All three maps are keyed by Locale. If two entries resolve to the same locale, the entry
		// iterated last replaces the earlier values.
		final Map<Locale, Map<String, String>> localizedMaps = new THashMap<>( capacity );
		final TObjectLongMap<Locale> fileSizes = new TObjectLongHashMap<>( capacity );
		final TObjectLongMap<Locale> checksums = new TObjectLongHashMap<>( capacity );

		for ( URL entry : dictEntries.keySet( ) ) {
			final Locale locale = dictEntries.get( entry );

			try ( final InputStream stream = entry.openStream( ) ) {

				// The size, checksum and parsed properties all come from the same buffered read of
				// the stream.
				final FileBuffer buffer = new FileBuffer( stream );

				localizedMaps.put( locale, buffer.readXmlProperties( ) );
				fileSizes.put( locale, buffer.getFileSize( ) );
				checksums.put( locale, buffer.getChecksum( ) );
			}
			catch ( final IOException | RuntimeException e ) {
				log.error( "Failed to read: {} due to {}", entry, Objects.toString( e ) );
				// try-with-resources closes the stream before the failure is logged and rethrown.
				throw e;
			}
		}

		return new XmlPropertiesDictionary( this, attachId, dictionaryName, formatType, localizedMaps, fileSizes, checksums );
	}

	/**
	 * Handles an updated overriding dictionary file.
	 *
	 * @param dictFile
	 */
	void dictionaryFileUpdated( final Path dictFile ) {
		// The file name is parsed with the same pattern used for bundle entries, and non-matching
		// names are ignored. If no dictionary of that name has been loaded yet, nothing happens.
		// The reload runs under the _dictionaries lock, so getDictionary waits for it, and an
		// IOException is only logged.
		if ( _disposed ) {
			return;
		}

		// -- Get fileLocale URL <- getCachedLocale(dfLanguage,dfCountry)
		final String fileName = dictFile.getFileName( ).toString( );
		final Matcher matcher = XmlPropertiesDictionary.DICT_ENTRY_DICT_FILE.matcher( fileName );

		if ( !matcher.matches( ) ) {
			return;
		}

		final String dictName = matcher.group( 1 );
		final Locale fileLocale = _impl.getCachedLocale( matcher.group( 2 ), matcher.group( 3 ) );

		synchronized ( _dictionaries ) {
			AbstractBundleDictionary dictionary = _dictionaries.get( dictName );

			if ( dictionary != null ) {
				assert dictionary instanceof XmlPropertiesDictionary;

				try {
					dictionary.dictionaryFileUpdated( fileLocale, fileName );
				}
				catch ( final IOException e ) {
					getLogger( ).error( "Failed to handle updated overriding dictionary.", e );
					return;
				}
			}
		}
	}

	/**
	 * Handles a deleted overriding dictionary file.
	 *
	 * @param dictFile
	 */
	void dictionaryFileDeleted( final Path dictFile ) {
		// Mirrors dictionaryFileUpdated for a deleted file, including the lock, the ignored
		// non-matching names and the error that is only logged.
		if ( _disposed ) {
			return;
		}

		// -- Get fileLocale URL <- getCachedLocale(dfLanguage,dfCountry)
		final String fileName = dictFile.getFileName( ).toString( );
		final Matcher matcher = XmlPropertiesDictionary.DICT_ENTRY_DICT_FILE.matcher( fileName );

		if ( !matcher.matches( ) ) {
			return;
		}

		final String dictName = matcher.group( 1 );
		final Locale fileLocale = _impl.getCachedLocale( matcher.group( 2 ), matcher.group( 3 ) );

		synchronized ( _dictionaries ) {
			AbstractBundleDictionary dictionary = _dictionaries.get( dictName );

			if ( dictionary != null ) {
				assert dictionary instanceof XmlPropertiesDictionary;

				try {
					dictionary.dictionaryFileDeleted( fileLocale, fileName );
				}
				catch ( final IOException e ) {
					getLogger( ).error( "Failed to handle deleted overriding dictionary.", e );
					return;
				}
			}
		}
	}

	Path getDictOverridePath( ) {
		return _dictOverridePath;
	}

	/**
	 * @see LocaleServiceImpl#getCachedLocale(String, String)
	 */
	Locale getCachedLocale( final String language, final String country ) {
		return _impl.getCachedLocale( language, country );
	}

	@Override
	public Locale negotiateLocale( final Locale desiredLocale, final Collection<Locale> availableLocales ) {
		// Passes true for the flag that UDictFunction labels onlyTrueLanguageMatch; UDictFunction
		// itself passes false.
		return _impl.negotiateLocale( desiredLocale, availableLocales, true );
	}

	@Override
	public String getText( final Locale desiredLocale, final ITranslated translatedObject ) {
		return _impl.getText( desiredLocale, translatedObject );
	}

	@Override
	public String getText( final ILocalized localizedObject, final ITranslated translatedObject ) {
		return _impl.getText( localizedObject, translatedObject );
	}

	@Override
	public String getText( final Locale desiredLocale, final IDictionary dictionary, final String key, final Object... args ) {
		return _impl.getText( desiredLocale, dictionary, key, args );
	}

	@Override
	public String getText( final ILocalized localizedObject, final IDictionary dictionary, final String key, final Object... args ) {
		return _impl.getText( localizedObject, dictionary, key, args );
	}

	/**
	 * Returns null after the weakly held bundle has been collected.
	 */
	Bundle getBundle( ) {
		return _bundle.get( );
	}
}
