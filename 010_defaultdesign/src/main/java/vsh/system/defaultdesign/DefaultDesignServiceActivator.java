/*
 * Installs a default set of page designs and the theme pack that supplies their templates and
 * style sheets. The constructor gathers the config, design, theme and template services and five
 * dictionaries. It then registers a JMX bean and an event handler for the init topic, and in
 * developer mode also deploys the developer pack and registers the extra call and routing
 * services. An init event runs handleEvent, which checks the deploy option, then
 * tryInstallDefaultDesign, which checks that no designs exist and the page guards are in their
 * default state. installDefaultDesign then obtains the pack through maybeDeployThemePack and fills
 * in the sign-on, dashboard, list and form designs. Developer mode is fixed at construction by the
 * edit path. It makes theme deployment symlink or unpack files into the assets directory instead
 * of handing a packaged zip to the template system.
 */
package vsh.system.defaultdesign;

import fr.alnetix.jalvelix.api.activation.IService;
import fr.alnetix.jalvelix.api.activation.IServiceActivator;
import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.config.IConfigStore;
import fr.alnetix.jalvelix.api.design.IDashboardDesign;
import fr.alnetix.jalvelix.api.design.IDesignService;
import fr.alnetix.jalvelix.api.design.IFormDesign;
import fr.alnetix.jalvelix.api.design.IListDesign;
import fr.alnetix.jalvelix.api.design.IPageGuard;
import fr.alnetix.jalvelix.api.design.IPageRouteSelector;
import fr.alnetix.jalvelix.api.design.IPasswordAuthnDesign;
import fr.alnetix.jalvelix.api.design.IThemedDesign;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.themes.IStyleSheet;
import fr.alnetix.jalvelix.api.themes.ITemplateFile;
import fr.alnetix.jalvelix.api.themes.ITemplatePackage;
import fr.alnetix.jalvelix.api.themes.ITemplateSystem;
import fr.alnetix.jalvelix.api.themes.IThemeService;
import fr.alnetix.jalvelix.api.themes.StyleMediaType;
import fr.alnetix.jalvelix.api.themes.UnsupportedThemePackageException;
import fr.alnetix.jalvelix.common.CommonIO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.management.JMException;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.osgi.framework.Bundle;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;

/**
 * Installs the default design: the theme package and the designs for the
 * sign-on, dashboard, list and form pages.
 * <h2>Special system property for development</h2>
 * <dl>
 * <dt>{@code VSH_TEST_BUNDLE}</dt>
 * <dd>When set to the BSN of another bundle, this bundle does not operate in
 * developer mode, so it installs no symlinks to its theme files into the
 * deployment directory. Automatic deployment of the default theme pack can be
 * turned off with {@code theme.simple.deploy=false}.</dd>
 * </dl>
 */
public final class DefaultDesignServiceActivator implements IServiceActivator {

    /**
     * Compared with the VSH_TEST_BUNDLE property in isTestingOtherBundle; when the property equals
     * this value, this bundle is the one under test and keeps developer mode.
     */
    static final String BSN = "system.defaultdesign";
    /**
     * Topic set as the event.topics property of the handler registered in the constructor, so an
     * event on it runs handleEvent.
     */
    static final String EVENT_TOPIC_INIT_DEFAULT_DESIGN = "jalvelix/design/default/init";
    /** Names of the page guards whose configuration decides whether the default design is installed. */
    public static final String GUARD_PASSWORD = "password", GUARD_PUBLIC = "public";
    /** Theme pack names. Automatic deployment of a theme pack is enabled unless {@code theme.<name>.deploy=false} is configured. */
    public static final String DEVELOPER_THEME_PACK_NAME = "developer", DEFAULT_THEME_PACK_NAME = "simple", DEFAULT_STYLE_PACK_NAME = "design";
    /** Names of the designs installed by default. */
    public static final String DEFAULT_DASHBOARD_DESIGN_NAME = "dashboard", DEFAULT_LIST_DESIGN_NAME = "master", DEFAULT_FORM_DESIGN_NAME = "detail";
    /**
     * Folder name used both inside the bundle, as in "themes/simple", and under the assets path as
     * the root of deployed packs.
     */
    public static final String EMBEDDED_THEMES_DIR = "themes";

    /**
     * Set by close so a second call returns at once; volatile makes the write visible to other
     * threads.
     */
    private volatile boolean _disposed;
    private final Bundle _bundle;
    private final IConfigService _configService;
    private final IConfigStore _configStore;
    private final IDesignService _designService;
    private final IThemeService _themeService;
    private final ITemplateSystem _templateSystem;
    /**
     * Not final because it is null when JMX registration failed in the constructor or after a
     * successful unregister in close; null means there is nothing to unregister.
     */
    private JmxDefaultDesignService _jmxService;
    /**
     * Root of this bundle's sources in a git checkout, or null; assigned once, so only the
     * VSH_TEST_BUNDLE property can change developer mode afterwards.
     */
    private final Path _editPath;
    /**
     * The nav dictionary is attached to the dashboard, list and form designs; each of the others
     * goes to exactly one design.
     */
    private final IDictionary _dictSignOn, _dictNav, _dictDashboard, _dictList, _dictForm;

    /** @return {@code true} iff the system property {@code VSH_TEST_BUNDLE} names a bundle other than this one. */
    static boolean isTestingOtherBundle() {
        // Read on every call, so isDeveloperMode follows later changes of the property, while
        // findEditPath consults it only once.
        final String bsn = System.getProperty("VSH_TEST_BUNDLE");
        // An unset property means no test run, and a value equal to BSN means this bundle is being
        // tested; both give false.
        return bsn != null && !BSN.equals(bsn);
    }
    
    /**
     * A missing config, design, theme or template service makes requireNonNull throw with the
     * given label and aborts construction; the config store and dictionaries are stored as
     * returned.
     */
    DefaultDesignServiceActivator(IServiceContext ctx) throws IOException {
        _bundle = ctx.getBundleContext().getBundle();
        _configService = Objects.requireNonNull(ctx.getService(IConfigService.class), "configService");
        _configStore = ctx.getConfigStore();
        _designService = Objects.requireNonNull(ctx.getService(IDesignService.class), "designService");
        _themeService = Objects.requireNonNull(ctx.getService(IThemeService.class), "themeService");
        // The template system is resolved through the service declared for this bundle; the
        // assert, active only with assertions enabled, expects it to be named "ftl".
        _templateSystem = Objects.requireNonNull(ctx.getService(ctx.getDeclaredService(ITemplateSystem.class)), "templateSystem");
        assert "ftl".equals(_templateSystem.getName()): "ftl";
        _disposed = false;
        // Must be assigned before the isDeveloperMode check further down, which reads _editPath.
        _editPath = findEditPath(_configService);

        final Logger log = getLogger();
        _dictSignOn = ctx.getDictionary("signon");
        _dictNav = ctx.getDictionary("nav");
        _dictDashboard = ctx.getDictionary("dashboard");
        _dictList = ctx.getDictionary("master");
        _dictForm = ctx.getDictionary("detail");
        assert null != ctx.getDictionary("vendor");

        // A JMX failure is only logged and leaves the field null, so the activator works without
        // the bean and close skips unregistering.
        try {
            _jmxService = new JmxDefaultDesignService(this);
        } catch(JMException e) {
            log.error("Failed to register JMX MBean for DefaultDesignService, due to {}", Objects.toString(e));
            _jmxService = null;
        }

        // The handler is registered with event.topics set to the init topic, so Event Admin
        // delivers only that topic to handleEvent.
        final IService<EventHandler> eventHandlerService = ctx.defineService(EventHandler.class).with("event.topics", EVENT_TOPIC_INIT_DEFAULT_DESIGN);
        ctx.register(eventHandlerService, this::handleEvent);
        
        // maybeDeployThemePack may block here for up to about four seconds in awaitThemePack while
        // the pack becomes available.
        if(isDeveloperMode()) {
            maybeDeployThemePack(DEVELOPER_THEME_PACK_NAME);
            ctx.register(IAddressableService.class, new EditDefaultDesignCallService(this));
            ctx.register(IAddressableService.class, new UuidCallService());
            ctx.register(IAddressableService.class, new DeveloperCallService(this));
            ctx.register(IPageRouteSelector.class, new DeveloperRouterService(this));
        }
    }
    
    @Override
    public void close() {
        // Makes close idempotent; the flag is set before unregistering, so a failed unregister is
        // not retried.
        if(_disposed) return;
        _disposed = true;
        // If tryStopService throws, the error is logged and the field keeps the bean, but
        // _disposed already stops any later attempt.
        JmxDefaultDesignService jmxService = _jmxService;
        if(jmxService != null) {
            try {
                jmxService.tryStopService();
                _jmxService = null;
            } catch(JMException e) {
                getLogger().error("Failed to unregister JMX MBean for DefaultDesignService, due to {}", Objects.toString(e));
            }
        }
    }

    // jmx management interface & internal facilities
    
    Logger getLogger() {
        // All logging in this class goes through the config service's system logger.
        return _configService.getSystemLogger();
    }
    
    /**
     * Runtime exceptions and assertion errors are caught and logged so they don't reach the event
     * dispatcher; the boolean from tryInstallDefaultDesign is ignored.
     */
    private void handleEvent(Event event) {
        final Logger log = getLogger();
        if(log.isDebugEnabled()) log.debug("Processing event: {}", event.getTopic());
        try {
            // Only the option for the "simple" pack gates the whole default design;
            // theme.simple.deploy=false skips it.
            if(isThemePackAutoDeploymentEnabled(DEFAULT_THEME_PACK_NAME)) {
                tryInstallDefaultDesign();
            } else if(log.isInfoEnabled()) {
                log.info("Automatic installation of default themes prevented by current configuration options.");
            }
        } catch(RuntimeException | AssertionError e) {
            log.error("Failed to configure default design.", e);
        }
    }

    /** @return the configuration option {@code theme.<themePackName>.deploy}, {@code true} if it is not set. */
    boolean isThemePackAutoDeploymentEnabled(String themePackName) {
        if(themePackName == null) throw new NullPointerException("themePackName");
        // Names not matching CommonIO.PACKAGE_NAME_REGEX throw before any key is built; "simple"
        // gives the key "theme.simple.deploy", read with default true.
        if(!CommonIO.PACKAGE_NAME_REGEX.matcher(themePackName).matches()) throw new IllegalArgumentException("themePackName: \"" + themePackName + '"');
        final String option = "theme." + themePackName + ".deploy";
        return _configStore.getBoolean(option, true);
    }
    
    /** @return {@code true} iff an edit tree of this bundle was found and no other bundle is being tested. */
    boolean isDeveloperMode() {
        return _editPath != null && !isTestingOtherBundle();
    }
    
    /** @return {@code true} iff the theme pack deployment directory is currently a symlink. */
    boolean isThemePackSymlink(String themePackName) {
        // Tests the link itself rather than its target; a regular directory or a missing entry
        // gives false.
        return Files.isSymbolicLink(getThemeAssetsDir().resolve(themePackName));
    }

    // internal design facilities
    
    /** @return the path denoting the directory being the root of all deployed theme files. */
    Path getThemeAssetsDir() {
        // For example, an assets path "/srv/assets" gives "/srv/assets/themes".
        return Paths.get(_configService.getAssetsPath()).resolve(EMBEDDED_THEMES_DIR);
    }

    /** @return in developer mode and if existing, the theme pack's source directory in the edit tree; otherwise {@code null}. */
    Path tryGetThemeSourcePath(String themePackName) {
        if(!isDeveloperMode()) return null;
        // For the developer pack this is <editPath>/bundle/themes/developer; a missing directory
        // returns null so the caller falls back to the embedded copy.
        final Path tsp = _editPath.resolve("bundle").resolve(EMBEDDED_THEMES_DIR).resolve(themePackName);
        return Files.isDirectory(tsp) ? tsp : null;
    }

    ITemplatePackage tryGetThemePack(String themePackName) {
        // Null while the theme service does not have the package; awaitThemePack polls this until
        // it appears.
        return _themeService.getTemplatePackage(themePackName);
    }
    
    /** If no designs are defined and the page guards are in their default state, deploys the default theme if needed and installs the default design. */
    boolean tryInstallDefaultDesign() {
        final Logger log = getLogger();
        // Counts designs of all three kinds; any existing one, e.g. 0 dashboards + 1 list + 0
        // forms = 1, counts as a custom setup and stops installation.
        int designCount = 0;
        designCount += _designService.getDashboardDesigns().size();
        designCount += _designService.getListDesigns().size();
        designCount += _designService.getFormDesigns().size();
        if(designCount > 0) {
            if(log.isDebugEnabled()) log.debug("Default design will not be installed: {} design(s) already configured.", designCount);
            return false;
        }

        final List<IPageGuard> pageGuards = _designService.getPageGuards();
        boolean hasDefaultPasswordGuard = false, hasDefaultPublicGuard = false;
        // Flags are only ever set, never cleared, so with duplicate names one matching guard is
        // enough; the loop stops early once both flags are true.
        for(IPageGuard guard: pageGuards) {
            switch(guard.getName()) {
                case GUARD_PASSWORD: /* The guard must be enabled and have a design using the default template. */
                    if(!guard.isEnabled()) break;
                    final IPasswordAuthnDesign design = guard.getPasswordAuthnDesign();
                    if(null != design && null == design.getTemplateId()) hasDefaultPasswordGuard = true;
                    break;
                case GUARD_PUBLIC: /* The guard must be disabled. */
                    if(guard.isEnabled()) break;
                    hasDefaultPublicGuard = true;
                    break;
                default: /* Other page guards are not considered. */
            }
            if(hasDefaultPasswordGuard && hasDefaultPublicGuard) break;
        }
        // A missing guard of either name leaves its flag false, which also counts as non-default.
        if(hasDefaultPasswordGuard && hasDefaultPublicGuard) {
            return installDefaultDesign();
        } else if(log.isDebugEnabled()) {
            log.debug("Default design will not be installed: detected non-default page guard configuration.");
        }
        return false;
    }

    private boolean installDefaultDesign() {
        // The pack must exist first because every design below takes its template and style sheets
        // from it; null aborts with false.
        final ITemplatePackage themePack = maybeDeployThemePack(DEFAULT_THEME_PACK_NAME);

        final Logger log = getLogger();
        if(null == themePack) {
            log.error("Required template package unavailable: {}", DEFAULT_THEME_PACK_NAME);
            return false;
        }
        
        if(log.isInfoEnabled()) log.info("Installing default design...");

        // The four installs share one try, so a failure stops the later ones while designs already
        // created stay in the design service.
        try {
            installSignOnDesign(themePack);
            installDashboardDesign(themePack);
            installListDesign(themePack);
            installFormDesign(themePack);
        } catch(RuntimeException | AssertionError e) {
            /* Failures are only logged; the installation is still reported as done. */
            log.error("Failed to install default design, due to " + e, e);
        }

        return true;
    }

    private void addCommonDesignElements(ITemplatePackage themePack, IThemedDesign design) {
        // style sheets shared by all default designs
        final List<UUID> uuids = Arrays.asList(
            new UUID(2491576657842228005L, -8424238161739059255L),
            new UUID(-8980192764330490777L, -7681705661392676841L),
            new UUID(-1265773038368701968L, -8999811961849317125L),
            new UUID(-4768408750685991518L, -7067661134356762717L),
            new UUID(4614813549886721505L, -7680854495453951109L),
            new UUID(6210973448744747517L, -8643877818152418612L)
        );
        // Each id must exist in the pack; otherwise addStyleSheet throws NullPointerException,
        // which installDefaultDesign catches.
        for(UUID uuid: uuids) {
            addStyleSheet(themePack, design, uuid);
        }
    }

    private void addStyleSheet(ITemplatePackage themePack, IThemedDesign design, UUID styleSheetAttachId, StyleMediaType... media) {
        // Every call in this class passes no media, so each style sheet is added for both screen
        // and print.
        if(media == null || media.length == 0) {
            media = new StyleMediaType[] { StyleMediaType.screen, StyleMediaType.print };
        }
        final IStyleSheet styleSheet = themePack.getStyleSheet(styleSheetAttachId);
        // Names the missing attachment id in the message so the absent style sheet can be
        // identified from the log.
        if(styleSheet == null) throw new NullPointerException("styleSheet:" + styleSheetAttachId);
        design.addStyleSheet(styleSheet, media);
    }

    private void installSignOnDesign(ITemplatePackage themePack) {
        IPasswordAuthnDesign design = null;
        // Uses the first guard named "password" whether or not it is enabled; requireNonNull
        // throws if there is none or it has no design.
        for(IPageGuard guard: _designService.getPageGuards()) {
            if(GUARD_PASSWORD.equals(guard.getName())) {
                design = guard.getPasswordAuthnDesign();
                break;
            }
        }
        Objects.requireNonNull(design, "signon.design");
        // The template is looked up by a fixed attachment id in the pack; null aborts through
        // requireNonNull below.
        final ITemplateFile template = themePack.getTemplate(new UUID(42573682470635997L, -6172721603021302608L));
        
        design.setTemplate(Objects.requireNonNull(template, "signon.template"));
        addCommonDesignElements(themePack, design);
        // The first two of these three ids are also added to the form design.
        addStyleSheet(themePack, design, new UUID(-2735703355829959678L, -5721021081383297403L));
        addStyleSheet(themePack, design, new UUID(-1133994830308425524L, -8189770626860033127L));
        addStyleSheet(themePack, design, new UUID(-5251716187160493861L, -6917513716627378691L));
        design.addDictionary(_dictSignOn);
    }

    private void installDashboardDesign(ITemplatePackage themePack) {
        // The literal matches DEFAULT_DASHBOARD_DESIGN_NAME; the list and form designs likewise
        // use "master" and "detail".
        final IDashboardDesign design = _designService.addDashboardDesign("dashboard");
        final ITemplateFile template = themePack.getTemplate(new UUID(3684640747924571400L, -7864865152015447284L));
        
        design.setTemplate(Objects.requireNonNull(template, "dashboard.template"));
        addCommonDesignElements(themePack, design);
        addStyleSheet(themePack, design, new UUID(-3607706701234486852L, -8493523948764327532L));
        addStyleSheet(themePack, design, new UUID(-6430240062574148434L, -8233098985456535452L));
        // The nav dictionary is added before the page dictionary, in the same order as in the list
        // and form designs.
        design.addDictionary(_dictNav);
        design.addDictionary(_dictDashboard);
    }

    private void installListDesign(ITemplatePackage themePack) {
        final IListDesign design = _designService.addListDesign("master");
        final ITemplateFile template = themePack.getTemplate(new UUID(-1526728639401737174L, -4713814392245654322L));
        
        design.setTemplate(Objects.requireNonNull(template, "list.template"));
        addCommonDesignElements(themePack, design);
        addStyleSheet(themePack, design, new UUID(2080491272590019262L, -6514847550990384094L));
        addStyleSheet(themePack, design, new UUID(6960359828193102716L, -5194428512087521861L));
        design.addDictionary(_dictNav);
        design.addDictionary(_dictList);
    }

    private void installFormDesign(ITemplatePackage themePack) {
        final IFormDesign design = _designService.addFormDesign("detail");
        final ITemplateFile template = themePack.getTemplate(new UUID(1235755773475113451L, -8825452943924568220L));

        design.setTemplate(Objects.requireNonNull(template, "form.template"));
        addCommonDesignElements(themePack, design);
        addStyleSheet(themePack, design, new UUID(-2735703355829959678L, -5721021081383297403L));
        addStyleSheet(themePack, design, new UUID(-1133994830308425524L, -8189770626860033127L));
        addStyleSheet(themePack, design, new UUID(-616575020429655981L, -5346823984436972137L));
        design.addDictionary(_dictNav);
        design.addDictionary(_dictForm);
    }
    
    /** Returns the named theme pack, deploying it first if it is not available yet. */
    private ITemplatePackage maybeDeployThemePack(String themePackName) {
        // An already available pack is returned unchanged, without the preventPersistence call
        // that awaitThemePack makes.
        final ITemplatePackage themePack = tryGetThemePack(themePackName);
        if(null != themePack) return themePack;

        /* The theme pack is not available yet, so deploy it. */

        final Logger log = getLogger();
        // The "simple" pack is logged under the label "default"; other packs under their own name.
        if(log.isInfoEnabled()) log.info("[{}] Installing theme pack...", themePackName.equals("simple") ? "default" : themePackName);

        final Path themeAssetsDir = getThemeAssetsDir();
        final Path sourceDir = tryGetThemeSourcePath(themePackName);
        final Path targetDir = themeAssetsDir.resolve(themePackName);

        // symlink the theme's source directory into the system's themes directory so it is easily editable
        if(isDeveloperMode() && sourceDir != null) { try {
            // createSymbolicLink fails if targetDir already exists; an IOException or runtime
            // error is logged as a warning and control falls through to the embedded copy.
            Files.createSymbolicLink(targetDir, sourceDir);
            if(log.isDebugEnabled()) log.debug("[{}] Deployed theme pack as symlink to {}", themePackName, sourceDir);
            return awaitThemePack(themePackName);
        } catch(final IOException|RuntimeException e) {
            log.warn("[{}] Unable to deploy theme pack as symlink to {}", themePackName, sourceDir, e);
        }}

        // otherwise package the theme pack embedded in the bundle
        final String embeddedThemePackPath = EMBEDDED_THEMES_DIR + '/' + themePackName;
        final byte[] themePackData;
        try {
            // The whole zipped pack is held in memory; 1024 is only the starting capacity.
            final ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
            // Packs the bundle entries under "themes/<name>" into the stream; an IOException
            // returns null without deploying anything.
            DefaultDesignIO.zip(_bundle, embeddedThemePackPath, stream);
            themePackData = stream.toByteArray();
        } catch(IOException e) {
            log.error("Failed to create package for embedded content in {}", embeddedThemePackPath, e);
            return null;
        }

        try {
            final ByteArrayInputStream stream = new ByteArrayInputStream(themePackData);
            // Outside developer mode the zip bytes go straight to the template system. In
            // developer mode they are unpacked into a hidden ".<name>" directory beside the
            // target, so the target directory is filled by one move after extraction ends.
            if(!isDeveloperMode()) {
                if(log.isInfoEnabled()) log.info("[{}] Installing default theme pack...", themePackName);
                _templateSystem.addTemplatePackage(themePackName, stream);
            } else {
                if(log.isInfoEnabled()) log.info("[{}] Unpacking embedded theme pack...", themePackName);
                final Path bufferDir = themeAssetsDir.resolve('.' + themePackName);
                DefaultDesignIO.unzip(bufferDir, stream, null);
                if(log.isDebugEnabled()) log.debug("[{}] Moving extracted theme pack into place...", themePackName);
                // Files.move throws FileAlreadyExistsException if the target exists; as an
                // IOException it is logged and null is returned.
                Files.move(bufferDir, themeAssetsDir.resolve(themePackName));
            }
        } catch(IOException | UnsupportedThemePackageException e) {
            log.error("[{}] Failed to deploy theme pack.", themePackName, e);
            return null;
        }

        return awaitThemePack(themePackName);
    }

    private ITemplatePackage awaitThemePack(String themePackName) {
        final Logger log = getLogger();
        if(log.isDebugEnabled()) log.debug("[{}] Waiting for theme pack to become available...", themePackName);
        ITemplatePackage themePack = null;
        // The lookup runs after each 25 ms sleep until the pack appears or 4000 ms pass, which is
        // about 160 attempts. An interrupt restores the flag and stops waiting early.
        for(long timeout = System.currentTimeMillis() + 4000; null == themePack && timeout > System.currentTimeMillis(); themePack = tryGetThemePack(themePackName)) {
            try {
                Thread.sleep(25l);
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if(themePack == null) {
            log.warn("[{}] Timed out waiting for theme pack to become available...", themePackName);
        } else {
            if(log.isInfoEnabled()) log.info("[{}] Theme pack ready.", themePack.getPackageName());
            // Called only for a pack obtained by this method's polling.
            preventPersistence(themePack);
        }
        return themePack;
    }

    void preventPersistence(ITemplatePackage themePack) {
        // Null and non-modifiable packs are left as they are.
        if(themePack == null || !themePack.isModifiable()) return;
        final Logger log = getLogger();
        final String methodName = "setPersistent";
        try {
            // the method is not part of the interface, so it is looked up reflectively
            final Method setPersistentMethod = themePack.getClass().getMethod(methodName, Boolean.TYPE);
            setPersistentMethod.invoke(themePack, Boolean.FALSE);
            if(log.isDebugEnabled()) log.debug("[{}] Invoked {}.{}(false)", themePack.getPackageName(), ITemplatePackage.class.getSimpleName(), methodName);
        } catch(ReflectiveOperationException e) {
            log.error("[{}] Failed to invoke {}.{}(false).", themePack.getPackageName(), ITemplatePackage.class.getSimpleName(), methodName, e);
        }
    }
    
    /*
     * Walks up from the home path to an "artifacts" directory. If its parent
     * is a git checkout containing bundles/defaultdesign, that directory is
     * returned as the edit path; otherwise null.
     */
    private static Path findEditPath(IConfigService configService) {
        // While another bundle is under test there is no edit path, so developer mode stays off.
        if(isTestingOtherBundle()) return null;
        Path p = Paths.get(configService.getHomePath());
        // Starts with the home path's own name. With home /work/repo/artifacts/run, the first pass
        // sees "run"; the second sees "artifacts" with parent /work/repo. It returns
        // /work/repo/bundles/defaultdesign if both it and /work/repo/.git are directories. Only
        // the nearest "artifacts" is examined, and reaching the root returns null.
        do {
            final Path f = p.getFileName();
            p = p.getParent();
            if(p == null) return null;
            if(f != null && "artifacts".equals(f.toString())) {
                final Path vcs = p.resolve(".git");
                final Path bnd = p.resolve("bundles").resolve("defaultdesign");
                if(Files.isDirectory(vcs) && Files.isDirectory(bnd)) {
                    return bnd;
                } else {
                    return null;
                }
            }
        } while(p != null);
        return null;
    }
}
