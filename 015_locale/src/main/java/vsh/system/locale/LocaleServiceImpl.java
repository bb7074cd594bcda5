/*
 * Resolves localized text from translated objects and dictionaries, negotiating a best-matching
 * locale when the exact one has no text, and formats dictionary text with String.format or
 * MessageFormat. Proxies are held in a set guarded by its own monitor. Adding or removing a proxy
 * recomputes the bundle symbolic names in use and starts or stops a host file watcher on a
 * matching subdirectory under the assets "locale/dict" directory. Each watcher forwards events on
 * dictionary-named files to the current proxies of its bundle. The service also keeps a persistent
 * store of attach UUIDs per bundle and dictionary, and a cache of Locale instances keyed by code.
 */
package vsh.system.locale;

import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.config.IConfigStore;
import fr.alnetix.jalvelix.api.locale.DictionaryType;
import fr.alnetix.jalvelix.api.locale.FormatType;
import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.locale.ILocaleService;
import fr.alnetix.jalvelix.api.locale.ILocalized;
import fr.alnetix.jalvelix.api.locale.ITranslated;
import fr.alnetix.jalvelix.api.themes.ITemplateDictionary;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Bundle;
import org.slf4j.Logger;

import jalvelix.host.HostFileEvent;
import jalvelix.host.HostFileEventListener;
import jalvelix.host.IHostConnector;
import jalvelix.host.IHostFileWatcher;

public final class LocaleServiceImpl implements ILocaleService {

	/**
	 * Accepts two lowercase letters, optionally followed by an underscore and two uppercase
	 * letters, such as "fr" or "fr_FR"; getCachedLocale uses it to reject codes such as "FR" or
	 * "fr_fr" without caching them.
	 */
	public final static Pattern LOCALE_PATTERN = Pattern.compile( "^([a-z]{2})(?:_([A-Z]{2}))?$" );
	public final static String CONFIG_DICTIONARY = "dictionary";

    static final String EN = Locale.ENGLISH.getLanguage();
    static final String FR = Locale.FRENCH.getLanguage();

	/**
	 * Orders locales by their toString form, with nulls last, so "en" < "en_GB" < "fr"; a
	 * country-less locale therefore sorts before the country variants of its language.
	 */
	final static Comparator<Locale> LOCALE_COMPARATOR = (o1, o2) -> {
		if(Objects.equals(o1, o2)) {
			return 0; }
		else if(o1 == null) {
			return +1; }
		else if(o2 == null) {
			return -1; }
		else {
			return o1.toString().compareTo(o2.toString()); }};

	private final IServiceContext _serviceContext;
	private final IConfigStore _configDictionary;
	private final IHostConnector _hostConnector;
	private final Path _dictOverrideBundlePath;
	/**
	 * Guarded by synchronizing on the set itself; that lock also covers _proxyWatchers, which is
	 * only changed inside updateOverridingDictionaryWatchers while it is held.
	 */
	private final Set<LocaleServiceProxy> _proxies;
	/**
	 * Keyed by bundle symbolic name, so all proxies of one bundle share a single watcher.
	 */
	private final Map<String,IHostFileWatcher> _proxyWatchers;
	/**
	 * Keyed by "ll" or "ll_CC" codes, matching Locale.toString for these locales.
	 */
	private final ConcurrentMap<String, Locale> _localeCache;
	/**
	 * Volatile so a dispose on one thread is seen by proxyCreated, which re-checks it inside the
	 * _proxies lock.
	 */
	private volatile boolean _disposed;

    LocaleServiceImpl( IServiceContext serviceContext ) {
		_serviceContext = Objects.requireNonNull( serviceContext, "serviceContext" );
		_disposed = false;
        _configDictionary = serviceContext.getConfigStore( CONFIG_DICTIONARY );
        // Auto-store makes each UUID stored by getDictionaryAttachId persist without an explicit
        // save.
        _configDictionary.setAutoStoreEnabled( true );
		_hostConnector = serviceContext.getService(
				serviceContext.getDeclaredService( IHostConnector.class ) );

		final Logger log = this.getLogger();
		// Duplicates found at construction are only logged; the same check throws later from
		// getDictionaryAttachId.
		try {
			this.checkDictionaryAttachIds(); }
		catch(final IllegalStateException e) {
			log.warn( e.getMessage() ); }

		Map<String, Locale> initialLocaleCache;
		// Seeds the cache with five common locales under their toString keys: "en", "fr", "fr_FR",
		// "en_GB" and "en_US".
		initialLocaleCache = new THashMap<>(5);
		for(final Locale locale : Arrays.asList(
				Locale.ENGLISH, Locale.FRENCH, Locale.FRANCE, Locale.UK, Locale.US)) {
			initialLocaleCache.put( locale.toString(), locale ); }
        _localeCache = new ConcurrentHashMap<>( 8, 0.75f, 4 );
        _localeCache.putAll( initialLocaleCache );

		final IConfigService configService;
		configService = Objects.requireNonNull(serviceContext.getService(IConfigService.class));
		Path dictOverrideBundlePath;
		dictOverrideBundlePath = Paths.get(configService.getAssetsPath());
		// The split yields "locale" and "dict", since trailing empty strings are dropped, giving
		// the path assets/locale/dict.
		for(final String dir : "locale/dict/".split("/")) {
			dictOverrideBundlePath = dictOverrideBundlePath.resolve(dir); }
		_dictOverrideBundlePath = dictOverrideBundlePath;
		// Only logs hints on how to enable overrides; nothing is created here.
		if(log.isDebugEnabled()) {
			if(Files.isDirectory(dictOverrideBundlePath)) {
				log.debug("Create subdirectories of \"{}\", with names matching target \"{}\" headers, " +
							"containing dictionary patch files, to override embedded dictionaries; " +
							"patch file naming must match embedded naming.",
						Paths.get(configService.getHomePath()).relativize(dictOverrideBundlePath),
						"Bundle-SymbolicName"); }
			else {
				log.debug("Create the \"{}\" directory (and restart the \"{}\" bundle) to " +
							"enable overriding of embedded dictionaries, if required.",
						Paths.get(configService.getHomePath()).relativize(dictOverrideBundlePath),
						serviceContext.getBundleContext().getBundle().getSymbolicName()); }}

		_proxies = new THashSet<>();
		_proxyWatchers = new THashMap<>();}

	@Override
	public String toString() {
		try {
			final Bundle b = _serviceContext.getBundleContext().getBundle();
			return String.format("%s[%s; version=%s]", ILocaleService.class.getSimpleName(),
					b.getSymbolicName(), b.getVersion()); }
		catch(final RuntimeException e) {
			return super.toString(); }}

	Logger getLogger() {
		return _serviceContext.getSystemLogger(); }
	
	/**
	 * Repeated calls do nothing. Clearing the proxies before the update leaves no symbolic names
	 * in use, so the clean-up pass stops and removes every watcher it can; later proxyCreated
	 * calls are ignored.
	 */
	void dispose() {
		if(_disposed) {
			return; }
		_disposed = true;
		
		synchronized(_proxies) {
			_proxies.clear();
			updateOverridingDictionaryWatchers(); }}


	/**
	 * Returns a snapshot copied under the lock, so callers can iterate while proxies are added or
	 * removed.
	 */
	List<LocaleServiceProxy> proxies() {
		final ArrayList list;
		synchronized(_proxies) {
			list = new ArrayList<>(_proxies); }
		return list; }

	int getLocaleCacheSize() {
		return _localeCache.size(); }

	/**
	 * Language must have two characters; an empty country counts as none. ("de","") uses code
	 * "de"; ("de","CH") builds "de_CH", which is not seeded, matches the pattern, and is cached;
	 * ("DE",null) fails the pattern and returns null uncached.
	 */
	Locale getCachedLocale( String language, String country ) {
		Objects.requireNonNull( language, "language" );
		if( language.length() != 2 ) {
			throw new IllegalArgumentException( "Invalid \"language\" code: " + language ); }
		if( country != null && country.length() != 2 ) {
			if( country.length() > 0 ) {
				throw new IllegalArgumentException( "Invalid \"country\" code: " + country ); }
			country = null; }
		String code = country != null ? (language + '_' + country) : language;
		final Locale locale = _localeCache.get( code );
		if( locale != null ) {
			return locale; }
		final Matcher matcher = LOCALE_PATTERN.matcher( code );
		if( ! matcher.matches() ) {
			return null; }
		final Locale locale2 = new Locale( language, country != null ? country : "" );
		// If another thread cached the code first, this call still returns its own equal instance
		// rather than the stored one.
		_localeCache.putIfAbsent( code, locale2 );
		return locale2; }

    /**
     * Scans every stored value and throws on the first UUID string seen twice; null values are
     * skipped, and an empty store returns at once.
     */
    private void checkDictionaryAttachIds() throws IllegalStateException {
		final int count;
        count = _configDictionary.getPropertyCount();
		if(count == 0) {
			return; }
		final Set<String> set;
		set = new THashSet<>(count);
		for(final String key : _configDictionary) {
			final String value = _configDictionary.getString(key);
			if(value == null) {
				continue; }
			if(set.contains(value)) {
				throw new IllegalStateException(String.format(
						"%s auto-attachId repository corrupted (contains duplicate UUIDs): %s_%s.xml",
						IDictionary.class.getSimpleName(),
                        _serviceContext.getBundleContext().getBundle().getSymbolicName(), CONFIG_DICTIONARY)); }
			set.add(value); }}

	/**
	 * Returns the attach id stored for the bundle symbolic name and dictionary name
	 * (keyed as "symbolicName::dictionaryName"), generating and storing a new one if none exists yet.
	 *
	 * @param bundle Not {@code null}.
	 * @param dictionaryName dictionary name, not {@code null}.
	 * @return the stored or newly generated {@code UUID}, never {@code null}.
	 */
	UUID getDictionaryAttachId( Bundle bundle, String dictionaryName ) {
        // Run on each call, so a corrupted store makes this method throw IllegalStateException.
        checkDictionaryAttachIds();

		final String bsn = bundle.getSymbolicName() ;
		// For bundle "my.bundle" and dictionary "messages" the key is "my.bundle::messages"; the
		// capacity counts the two colons.
		final String key = new StringBuilder(2 + bsn.length() + dictionaryName.length()).
				append(bsn).append(':').append(':').append(dictionaryName).toString();
		UUID attachId;
		// Locking the store makes two concurrent first calls for the same key share one UUID
		// instead of each storing its own.
		synchronized(_configDictionary) {
			if((attachId = _configDictionary.getUuid(key)) == null) {
				attachId = UUID.randomUUID();
				_configDictionary.setUuid(key, attachId); }}
		return attachId; }

	/**
	 * A null bundle is skipped even when assertions are off. The disposed check sits inside the
	 * lock, so no proxy can be added after dispose has cleared the set; duplicates return before
	 * the watcher update.
	 */
	void proxyCreated( LocaleServiceProxy proxy ) {
		final Bundle bundle = proxy.getBundle();
		assert bundle != null : "bundle != null";
		if( bundle == null ) {
			return; }

		synchronized(_proxies) {
			if( _disposed ) {
				return; }
			if( _proxies.contains(proxy) ) {
				return; }
			_proxies.add(proxy);
			updateOverridingDictionaryWatchers(); }}

	/**
	 * Removal and watcher update also run after dispose; the removed proxy's bundle keeps its
	 * watcher if another proxy of the same bundle remains.
	 */
	void proxyDisposed( LocaleServiceProxy proxy ) {
		final Bundle bundle = proxy.getBundle();
		assert bundle != null : "bundle != null";
		if( bundle == null ) {
			return; }

		synchronized(_proxies) {
			_proxies.remove(proxy);
			updateOverridingDictionaryWatchers(); }}
	
	/**
	 * Reconciles watchers with the current proxies: it starts any missing watcher, then stops
	 * those no longer needed. Callers already hold the _proxies lock, which is reentrant.
	 */
	void updateOverridingDictionaryWatchers() {
		final Logger log = getLogger();
		synchronized(_proxies) {
			final Set<String> distinctProxiedIds;
			if(_proxies.isEmpty()) {
				distinctProxiedIds = Collections.emptySet(); }
			else {
				distinctProxiedIds = new THashSet<>(_proxies.size());
				for(final LocaleServiceProxy proxy : _proxies) {
					final Bundle bundle = proxy.getBundle();
					if(bundle == null) {
						continue; }
					distinctProxiedIds.add(bundle.getSymbolicName()); }}


			// Checked on every update; if the root directory is missing, no watcher starts and the
			// clean-up pass stops all existing ones.
			final boolean dictOverrideBundlePathExists = Files.isDirectory(_dictOverrideBundlePath);

			//Start watching if missing.
			if(dictOverrideBundlePathExists && ! distinctProxiedIds.isEmpty()) {
				// Creates the per-bundle subdirectory when missing. A watcher is recorded only
				// after it starts, so a failure is retried on the next update.
				for(final String id : distinctProxiedIds) {
					if(! _proxyWatchers.containsKey(id)) {
						final Path dir;
						dir = _dictOverrideBundlePath.resolve(id);
						try {
							if(! Files.isDirectory(dir)) {
								Files.createDirectory(dir); }
							final IHostFileWatcher watcher;
							watcher = _hostConnector.createFileWatcher(dir.toFile());
							watcher.addFileEventListener(createDictionaryOverrideListener(id));
							watcher.startWatching();
							_proxyWatchers.put(id, watcher); }
						catch(final IOException | RuntimeException e) {
							log.warn("Failed to start watching: {}", dir, e); }}}}


			//The clean-up part.
			for(final Iterator<String> it = _proxyWatchers.keySet().iterator(); it.hasNext(); ) {
				final String id;
				id = it.next();
				if(distinctProxiedIds.contains(id) && dictOverrideBundlePathExists) {
					continue; }
				final IHostFileWatcher watcher;
				watcher = _proxyWatchers.get(id);
				try {
					if(watcher.isWatching()) {
						watcher.stopWatching(); }
					it.remove(); }
				catch(final IOException | RuntimeException e) {
					log.warn("Failed to stop watching: {}", watcher.getWatchedDirectory().toPath(), e); }}}}

	/**
	 * Not supported here; dictionaries must be obtained through the proxy implementation.
	 *
	 * @throws UnsupportedOperationException always.
	 */
	public IDictionary getDictionary( String dictionaryName, DictionaryType dictionaryType, FormatType formatType ) {
		throw new UnsupportedOperationException( "This method must be invoked using proxy implementation." ); }

	/**
	 * Wraps the dictionary as a template dictionary for the given locale.
	 *
	 * @param dictionary dictionary to wrap.
	 * @return a new template dictionary, never {@code null}.
	 */
	public ITemplateDictionary toTemplateDictionary( IDictionary dictionary, Locale locale ) {
		return new TemplateDictionary( this, dictionary, locale ); }

	/**
	 * Delegates with the English-then-French fallback enabled.
	 */
	public Locale negotiateLocale( Locale desiredLocale, Collection<Locale> availableLocales ) {
		return this.negotiateLocale( desiredLocale, availableLocales, true ); }

	/**
	 * Picks the available locale that best matches the desired one: an exact match first,
	 * then a country-less locale of the same language, then any locale of the same language.
	 *
	 * @param desiredLocale			the desired locale, not {@code null}.
	 * @param availableLocales		 the candidate locales; {@code null} entries are removed.
	 * @param tryDefaultFallback	 if {@code true}, falls back on an English, then a French, available locale.
	 * @return						the available locale that best match the desired locale, or {@code null}
	 */
	Locale negotiateLocale( Locale desiredLocale, Collection<Locale> availableLocales, boolean tryDefaultFallback ) {
		// Example: desired fr_CA with [fr_FR, en, fr] sorts to [en, fr, fr_FR], and the first loop
		// returns fr. With [fr_FR, fr_BE] it returns fr_BE, the first in sorted order. Desired de
		// with [en_US, fr] finds no German and falls back to en_US.
		Objects.requireNonNull( desiredLocale, "desiredLocale" );
		if( availableLocales == null || availableLocales.isEmpty() ) {
			return null; }
		if( availableLocales.contains(desiredLocale) ) {
			return desiredLocale; }

		if( availableLocales.size() > 1 )  {
			// A list that is already an ArrayList is sorted and stripped of nulls in place, so the
			// caller's list changes; other collections are copied first.
			if( ! (availableLocales instanceof java.util.ArrayList) ) {
				availableLocales = new java.util.ArrayList<>( availableLocales ); }
			java.util.Collections.sort( (java.util.List<Locale>) availableLocales, LOCALE_COMPARATOR ); }

		final String la = desiredLocale.getLanguage();
		for( final Iterator<Locale> it = availableLocales.iterator(); it.hasNext(); ) {
			final Locale locale = it.next();
			if( locale == null ) {
				it.remove(); }
			else if( la.equals(locale.getLanguage()) ) {
				String co;
				if(!((co=locale.getCountry())== null || co.isEmpty())) {
					continue; }
				return locale; }}
		// Empty here only when every entry was null.
		if( availableLocales.isEmpty() ) {
			return null; }

        for( final Locale locale : availableLocales ) {
			if( la.equals(locale.getLanguage() ) ) {
				return locale; }}
		if( tryDefaultFallback ) {
			// English is searched only for a non-English request, since the previous loop already
			// found no locale of the desired language.
			if(! EN.equals(la)) {
				for( final Locale locale : availableLocales ) {
					if( EN.equals(locale.getLanguage()) ) {
						return locale; }}}
			if(! FR.equals(la)) {
				for( final Locale locale : availableLocales ) {
					if( FR.equals(locale.getLanguage()) ) {
						return locale; }}}}
		return null; }

    /**
     * Order is exact local text, then text in the locale negotiated among the object's text
     * locales, then the global text; a null locale goes straight to the global text.
     */
    public String getText( Locale desiredLocale, ITranslated translatedObject ) {
		if( translatedObject == null ) {
			return null; }

		String text = null;
		if( desiredLocale != null ) {
			if( (text = translatedObject.getLocalText(desiredLocale)) != null ) {
				return text; }

			final Locale negotiatedLocale;
			negotiatedLocale = this.negotiateLocale( desiredLocale, translatedObject.getTextLocales(), true );
			if( negotiatedLocale != null ) {
				text = translatedObject.getLocalText( negotiatedLocale ); }}
		return text != null ? text : translatedObject.getGlobalText(); }

	public String getText(ILocalized localizedObject, ITranslated translatedObject) {
		Locale locale;
		// The localized object must be non-null, but its locale may be null, which yields the
		// global text.
		locale = Objects.requireNonNull(localizedObject, "localizedObject").getLocale();
		return this.getText(locale, translatedObject); }

	/**
	 * Returns the text for the indicated dictionary entry and locale, formatted with the
	 * dictionary's format type when arguments are given.
	 *
	 * @param desiredLocale	 the desired locale; if {@code null}, the key is returned.
	 * @param dictionary		a dictionary instance; if {@code null}, the key is returned.
	 * @param key				the entry key, not {@code null}.
	 * @param args (optional)   The arguments to be included in the message.
	 * @return the formatted text, or the key if no text is found
	 * @throws UnsupportedOperationException if arguments are given and the dictionary's format type
				is missing or unsupported
	 */
	@Override
	public String getText( Locale desiredLocale, IDictionary dictionary, String key, Object... args ) {
		// With no arguments nothing is formatted, so the raw text is returned even if it holds
		// placeholders. A missing format type throws before lookup, even when no text exists.
		Objects.requireNonNull( key, "key" );
		if( desiredLocale == null || dictionary == null ) {
			return key; }
		final FormatType formatType;
		formatType = dictionary.getFormatType();

		final boolean hasFormatArgs;
		hasFormatArgs = args != null && args.length > 0;
		if( hasFormatArgs && ((formatType == null)) ) {
			throw new UnsupportedOperationException(String.format(
					"%s does not define format type, cannot format %s text for " +
							"\"%s\" with parameters: %s",
					dictionary, desiredLocale, key, Arrays.toString(args))); }

		String text;
		text = dictionary.getLocalText( desiredLocale, key );
		if( text == null ) {
			final Locale negotiatedLocale;
			// Negotiation only considers the locales in which this key has text.
			negotiatedLocale = this.negotiateLocale( desiredLocale, dictionary.getTextLocales(key), true );
			if( negotiatedLocale != null ) {
				text = dictionary.getLocalText( negotiatedLocale, key ); }}
		if( hasFormatArgs && text != null ) {
			boolean hasCopiedArgs;
			hasCopiedArgs = false;
			// Replaces ITranslated arguments with their text in the desired locale; for example,
			// [name, 3] becomes ["Nom", 3] for French.
			for( int i = 0;  i < args.length;  i ++ ) {
				if( args[ i ] instanceof ITranslated ) {
					Object [] copy;
					if(!hasCopiedArgs) {
						//Copy once, before the first replacement, so the caller's array is left untouched.
						copy = new Object[args.length];
						System.arraycopy(args, 0, copy, 0, args.length);
						args = copy;
						hasCopiedArgs = true; }
					args[ i ] = this.getText(desiredLocale, (ITranslated) args[ i ]);}}
			// formatType cannot be null here, because arguments are present and that case already
			// threw.
			switch( formatType ) {
				case Formatter:
					// On a formatting failure the text stays unformatted; the warning is written
					// only when debug logging is enabled.
					try {
						text = String.format( desiredLocale, text, args ); }
					catch(final RuntimeException e) {
                        final Logger log = ( getLogger());
						if( log.isDebugEnabled() ) {
							log.warn(String.format(
									"%s uses format type %s; failed to format %s text for \"%s\" with parameters: %s",
									dictionary, formatType, desiredLocale, key, Arrays.toString(args)), e); }}
					break;
				case MessageFormat:
					try {
						text = new MessageFormat(text, desiredLocale).format(args); }
					catch(final RuntimeException e) {
                        final Logger log = getLogger();
						if( log.isDebugEnabled() ) {
							log.warn(String.format(
									"%s uses format type %s; failed to format %s text for \"%s\" with parameters: %s",
									dictionary, formatType, desiredLocale, key, Arrays.toString(args)), e); }}
					break;
				default:
					throw new UnsupportedOperationException(String.format(
							"%s defines unsupported format type %s, cannot format %s text for " +
									"\"%s\" with parameters: %s",
							dictionary, formatType, desiredLocale, key, Arrays.toString(args)));}}
		// The key is returned when neither the desired nor a negotiated locale gives text.
		return text != null ? text : key; }

	/**
	 * Same as {@link #getText(Locale, IDictionary, String, Object...)} using the object's locale,
	 * or {@link Locale#ROOT} if it has none.
	 *
	 * @param localizedObject		an {@link ILocalized} instance, not {@code null}.
	 * @param dictionary			a dictionary instance.
	 * @param dictionaryKey			dictionary key, not {@code null}.
	 * @param args (optional)   The arguments to be included in the message.
	 * @return the formatted text, or the key if no text is found
	 */
	public String getText( ILocalized localizedObject, IDictionary dictionary, String dictionaryKey, Object... args ) {
		Locale locale;
		locale = Objects.requireNonNull( localizedObject, "localizedObject" ).getLocale();
		if( null == locale ) {
			locale = Locale.ROOT; }
		return this.getText( locale, dictionary, dictionaryKey, args ); }

	/**
	 * @return		{@code true} if the specified event matches a dictionary file.
	 */
	private boolean isDictionaryOverrideFileEvent(final HostFileEvent evt, final boolean fileRequired) {
		final Path target;
		target = evt.getTargetPath();
		if(fileRequired && ! Files.isRegularFile(target)) {
			return false; }
		final Matcher matcher;
		matcher = XmlPropertiesDictionary.DICT_ENTRY_DICT_FILE.matcher
				(target.getFileName().toString());
		return matcher.matches(); }

	/**
	 * Builds a new list under the lock, so listeners notify proxies without holding it.
	 */
	private List<LocaleServiceProxy> getProxiesByName(final String bundleSymbolicName) {
		assert null != bundleSymbolicName;
		synchronized(_proxies) {
			if(_proxies.isEmpty()) {
				return Collections.emptyList(); }

			final List<LocaleServiceProxy> proxies;
			proxies = new ArrayList<>(_proxies.size());
			for(final LocaleServiceProxy proxy : _proxies) {
				final Bundle bundle;
				bundle = proxy.getBundle();
				if((bundle != null)
					&& bundleSymbolicName.equals(bundle.getSymbolicName())) {
					proxies.add(proxy); }}

			return proxies; }}

	/**
	 * Uses the same per-bundle layout as the watched directories.
	 */
	Path getDictOverridePath(final Bundle bundle) {
		return _dictOverrideBundlePath.resolve(bundle.getSymbolicName()); }
	
	/**
	 * Creates a listener forwarding dictionary file updates and deletions to the proxies of the given bundle.
	 *
	 * @return		A {@link HostFileEventListener} to pass to the {@link IHostFileWatcher}.
	 */
	private HostFileEventListener createDictionaryOverrideListener(final String bundleSymbolicName) {
		// Proxies are looked up when each event arrives, so proxies added later for the same
		// bundle are notified too. Creation and modification share one path that ignores events
		// not reported complete.
		return new HostFileEventListener() {
			public void fileCreated(final HostFileEvent evt) {
				fileUpdated(evt); }
			
			public void fileModified(final HostFileEvent evt) {
				fileUpdated(evt); }
			
			private void fileUpdated(final HostFileEvent evt) {
				if(! evt.isComplete()) {
					return; }
				if(! isDictionaryOverrideFileEvent(evt, true)) {
					return; }

				List<LocaleServiceProxy> proxies;
				proxies = getProxiesByName(bundleSymbolicName);
				if(proxies.isEmpty()) {
					return; }
				for(final LocaleServiceProxy proxy : proxies) {
					proxy.dictionaryFileUpdated(evt.getTargetPath()); }}
			
			public void fileDeleted(final HostFileEvent evt) {
				if(! isDictionaryOverrideFileEvent(evt, false)) {
					return; }

				List<LocaleServiceProxy> proxies;
				proxies = getProxiesByName(bundleSymbolicName);
				if(proxies.isEmpty()) {
					return; }
				for(final LocaleServiceProxy proxy : proxies) {
					proxy.dictionaryFileDeleted(evt.getTargetPath()); }}}; }}
