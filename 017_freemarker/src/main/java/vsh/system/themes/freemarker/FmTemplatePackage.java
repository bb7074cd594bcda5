/*
 * Manages one FreeMarker theme pack: a contents directory of template files plus a "style"
 * subdirectory of style packs, each either an expanded directory or a .zip archive. Installed
 * templates and style packs live in copy-on-write lists, and each template or stylesheet gets an
 * attachment UUID kept in an auxiliary config store named after the pack. The constructor imports
 * optional metadata, creates the directories, starts file watchers for non-imported packs and
 * scans the directories. Watcher callbacks and the public add/remove calls go through
 * install/uninstall methods that change the lists under a write lock and post theme events. Export
 * writes a zip with generated metadata.
 */
package vsh.system.themes.freemarker;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.Event;
import fr.alnetix.jalvelix.api.config.ConfigException;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.config.IConfigStore;
import fr.alnetix.jalvelix.api.fs.FileSystemException;
import fr.alnetix.jalvelix.api.fs.IFileEventContext;
import fr.alnetix.jalvelix.api.fs.IFileEventListener;
import fr.alnetix.jalvelix.api.fs.IFileSystemView;
import fr.alnetix.jalvelix.api.fs.IFileWatcher;
import fr.alnetix.jalvelix.api.fs.IPath;
import fr.alnetix.jalvelix.api.themes.IStylePackage;
import fr.alnetix.jalvelix.api.themes.IStyleSheet;
import fr.alnetix.jalvelix.api.themes.ITemplateFile;
import fr.alnetix.jalvelix.api.themes.ITemplatePackage;
import fr.alnetix.jalvelix.api.themes.UnsupportedThemeOperationException;
import fr.alnetix.jalvelix.common.CommonIO;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.Version;
import org.slf4j.Logger;

/**
 * Implementation of {@link ITemplatePackage} for FreeMarker template processing.
 *
 */
public class FmTemplatePackage implements ITemplatePackage, IMediaBase {
	/**
	 * Milliseconds during which repeated install or uninstall requests for the same style pack
	 * name are ignored. For example, a pack installed at t=10000 and seen again at t=13000 gives
	 * threshold 8000; 10000 > 8000, so the request is skipped. At t=15001 the threshold is 10001
	 * and the request is processed.
	 */
	private static final long SUPPRESSED_WATCHING_PERIOD = 5000;
	
	/**
	 * Fair read/write lock that guards list changes, the timestamp maps and config changes. The
	 * lookup methods read the copy-on-write lists without taking it.
	 */
	private final ReentrantReadWriteLock _lock;
	private final FmTemplateSystem _templateSystem;
	/**
	 * True when the pack's contents were unzipped into the theme unzip directory. Such packs are
	 * not modifiable, get no watchers, and have their contents directory deleted on dispose.
	 */
	private final boolean _imported;
	private final String _themePackageName;
	/**
	 * Absolute path of the "media" directory, filled lazily by getMediaPath and cached after the
	 * first success.
	 */
	private String _themeMediaPath;
	/**
	 * Entries are added only through installTemplate and removed through uninstallTemplate or
	 * dispose. Copy-on-write lets readers iterate without the lock.
	 */
	private final CopyOnWriteArrayList<ITemplateFile> _templateFileList;
	/**
	 * Read-only view of the template list that is handed to callers, so they cannot change the
	 * list directly.
	 */
	private final List<ITemplateFile> _templateFileView;
	/**
	 * Holds only FmStylePackage instances, because installStylePackageImpl is the only place that
	 * adds to it. The casts elsewhere rely on this.
	 */
	private final CopyOnWriteArrayList<IStylePackage> _stylePackageList;
	private final List<IStylePackage> _stylePackageView;
	/**
	 * Per style pack name, the time in milliseconds of the last install or uninstall. The
	 * suppression checks read these maps. Entries are written while the write lock is held.
	 */
	private final Map<String, Long> _lastInstallStylePackTime, _lastUninstallStylePackTime;
	/**
	 * Auxiliary store created under the pack name. It maps keys from attachIdKeyForTemplateFile
	 * and attachIdKeyForStyleSheet to attachment UUIDs, so IDs survive a restart and a
	 * delete-and-recreate of the same file.
	 */
	private final IConfigStore _themePackageConfig;
	/**
	 * Null for imported packs, for packs whose folder is not watchable, or when setup failed. Set
	 * to null again in dispose after the watchers are stopped.
	 */
	private IFileWatcher _templateFileWatcher, _stylePackageWatcher;
	/**
	 * Defaults to true. It can be cleared by the "persistent" metadata flag or by setPersistent.
	 * When false, dispose asks the config service to delete the store, and the export writes
	 * "persistent": false.
	 */
	private boolean _persistent;
	/**
	 * Set in dispose only after the removal events have been posted.
	 */
	private volatile boolean _disposeInvoked = false;

	/**
	 * Order matters here. The config store must exist before importThemePackMetaData writes UUIDs
	 * into it, and the lists must exist before build fills them. Watchers start before the first
	 * scan, so one file can be reported by both; the duplicate check in installTemplate and the
	 * suppression window absorb that.
	 */
	FmTemplatePackage(FmTemplateSystem templateSystem, String packageName, boolean imported, JsonNode packageMetaData) throws IOException {
		super();
		assert templateSystem != null:"required templateSystem:ITemplateSystem";
		assert packageName != null && !packageName.isEmpty():"required packageName:String";
		
		_lock = new ReentrantReadWriteLock(true/* fair */);
		
		_templateSystem = templateSystem;
		_imported = imported;
		_themePackageName = packageName;
		_themeMediaPath = null;
		_templateFileWatcher = null;
		_stylePackageWatcher = null;
		_lastInstallStylePackTime = new LinkedHashMap<>(8);
		_lastUninstallStylePackTime = new LinkedHashMap<>(8);
		_persistent = true;
		
		Logger log = templateSystem.getLogger();
		IConfigService configService = templateSystem.getConfigService();
		try {
			// The store is dropped again in the catch below if any later step fails.
			_themePackageConfig = configService.createAuxiliaryConfigStore(packageName, null, null);
			// Metadata is imported before the scan, so the UUIDs it supplies are found in the
			// store when build installs each file.
			if (null != packageMetaData) {
				importThemePackMetaData(packageMetaData);
			}
			_templateFileList = new CopyOnWriteArrayList<>();
			_templateFileView = Collections.unmodifiableList(_templateFileList);
			_stylePackageList = new CopyOnWriteArrayList<>();
			_stylePackageView = Collections.unmodifiableList(_stylePackageList);
			// For imported packs this creates the contents directory or throws
			// FileSystemException. getStylePackContainerDir always creates the "style"
			// subdirectory.
			File themeContentsDir = getThemeContentsDir();
			File stylePackContainerDir = getStylePackContainerDir();
			getMediaPath(); // force creation of target path
			// Only expanded packs are watched. A setup failure is only logged, and the pack then
			// works without live updates.
			if (!_imported) { // directory watchers
				try {
					IPath packageFsFolder = getThemeContentsFsFolder();
					if (null != packageFsFolder && packageFsFolder.isWatchable()) {
						_templateFileWatcher = packageFsFolder.getWatcher();
						// The listener is registered before startWatching, so no event goes
						// unhandled once watching begins.
						_templateFileWatcher.addFileEventListener(createTemplateFileEventListener());
						_templateFileWatcher.startWatching();
					}
				} catch (FileSystemException e) {
					log.warn("[{}] Failed to setup watcher for directory \"{}\", due to {}", _themePackageName,
						_templateSystem.toHomeSubPath(themeContentsDir), Objects.toString(e));
				}
				try {
					IPath stylePackageFsFolder = getStylePackContainerFsFolder();
					if (null != stylePackageFsFolder && stylePackageFsFolder.isWatchable()) {
						_stylePackageWatcher = stylePackageFsFolder.getWatcher();
						_stylePackageWatcher.addFileEventListener(createStylePackFileEventListener());
						_stylePackageWatcher.startWatching();
					}
				} catch (FileSystemException e) {
					log.warn("[{}] Failed to setup watcher for directory \"{}\", due to {}", _themePackageName,
						_templateSystem.toHomeSubPath(stylePackContainerDir), Objects.toString(e));
				}
			}
			// Initial scan. It installs whatever already exists on disk and posts an install event
			// for each entry.
			build(themeContentsDir, stylePackContainerDir);
			// Auto-store is switched on only after construction has succeeded.
			_themePackageConfig.setAutoStoreEnabled(true);
			log.info("[{}] Initialized {} theme pack.", _themePackageName, _imported ? "imported" : "expanded");
		} catch (Exception e) {
			// The second argument is false, so the store is released but not deleted. IOExceptions
			// are rethrown as they are, and anything else is wrapped with the pack name.
			configService.dropAuxiliaryConfigStore(packageName, false);
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException("Failed to initialize \"" + packageName + "\" theme pack, due to " + e, e);
		}
	}
	
	/**
	 * Reacts only to created and deleted template files. Content modifications are ignored because
	 * an entry holds only a name and an attachment ID.
	 */
	private IFileEventListener createTemplateFileEventListener() {
		return new IFileEventListener() {
			@Override
			public void fileCreated(Event<IFileEventContext> evt) {
				// The target file can be null; a null name is passed on to
				// FmIO.isTemplateFileName.
				File f = evt.getContext().getTargetFile();
				String name = null != f ? f.getName() : null;
				if (FmIO.isTemplateFileName(name)) {
					installTemplate(name);
				}
			}
			@Override
			public void fileModified(Event<IFileEventContext> evt) {
			}
			@Override
			public void fileDeleted(Event<IFileEventContext> evt) {
				File f = evt.getContext().getTargetFile();
				String name = null != f ? f.getName() : null;
				if (FmIO.isTemplateFileName(name)) {
					uninstallTemplate(name);
				}
			}
		};
	}
	
	/**
	 * Creation installs a style pack when the new item is a directory or a zip file. Deletion
	 * uninstalls by name, and the suppression window filters out echoes of the pack's own changes.
	 */
	private IFileEventListener createStylePackFileEventListener() {
		return new IFileEventListener() {
			@Override
			public void fileCreated(Event<IFileEventContext> evt) {
				File f = evt.getContext().getTargetFile();
				if (null != f) {
					String fileName = f.getName();
					if (FmIO.isStylePackageFileName(fileName)) {
						// && binds tighter than ||, so this reads as "a directory, or a regular
						// file whose name is a zip name".
						if (f.isDirectory() || f.isFile() && FmIO.isZipFileName(fileName)) {
							Logger log = _templateSystem.getLogger();
							if (log.isDebugEnabled()) {
								log.debug("[{}] Style pack \"{}\": file event detected: {} created.", _themePackageName, f.getName(), f.isDirectory() ? "directory" : "file");
							}
							// For "dark.zip" this passes "dark", the same name an expanded "dark"
							// directory would have.
							installStylePackage(toStylePackName(f));
						}
					}
				}
			}
			@Override
			public void fileModified(Event<IFileEventContext> evt) {
			}
			@Override
			public void fileDeleted(Event<IFileEventContext> evt) {
				File f = evt.getContext().getTargetFile();
				if (null != f) {
					String fileName = f.getName();
					if (FmIO.isStylePackageFileName(fileName)) {
						Logger log = _templateSystem.getLogger();
						if (log.isDebugEnabled()) {
							log.debug("[{}] Style pack \"{}\": file event detected: {} deleted.", _themePackageName, f.getName(), f.isDirectory() ? "directory" : "file");
						}
						// After deletion isDirectory is false, so toStylePackName would strip a
						// dot suffix from any name, including a directory name. Only .zip names go
						// through it; "dark.zip" becomes "dark" and a directory "dark" is used as
						// it is.
						uninstallStylePackage(FmIO.isZipFileName(fileName) ? toStylePackName(f) : fileName);
					}
				}
			}
		};
	}
	
	/**
	 * Test-only. It deletes every attachment ID in the store. Auto-store is paused during the
	 * removals and a single explicit store() follows, after which the previous auto-store setting
	 * is restored.
	 */
	void resetThemePackConfig() {
		checkResetEnabled();
		Logger log = _templateSystem.getLogger();
		log.warn("[{}] Resetting internal configuration, attachment ID registry will be cleared...", _themePackageName);
		Lock lock = _lock.writeLock();
		lock.lock();
		try {
			boolean oldAutoStoreEnabled = _themePackageConfig.isAutoStoreEnabled();
			_themePackageConfig.setAutoStoreEnabled(false);
			for (String key : _themePackageConfig) {
				_themePackageConfig.remove(key);
			}
			_themePackageConfig.store();
			if (oldAutoStoreEnabled) {
				_themePackageConfig.setAutoStoreEnabled(true);
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Test-only. It clears the install timestamps so the next install of any style pack is not
	 * suppressed. Uninstall timestamps are kept.
	 */
	void resetStylePackLastInstallPeriod() {
		checkResetEnabled();
		Logger log = _templateSystem.getLogger();
		log.warn("[{}] Resetting package installation suppression timer...", _themePackageName);
		_lastInstallStylePackTime.clear();
	}
	
	/**
	 * Throws unless the FreeMarker bundle runs in testing mode. With assertions enabled, it also
	 * rejects a disposed pack.
	 */
	private void checkResetEnabled() {
		if (!FmBundleActivator.isTestingFreemarkerBundle()) {
			throw new UnsupportedOperationException("Reset not supported in this environment.");
		}
		assert !_disposeInvoked:"disposed";
	}
	
	/**
	 * For a template named "index.ftl" this builds the key "ITemplateFile:index.ftl".
	 */
	private static String attachIdKeyForTemplateFile(String templateFileName) {
		return ITemplateFile.class.getSimpleName() + ':' + /* File Name */ templateFileName;
	}
	
	/**
	 * For style pack "dark" and stylesheet "main.css" this builds the key
	 * "IStyleSheet:dark/main.css".
	 */
	private static String attachIdKeyForStyleSheet(String stylePackName, String styleSheetFileName) {
		return IStyleSheet.class.getSimpleName() + ':' + stylePackName + '/' + styleSheetFileName;
	}
	
	/**
	 * A missing key yields a missing node from path(), which is not textual and so always fails. A
	 * value that differs from the expected one fails only when failIfDifferent is set; otherwise
	 * it is only logged and the caller keeps using the expected value.
	 */
	private void inspectPackageId(JsonNode packageMetaData, String key, String expected, boolean failIfDifferent) throws PackageMetaDataException {
		Logger log = _templateSystem.getLogger();
		// path() is used instead of get() so an absent key gives a node rather than null.
		JsonNode node = packageMetaData.path(key);
		if (!node.isTextual()) {
			throw new PackageMetaDataException(String.format("expected \"%1$s\" text node.", key));
		}
		if (!expected.equals(node.asText())) {
			if (failIfDifferent) {
				throw new PackageMetaDataException(String.format("expected \"%2$s\" for \"%1$s\" text node, was \"%3$s\".", //
						/* 1 */key, /* 2 */expected, /* 3 */node.asText()));
			}
			log.info("[{}] Overriding package metadata: \"{}\" => \"{}\".", _themePackageName, /* was */node.asText(), /* change to */expected);
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void importThemePackMetaData(final JsonNode packageMetaData) throws IOException {
		if (null == packageMetaData) {
			return;
		}
		final Logger log = _templateSystem.getLogger();
		// Collects key to UUID pairs until validation is complete.
		final Map<String, UUID> attachIdMap = new THashMap();
		try {
			inspectPackageId(packageMetaData, "system", "ftl", true);
			inspectPackageId(packageMetaData, "name", _themePackageName, false);
			// The regex check applies to the name written in the metadata, which may differ from
			// the pack's own name after the override logged above.
			if (!FmIO.PACKAGE_NAME_REGEX.matcher(packageMetaData.get("name").asText()).matches()) {
				throw new PackageMetaDataException(String.format("expected valid \"%1$s\" text node.", "name"));
			}
			JsonNode jsoAttachVersion = packageMetaData.path("attachVersion");
			if (!jsoAttachVersion.isTextual()) {
				throw new PackageMetaDataException(String.format("expected valid \"%1$s\" text node.", "attachVersion"));
			}
			// Throws when the metadata was written by an incompatible template system version.
			_templateSystem.requireCompatiblePackageVersion(new Version(jsoAttachVersion.asText()));
			// A top-level "styleSheets" array marks style pack metadata, so it is refused here.
			if (packageMetaData.has("styleSheets")) {
				throw new PackageMetaDataException(String.format("rejecting import of theme pack: array \"%s\" pack expected.", /* 1 */"styleSheets"));
			}
			JsonNode jsoPersistent = packageMetaData.get("persistent");
			// A missing or non-boolean value leaves _persistent at its default of true.
			if (null != jsoPersistent && jsoPersistent.isBoolean()) {
				_persistent = jsoPersistent.asBoolean();
				if (!_persistent && log.isTraceEnabled()) {
					log.trace("[{}] Importing as transient theme pack.", _themePackageName);
				}
			}
			JsonNode jsoTemplates = packageMetaData.get("templates");
			if (null != jsoTemplates) {
				if (!jsoTemplates.isArray()) {
					throw new PackageMetaDataException("not an array: node templates");
				}
				Iterator<JsonNode> it = jsoTemplates.elements();
				while (it.hasNext()) {
					JsonNode jsoElement = it.next();
					JsonNode jsoName = jsoElement.path("name");
					JsonNode jsoAttachId = jsoElement.path("attachId");
					if (!jsoName.isTextual() || !jsoAttachId.isTextual()) {
						throw new PackageMetaDataException(String.format("\"%s\" array must define \"%s\", \"%s\".", //
								/* 1 */"templates", /* 2 */"name", /* 3 */"attachId"));
					}
					String templateFileName = jsoName.asText();
					if (!FmIO.isTemplateFileName(templateFileName)) {
						throw new PackageMetaDataException("not a valid name: " + templateFileName);
					}
					// An invalid UUID string throws IllegalArgumentException, which becomes a
					// PackageMetaDataException in the catch below.
					UUID attachId = UUID.fromString(jsoAttachId.asText());
					ITemplateFile conflict = _templateSystem.getTemplate(attachId);
					// Reusing an ID already held by a template of this same pack is allowed, as on
					// a re-import. Only an ID owned by another pack is rejected.
					if (null != conflict && !_themePackageName.equals(conflict.getPackage().getPackageName())) {
						String fault = String.format("Attachment ID conflict {%1$s} for template \"%2$s\" (conflicts with \"%3$s\" in package \"%4$s\").  Unique metadata required in: %5$s", //
								/* 1 */attachId, templateFileName, conflict.getName(), conflict
										.getPackage().getPackageName(), "META-INF/ftl-import.json");
						log.warn("[{}] {}", _themePackageName, fault);
						throw new PackageMetaDataException(fault);
					}
					log.debug("[{}] Imported metadata for template {}: {}", _themePackageName, attachId, templateFileName);
					attachIdMap.put(attachIdKeyForTemplateFile(templateFileName), attachId);
				}
			}
			// Each "style" element names a style pack and lists its stylesheets.
			// processStylePackMetaData validates them into the same map.
			JsonNode jsoStylePacks = packageMetaData.get("style");
			if (null != jsoStylePacks) {
				if (!jsoStylePacks.isArray()) {
					throw new PackageMetaDataException("not an array: node style");
				}
				Iterator<JsonNode> stylePackIterator = jsoStylePacks.elements();
				while (stylePackIterator.hasNext()) {
					JsonNode jsoStylePack = stylePackIterator.next();
					JsonNode jsoStylePackName = jsoStylePack.path("name");
					String stylePackName = jsoStylePackName.isTextual() ? jsoStylePackName.asText() : null;
					// A missing or non-text name becomes null and fails this check.
					if (!FmIO.isStylePackageFileName(stylePackName)) {
						throw new PackageMetaDataException(String.format("\"%s\" array must define \"%s\".", /* 1 */"style", /* 2 */"name"));
					}
					processStylePackMetaData(jsoStylePack, stylePackName, attachIdMap);
				}
			}
		} catch (RuntimeException e) {
			throw new PackageMetaDataException(e);
		}
		// Reached only after every entry has passed validation. All UUIDs are written together.
		if (attachIdMap.isEmpty()) {
			log.debug("[{}] No attachment IDs in {}", _themePackageName, "META-INF/ftl-import.json");
		} else {
			for (String key : attachIdMap.keySet()) {
				_themePackageConfig.setUuid(key, attachIdMap.get(key));
			}
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unused", "unchecked" })
	private void importStylePackMetaData(final JsonNode packageMetaData, final String stylePackName) throws IOException {
		if (null == packageMetaData) {
			return;
		}
		Logger log = _templateSystem.getLogger();
		final Map<String, UUID> attachIdMap = new THashMap();
		try {
			inspectPackageId(packageMetaData, "system", "ftl", true);
			inspectPackageId(packageMetaData, "name", stylePackName, false);
			if (!FmIO.PACKAGE_NAME_REGEX.matcher(packageMetaData.get("name").asText()).matches()) {
				throw new PackageMetaDataException(String.format("expected valid \"%1$s\" text node.", "name"));
			}
			JsonNode jsoAttachVersion = packageMetaData.path("attachVersion");
			if (!jsoAttachVersion.isTextual()) {
				throw new PackageMetaDataException(String.format("expected \"%1$s\" text node.", "attachVersion"));
			}
			_templateSystem.requireCompatiblePackageVersion(new Version(jsoAttachVersion.asText()));
			if (packageMetaData.has("templates")) {
				throw new PackageMetaDataException(String.format("rejecting import of style pack: array \"%s\" not expected.", /* 1 */"templates"));
			}
			// Style pack metadata carries "styleSheets" at its top level, so the whole node is
			// passed in.
			processStylePackMetaData(packageMetaData, stylePackName, attachIdMap);
		} catch (RuntimeException e) {
			throw new PackageMetaDataException(e);
		}
		if (attachIdMap.isEmpty()) {
			log.debug("[{}] Style package \"{}\" contains no attachment IDs in {}", _themePackageName, stylePackName, "META-INF/ftl-import.json");
		} else {
			for (String key : attachIdMap.keySet()) {
				_themePackageConfig.setUuid(key, attachIdMap.get(key));
			}
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void processStylePackMetaData(final JsonNode packageMetaData, final String stylePackName, Map<String, UUID> attachIdMap) throws PackageMetaDataException {
		Logger log = _templateSystem.getLogger();
		// A missing array gives a missing node, which is not an array, so absent "styleSheets" is
		// an error.
		JsonNode jsoStyleSheets = packageMetaData.path("styleSheets");
		if (!jsoStyleSheets.isArray()) {
			throw new PackageMetaDataException(String.format("expected \"%s\" array in \"%s\" node.", "styleSheets", "style"));
		}
		for (Iterator<JsonNode> styleSheetIterator = jsoStyleSheets.elements(); styleSheetIterator.hasNext(); /* iterate on style sheets */) {
			JsonNode jsoStyleSheet = styleSheetIterator.next();
			JsonNode jsoName = jsoStyleSheet.path("name");
			JsonNode jsoAttachId = jsoStyleSheet.path("attachId");
			if (!jsoName.isTextual() || !jsoAttachId.isTextual()) {
				throw new PackageMetaDataException(String.format("\"%s\" array must define \"%s\", \"%s\".", //
						/* 1 */"templates", /* 2 */"name", /* 3 */"attachId"));
			}
			String styleSheetName = jsoName.asText();
			if (!FmIO.isStyleSheetFileName(styleSheetName)) {
				throw new PackageMetaDataException("not a valid name: " + styleSheetName);
			}
			UUID attachId = UUID.fromString(jsoAttachId.asText());
			IStyleSheet conflict = _templateSystem.getStyleSheet(attachId);
			if (null != conflict) {
				IStylePackage conflictingStylePack = conflict.getPackage();
				String conflictingStylePackName = conflictingStylePack.getPackageName();
				String conflictingThemePackName = conflictingStylePack.getTemplatePackage().getPackageName();
				log.debug("[{}] Imported attachment ID for \"{}/{}\" already assigned to \"{}/{}/{}\"; checking for conflict.",
						_themePackageName, stylePackName, styleSheetName, conflictingThemePackName, conflictingStylePackName, conflict.getName());
				// Both names must match, because a style pack name only identifies a pack within
				// one theme pack.
				boolean differentStylePack = !stylePackName.equals(conflictingStylePackName);
				boolean differentThemePack = !_themePackageName.equals(conflictingThemePackName);
				if (differentStylePack || differentThemePack) {
					String fault = String.format("Attachment ID conflict {%1$s} for stylesheet \"%3$s/%2$s\" (conflicts with \"%5$s/%4$s\" in theme pack \"%6$s\").  Unique metadata required in: %7$s", //
							/* 1 */attachId, styleSheetName, stylePackName, conflict.getName(), conflictingStylePackName, conflictingThemePackName, "META-INF/ftl-import.json");
					log.warn("[{}] {}", _themePackageName, fault);
					throw new PackageMetaDataException(fault);
				}
			}
			log.debug("[{}] Imported metadata for stylesheet {}: {}/{}", _themePackageName, attachId, stylePackName, styleSheetName);
			attachIdMap.put(attachIdKeyForStyleSheet(stylePackName, styleSheetName), attachId);
		}
	}
	
	void dispose() {
		// Yields before blocking on the write lock.
		Thread.yield();
		Logger log = _templateSystem.getLogger();
		Lock lock = _lock.writeLock();
		lock.lock();
		try {
			log.debug("[{}] Disposing of this {} theme pack...", _themePackageName, _imported ? "imported" : "expanded");
			// Watchers stop first, so no further file events reach the install and uninstall
			// methods while the lists are being emptied.
			tryStopWatcher(_templateFileWatcher, _stylePackageWatcher);
			_templateFileWatcher = null;
			_stylePackageWatcher = null;
			for (IStylePackage stylePackage : _stylePackageList) { // dispose of files, fire events
				String name = stylePackage.getPackageName();
				if (stylePackage instanceof FmStylePackage) {
					try {
						((FmStylePackage) stylePackage).dispose();
					} catch (RuntimeException e) {
						log.error("[{}] Style pack \"{}\": disposal failed.", _themePackageName, stylePackage.getPackageName(), e);
					}
				}
				// A removal event is posted for every style pack, even one whose own dispose
				// failed.
				_templateSystem.postThemeEvent(IStylePackage.class, name, null, false);
			}
			// Templates need no disposal; each one only gets a removal event carrying its
			// attachment ID.
			for (ITemplateFile templateFile : _templateFileList) { // fire events
				String name = templateFile.getName();
				UUID attachId = templateFile.getAttachId();
				_templateSystem.postThemeEvent(ITemplateFile.class, name, attachId, false);
			}
			// The flag is set before the lists are cleared. Lookups made after this point see
			// empty lists.
			_disposeInvoked = true;
			_stylePackageList.clear();
			_templateFileList.clear();
			// now remove the imported files and the configuration, if not persistent
			if (_imported) { // when imported delete all files for a clean re-import
				try {
					CommonIO.deleteDir(getThemeContentsDir().toPath(), false);
				} catch (IOException e) {
					log.warn("Failed to clean up \"{}\", due to {}", _templateSystem.toHomeSubPath(getThemeContentsDir()), Objects.toString(e));
				}
			}
			try {
				// The second argument asks the config service to delete the store when the pack is
				// not persistent, and only to release it otherwise.
				_templateSystem.getConfigService().dropAuxiliaryConfigStore(_themePackageName, !_persistent);
			} catch (ConfigException e) {
				String logMessage = String.format("Cannot %s configuration of theme pack \"%s\" at this time, due to %s", //
						(_persistent ? "dispose of" : "delete transient"), /* 1 */_themePackageName, /* 2 */e);
				// Failure is logged only at debug level when the whole template system is already
				// disposed.
				if (_templateSystem.isDisposed()) {
					log.debug(logMessage);
				} else { // warn
					log.warn(logMessage);
				}
			}
		} finally {
			lock.unlock();
		}
	}
	
	boolean isDisposed() {
		return _disposeInvoked;
	}
	
	/**
	 * Initial scan. It installs every template-named entry of the contents directory and every
	 * style-pack-named directory or zip in the style directory. A null listing, when the path is
	 * not a directory, is skipped.
	 */
	private void build(File themePackageDir, File stylePackageDir) {
		Logger log = _templateSystem.getLogger();
		log.debug("[{}] Searching for template files in: {}", _themePackageName, _templateSystem.toHomeSubPath(themePackageDir));
		String[] contents = themePackageDir.list();
		if (null != contents) {
			for (String fileName : contents) {
				// Names are checked here and regular-file status later in installTemplate. A
				// directory with a template name is therefore not installed.
				if (FmIO.isTemplateFileName(fileName)) {
					installTemplate(fileName);
				}
			}
		}
		log.debug("[{}] Searching for style packages in: {}", _themePackageName, _templateSystem.toHomeSubPath(stylePackageDir));
		File[] contents1 = stylePackageDir.listFiles();
		if (null != contents1) {
			for (File file : contents1) {
				String fileName = file.getName();
				if (FmIO.isStylePackageFileName(fileName)) {
					if (file.isDirectory() || file.isFile() && FmIO.isZipFileName(fileName)) {
						installStylePackage(toStylePackName(file));
					}
				}
			}
		}
		log.debug("[{}] Installed: {} template file(s), {} style package(s).", _themePackageName, Integer.valueOf(_templateFileList.size()),
				Integer.valueOf(_stylePackageList.size()));
	}
	
	/**
	 * Null and non-watching watchers are skipped. A RuntimeException from one watcher is logged so
	 * the remaining ones are still stopped.
	 */
	void tryStopWatcher(IFileWatcher... watchers) {
		for (IFileWatcher watcher : watchers) {
			try {
				if (null != watcher && watcher.isWatching()) {
					watcher.stopWatching();
				}
			} catch (RuntimeException e) {
				getSystem().getLogger().error("Failed to stop filewatcher: {}", watcher, e);
			}
		}
	}
	
	/**
	 * Strips the last extension from files only. "dark.zip" gives "dark" and "a.b.zip" gives
	 * "a.b". ".zip" stays unchanged because its dot is at index 0. Directory names such as
	 * "my.pack" are kept whole.
	 */
	private String toStylePackName(File file) {
		String stylePackName = file.getName();
		if (!file.isDirectory()) {
			int extAt = stylePackName.lastIndexOf('.');
			if (extAt > 0) {
				stylePackName = stylePackName.substring(0, extAt);
			}
		}
		return stylePackName;
	}
	
	/**
	 * Imported packs live under the theme unzip directory, which is created on demand. Expanded
	 * packs live under the theme asset directory, which is not created here.
	 */
	File getThemeContentsDir() {
		if (_imported) {
			File dir = new File(_templateSystem.getThemeUnzipDir(), _themePackageName);
			if (!dir.isDirectory() && !dir.mkdirs()) { // auto-create
				throw new FileSystemException(String.format("Cannot create or access directory for package \"%s\": %s", _themePackageName,
						_templateSystem.toHomeSubPath(dir)));
			}
			return dir;
		}
		return new File(_templateSystem.getThemeAssetDir(), _themePackageName);
	}
	
	File getStylePackContainerDir() {
		// Created on demand for both kinds of pack. Throws FileSystemException when it cannot be
		// created.
		File dir = new File(getThemeContentsDir(), "style");
		if (!dir.isDirectory() && !dir.mkdirs()) { // auto-create
			throw new FileSystemException(String.format("Cannot create or access \"%3$s\" directory for package \"%1$s\": %2$s", //
					/* 1 */_themePackageName, /* 2 */_templateSystem.toHomeSubPath(dir), /* 3 */"style"));
		}
		return dir;
	}

	@Override
	public String getMediaPath() {
		// The check-and-set is not atomic. Concurrent first calls both compute the same path.
		if (null == _themeMediaPath) {
			File dir = new File(getThemeContentsDir(), "media");
			if (!dir.isDirectory() && !dir.mkdirs()) { // auto-create
				throw new FileSystemException(String.format("Cannot create or access directory for theme package \"%s\": %s", _themePackageName,
						_templateSystem.toHomeSubPath(dir)));
			}
			_themeMediaPath = dir.getAbsolutePath();
		}
		return _themeMediaPath;
	}
	
	/**
	 * Imported packs get a new file system view rooted at the contents directory. Expanded packs
	 * are located inside the "themes" assets file system. Returns null when the path is not a
	 * folder.
	 */
	IPath getThemeContentsFsFolder() {
		final IPath fsPath;
		if (_imported) {
			File themeContentsDir = getThemeContentsDir();
			IFileSystemView fsView = getSystem().getFileSystemService().createView(themeContentsDir.toPath(), false, false);
			fsPath = fsView.getRoot();
		} else {
			IFileSystemView fsView = getSystem().getFileSystemService().getAssetsFileSystem("themes");
			fsPath = fsView.getPath('/' + _themePackageName);
		}
		// With assertions enabled, an expanded pack must have its folder in the theme assets.
		assert !_imported && null != fsPath && fsPath.isFolder() || _imported : "non-imported \"ftl\" theme must have corresponding folder in theme assets folder.";
		return fsPath.isFolder() ? fsPath : null;
	}
	
	IPath getStylePackContainerFsFolder() {
		// With assertions enabled, this method requires the contents folder to exist and to
		// resolve to a folder on the same driver.
		final IPath themePackFolder = getThemeContentsFsFolder();
		assert null != themePackFolder:"expected themePackFolder:IPath";
		IPath stylePackParentFolder = themePackFolder.item("style", true); //<package>/style
		assert null != stylePackParentFolder:"expected stylePackParentFolder:IPath";
		assert stylePackParentFolder.isFolder():"expected stylePackParentFolder.isFolder() to return true";
		assert themePackFolder.getDriver() == stylePackParentFolder.getDriver():"FS driver mismatch";
		assert _imported || stylePackParentFolder.isWatchable():"expected " + stylePackParentFolder.getFullPath() + " to be watchable in expanded theme pack: " + _themePackageName;
		return stylePackParentFolder;
	}
	
	/**
	 * Takes the read lock while callers such as installTemplate already hold the write lock.
	 * ReentrantReadWriteLock allows the write-lock holder to acquire the read lock.
	 */
	private boolean hasInstalledTemplate(String templateFileName) {
		assert null != templateFileName;
		Lock lock = _lock.readLock();
		lock.lock();
		try {
			for (ITemplateFile item : _templateFileList) {
				if (templateFileName.equals(item.getName())) {
					return true;
				}
			}
			return false;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Installs a template only if it is not yet listed and exists as a regular file in the
	 * contents directory. The stored UUID is reused, or a random one is created and saved. The
	 * install event is posted after the lock is released.
	 */
	private void installTemplate(String templateFileName) {
		assert null != templateFileName;
		Logger log = _templateSystem.getLogger();
		FmTemplateFile templateFile = null;
		boolean installed = false;
		Lock lock = _lock.writeLock();
		lock.lock();
		try {
			if (hasInstalledTemplate(templateFileName)) {
				// Returning inside try still runs the finally unlock. installed stays false, so no
				// event is posted.
				return; // already installed
			}
			final UUID attachId;
			{
				UUID imported = null;
				final String attachIdKey = attachIdKeyForTemplateFile(templateFileName);
				File f = new File(getThemeContentsDir(), templateFileName);
				// A name with no regular file leaves attachId null, so a late create event for an
				// already-deleted file installs nothing.
				if (f.isFile()) {
					UUID configID = _themePackageConfig.getUuid(attachIdKey);
					if (log.isDebugEnabled()) {
						if (null != configID) {
							log.debug("[{}] Using attachment ID {} for file: {}", _themePackageName, configID, templateFileName);
						} else {
							log.debug("[{}] No previous attachment ID for file: {}", _themePackageName, templateFileName);
						}
					}
					imported = configID;
					if (null == imported) {
						imported = UUID.randomUUID();
						log.debug("[{}] Created attachment ID {} for file: {}", _themePackageName, imported, templateFileName);
					}
				}
				attachId = imported;
			}
			if (null != attachId) {
				templateFile = new FmTemplateFile(this, templateFileName, attachId);
				// addIfAbsent guards against a concurrent add of an equal entry. The UUID is
				// stored only when the entry was actually added.
				installed = _templateFileList.addIfAbsent(templateFile);
				if (installed) {
					_themePackageConfig.setUuid(attachIdKeyForTemplateFile(templateFileName), attachId);
					log.trace("[{}] Added \"{}\" to list of attachable template files.", _themePackageName, templateFile.getName());
				}
			}
		} finally {
			lock.unlock();
		}
		if (installed) {
			_templateSystem.postThemeEvent(ITemplateFile.class, templateFile.getName(), templateFile.getAttachId(), true);
		}
	}
	
	/**
	 * Removes the entry but keeps its UUID in the config store. A file re-created under the same
	 * name therefore gets the same attachment ID back.
	 */
	private void uninstallTemplate(String templateFileName) {
		assert null != templateFileName;
		Logger log = _templateSystem.getLogger();
		UUID attachId = null;
		boolean uninstalled = false;
		Lock lock = _lock.writeLock();
		lock.lock();
		try {
			// getTemplate scans the list without locking. The write lock held here keeps the entry
			// from being removed elsewhere in the meantime.
			ITemplateFile tf = getTemplate(templateFileName);
			if (null != tf) {
				attachId = tf.getAttachId();
				uninstalled = _templateFileList.remove(tf);
				log.trace("[{}] Removed \"{}\" from list of attachable template files.", _themePackageName, tf.getName());
			}
		} finally {
			lock.unlock();
		}
		if (uninstalled) {
			_templateSystem.postThemeEvent(ITemplateFile.class, templateFileName, attachId, false);
		}
	}
	
	/**
	 * Skips a name installed within the last SUPPRESSED_WATCHING_PERIOD. An expanded directory
	 * takes priority over a zip of the same name. The zip path goes through extractStylePackage,
	 * which installs the pack itself. The event is posted after the lock is released.
	 */
	private void installStylePackage(String stylePackageName) {
		assert null != stylePackageName;
		assert !FmIO.isZipFileName(stylePackageName):"package name should not end with: .zip";
	
		Logger log = _templateSystem.getLogger();
		// Called before locking; it may throw FileSystemException if the style directory cannot be
		// created.
		File dir = getStylePackContainerDir();
		boolean postEvent = false;
		Lock lock = _lock.writeLock();
		lock.lock();
		try {
			{
				Long lastInstallTime = _lastInstallStylePackTime.get(stylePackageName);
				if (null != lastInstallTime) {
					long currentTime = System.currentTimeMillis();
					long threshold = currentTime - SUPPRESSED_WATCHING_PERIOD;
					if (lastInstallTime.longValue() > threshold) {
						log.debug("[{}] Style pack \"{}\" file event detected: package was installed {}ms ago, so no additional processing will be performed (update checks suppressed for next {}ms).", //
								_themePackageName, stylePackageName, Long.valueOf(currentTime - lastInstallTime.longValue()), //
								Long.valueOf((lastInstallTime.longValue() + SUPPRESSED_WATCHING_PERIOD) - currentTime));
						return;
					}
				}
			}
			File expanded = new File(dir, stylePackageName);
			File imported = new File(dir, stylePackageName + ".zip");
			if (expanded.isDirectory()) {
				installStylePackageImpl(new FmStylePackage(this, stylePackageName, false));
				postEvent = true;
			} else if (imported.isFile()) {
				try {
					try (FileInputStream stream = new FileInputStream(imported)) {
						extractStylePackage(stylePackageName, stream);
						postEvent = true;
					}
				} catch (IOException e) {
					// An extraction failure is only logged. postEvent stays false, so no install
					// event is posted.
					log.error("[{}] Failed to import style package from \"{}\"?", _themePackageName, stylePackageName, e);
				}
			}
		} finally {
			lock.unlock();
		}
		if (postEvent) {
			_templateSystem.postThemeEvent(IStylePackage.class, stylePackageName, null, true);
		}
	}
	
	/**
	 * The caller must hold the write lock. The install time is recorded even when the pack was
	 * already listed, so this also restarts the suppression window.
	 */
	private void installStylePackageImpl(FmStylePackage stylePackage) {
		assert null != stylePackage;
		Logger log = _templateSystem.getLogger();
		boolean added = _stylePackageList.addIfAbsent(stylePackage);
		String stylePackageName = stylePackage.getPackageName();
		_lastInstallStylePackTime.put(stylePackageName, Long.valueOf(System.currentTimeMillis()));
		log.debug("[{}] Installed style pack \"{}\" [{}]", _themePackageName, stylePackageName, (added ? "added" : "unchanged"));
	}
	
	/**
	 * Ignores a name uninstalled within the last SUPPRESSED_WATCHING_PERIOD. The
	 * removeStylePackage path has already recorded that time, so the delete event for its own file
	 * deletion is dropped here. This path posts no event.
	 */
	private void uninstallStylePackage(String stylePackageName) {
		assert null != stylePackageName;
		assert !FmIO.isZipFileName(stylePackageName):"package name should not end with: .zip";
		Logger log = _templateSystem.getLogger();
		Lock lock = _lock.writeLock();
		lock.lock();
		try {
			Long lastUninstallTime = _lastUninstallStylePackTime.get(stylePackageName);
			if (null != lastUninstallTime) {
				long currentTime = System.currentTimeMillis();
				long threshold = currentTime - SUPPRESSED_WATCHING_PERIOD;
				if (lastUninstallTime.longValue() > threshold) {
					log.debug("[{}] Style pack \"{}\" file event detected: package was uninstalled {}ms ago, so no additional processing will be performed (update checks suppressed for next {}ms).", //
							_themePackageName, stylePackageName, Long.valueOf(currentTime - lastUninstallTime.longValue()), //
							Long.valueOf((lastUninstallTime.longValue() + SUPPRESSED_WATCHING_PERIOD) - currentTime));
					return;
				}
			}
			uninstallStylePackageImpl(stylePackageName);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The caller must hold the write lock. It removes the first pack with the given name and
	 * records the uninstall time, returning the pack or null when none matches. It neither
	 * disposes of the pack nor deletes files.
	 */
	private FmStylePackage uninstallStylePackageImpl(String stylePackageName) {
		assert null != stylePackageName;
		Logger log = _templateSystem.getLogger();
		FmStylePackage stylePackage = null;
		for (int i=0; i<_stylePackageList.size(); i++) {
			IStylePackage item = _stylePackageList.get(i);
			if (stylePackageName.equals(item.getPackageName())) {
				// The cast holds because only FmStylePackage instances are ever added to the list.
				stylePackage = (FmStylePackage) item;
				// Removing by index inside the loop is valid only because the loop breaks right
				// after.
				IStylePackage removed = _stylePackageList.remove(i);
				_lastUninstallStylePackTime.put(stylePackageName, Long.valueOf(System.currentTimeMillis()));
				log.debug("[{}] Uninstalled style pack \"{}\" [{}]", _themePackageName, stylePackageName, (null != removed ? "removed" : "gone"));
				break;
			}
		}
		return stylePackage;
	}
	
	/**
	 * Precedence is an imported ID, then the ID stored under the stylesheet key, then a new random
	 * UUID. Whichever one wins is written back to the store, so the same stylesheet keeps its ID
	 * from then on.
	 */
	UUID getStyleSheetAttachId(FmStylePackage stylePack, String styleSheetFileName, UUID optionalImportedAttachId) {
		assert null != stylePack:"required stylePack:IStylePackage";
		assert FmIO.isStyleSheetFileName(styleSheetFileName):"unexpected styleSheetFileName: " + styleSheetFileName;
		Logger log = _templateSystem.getLogger();
		final String stylePackName = stylePack.getPackageName();
		final String key = attachIdKeyForStyleSheet(stylePackName, styleSheetFileName);
		if (null != optionalImportedAttachId) {
			_themePackageConfig.setUuid(key, optionalImportedAttachId);
			log.debug("[{}] Using imported attachId {} for stylesheet: {}/{}", _themePackageName, optionalImportedAttachId, stylePackName, styleSheetFileName);
			return optionalImportedAttachId;
		}
		UUID attachId = _themePackageConfig.getUuid(key);
		if (log.isTraceEnabled()) {
			if (null != attachId) {
				log.trace("[{}] Using attachment ID {} for stylesheet: {}/{}", _themePackageName, attachId, stylePackName, styleSheetFileName);
			} else {
				log.trace("[{}] No previous attachment ID for stylesheet: {}/{}", _themePackageName, stylePackName, styleSheetFileName);
			}
		}
		if (null == attachId) {
			attachId = UUID.randomUUID();
			log.debug("[{}] Created attachment ID {} for stylesheet: {}/{}", _themePackageName, attachId, stylePackName, styleSheetFileName);
		}
		_themePackageConfig.setUuid(key, attachId);
		return attachId;
	}
	
	@Override
	public FmTemplateSystem getSystem() {
		return _templateSystem;
	}
	
	public List<IStylePackage> getStylePackages() {
		return _stylePackageView;
	}
	
	/**
	 * Read by dispose, to decide whether the store is deleted, and by exportMetaDataNode.
	 */
	public void setPersistent(boolean persistent) {
		_persistent = persistent;
	}
	
	public boolean isExportable() {
		return true;
	}
	
	/**
	 * Zip layout: META-INF/ftl-import.json first, then the top-level template files, then
	 * everything under media/, then each style pack under style/<name>/, then every other allowed
	 * top-level folder. The caller's stream is closed when the export ends.
	 */
	public void exportPackage(OutputStream stream) throws IOException {
		if (null == stream) {
			throw new FileNotFoundException("Cannot export package to null stream.");
		}
		File themeContentsDir = getThemeContentsDir();
		if (!themeContentsDir.isDirectory()) {
			throw new FileNotFoundException("Cannot export package: not a directory: " + _templateSystem.toHomeSubPath(themeContentsDir));
		}
	
		final FmTemplateSystem fmts = _templateSystem;
		final long timeStamp = System.currentTimeMillis();
		ObjectMapper jsonMapper = new ObjectMapper();
		ObjectWriter jsonWriter = jsonMapper.writerWithDefaultPrettyPrinter();
		
		// Built before any zip entry is written. It takes the read lock for a consistent snapshot
		// of both lists.
		ObjectNode metaDataNode = exportMetaDataNode(jsonMapper);
		
		ZipOutputStream z = null;
		// Auto-close of the JSON target is disabled because the zip stream must remain open after
		// the metadata entry for the entries that follow.
		jsonMapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
		try {
			z = new ZipOutputStream(stream);
			z.setLevel(Deflater.BEST_COMPRESSION);
			z.setComment(String.format("Export of %s \"%s\" from %s; version=%s", //
					/* 1 */ITemplatePackage.class.getName(), /* 2 */_themePackageName, /* 3 */fmts.getSymbolicName(), /* 4 */fmts.getVersion()));
			{ // metadata
				ZipEntry metaDataEntry = new ZipEntry("META-INF/ftl-import.json");
				metaDataEntry.setTime(timeStamp);
				z.putNextEntry(metaDataEntry);
				jsonWriter.writeValue(z, metaDataNode);
				z.closeEntry();
			}
			// One 1 KB buffer is reused for copying every file entry.
			final byte[] buffer = new byte[1024];
			{
				// The filter accepts only regular files with template names. Directories are
				// rejected, so the recursion in exportEntries never runs and only top-level
				// templates are exported.
				exportEntries("", z, buffer, themeContentsDir, new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.isFile() && FmIO.isTemplateFileName(pathname.getName());
					}
				});
			}
			{ // also add assets from media
				File mediaDir = new File(themeContentsDir, "media");
				if (mediaDir.isDirectory()) {
					// A null filter exports the whole media tree recursively.
					exportEntries("media", z, buffer, mediaDir, null/* all */);
				}
			}
			{ // and style packs
				List<IStylePackage> stylePacks = getStylePackages();
				if (!stylePacks.isEmpty()) {
					for (IStylePackage sp : stylePacks) {
						// The cast relies on the list holding only FmStylePackage instances.
						FmStylePackage fmsp = (FmStylePackage) sp;
						String prefix = "style/" + fmsp.getPackageName();
						fmsp.exportPackageContents(prefix, z, buffer);
					}
				}
			}
			File[] themeContents = themeContentsDir.listFiles();
			if (null != themeContents) {
				for (File f : themeContents) {
					if (f.isDirectory()) {
						String name = f.getName();
						// Names are compared case-insensitively, so "Media" and "STYLE" are also
						// excluded here; media and style are exported by the blocks above.
						if (FmIO.isAllowedAsFileName(name) && !"media".equalsIgnoreCase(name) && !"style".equalsIgnoreCase(name)) {
							// also add folders
							exportEntries(name, z, buffer, f, null/* all */);
						}
					}
				}
			}
			
		} finally {
			// Closing the zip stream finishes the archive. The caller's stream is closed as well.
			FmIO.close(z, stream);
		}
	}
	
	/**
	 * Builds the metadata that importThemePackMetaData reads back: name, attachVersion, system, an
	 * optional persistent=false, "templates" with name and attachId, and one "style" node per
	 * style pack.
	 */
	ObjectNode exportMetaDataNode(ObjectMapper m) {
		final FmTemplateSystem fmts = _templateSystem;
		final ObjectNode packageNode = m.createObjectNode();
		packageNode.put("name", /* package id */_themePackageName);
		packageNode.put("attachVersion", fmts.getVersion().toString());
		packageNode.put("system", fmts.getName());
		if (!_persistent) {
			packageNode.put("persistent", false);
		}
		// The arrays are attached to packageNode first and filled afterwards, so both keys are
		// present even when empty.
		ArrayNode templatesArray = packageNode.putArray("templates"); // array node, will be filled in below
		ArrayNode stylePackArray = packageNode.putArray("style"); // array node, will be filled in below
		Lock lock = _lock.readLock();
		lock.lock();
		try {
			for (ITemplateFile item : _templateFileList) {
				ObjectNode itemNode = m.createObjectNode();
				itemNode.put("name", item.getName());
				itemNode.put("attachId", item.getAttachId().toString());
				templatesArray.add(itemNode);
			}
			for (IStylePackage item : _stylePackageList) {
				FmStylePackage fmsp = (FmStylePackage) item;
				stylePackArray.add(fmsp.exportMetaDataNode(m));
			}
		} finally {
			lock.unlock();
		}
		return packageNode;
	}
	
	/**
	 * Writes each accepted file as a zip entry named by its relative path and recurses into
	 * directories with the same filter. For example, prefix "media" and file "icons/a.png" give
	 * "media/icons/a.png". A null listing, for a non-directory or an I/O error, exports nothing.
	 */
	private void exportEntries(final String prefix, final ZipOutputStream z, final byte[] buffer, final File inDirectory, final FileFilter filter) throws IOException {
		File[] entryFiles = null != filter ? inDirectory.listFiles(filter) : inDirectory.listFiles();
		if (null == entryFiles) {
			// not a directory
			return;
		}
		final Logger log = _templateSystem.getLogger();
		for (File f : entryFiles) {
			String name = f.getName();
			String path = prefix.isEmpty() ? name : (prefix + '/' + name);
			// Disallowed names are skipped with a warning. A skipped directory drops its whole
			// subtree.
			if (!FmIO.isAllowedAsFileName(name)) {
				log.warn("[{}] Cannot export \"{}\": filename disallowed.", _themePackageName, path);
			} else if ("META-INF/ftl-import.json".equals(path)) {
				log.warn("[{}] Cannot export \"{}\" (from disk): a file with this path is generated automatically by the export process.", //
						_themePackageName, path);
			} else {
				log.trace("[{}] Exporting \"{}\"...", _themePackageName, path);
				if (f.isDirectory()) {
					exportEntries(path, z, buffer, f, filter);
				} else {
					// add a new entry to the ZIP output stream
					ZipEntry zipEntry = new ZipEntry(path);
					// Keeps the file's modification time, so an import can restore it.
					zipEntry.setTime(f.lastModified());
					z.putNextEntry(zipEntry);
					FileInputStream fis = new FileInputStream(f);
					// read the file and write to ZIP stream simultaneously
					try {
						int readCount;
						while ((readCount = fis.read(buffer)) != -1) {
							z.write(buffer, 0, readCount);
						}
					} finally {
						FmIO.close(fis);
						z.closeEntry();
					}
				}
			}
		}
	}
	
	/**
	 * Iterates the read-only view, so the iterator cannot remove entries.
	 */
	public Iterator<ITemplateFile> iterator() {
		return _templateFileView.iterator();
	}
	
	public List<ITemplateFile> getTemplates() {
		return _templateFileView;
	}
	
	@Override
	public ITemplateFile getTemplate(String templateName) {
		if (null != templateName) {
			for (ITemplateFile f : _templateFileList) {
				if (templateName.equals(f.getName())){
					return f;
				}
			}
		}
		return null;
	}
	
	@Override
	public ITemplateFile getTemplate(UUID attachId) {
		if (null != attachId) {
			for (ITemplateFile f : _templateFileList) {
				if (attachId.equals(f.getAttachId())){
					return f;
				}
			}
		}
		return null;
	}
	
	@Override
	public IStyleSheet getStyleSheet(UUID attachId) {
		if (null != attachId) {
			for (IStylePackage p : _stylePackageList) {
				IStyleSheet styleSheet = p.getStyleSheet(attachId);
				if (null != styleSheet) {
					return styleSheet;
				}
			}
		}
		return null;
	}

	@Override
	public IStylePackage getStylePackage(String packageName) {
		if (null != packageName) {
			for (IStylePackage p : _stylePackageList) {
				if (packageName.equals(p.getPackageName())) {
					return p;
				}
			}
		}
		return null;
	}
	
	/**
	 * Expanded packs are modifiable; imported ones are not.
	 */
	public boolean isModifiable() {
		return !_imported;
	}
	
	/**
	 * Guard used by the public style pack add and remove calls.
	 */
	void checkModifiable() throws IOException {
		if (_imported) {
			throw new UnsupportedThemeOperationException("Template package \"" + _themePackageName + "\" is not modifiable.");
		}
	}
	
	@SuppressWarnings("resource")
	private void extractStylePackage(String packageName, InputStream stream) throws IOException {
		if (null == stream) {
			throw new FileNotFoundException(String.format("Style pack \"%1$s\": cannot read from null stream.", packageName));
		}
		Logger log = _templateSystem.getLogger();
		File extractDir = new File(_templateSystem.getStyleUnzipDir(this), packageName);
		if (extractDir.isDirectory()) {
			// Old files are deleted before the lock is taken, so a failed import leaves the
			// directory partly or fully emptied.
			final int deleteOldFilesCount = CommonIO.deleteDir(extractDir.toPath(), false);
			log.trace("[{}] Style pack \"{}\": deleted {} file(s) from import target directory; preparing to import new version.", _themePackageName, packageName, Integer.valueOf(deleteOldFilesCount));
		} else {
			boolean created = extractDir.mkdirs();
			if (!created) {
				throw new FileNotFoundException(String.format("Style pack \"%1$s\": failed to create directory for extracting imported files: %2$s", packageName, _templateSystem.toHomeSubPath(extractDir)));
			}
			log.trace("[{}] Style pack \"{}\": created directory for extracting imported files: {}", _themePackageName, packageName, _templateSystem.toHomeSubPath(extractDir));
		}
		
		ObjectMapper jsonMapper = new ObjectMapper();
		// Reading the metadata entry must not close the underlying zip stream, because later
		// entries are still read from it.
		jsonMapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
		
		int extractedFileCount = 0;
		JsonNode jsonImportConfigNode = null;
		
		ZipInputStream z = null;
		FileOutputStream entryExtractStream = null;
		Lock lock = _lock.writeLock();
		lock.lock(); // removing and adding style pack: lock
		try {
			// Throws if the template system has been disposed while the caller waited for the
			// lock.
			_templateSystem.checkDisposed();
			FmStylePackage stylePackage = (FmStylePackage) getStylePackage(packageName);
			if (null != stylePackage) { // already installed
				if (!stylePackage.isImported()) {
					throw new IOException(String.format("Cannot add (import) style pack \"%1$s\": please remove the existing \"%1$s\" pack in \"%2$s\".", packageName, _templateSystem.toHomeSubPath(getStylePackContainerDir())));
				}
				log.info("[{}] Replacing existing \"{}\" theme pack.", _themePackageName, packageName);
				uninstallStylePackageImpl(packageName);
				// The removal event is posted while the lock is still held, before the new version
				// is extracted.
				_templateSystem.postThemeEvent(IStylePackage.class, packageName, null, false);
			}
			final byte[] chunk = new byte[2048];
			// The update clause closes the current entry after every pass, including a continue.
			// The initializer wraps the stream and resets the file count.
			entries: for (z = new ZipInputStream(stream), extractedFileCount = 0/*reset*/; true; z.closeEntry()) {
				ZipEntry entry = z.getNextEntry();
				if (null == entry) {
					break;
				}
				if (entry.isDirectory()) {
					continue;
				}
				String entryName = entry.getName();
				if (null == entryName || entryName.isEmpty()) {
					log.warn("[{}] Style pack \"{}\": skipping file with no name (compressed size: {}).", _themePackageName, packageName, Long.valueOf(entry.getCompressedSize()));
					continue;
				}
				if ("META-INF/ftl-import.json".equals(entryName)) {
					log.debug("[{}] Style pack \"{}\": reading \"{}\" to import attachment IDs...", _themePackageName, packageName, "META-INF/ftl-import.json");
					// The metadata is only parsed here. It is applied after extraction by
					// importStylePackMetaData.
					jsonImportConfigNode = jsonMapper.readValue(z, JsonNode.class);
					continue;
				}
				// An absolute path or a leading backslash aborts the whole import instead of
				// skipping the entry.
				if ('/' == entryName.charAt(0) || '\\' == entryName.charAt(0)) {
					throw new IOException(String.format("File names in style pack must not start with \"%s\": package \"%s\" contains \"%s\".", entryName.substring(0, 1), packageName, entryName));
				}
				final String[] pathParts = FmIO.PATTERN_SPLIT_PATH.split(entryName);
				if (pathParts.length == 0) {
					throw new FileNotFoundException(entryName);
				} else {
					for (String part : pathParts) {
						// An ignored name in any path part skips the whole entry. A disallowed
						// name in any part aborts the import.
						if (_templateSystem.isIgnoredFile(part)) {
							log.debug("[{}] Style pack \"{}\": skipping entry \"{}\": \"{}\" matches pattern for files to ignore.", _themePackageName, packageName, entryName, part);
							continue entries;
						} else if (!FmIO.isAllowedAsFileName(part)) {
							throw new IOException(String.format("Style pack \"%1$s\" contains a file (\"%2$s\") with disallowed characters in the name: \"%3$s\".", /* 1 */packageName, /* 2 */entryName, /* 3 */part));
						}
					}
				}
				File entryExtractDir = extractDir;
				// Creates each parent folder in turn. A regular file in the way, or a folder that
				// cannot be created, skips only this entry.
				if (pathParts.length > 1) { // create subfolders
					for (int i = 0; i < (pathParts.length - 1); i++) {
						entryExtractDir = new File(entryExtractDir, pathParts[i]);
						if (entryExtractDir.exists() && !entryExtractDir.isDirectory()) { // unexpected
							log.warn("[{}] Style pack \"{}\": cannot extract entry \"{}\": path conflict at: {}", _themePackageName, packageName, entryName, _templateSystem.toHomeSubPath(entryExtractDir));
							// skip this entry
							continue entries;
						}
						if (!entryExtractDir.isDirectory() && !entryExtractDir.mkdirs()) { // expected directory is missing
							log.warn("[{}] Style pack \"{}\": cannot extract entry \"{}\": cannot create directory: {}", _themePackageName, packageName, entryName, _templateSystem.toHomeSubPath(entryExtractDir));
							// skip this entry
							continue entries;
						}
					}
				}
				File entryExtractFile = new File(entryExtractDir, pathParts[pathParts.length - 1]);
				// A directory already at the file's path is only logged. The entry is not counted.
				if (entryExtractFile.isDirectory()) { // unexpected path conflict
					log.warn("[{}] Style pack \"{}\": cannot extract entry \"{}\": path conflict at: {}", _themePackageName, packageName, entryName, _templateSystem.toHomeSubPath(entryExtractDir));
				} else {
					log.debug("[{}] Style pack \"{}\": extracting entry \"{}\"...", _themePackageName, packageName, entryName);
					entryExtractStream = new FileOutputStream(entryExtractFile);
					// write the extracted file contents
					int chunkSize;
					while ((chunkSize = z.read(chunk)) != -1) {
						entryExtractStream.write(chunk, 0, chunkSize);
					}
					// Closed after each entry and reset to null, so the clean-up and finally do
					// not close it again.
					FmIO.close(entryExtractStream);
					entryExtractStream = null;
					extractedFileCount++; // success
					{ // attempt to restore the time-stamp
						final long entryModTime = entry.getTime();
						// getTime returns -1 when the entry has no time. A failed setLastModified
						// is only logged at debug level.
						if (entryModTime > -1 && !entryExtractFile.setLastModified(entryModTime) && log.isDebugEnabled()) {
							log.debug(String.format("[%s] Style pack \"%s\": failed to set modification timestamp for \"%s\" to %tFT%<tT.%<tL.", //
									/* 1 */_themePackageName, /* 2 */packageName, /* 3 */entryExtractFile.getName(), /* 4 */Long.valueOf(entryModTime)));
						}
					}
				}
			}
			// clean up
			FmIO.close(z, entryExtractStream);
			z = null;
			entryExtractStream = null;
			// An archive that yields no extracted files, for example only directories or ignored
			// names, fails the import.
			if (0 == extractedFileCount) {
				throw new PackageStructureException("Could not import any valid files (style package \"" + packageName + "\").");
			}
			// optionally, install "persistent" metadata to ensure theme pack keys
			if (null != jsonImportConfigNode) {
				importStylePackMetaData(jsonImportConfigNode, packageName);
			}
			// The metadata UUIDs are already in the store when the pack object is created and
			// installed.
			stylePackage = new FmStylePackage(this, packageName, true/* imported */);
			installStylePackageImpl(stylePackage);
		} catch (RuntimeException e) {
			// RuntimeExceptions are wrapped with the pack name. IOExceptions pass through, and the
			// finally always unlocks and closes the streams.
			throw new IOException(String.format("Failed to add \"%s\" theme pack, due to %s", packageName, e), e);
		} finally {
			lock.unlock();
			FmIO.close(z, entryExtractStream);
		}
	}
	
	/**
	 * Uploads a zip to a temporary file while computing its CRC32. If an identical zip is already
	 * installed it stops; otherwise it removes the old pack, extracts from the temporary file and
	 * renames the file into the style directory. The watcher's create event for that zip then
	 * lands inside the install suppression window and is ignored.
	 */
	public void addStylePackage(final String packageName, InputStream stream) throws IOException {
		checkModifiable();
		if (null == stream) {
			throw new FileNotFoundException("Cannot read from null stream.");
		}
		if (!FmIO.isStylePackageFileName(packageName)) {
			throw new FileNotFoundException("Cannot read from null stream.");
		}
		File stylePackageDir = getStylePackContainerDir();
		// An existing entry named exactly packageName, normally an expanded pack directory, blocks
		// the upload.
		if (new File(stylePackageDir, packageName).exists()) {
			throw new IOException(String.format("Cannot add style package \"%s\": conflicts with existing package with the same name.", packageName));
		}
		// copy to temporary upload file
		final Logger log = _templateSystem.getLogger();
		final File dir = _templateSystem.getStyleUnzipDir(this);
		// Random name in the style unzip directory, so concurrent uploads do not collide.
		final File uploadFile = new File(dir, UUID.randomUUID().toString());
		final File targetFile = new File(stylePackageDir, packageName + ".zip");
		FileInputStream fis = null;
		FileOutputStream fos = null;
		boolean postEvent = false;
		try {
			fos = new FileOutputStream(uploadFile);
			Checksum uploadChecksum = new CRC32();
			final byte[] chunk = new byte[2048];
			for (int count; -1 != (count = stream.read(chunk));) {
				fos.write(chunk, 0, count); // in:stream
				uploadChecksum.update(chunk, 0, count);
			}
			// The caller's stream is closed once it has been fully read, and both variables are
			// set to null so the finally does not close them again.
			FmIO.close(fos, stream);
			fos = null;
			stream = null;
			final long uploadCrc32 = uploadChecksum.getValue();
			long targetCrc32 = FmIO.crc32(targetFile);
			if (log.isDebugEnabled()) {
				log.debug("[{}] Uploaded style pack \"{}\" to temporary file \"{}\" ({} byte(s), CRC32: {}).", //
						_themePackageName, packageName, _templateSystem.toHomeSubPath(uploadFile), Long.valueOf(uploadFile.length()), Long.valueOf(uploadCrc32));
			}
			// Re-uploading identical bytes returns early. The finally deletes the temporary file
			// and no event is posted.
			if (targetFile.isFile() && uploadCrc32 == targetCrc32) {
				if (log.isDebugEnabled()) {
					log.debug("[{}] Temporary file \"{}\" has same checksum as \"{}\", will not replace.", //
							_themePackageName, uploadFile.getName(), _templateSystem.toHomeSubPath(targetFile));
				}
				return;
			}
			if (targetFile.exists()) { // replace
				// removeStylePackage deletes the old zip and the extracted files and posts a
				// removal event.
				removeStylePackage(packageName);
				if (!targetFile.delete()) {
					log.warn("[{}] Failed to delete file before replacement: {}", _themePackageName, _templateSystem.toHomeSubPath(targetFile));
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("[{}] Extracting style pack \"{}\" from temporary file \"{}\"...", _themePackageName, packageName, uploadFile.getName());
			}
			fis = new FileInputStream(uploadFile);
			try {
				// extractStylePackage installs the pack and records its install time.
				extractStylePackage(packageName, fis);
				postEvent = true;
			} finally {
				FmIO.close(fis);
				fis = null;
			}
			// If the rename fails an IOException is thrown, and the finally deletes the temporary
			// file even though the pack is already installed.
			if (!uploadFile.renameTo(targetFile)) {
				throw new IOException(String.format("Failed to move uploaded file to \"%s\".)", targetFile.getName()));
			}
			log.info("[{}] Moved uploaded style package \"{}\" into \"{}\".", _themePackageName, targetFile.getName(), _templateSystem.toHomeSubPath(targetFile.getParentFile()));
		} finally {
			FmIO.close(fis, fos, stream);
			// The temporary file remains only when an early return or a failure left it in place.
			if (uploadFile.exists()) {
				if (!uploadFile.delete()) {
					log.warn("[{}] Failed to delete temporary file: {}", _themePackageName, _templateSystem.toHomeSubPath(uploadFile));
				}
			}
		}
		// Posted after every stream is closed and outside any lock.
		if (postEvent) {
			_templateSystem.postThemeEvent(IStylePackage.class, packageName, null, true);
		}
		Thread.yield();
	}
	
	/**
	 * Uninstalls by name under the write lock and deletes the files behind the pack. For an
	 * imported pack that is the zip and its unzip directory; for an expanded pack it disposes of
	 * the pack and deletes its directory. An unknown name returns without an event.
	 */
	public void removeStylePackage(String packageName) throws IOException {
		checkModifiable();
		FmIO.gcIfWindowsFS();
		FmStylePackage stylePackage;
		Logger log = _templateSystem.getLogger();
		Lock lock = _lock.writeLock();
		lock.lock(); // removing and adding style pack: lock
		try {
			// Also records the uninstall time, so the watcher's delete events for the files
			// removed below are suppressed.
			stylePackage = uninstallStylePackageImpl(packageName);
			if (null == stylePackage) {
				log.trace("[{}] No style package to remove: {}", _themePackageName, packageName);
				return;
			}
			if (stylePackage.isImported()) {
				{ // delete imported .zip file (if found)
					File importedPackageFile = new File(getStylePackContainerDir(), packageName + ".zip");
					if (importedPackageFile.isFile()) {
						if (importedPackageFile.delete()) {
							log.debug("[{}] Removed {}", _themePackageName, _templateSystem.toHomeSubPath(importedPackageFile));
						} else {
							log.warn("[{}] Failed to remove: {}", _themePackageName, _templateSystem.toHomeSubPath(importedPackageFile));
						}
					}
				}
				{ // delete extracted files
					File unzipPackageDir = new File(_templateSystem.getStyleUnzipDir(this), packageName);
					if (unzipPackageDir.isDirectory()) {
						CommonIO.deleteDir(unzipPackageDir.toPath(), true);
					}
				}
			} else {
				stylePackage.dispose();
				File expandedPackageDir = new File(getStylePackContainerDir(), packageName);
				if (expandedPackageDir.isDirectory()) {
					int count = CommonIO.deleteDir(expandedPackageDir.toPath(), true);
					log.info("[{}] Deleted \"{}\": {} file(s) removed (total includes number of directories).", _themePackageName, _templateSystem.toHomeSubPath(expandedPackageDir), count);
				}
			}
		} finally {
			lock.unlock();
		}
		// Posted after the lock is released.
		_templateSystem.postThemeEvent(IStylePackage.class, packageName, null, false);
	}
	
	@Override
	public String getPackageName() {
		return _themePackageName;
	}
	
	@Override
	public String toString() {
		// The fallback, using the class name and the identity hash, is used if building the
		// description throws.
		try {
			return String.format("ITemplatePackage[package:=\"%s/%s\";version:=%s;imported:=%b]", "ftl", _themePackageName, //
					_templateSystem.getVersion(), Boolean.valueOf(_imported));
		} catch (RuntimeException e) {
			return String.format("%s@%s", this.getClass().getName(), Integer.valueOf(System.identityHashCode(this)));
		}
	}
	 
	@Override
	public int hashCode() {
		// XOR with 0xFFFFFFFF inverts every bit for imported packs, so an imported and an expanded
		// pack of the same name usually hash differently. equals also compares the template
		// system, which the hash leaves out.
		return "ftl".hashCode() ^ _themePackageName.hashCode() ^ (_imported ? 0xFFFFFFFF : 0);
	}
	 
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof FmTemplatePackage)) {
			return false;
		}
		FmTemplatePackage x = (FmTemplatePackage) obj;
		return _imported == x._imported && _themePackageName.equals(x._themePackageName) && _templateSystem.equals(x._templateSystem);
	}
	 
	@Override
	public int compareTo(ITemplatePackage o) {
		if (o == this) {
			return 0;
		}
		if (null == o) {
			return 1;
		}
		final FmTemplatePackage x = (FmTemplatePackage) o;
		int result = _templateSystem.getVersion().compareTo(x._templateSystem.getVersion());
		if (0 == result) {
			result = _themePackageName.compareTo(x._themePackageName);
		}
		if (0 == result) {
			result = _imported ? (x._imported ? 0 : -1) : (x._imported ? 1 : 0);
		}
		return result;
	}
	
}
