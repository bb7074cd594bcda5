/*
 * Keeps track of theme packs, which are `.zip` files or folders in the assets `themes` folder, and
 * attaches each one to a single modifiable template system obtained from a ranked service tracker.
 * Descriptors keyed by pack name live in a concurrent map that the tracker callbacks, the
 * folder-watcher listener and the public attach, detach and drop methods all read and update. Two
 * auto-storing config stores persist explicit choices: pack name to system name for attachments,
 * and pack name to a `detach` marker for detachments. Automatic attachment passes skip any pack
 * that has such an entry, unless the entry can restore a configured system. `start()` scans the
 * folder, attempts attachment, builds the logical theme file system and starts watching, and must
 * run before events are posted or the theme file system is available. A thread-local guard stops
 * nested adds on the same thread.
 */
package vsh.system.themes;

import fr.alnetix.jalvelix.api.Event;
import fr.alnetix.jalvelix.api.activation.IRankedService;
import fr.alnetix.jalvelix.api.activation.IRankedServiceEventContext;
import fr.alnetix.jalvelix.api.activation.IRankedServiceEventListener;
import fr.alnetix.jalvelix.api.activation.IRankedServiceTracker;
import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.config.IConfigStore;
import fr.alnetix.jalvelix.api.fs.IFileEventListener;
import fr.alnetix.jalvelix.api.fs.IFileSystemService;
import fr.alnetix.jalvelix.api.fs.IFileSystemView;
import fr.alnetix.jalvelix.api.fs.IFileWatcher;
import fr.alnetix.jalvelix.api.themes.IStyleSheet;
import fr.alnetix.jalvelix.api.themes.ITemplateFile;
import fr.alnetix.jalvelix.api.themes.ITemplatePackage;
import fr.alnetix.jalvelix.api.themes.ITemplateSystem;
import fr.alnetix.jalvelix.api.themes.IThemeService;
import fr.alnetix.jalvelix.api.themes.UnsupportedThemePackageException;
import fr.alnetix.jalvelix.common.CommonIO;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;

/**
 * Package-private construction and lifecycle: the owner calls the constructor, then `start()`,
 * then `stop()`.
 */
public final class ThemeService implements IThemeService {

    /**
     * Suffix of imported packs. A pack named `dark` is looked up as `dark.zip` before falling back
     * to a folder named `dark`.
     */
    static final String IMPORT_EXTENSION = "zip";
    /**
     * Value written to the detachment store. `isDetachmentDefined` compares against it exactly, so
     * any other stored value does not count as a detachment.
     */
    private static final String DETACH_VALUE = "detach";
    /**
     * Length in milliseconds of the window after an attach during which watcher events for that
     * pack's file are not processed again (ThemeAssetListener uses the same length).
     */
    private static final long SUPPRESSED_ATTACH_WATCHING_PERIOD = 5000;

    /**
     * Names of the two config stores obtained in the constructor.
     */
    static final String CONFIG_ATTACH = "attach";
    static final String CONFIG_DETACH = "detach";

    /**
     * Source of every attach, failure and drop instant recorded here; it is non-final and
     * package-visible, so it can be replaced. Event timestamps in `postThemeEvent` use the system
     * clock instead.
     */
    Clock _clock = Clock.systemUTC();
    private final BundleContext _bundleContext;
    final Logger _log;
    final IConfigService _cfgSvc;
    private final IRankedServiceTracker<ITemplateSystem> _templateSystemTracker;
    /**
     * Guards rebuilds and clears of `_templateSystemCache`. Readers check the volatile field first
     * and take the lock only when it is null.
     */
    private final Object _templateSystemCacheLock;
    private volatile List<ITemplateSystem> _templateSystemCache;

    private final IFileSystemService _fsSvc;
    private final IFileEventListener _themePackListener;
    /**
     * One descriptor per pack name. Entries are added by scans, attach and detach calls and
     * watcher activity, and are never removed in this class, so a dropped pack keeps its
     * descriptor.
     */
    final ConcurrentMap<String, ThemePackDescriptor> _templatePackageMap;
    final IConfigStore _themePackAttachStore;
    private final IConfigStore _themePackDetachStore;
    /**
     * Holds the name of the pack being added on the current thread, or null. `alreadyAdding()`
     * reads it so that a nested add on the same thread is refused; every set is paired with a
     * `remove()` in a `finally` block.
     */
    private final ThreadLocal<String> _addingPackageName;
    private volatile IFileSystemView _themeLogicalFS;
    private volatile IFileWatcher _themePackWatcher;

    /**
     * False until `start()` and again after `stop()`. While false, `postThemeEvent` posts nothing.
     */
    volatile boolean _serviceActive;
    /**
     * Only the cancel-all in `stop()` touches this map here; other code in the package fills it.
     */
    final ConcurrentHashMap<String, UnstableThemePack> _unstableThemePacks;

    /**
     * Takes its config and file-system services from the context, seeds descriptors from the
     * persisted attachments, and registers the template-system tracker before the folder listener
     * exists. Tracker callbacks can therefore run `tryAttachThemePacks` before `start()` has
     * scanned the folder.
     */
    ThemeService(IServiceContext context) {
        this._bundleContext = context.getBundleContext();
        this._cfgSvc = context.getService(context.getDeclaredService(IConfigService.class));
        this._fsSvc = context.getService(context.getDeclaredService(IFileSystemService.class));
        this._log = this._cfgSvc.getSystemLogger();
        this._serviceActive = false;
        this._unstableThemePacks = new ConcurrentHashMap<>(8, 0.75f, 4);
        this._addingPackageName = new ThreadLocal<String>();

        // Auto-store is on, so each `setString`/`remove` on these stores persists at once.
        // `resetAttachmentAndDetachmentLists` turns it off temporarily to batch its removals.
        this._themePackAttachStore = context.getConfigStore(CONFIG_ATTACH);
        this._themePackAttachStore.setAutoStoreEnabled(true);
        this._themePackDetachStore = context.getConfigStore(CONFIG_DETACH);
        this._themePackDetachStore.setAutoStoreEnabled(true);

        // We can reserve the same number of slots (if we have any).
        int initialAttachCount = this._themePackAttachStore.getPropertyCount();
        this._templatePackageMap = new ConcurrentHashMap<>(Math.max(8, initialAttachCount), 0.75f, 4);
        if (initialAttachCount > 0) {
            // Back-dates the attach time by 4999 ms. With the 5000 ms window counted from that
            // instant, a clock reading of T places the window's end at T+1 ms.
            Instant initialAttachTime = this._clock.instant().minusMillis(SUPPRESSED_ATTACH_WATCHING_PERIOD - 1);
            for (String themePackName : this._themePackAttachStore.getPropertyNames()) {
                ThemePackDescriptor descriptor = new ThemePackDescriptor(themePackName);
                // Let's start in suppressed watching state
                descriptor.setLastAttachTime(initialAttachTime);
                this._templatePackageMap.put(themePackName, descriptor);
            }
        }

        this._templateSystemCacheLock = new Object();
        this._templateSystemCache = null;
        // No filter is passed, so every `ITemplateSystem` service is tracked. The listener below
        // keeps the cache and the descriptors in step with services coming and going.
        this._templateSystemTracker = context.createRankedServiceTracker(
                ITemplateSystem.class,
                null,
                new IRankedServiceEventListener<ITemplateSystem>() {
                    // A newly ranked system can change which packs are attachable. The cache is
                    // dropped and every descriptor's failure history is cleared so that imported
                    // packs that failed earlier are tried again, including against the new system.
                    @Override
                    public void serviceAdded(Event<IRankedServiceEventContext<ITemplateSystem>> event) {
                        Logger log = ThemeService.this._log;
                        boolean infoEnabled = log.isInfoEnabled();
                        IRankedService<ITemplateSystem> rankedService = event.getContext().getRankedService();
                        ITemplateSystem ts = rankedService.getService();
                        String tsName = ts.getName();

                        // Systems without a name are ignored here and also filtered out of
                        // `getTemplateSystems()`, because attachments are recorded by system name.
                        if (null == tsName || tsName.isEmpty()) {
                            log.warn("{}: cannot add {}: {} (name undefined).",
                                IThemeService.class.getSimpleName(),
                                ITemplateSystem.class.getSimpleName(),
                                ts.getClass().getName()
                            );
                            return;
                        }

                        ThemeService.this.clearTemplateSystemCache();
                        ThemeService.this._templatePackageMap.values().forEach(tpDesc -> tpDesc.clearFailedAttachmentHistory());
                        if (infoEnabled) {
                            log.info("{}: added {} \"{}\" ({}: {}).",
                                IThemeService.class.getSimpleName(),
                                ITemplateSystem.class.getSimpleName(),
                                tsName,
                                "service.id",
                                rankedService.getId()
                            );
                        }
                        // Runs a full automatic attachment pass. Packs with persisted attach or
                        // detach entries are still governed by the rules in `tryAttachThemePacks`.
                        ThemeService.this.tryAttachThemePacks();
                    }

                    // For each descriptor whose `detachFrom` reports a change for the removed
                    // system's name, posts a DETACH event. The attachment and detachment stores
                    // are left unchanged.
                    @Override
                    public void serviceRemoved(Event<IRankedServiceEventContext<ITemplateSystem>> event) {
                        final Logger log = ThemeService.this._log;
                        final boolean infoEnabled = log.isInfoEnabled();
                        final boolean debugEnabled = infoEnabled && log.isDebugEnabled();

                        IRankedService<ITemplateSystem> rankedService = event.getContext().getRankedService();
                        final ITemplateSystem ts = rankedService.getService();
                        final String tsName = ts.getName();

                        // Nameless systems were never used for attachment, so there is nothing to
                        // detach from them.
                        if (null == tsName || tsName.isEmpty()) {
                            return;
                        }

                        ThemeService.this.clearTemplateSystemCache();
                        for (ThemePackDescriptor tpDesc : ThemeService.this._templatePackageMap.values()) {
                            if (!tpDesc.detachFrom(tsName)) continue;
                            String tpName = tpDesc.getPackageName();
                            if (debugEnabled) {
                                log.debug("{}: detached theme pack \"{}\" from {} \"{}\".",
                                    IThemeService.class.getSimpleName(),
                                    tpName,
                                    ITemplateSystem.class.getSimpleName(),
                                    tsName
                                );
                            }
                            ThemeService.this.postThemeEvent(tpName, false);
                        }
                        ThemeService.this.clearTemplateSystemCache();

                        if (infoEnabled) {
                            log.info("{}: removed {} \"{}\" ({}: {}).",
                                IThemeService.class.getSimpleName(),
                                ITemplateSystem.class.getSimpleName(),
                                tsName,
                                "service.id",
                                rankedService.getId()
                            );
                        }
                    }
                }
        );

        this._themeLogicalFS = null;
        this._themePackWatcher = null;
        // Created last, after the map and stores it works on exist. It is only registered with a
        // watcher in `start()`.
        this._themePackListener = new ThemeAssetListener(this);
    }

    /**
     * The lenient twin of `checkPackageName`: it returns false for null, empty, dot-leading or
     * regex-failing names instead of throwing.
     */
    private boolean isThemePackName(String s) {
        return null != s
            && !s.isEmpty()
            && s.charAt(0) != '.'
            && CommonIO.PACKAGE_NAME_REGEX.matcher(s).matches();
    }

    /**
     * Folders qualify by name alone. Regular files must also have an extension equal to `zip`,
     * compared case-sensitively. Anything else, including a name that does not exist, returns
     * false.
     */
    final boolean isThemePackAsset(File f) {
        String name = f.getName();
        if (!isThemePackName(name)) return false;
        if (f.isDirectory()) return true;
        if (f.isFile()) {
            String extension = this._fsSvc.getFileExtension(name); // Exact match required
            return IMPORT_EXTENSION.equals(extension);
        }
        return false;
    }

    /**
     * Strips the last extension from non-folders only. For example `dark.zip` becomes `dark`,
     * while a folder `dark.v2` keeps its name. The `extAt > 0` test leaves a leading-dot name
     * unstripped.
     */
    final String toThemePackName(File file) {
        String themePackName = file.getName();

        if (!file.isDirectory()) {
            int extAt = themePackName.lastIndexOf('.');
            if (extAt > 0) themePackName = themePackName.substring(0, extAt);
        }

        return themePackName;
    }

    String toHomeSubPath(File file) {
        return toHomeSubPath(file.getAbsolutePath());
    }

    /**
     * Cuts the home path only at a separator boundary. With home `/opt/app`,
     * `/opt/app/assets/themes` becomes `/assets/themes`; with home `/opt/app/` it becomes
     * `assets/themes`; `/opt/application/x` is returned unchanged because the next character is
     * `l`. Used only to shorten log and message text.
     */
    String toHomeSubPath(String fileAbsPath) {
        String homePath = this._cfgSvc.getHomePath();
        String filePath = fileAbsPath;

        if (filePath.startsWith(homePath) && filePath.length() > homePath.length()
            && (homePath.endsWith(File.separator) || filePath.charAt(homePath.length()) == File.separatorChar)) {
            filePath = filePath.substring(homePath.length());
        }

        return filePath;
    }

    private File getThemeAssetsDir() {
        return new File(this._cfgSvc.getAssetsPath(), "themes");
    }

    /**
     * Registers a descriptor for each pack asset in the themes folder, keeping existing
     * descriptors, then runs an attachment pass. When nothing is found it returns early and skips
     * the pass.
     */
    private void seekThemePacks() {
        final Logger log = this._log;
        final boolean debugEnabled = log.isDebugEnabled();

        ArrayList<String> themePackNames = new ArrayList<>();
        File themeAssetsDir = this.getThemeAssetsDir();
        if (debugEnabled) log.debug("Seeking theme packs in " + toHomeSubPath(themeAssetsDir));

        // File and folder names are unique within a given parent folder, hence names
        // can be used as keys to store theme packs.
        File[] files = themeAssetsDir.listFiles();
        // `listFiles()` returns null when the folder is missing or unreadable; that is treated
        // like an empty folder.
        if (null != files && files.length > 0) {
            for (File f : files) {
                if (isThemePackAsset(f)) {
                    themePackNames.add(this.toThemePackName(f));
                }
            }
        }

        // Packs seeded from the attachment store are not re-tried here when the folder is empty;
        // only the tracker callbacks or the watcher can trigger another pass.
        if (themePackNames.isEmpty()) {
            if (log.isInfoEnabled()) {
                log.info("No theme packs found in " + toHomeSubPath(themeAssetsDir));
            }
            return;
        }

        for (String tpName : themePackNames) {
            if (debugEnabled && !this._templatePackageMap.containsKey(tpName)) {
                log.debug("Found theme pack: " + tpName);
            }

            // `computeIfAbsent` keeps descriptors created in the constructor or earlier,
            // preserving their attach time and failure history.
            this._templatePackageMap.computeIfAbsent(tpName, ThemePackDescriptor::new);
        }

        this.tryAttachThemePacks();
    }

    /**
     * Automatic attachment pass. It collects the modifiable named systems in rank order, then for
     * each pack decides whether to restore a configured attachment, skip the pack, or try the
     * systems in order until one accepts it. A zip file takes precedence over a folder of the same
     * name.
     */
    final void tryAttachThemePacks() {
        final Logger log = this._log;
        final boolean debugEnabled = log.isDebugEnabled();
        final boolean traceEnabled = debugEnabled && log.isTraceEnabled();

        if (traceEnabled) log.trace("Trying to attach theme packs to template systems...");

        File themePackDir = this.getThemeAssetsDir();
        List<ITemplateSystem> all = this.getTemplateSystems();

        final Map<String, ITemplateSystem> tsMap;
        final List<ITemplateSystem> tsList;
        if (all.isEmpty()) {
            tsMap = Collections.<String, ITemplateSystem>emptyMap();
            tsList = Collections.<ITemplateSystem>emptyList();
        } else {
            int capacity = all.size();
            tsMap = new THashMap<String, ITemplateSystem>(capacity);
            tsList = new ArrayList<ITemplateSystem>(capacity);

            for (final ITemplateSystem ts : all) {
                // Unmodifiable systems are never candidates, including as configured targets; a
                // pack configured for one is skipped by the check below.
                if (!ts.isModifiable()) continue;

                final String tsName = ts.getName();

                // First ensure we don't have duplicate names
                if (tsMap.containsKey(tsName)) {
                    // A duplicate name among modifiable systems makes name lookups ambiguous, so
                    // the whole pass is abandoned and no pack is attached.
                    if (debugEnabled) log.debug("Non-unique template system name: " + tsName);
                    return;
                }

                tsList.add(ts);
                tsMap.put(tsName, ts);
            }
        }

        // Also reached when systems exist but none is modifiable.
        if (tsList.isEmpty()) {
            if (traceEnabled) log.trace("No modifiable template systems found, cannot attach any theme packs.");
            return;
        }

        // A pack in both stores counts as attached if its attachment target can be found;
        // otherwise both flags just exclude it.
        for (ThemePackDescriptor tpDesc : this._templatePackageMap.values()) {
            final String tpName = tpDesc.getPackageName();
            boolean attached = this._themePackAttachStore.hasProperty(tpName);
            boolean detached = this._themePackDetachStore.hasProperty(tpName);

            // Restore the configured attachment, if not yet known
            ITemplateSystem tsConfigured = null;
            // Restoration happens only while the descriptor has no system name. Once set, a
            // configured pack falls through to the exclusion check below, so it is restored at
            // most once per descriptor state.
            if (attached && null == tpDesc.getSystemName()) {
                String tsName = this._themePackAttachStore.getString(tpName);
                tsConfigured = tsMap.get(tsName);
                if (null != tsConfigured) tpDesc.setSystemName(tsName);
            }

            // Covers a configured target that is absent or not modifiable, an already-restored
            // pack, and a user detachment. None of these are auto-attached to a different system.
            if (null == tsConfigured && (attached || detached)) {
                if (traceEnabled) log.trace("Theme pack \"{}\" is {}, excluded from automatic attachment check.",
                    tpName, attached ? "attached" : "detached");
                continue;
            }

            ITemplateSystem ts = tpDesc.toSystem(this);
            // An unconfigured pack whose descriptor already resolves to a system is left where it
            // is. A configured pack goes on to re-attach, even if it resolves.
            if (null == tsConfigured && null != ts) continue;
            if (debugEnabled) {
                log.debug("Theme pack \"{}\" is not (yet) attached to any instance of {}.",
                    tpName,
                    ITemplateSystem.class.getSimpleName()
                );
            }

            boolean isImported = false;
            boolean isExpanded = false;

            // Check if template pack is available
            File f = new File(themePackDir, tpName + '.' + IMPORT_EXTENSION);
            // Zip first: if both `dark.zip` and a `dark` folder exist, the folder is never used by
            // this pass.
            if (f.isFile()) {
                isImported = true;
                if (debugEnabled) log.debug("Theme pack \"{}\" is contained in \"{}\".", tpName, f.getName());
            } else {
                f = new File(themePackDir, tpName);
                if (f.isDirectory()) {
                    isExpanded = true;

                    // The emptiness probe runs only when debug logging is on. It affects logging
                    // only, never whether attachment is attempted.
                    if (debugEnabled) {
                        boolean hasFilesOrDirs = false;

                        File[] contents = f.listFiles();
                        if (null != contents && contents.length > 0) {
                            for (File dirItem : contents) {
                                if (dirItem.isFile() || dirItem.isDirectory()) {
                                    hasFilesOrDirs = true;
                                    break;
                                }
                            }
                        }

                        if (hasFilesOrDirs) {
                            log.debug("Theme pack \"{}\" is contained in folder \"{}\".", tpName, f.getName());
                        } else {
                            log.warn("Theme pack \"{}\" is contained in folder \"{}\", but appears to be empty at this time.",
                                tpName,
                                f.getName()
                            );
                        }
                    }
                }
            }

            if (isImported) {
                if (null != tsConfigured) {
                    // A configured target that failed with this exact file is not retried until
                    // the file is modified again. The pack is not offered to other systems either.
                    if (predictFailToAttachImportedTheme(tsConfigured, tpDesc, f)) continue;
                    if (traceEnabled) log.trace("Attempting to re-attach theme pack \"{}\" to {} \"{}\"...",
                        f.getName(),
                        ITemplateSystem.class.getSimpleName(),
                        tsConfigured.getClass().getName()
                    );
                    tryAttachImportedTheme(tsConfigured, tpName, f);
                    continue;
                }

                // Systems are offered the zip in rank order. Each one that fails gets a failure
                // timestamp, and the first success ends the loop.
                for (ITemplateSystem it : tsList) {
                    // Check failed attachments
                    if (predictFailToAttachImportedTheme(it, tpDesc, f)) continue;

                    if (traceEnabled) log.trace("Attempting to automatically attach theme pack \"{}\" to {} \"{}\"...",
                        f.getName(),
                        ITemplateSystem.class.getSimpleName(),
                        it.getClass().getName()
                    );

                    if (tryAttachImportedTheme(it, tpName, f)) break;
                }


            } else if (isExpanded) {
                // Is expanded
                if (null != tsConfigured) {
                    if (traceEnabled) log.trace("Attempting to re-attach theme folder \"{}\" to {} \"{}\" ({})...",
                        f.getName(),
                        ITemplateSystem.class.getSimpleName(),
                        tsConfigured.getName(),
                        tsConfigured.getClass().getName()
                    );
                    tryAttachExpandedTheme(tpName, f, tsConfigured);
                    continue;
                }

                for (ITemplateSystem it : tsList) {
                    if (traceEnabled) log.trace("Attempting to automatically attach theme folder \"{}\" to {} \"{}\" ({})...",
                        f.getName(),
                        ITemplateSystem.class.getSimpleName(),
                        it.getName(),
                        it.getClass().getName()
                    );

                    if (tryAttachExpandedTheme(tpName, f, it)) break;
                }

            } else {
                // A pack with neither form loses its system name, but its descriptor and any
                // persisted store entries stay.
                log.warn("Theme pack \"{}\" does not exist in a recognized format (neither \"imported\" nor \"expanded\"), dropping internal reference.", tpName);
                tpDesc.setSystemName(null);
            }

        }

    }

    /**
     * Returns true when the current thread is already inside an add, whether for the same pack or
     * another. Callers then skip their own add rather than nest.
     */
    private boolean alreadyAdding() {
        String addingPackageName = this._addingPackageName.get();
        if (null != addingPackageName) {
            if (this._log.isTraceEnabled()) {
                this._log.trace("Already adding theme pack \"{}\", ignoring potentially re-entrant \"add\" request.", addingPackageName);
            }
            return true;
        }
        return false;
    }

    /**
     * Attaches a folder pack by name, or records an existing one. On success it sets the
     * descriptor's system name and posts ATTACH. Any failure returns false so the caller can try
     * the next system, and no failure is recorded for later passes.
     */
    private boolean tryAttachExpandedTheme(String tpName, File f, ITemplateSystem ts) {
        /* BEWARE: use reentrance guard! */
        if (this.alreadyAdding()) return false;
        final Logger log = this._log;

        try {
            // Set before `getTemplatePackage` so that any attach request made on this thread
            // during the system's calls is refused by `alreadyAdding()`.
            this._addingPackageName.set(tpName);
            ITemplatePackage tp = ts.getTemplatePackage(tpName);
            if (null != tp) {
                if (log.isDebugEnabled()) {
                    log.debug("Theme pack \"{}\" is attached to {} \"{}\".",
                        tpName,
                        ITemplateSystem.class.getSimpleName(),
                        ts.getName()
                    );
                }
            } else {
                // The folder itself is not passed; the system receives only the pack name.
                ts.addTemplatePackage(tpName);
            }
            // `computeIfAbsent` also covers a descriptor that was never registered, such as one
            // for a pack attached directly from a watcher event.
            this._templatePackageMap
                .computeIfAbsent(tpName, ThemePackDescriptor::new)
                .setSystemName(ts.getName());

            this.postThemeEvent(tpName, true);
            return true;
        } catch (UnsupportedThemePackageException e) {
            if (log.isTraceEnabled()) {
                log.trace("Theme folder \"{}\" is not supported by {} \"{}\".",
                    f.getName(),
                    ITemplateSystem.class.getSimpleName(),
                    ts.getClass().getName()
                );
            }
            return false;
        } catch (IOException e) {
            log.warn("Theme folder \"{}\" failed to be processed by {} \"{}\" ({}).",
                f.getName(),
                ITemplateSystem.class.getSimpleName(),
                ts.getName(),
                ts.getClass().getName(),
                e
            );
            return false;
        } catch (RuntimeException e) {
            log.error("Theme folder \"{}\" caused an error in {} \"{}\" ({}).",
                f.getName(),
                ITemplateSystem.class.getSimpleName(),
                ts.getName(),
                ts.getClass().getName(),
                e
            );
            return false;
        } finally {
            this._addingPackageName.remove();
        }
    }

    /**
     * Zip counterpart of the folder attach: it streams the file to the system only when the system
     * lacks the package. Failures record a per-system timestamp, which
     * `predictFailToAttachImportedTheme` compares with the file's modification time before any
     * retry.
     */
    private boolean tryAttachImportedTheme(ITemplateSystem ts, String tpName, File f) {
        /* BEWARE: use reentrance guard! */
        if (this.alreadyAdding()) return false;
        final Logger log = this._log;

        // The descriptor is fetched before the try block so the catch handlers can record failures
        // on it.
        ThemePackDescriptor tpDesc = this._templatePackageMap.computeIfAbsent(tpName, ThemePackDescriptor::new);
        final String tsName = ts.getName();
        FileInputStream stream = null;

        try {
            this._addingPackageName.set(tpName);
            ITemplatePackage tp = ts.getTemplatePackage(tpName);
            if (null != tp) {
                if (log.isDebugEnabled()) {
                    log.debug("Theme pack \"{}\" is attached to {} \"{}\".",
                        tpName,
                        ITemplateSystem.class.getSimpleName(),
                        ts.getName()
                    );
                }
            } else {
                // Opened only when needed and closed in `finally`, including when
                // `addTemplatePackage` throws.
                stream = new FileInputStream(f);
                ts.addTemplatePackage(tpName, stream);
            }
            tpDesc.setSystemName(tsName);

            this.postThemeEvent(tpName, true);
            return true;
        } catch (UnsupportedThemePackageException e) {
            if (log.isTraceEnabled()) {
                log.trace("Theme pack \"{}\" is not supported by {} \"{}\" (will not retry unless updated, and attachable, and still unattached).",
                    f.getName(),
                    ITemplateSystem.class.getSimpleName(),
                    ts.getClass().getName()
                );
            }

            // The clock instant, not the file time, is stored. A later edit with a newer
            // modification time re-enables the attempt.
            tpDesc.trackFailedAttachment(ts, this._clock.instant());
            return false;
        } catch (IOException | RuntimeException e) {
            log.warn("Theme pack \"{}\" failed to be processed by {} \"{}\" ({}). Will not retry unless updated, and attachable, and still unattached.",
                f.getName(),
                ITemplateSystem.class.getSimpleName(),
                ts.getName(),
                ts.getClass().getName(),
                e
            );

            tpDesc.trackFailedAttachment(ts, this._clock.instant());
            return false;
        } finally {
            this._addingPackageName.remove();
            // The guard is cleared before the stream is closed; a close failure is handled by
            // `CommonIO.close`.
            if (null != stream) CommonIO.close(stream);
        }
    }

    /**
     * Returns true when this system failed on this pack after the file was last written. Example:
     * failure at epoch ms 1000 and lastModified 900 gives 1000 > 900, so the attempt is skipped.
     * After a rewrite with lastModified 1200 it is tried again. Equal values also allow a retry. A
     * missing file reports 0 and stays skipped.
     */
    private boolean predictFailToAttachImportedTheme(ITemplateSystem ts, ThemePackDescriptor tpDesc, File f) {
        Instant failTime = tpDesc.timeOfFailedAttachment(ts);

        if (null != failTime) {
            long ft = failTime.toEpochMilli();
            long lm = f.lastModified();
            if (ft > lm) {
                // Last attempt is not superseded by last modified
                if (this._log.isTraceEnabled()) {
                    // The message is built only when trace is enabled. Both `%tF`/`%tT`/`%tL`
                    // groups format epoch-millisecond longs through `%<` back-references.
                    this._log.trace(String.format(
                        "Not attempting to attach theme pack \"%s\" (modified %tFT%<tT.%<tL) to %s \"%s\": failed previous attempt on %tFT%<tT.%<tL.",
                        f.getName(),
                        lm,
                        ITemplateSystem.class.getSimpleName(),
                        ts.getClass().getName(),
                        ft
                    ));
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Empties both persisted stores with a single `store()` each, then restores the previous
     * auto-store setting. Descriptors and the systems' current packages are not touched.
     */
    protected void resetAttachmentAndDetachmentLists() {
        /* NB: of course, this does not reset filesystem file names. */
        for (IConfigStore configStore : Arrays.asList(this._themePackAttachStore, this._themePackDetachStore)) {
            // An empty store is skipped, so its auto-store flag and persisted state are left
            // unchanged.
            if (configStore.getPropertyCount() == 0) continue;
            boolean oldAutoStoreEnabled = configStore.isAutoStoreEnabled();
            configStore.setAutoStoreEnabled(false);
            for (String key : configStore) {
                configStore.remove(key);
            }
            configStore.store();
            if (oldAutoStoreEnabled) {
                configStore.setAutoStoreEnabled(true);
            }
        }
    }

    /**
     * Strict validation for public entry points: null gives `NullPointerException`; empty,
     * dot-leading or regex-failing names give `IllegalArgumentException`.
     */
    private void checkPackageName(String packageName) throws NullPointerException, IllegalArgumentException {
        if (null == packageName) throw new NullPointerException("packageName");
        if (packageName.isEmpty()) throw new IllegalArgumentException("Package name required.");
        if (packageName.charAt(0) == '.') throw new IllegalArgumentException("packageName: " + packageName);
        Matcher matcher = CommonIO.PACKAGE_NAME_REGEX.matcher(packageName);
        if (!matcher.matches()) throw new IllegalArgumentException("packageName: " + packageName);
    }

    /**
     * True if either a folder or a `.zip` of that name exists. It does not check whether the pack
     * is attached anywhere.
     */
    public boolean isAssetDefined(String packageName) throws IllegalArgumentException {
        this.checkPackageName(packageName);

        File dir = this.getThemeAssetsDir();
        File asset = new File(dir, packageName);
        if (asset.isDirectory()) return true;
        asset = new File(dir, packageName + '.' + IMPORT_EXTENSION);
        return asset.isFile();
    }

    /**
     * A null system name matches any attachment. Example: with `dark` stored as attached to
     * `html`, `("dark", null)` and `("dark", "html")` return true, and `("dark", "pdf")` returns
     * false.
     */
    public boolean isAttachmentDefined(String packageName, String templateSystemName) throws IllegalArgumentException {
        this.checkPackageName(packageName);
        String attachment = this._themePackAttachStore.getString(packageName);
        return null != attachment && (null == templateSystemName || templateSystemName.equals(attachment));
    }

    /**
     * Reads the persisted marker only; it says nothing about the pack's current runtime state.
     */
    public boolean isDetachmentDefined(String packageName) throws IllegalArgumentException {
        this.checkPackageName(packageName);
        return DETACH_VALUE.equals(this._themePackDetachStore.getString(packageName));
    }

    /**
     * Explicit attachment chosen by a caller. It validates the target system, moves the pack off
     * any other system, asks the target to add it unless it already has it or an add is in
     * progress on this thread, then records the choice in the descriptor and the stores and posts
     * ATTACH.
     */
    public void attachTemplatePackage(final String packageName, final String templateSystemName) throws IOException, UnsupportedThemePackageException, IllegalArgumentException {
        // The pack name is also checked again by `checkPackageName`, which can throw for a bad
        // format.
        if (null == packageName || packageName.isEmpty() || null == templateSystemName || templateSystemName.isEmpty()) {
            throw new IllegalArgumentException("Package name and template system name must both be non-empty, and non-null.");
        }
        this.checkPackageName(packageName);

        final Logger log = this._log;
        final boolean debugEnabled = log.isDebugEnabled();

        File f;
        File themePackDir = this.getThemeAssetsDir();
        boolean isImported = false;
        boolean isExpanded = false;

        // Check if template pack is available - NB: a new asset may be missing at the time of this action
        f = new File(themePackDir, packageName + '.' + IMPORT_EXTENSION);
        if (f.isFile()) {
            isImported = true;
            if (debugEnabled) log.debug("Theme pack \"{}\" (for attachment) is contained in file \"{}\".", packageName, f.getName());
        } else {
            f = new File(themePackDir, packageName);
            if (f.isDirectory()) {
                isExpanded = true;
                if (debugEnabled) log.debug("Theme pack \"{}\" (for attachment) is contained in folder \"{}\".", packageName, f.getName());
            }
        }
        // A missing asset is only warned about. The attachment is still validated, persisted and
        // announced, so it can take effect once the asset appears.
        boolean tryAddToTemplateSystem = isImported || isExpanded;
        if (!tryAddToTemplateSystem) {
            log.warn("Theme pack \"{}\" (for attachment) not found in folder \"{}\" at this time.",
                packageName,
                this.toHomeSubPath(themePackDir)
            );
        }

        // Lookup goes straight to the tracker, bypassing the cache, and returns the highest-ranked
        // system with that name.
        ITemplateSystem newTS = this.getTemplateSystem(templateSystemName);
        if (null == newTS) {
            throw new IllegalArgumentException(String.format(
                "No such %s: %s",
                ITemplateSystem.class.getSimpleName(),
                templateSystemName
            ));
        }

        // Raised before any state changes, so a refused target leaves the stores and descriptor as
        // they were.
        if (!newTS.isModifiable()) {
            throw new UnsupportedThemePackageException(newTS, packageName);
        }

        if (!templateSystemName.equals(newTS.getName())) {
            throw new RuntimeException(String.format(
                "%s: name mismatch for %s: %s",
                ITemplateSystem.class.getSimpleName(),
                newTS.getClass().getName(),
                newTS.getName()
            ));
        }

        // Resolved before deciding whether to add: attaching to the system the pack is already on
        // adds nothing, but still refreshes the stores and posts ATTACH.
        ThemePackDescriptor tpDesc = this._templatePackageMap.computeIfAbsent(packageName, ThemePackDescriptor::new);
        boolean oldDetached = false;
        ITemplateSystem oldTS = tpDesc.toSystem(this);

        if (null != oldTS) {
            if (oldTS.equals(newTS)) {
                tryAddToTemplateSystem = false;
            } else {
                // Detaching from the old system writes a `detach` marker and posts DETACH; the
                // detachment-store removal further down then erases that marker.
                this.detachTemplatePackage(packageName);
                oldDetached = true;
            }
        }

        // When this thread is already adding a pack, the add call is skipped, but the attachment
        // is still recorded below.
        if (tryAddToTemplateSystem) {
            if (this.alreadyAdding()) {
                if (debugEnabled) {
                    String alreadyAddingPackageName = this._addingPackageName.get();
                    if (packageName.equals(alreadyAddingPackageName)) {
                        log.debug("Attaching theme pack \"{}\" to \"{}\" template system; \"add\" request already sent.",
                            packageName,
                            templateSystemName
                        );
                    } else {
                        log.debug("Attaching theme pack \"{}\" to \"{}\" template system; will not notify, already adding \"{}\".",
                            packageName,
                            templateSystemName,
                            alreadyAddingPackageName
                        );
                    }
                }
            } else {
                if (null != newTS.getTemplatePackage(packageName)) {
                    if (debugEnabled) {
                        log.debug("Attaching theme pack \"{}\" to \"{}\" template system; theme pack already added to template system.",
                            packageName,
                            templateSystemName
                        );
                    }
                } else {
                    // Exceptions from `addTemplatePackage` propagate to the caller after the guard
                    // is cleared, and nothing is persisted for this attach.
                    this._addingPackageName.set(packageName);
                    try {
                        newTS.addTemplatePackage(packageName);
                    } finally {
                        this._addingPackageName.remove();
                    }
                }
            }
        }

        // Descriptor first, then the stores. Removing the detachment before writing the attachment
        // leaves the pack in only the attachment store, so automatic passes treat it as
        // configured.
        tpDesc.setSystemName(templateSystemName);
        // Starts the 5000 ms window during which watcher events for this pack's file are ignored.
        tpDesc.setLastAttachTime(this._clock.instant());
        this._themePackDetachStore.remove(packageName);
        this._themePackAttachStore.setString(packageName, templateSystemName);

        if (log.isInfoEnabled()) log.info("Theme pack \"{}\" attached to template system \"{}\".", packageName, templateSystemName);

        // Posted only while the service is active; an attach before `start()` is persisted
        // silently.
        this.postThemeEvent(packageName, true);
        if (oldDetached) this._themePackDetachStore.remove(packageName);
    }

    /**
     * Shared by detach and drop. A detach writes the `detach` marker so automatic passes leave the
     * pack alone. A drop removes both store entries and deletes the pack's files. Both remove the
     * package from its current system first and then post DETACH.
     */
    private void doDetachOrRemove(final String packageName, final boolean doRemove) {
        this.checkPackageName(packageName);

        final Logger log = this._log;
        ThemePackDescriptor tpDesc = this._templatePackageMap.computeIfAbsent(packageName, ThemePackDescriptor::new);
        ITemplateSystem ts = tpDesc.toSystem(this);

        // With no current system nothing is posted. A plain detach of an unattached pack does not
        // write a `detach` marker either.
        if (null == ts) {
            if (log.isTraceEnabled()) {
                log.trace("Cannot detach {} \"{}\": not attached to anything.",
                    ITemplatePackage.class.getSimpleName(),
                    packageName
                );
            }
            // Dropping an unattached pack still removes its files.
            if (doRemove) {
                this._themePackAttachStore.remove(packageName);
                this._themePackDetachStore.remove(packageName);
                tpDesc.setLastDropTime(this._clock.instant());
                this.deleteTemplatePackage(packageName);
            }
            return;
        }

        // Thrown before any change, so the system, stores and descriptor stay consistent.
        if (!ts.isModifiable()) {
            throw new UnsupportedOperationException(String.format(
                "Cannot detach %s \"%s\" from %s:%s: not modifiable.",
                ITemplatePackage.class.getSimpleName(),
                packageName,
                ITemplateSystem.class.getSimpleName(),
                ts.getClass().getName()
            ));
        }

        // Runs before the stores are updated. If this throws, the stores and descriptor keep
        // showing the pack as attached.
        ts.removeTemplatePackage(packageName);

        // Clearing the attach time ends any watcher suppression window, since the pack is about to
        // be deleted.
        if (doRemove) {
            tpDesc.detachFrom(ts.getName());
            this._themePackAttachStore.remove(packageName);
            this._themePackDetachStore.remove(packageName);
            tpDesc.clearLastAttachTime();

            if (log.isInfoEnabled()) {
                log.info("Removing {} \"{}\" from {}:{}.",
                    ITemplatePackage.class.getSimpleName(),
                    packageName,
                    ITemplateSystem.class.getSimpleName(),
                    ts.getClass().getName()
                );
            }
        } else {
            tpDesc.detachFrom(ts.getName());
            this._themePackAttachStore.remove(packageName);
            this._themePackDetachStore.setString(packageName, DETACH_VALUE);

            if (log.isInfoEnabled()) {
                log.info("Detaching {} \"{}\" from {}:{}.",
                    ITemplatePackage.class.getSimpleName(),
                    packageName,
                    ITemplateSystem.class.getSimpleName(),
                    ts.getClass().getName()
                );
            }
        }

        this.postThemeEvent(packageName, false);

        // Then ensure the package is not even present as files.
        if (doRemove) {
            // The drop time is recorded before the files are deleted, so a watcher reaction to
            // that deletion can see it.
            tpDesc.setLastDropTime(this._clock.instant());
            this.deleteTemplatePackage(packageName);
        }
    }

    /**
     * Deletes the folder form if present, otherwise the zip form; when both exist only the folder
     * is removed. Failures are logged rather than thrown, so a drop completes even if files
     * remain.
     */
    private void deleteTemplatePackage(String packageName) {
        CommonIO.gcIfWindowsFS();
        File themeAssetsDir = this.getThemeAssetsDir();
        File expandedDir = new File(themeAssetsDir, packageName);
        File importedZip = new File(themeAssetsDir, packageName + '.' + IMPORT_EXTENSION);

        if (expandedDir.isDirectory()) {
            try {
                // The returned count is used only in the log line.
                int itemCount = CommonIO.deleteDir(expandedDir.toPath(), true);

                if (this._log.isInfoEnabled()) {
                    this._log.info("Removing {} \"{}\": recursively deleted \"{}\", {} items(s) removed.",
                        ITemplatePackage.class.getSimpleName(),
                        packageName,
                        this.toHomeSubPath(expandedDir),
                        itemCount
                    );
                }
            } catch (IOException e) {
                this._log.error("Removing {} \"{}\": failed to recursively delete \"{}\".",
                    ITemplatePackage.class.getSimpleName(),
                    packageName,
                    this.toHomeSubPath(expandedDir),
                    e
                );
            }
        }
        else if (importedZip.isFile()) {
            if (!importedZip.delete()) {
                this._log.error("Removing {} \"{}\": failed to delete \"{}\".",
                    ITemplatePackage.class.getSimpleName(),
                    packageName,
                    this.toHomeSubPath(importedZip)
                );
            } else if (this._log.isInfoEnabled()) {
                this._log.info("Removing {} \"{}\": deleted \"{}\".",
                    ITemplatePackage.class.getSimpleName(),
                    packageName,
                    this.toHomeSubPath(importedZip)
                );
            }
        }
    }

    /**
     * Persists a detachment. Throws `UnsupportedOperationException` if the current system is not
     * modifiable.
     */
    public void detachTemplatePackage(String packageName) throws IllegalArgumentException {
        this.doDetachOrRemove(packageName, false);
    }

    /**
     * Same as detach, but also clears the persisted entries and deletes the pack's folder or zip.
     */
    public void dropTemplatePackage(String packageName) throws IOException, IllegalArgumentException {
        this.doDetachOrRemove(packageName, true);
    }

    /**
     * [Internal] Posts a template package attachment/detachment event using the
     * {@link EventAdmin} OSGi service if available: a topic "jalvelix/themes/packages/templates"
     * with specific properties will be posted.
     *
     * @param packageName the name of a package.
     * @param attachedFlag the flag indicating whether the package was attached or
     * detached ("ATTACH" or "DETACH").
     */
    final void postThemeEvent(String packageName, boolean attachedFlag) {
        // Events are suppressed outside `start()`/`stop()`, which includes attachments made by
        // tracker callbacks during construction.
        if (!this._serviceActive) return;

        // EventAdmin is looked up on every call, so posting works whenever such a service is
        // present and is skipped otherwise.
        ServiceReference<EventAdmin> evtAdmSvcRef = this._bundleContext.getServiceReference(EventAdmin.class);
        if (null == evtAdmSvcRef) return;

        EventAdmin evtAdm = this._bundleContext.getService(evtAdmSvcRef);
        if (null == evtAdm) return;

        try {
            // Three properties: a wall-clock millisecond timestamp, `ATTACH` or `DETACH`, and the
            // pack name under the `ITemplatePackage` class name as key.
            Map<String, Object> properties = new THashMap<>(4);
            properties.put("time", System.currentTimeMillis());
            properties.put("changeType", attachedFlag ? "ATTACH" : "DETACH");
            properties.put(ITemplatePackage.class.getName(), packageName);

            // `postEvent` delivers asynchronously under the OSGi Event Admin specification, so
            // handlers do not run on this thread.
            evtAdm.postEvent(new org.osgi.service.event.Event(
                "jalvelix/themes/packages/templates",
                properties
            ));
        } catch (Exception e) {
            this._log.warn("Failed to post theme pack event using EventAdmin service: " + e);
        } finally {
            // Every successful `getService` is balanced by `ungetService`, even when posting
            // throws.
            this._bundleContext.ungetService(evtAdmSvcRef);
        }
    }

    /**
     * Order matters: the service becomes active first so the initial scan's attachments post
     * events, and the fields are published last.
     */
    void start() {
        this._serviceActive = true;
        this.seekThemePacks();

        IFileSystemView themeLogicalFS = this._fsSvc.createView(new ThemeFsDriver(this, this._fsSvc));

        IFileSystemView themePackFS = this._fsSvc.getAssetsFileSystem("themes");
        IFileWatcher themePackWatcher = null;

        // A root that cannot be watched only gets a warning. Packs are then picked up only by
        // scans and tracker callbacks.
        if (themePackFS.getRoot().isWatchable()) {
            try {
                themePackWatcher = themePackFS.getRoot().getWatcher();
                themePackWatcher.addFileEventListener(this._themePackListener);
                themePackWatcher.startWatching();
                if (this._log.isDebugEnabled()) {
                    this._log.debug("Watching folder: themes");
                }
            } catch (RuntimeException e) {
                // Startup continues without watching; any watcher obtained before the failure is
                // still stored below.
                this._log.error("Cannot watch folder \"{}\".", "themes", e);
            }
        } else {
            this._log.warn("Cannot watch folder \"{}\".", "themes");
        }

        this._themeLogicalFS = themeLogicalFS;
        this._themePackWatcher = themePackWatcher;
    }

    /**
     * Deactivates event posting first, then closes the tracker so no further add/remove callbacks
     * arrive, and then stops the watcher. Watcher errors are logged and do not prevent the
     * unstable packs from being cancelled.
     */
    void stop() {
        this._serviceActive = false;
        this._templateSystemTracker.close();
        try {
            IFileWatcher themePackWatcher = this._themePackWatcher;
            if (null != themePackWatcher && themePackWatcher.isWatching()) {
                themePackWatcher.stopWatching();
                // The listener is removed only when the watcher reports it is watching.
                themePackWatcher.removeFileEventListener(this._themePackListener);
            }
            this._themePackWatcher = null;
            this._themeLogicalFS = null;
        } catch (RuntimeException e) {
            this._log.error("Error stopping theme pack watcher: " + e, e);
        }

        // The values are copied before the map is cleared, so the cancel calls run over a fixed
        // snapshot.
        List<UnstableThemePack> unstableThemePacks = new ArrayList<>(this._unstableThemePacks.values());
        this._unstableThemePacks.clear();
        for (UnstableThemePack unstableThemePack : unstableThemePacks) {
            unstableThemePack.cancel(true);
        }
    }

    /**
     * Returns named systems in tracker rank order as a cached unmodifiable list, rebuilding it
     * under the lock when it has been cleared. While the tracker field is still null nothing is
     * cached, and an empty list is returned.
     */
    @Override
    public List<ITemplateSystem> getTemplateSystems() {
        List<ITemplateSystem> list = this._templateSystemCache;
        if (null != list) return list;
        if (null != this._templateSystemTracker) {
            synchronized (this._templateSystemCacheLock) {
                // Re-read under the lock, so a thread that lost the race uses the list the winning
                // thread built.
                list = this._templateSystemCache;
                if (null == list) {
                    list = this._templateSystemTracker.getRankedServices()
                        .stream() // Sorted
                        .map(IRankedService::getService)
                        .filter(it -> {
                            String tsName = it.getName();
                            return null != tsName && !tsName.isEmpty();
                        })
                        .collect(Collectors.toList());
                    list = list.isEmpty() ? Collections.<ITemplateSystem>emptyList()
                        : Collections.<ITemplateSystem>unmodifiableList(list);
                    this._templateSystemCache = list;
                }
            }
        }
        return list != null ? list : Collections.<ITemplateSystem>emptyList();
    }

    /**
     * Takes the lock so a clear cannot interleave with a rebuild that is in progress.
     */
    private void clearTemplateSystemCache() {
        synchronized (this._templateSystemCacheLock) {
            this._templateSystemCache = null;
        }
    }

    /**
     * Unlike `getTemplateSystems()`, this reads the tracker directly, so it sees systems even
     * before the cache is rebuilt. A null name throws `NullPointerException` from `name.equals`.
     */
    @Override
    public ITemplateSystem getTemplateSystem(String name) {
        return this._templateSystemTracker.getRankedServices()
            .stream() // Sorted
            .map(IRankedService::getService)
            .filter(it -> name.equals(it.getName()))
            .findFirst()
            .orElse(null);
    }

    /**
     * Invalid names return null instead of throwing. The first system in rank order that has the
     * package wins.
     */
    public ITemplatePackage getTemplatePackage(String packageName) {
        if (!this.isThemePackName(packageName)) return null;

        for (ITemplateSystem ts : this.getTemplateSystems()) {
            ITemplatePackage tp = ts.getTemplatePackage(packageName);
            if (null != tp) return tp;
        }

        return null;
    }

    /**
     * Asks systems in rank order and returns the first template found for the id, or null.
     */
    public ITemplateFile getTemplate(UUID attachId) {
        for (ITemplateSystem ts : this.getTemplateSystems()) {
            ITemplateFile tf = ts.getTemplate(attachId);
            if (null != tf) return tf;
        }

        return null;
    }

    /**
     * Same rank-order search as `getTemplate`, applied to style sheets.
     */
    public IStyleSheet getStyleSheet(UUID attachId) {
        for (ITemplateSystem ts : this.getTemplateSystems()) {
            IStyleSheet tf = ts.getStyleSheet(attachId);
            if (null != tf) return tf;
        }

        return null;
    }

    /**
     * Available only between `start()` and `stop()`; otherwise `IllegalStateException` is thrown.
     */
    public IFileSystemView getThemeFileSystem() {
        IFileSystemView fsv = this._themeLogicalFS;
        if (null == fsv) throw new IllegalStateException("ThemeFileSystem is not available at this time.");
        return fsv;
    }

    @Override
    public String toString() {
        // Any failure in reading bundle details falls back to the class name and identity hash, so
        // `toString` itself never throws.
        try {
            Bundle b = this._bundleContext.getBundle();
            return String.format("%s[%s; version=%s;themePacks:=%s]",
                IThemeService.class.getSimpleName(),
                b.getSymbolicName(),
                b.getVersion(),
                this._templatePackageMap.keySet()
            );
        } catch (Exception e) {
            return String.format("%s@%s", this.getClass().getName(), System.identityHashCode(this));
        }
    }

}
