/*
 * Keeps a themed design as a live Jackson object tree and turns its "template", "styleSheets",
 * "assets" and "dictionaries" sections into immutable lists of UUID-keyed attributes, each with an
 * optional version range. Getters resolve those ids through the theme service or the optional
 * dependency registry and drop entries whose version falls outside the configured range. Every
 * mutator follows one sequence under the context's write lock: designChanged, edit the JSON,
 * checkObsolete, re-parse the touched section, then modified. The parsed lists are never edited in
 * place; each edit replaces them with a fresh snapshot read back from the JSON.
 */
package vsh.system.design;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.IAttachable;
import fr.alnetix.jalvelix.api.config.ConfigException;
import fr.alnetix.jalvelix.api.design.IPageAsset;
import fr.alnetix.jalvelix.api.design.IThemedDesign;
import fr.alnetix.jalvelix.api.locale.IDictionary;
import fr.alnetix.jalvelix.api.themes.IStyleSheet;
import fr.alnetix.jalvelix.api.themes.ITemplateFile;
import fr.alnetix.jalvelix.api.themes.IThemeService;
import fr.alnetix.jalvelix.api.themes.StyleMediaType;

import gnu.trove.set.hash.THashSet;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;
import org.slf4j.Logger;

/**
 * Two designs are equal only when they have the same attach id and the same concrete class, so
 * subclasses never compare equal to each other.
 */
public abstract class AbstractThemedDesign implements IThemedDesign {

  /**
   * JSON field names shared by the design root and by the per-entry objects that sit under each
   * section.
   */
  public static final String NODE_ATTACH_ID = "attachId";

  public static final String NODE_ATTACH_VERSION = "attachVersion";

  public static final String NODE_DESIGN_NAME = "designName";

  public static final String NODE_ASSETS = "assets";

  public static final String NODE_DICTIONARIES = "dictionaries";

  public static final String NODE_STYLE_SHEETS = "styleSheets";

  public static final String NODE_TEMPLATE = "template";

  /**
   * Used only inside style sheet entries, where it holds the media query text.
   */
  public static final String NODE_MEDIA = "media";

  /**
   * Package-visible so the nested attribute classes can reach the service logger through it.
   */
  final DesignContext   _designContext;
  /**
   * The live configuration tree; every mutator edits it first and then re-parses the affected
   * section from it.
   */
  final ObjectNode      _json;
  private final String  _designName;
  private final UUID    _attachId;
  /**
   * Stays null until the first edit, and getLastModified then falls back to the context creation
   * time.
   */
  private Instant       _mtime;
  
  /**
   * Null when the template section is missing, null or an empty object.
   */
  private AttachableAttribute _templateConfig;
  
  /**
   * The three lists are replaced as a whole on each re-read, so a list handed out earlier keeps
   * showing the old state.
   */
  private AttributeList<AttachableStyleSheet> _styleSheetConfig;
  
  private AttributeList<AttachableAttribute> _assetConfig;
  
  private AttributeList<AttachableAttribute> _dictionaryConfig;
  
  
  /**
   * Immutable snapshot of one section, with a parallel list of attach ids kept in the same order
   * as the attributes.
   */
  protected static class AttributeList<T extends AttachableAttribute> {
    private final List<T> _attributes;
    private final List<UUID> _ids;
    
    protected AttributeList(final List<T> attributes) {
      // Only ArrayList inputs are wrapped, because the readers here return either an ArrayList or
      // Collections.emptyList, which is already unmodifiable; both the attribute list and the id
      // list therefore end up read-only.
      _attributes = Objects.requireNonNull(attributes, "attributes") instanceof ArrayList? 
          Collections.unmodifiableList(attributes): attributes;
      final List<UUID> ids = toAttachIdList(attributes);
      _ids = ids instanceof ArrayList? 
          Collections.unmodifiableList(ids): ids;
    }
    
    protected final List<T> getAttributes() {
      return _attributes;
    }
    
    protected final List<UUID> getIds() {
      return _ids;
    }
    
    protected final int size() {
      return _attributes.size();
    }
    
    /**
     * Matches on attach id alone and ignores the version range, so a style sheet whose version is
     * out of range is still found; a null attachable or a null id throws NullPointerException.
     */
    protected final T findAttribute(final IAttachable attachable) {
      final UUID attachId = Objects.requireNonNull(attachable.getAttachId(), "attachId");
      for (final T attribute : _attributes) {
        if (attachId.equals(attribute.getAttachId())) {
          return attribute;
        }
      }
      return null;
    }
    
    /**
     * Unlike findAttribute, this uses matches, so both the id and the version range must agree.
     */
    protected final boolean hasMatch(final IAttachable attachable) {
      if (!_attributes.isEmpty()) {
        for (final T attribute : _attributes) {
          if (attribute.matches(attachable)) {
            return true;
          }
        }
      }
      return false;
    }
  }
  
  /**
   * The name must be a non-empty JSON string; a missing field, a number or "" all raise
   * ConfigException.
   */
  private static String readDesignName(final ObjectNode json) {
    DesignFactory.requireObjectNode(json, null);
    final JsonNode designNameNode = json.get(NODE_DESIGN_NAME);
    final String designName = designNameNode != null && designNameNode.isTextual()? designNameNode.asText(): null;
    if (designName != null && !designName.isEmpty()) {
      return designName;
    }
    throw new ConfigException("Undefined attribute: " + NODE_DESIGN_NAME);
  }
  
  /**
   * The id must be a text field that parses as a UUID. For example, "abc" makes UUID.fromString
   * throw, and that error is wrapped in a ConfigException that quotes the bad value.
   */
  private static UUID readAttachId(final ObjectNode json) {
    final JsonNode node = json.get(NODE_ATTACH_ID);
    final String value = node != null && node.isTextual()? node.asText(): null;
    if (value != null && !value.isEmpty()) {
      try {
        return UUID.fromString(value);
      } 
      catch (final RuntimeException e) {
        throw new ConfigException(String.format("Invalid \"%s\" value: %s", NODE_ATTACH_ID, value), e);
      }
    }
    throw new ConfigException("Undefined attribute: " + NODE_ATTACH_ID);
  }
  
  /**
   * Arguments are evaluated left to right, so the design name is validated before the attach id.
   */
  protected AbstractThemedDesign(final DesignContext designContext, final ObjectNode json) throws ConfigException {
    this(
        designContext,
        readDesignName(json),
        readAttachId(json),
        json
        );
  }
      
  /**
   * All fields that the attribute factories read (the id, the name and the context) are assigned
   * before readDesign, because each AttachableAttribute is built with this design and uses those
   * fields for its error and log messages.
   */
  protected AbstractThemedDesign(
      final DesignContext designContext, 
      final String designName,
      final UUID attachId, 
      final ObjectNode json) throws ConfigException {
    Objects.requireNonNull(designContext, "designContext");
    Objects.requireNonNull(designName, "designName");
    Objects.requireNonNull(attachId, "attachId");
    _json = DesignFactory.requireObjectNode(json, null);
    _mtime = null;
    _designContext = designContext;
    _designName = designName;
    _attachId = attachId;
    readDesign();
  }
  
  /**
   * Returns epoch milliseconds of the last edit, or the context creation time if the design has
   * not been edited since it was built.
   */
  public long getLastModified() {
    return _mtime != null? _mtime.toEpochMilli(): _designContext.getCreationTime();
  }
  
  /**
   * Parses the sections in a fixed order; the first ConfigException stops the rest, and the
   * sections not yet reached keep their previous snapshots.
   */
  private void readDesign() throws ConfigException {
    readTemplate();
    readStyleSheets();
    readAssets();
    readDictionaries();
  }
  
  private void readTemplate() throws ConfigException {
    _templateConfig = readDesignAttribute(NODE_TEMPLATE, AttachableAttribute.FACTORY);
  }
  
  private void readStyleSheets() throws ConfigException {
    _styleSheetConfig = new AttributeList<>(readDesignAttributes(NODE_STYLE_SHEETS, AttachableStyleSheet.FACTORY));
  }
  
  private void readAssets() throws ConfigException {
    _assetConfig = new AttributeList<>(readDesignAttributes(NODE_ASSETS, AttachableAttribute.FACTORY));
  }

  private void readDictionaries() throws ConfigException {
    _dictionaryConfig = new AttributeList<>(readDesignAttributes(NODE_DICTIONARIES, AttachableAttribute.FACTORY));
  }
  
  /**
   * Delegates to the context; mutators call it after editing the JSON and before re-parsing it.
   */
  protected final void checkObsolete() throws ConcurrentModificationException {
    _designContext.checkObsolete();
  }
  
  @Override
  public int hashCode() {
    return _attachId.hashCode();
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof AbstractThemedDesign)) {
      return false;
    }
    final AbstractThemedDesign d = (AbstractThemedDesign)obj;
    return _attachId.equals(d._attachId) && this.getClass().equals(d.getClass());
  }

  public final UUID getAttachId() {
    return _attachId;
  }

  public final Version getAttachVersion() {
    return null;
  }

  @Override
  public final String getDesignName() {
    return _designName;
  }

  @Override
  public final UUID getTemplateId() {
    return toAttachId(_templateConfig);
  }

  @Override
  public final List<UUID> getStyleSheetIds() {
    return _styleSheetConfig._ids;
  }

  @Override
  public final List<UUID> getAssetIds() {
    return _assetConfig._ids;
  }
  
  @Override
  public List<UUID> getDictionaryIds() {
    return _dictionaryConfig._ids;
  }

  /**
   * Reads the field into a local once so the id and the match check use the same snapshot. The
   * result is null when no template is configured, when the theme service returns null, or when
   * the template's version is outside the configured range.
   */
  @Override
  public final ITemplateFile getTemplate() {
    final AttachableAttribute attribute = _templateConfig;
    final UUID templateId = attribute != null? attribute.getAttachId(): null;
    if (templateId == null) {
      return null;
    }
    final IThemeService themeService = _designContext._designService.getThemeService();
    final ITemplateFile template = themeService.getTemplate(templateId);
    return attribute.requireMatch(template);
  }

  /**
   * Keeps the configured order and silently skips sheets that the theme service does not return or
   * whose version does not match; the result is a new ArrayList, or an immutable empty list when
   * nothing is configured.
   */
  @Override
  public final List<IStyleSheet> getStyleSheets() {
    final List<AttachableStyleSheet> attributes = _styleSheetConfig.getAttributes();
    if (attributes.isEmpty()) {
      return Collections.emptyList();
    }
    final IThemeService themeService = _designContext._designService.getThemeService();
    final ArrayList<IStyleSheet> list = new ArrayList<>(attributes.size());
    for (final AttachableStyleSheet attribute: attributes) {
      final IStyleSheet styleSheet = themeService.getStyleSheet(attribute.getAttachId());
      if (attribute.requireMatch(styleSheet) != null) {
        list.add(styleSheet);
      }
    }
    return list;
  }
      
  /**
   * Looks the sheet up by id only. It returns null when the sheet is not configured and "" when it
   * is configured with no media.
   */
  @Override
  public final String getStyleMedia(final IStyleSheet styleSheet) {
    final AttachableStyleSheet attribute = _styleSheetConfig.findAttribute(Objects.requireNonNull(styleSheet, "styleSheet"));
    return attribute != null? attribute.getMedia(): null;
  }

  /**
   * Walks the registry's assets rather than the configuration, so the result follows registry
   * order and includes every registered asset whose id and version match. The capacity is
   * min(configured, registered); for example, 3 configured and 10 registered gives 3.
   */
  @Override
  public final List<IPageAsset> getAssets() {
    final AttributeList<AttachableAttribute> config = _assetConfig;
    final int attributeCount = config.size();
    if (attributeCount == 0) {
      return Collections.emptyList();
    }
    final OptionalDependencyRegistry optionalDependencyRegistry = _designContext
        ._designService
        .getOptionalDependencyRegistry();
    final List<IPageAsset> services = optionalDependencyRegistry.getPageAssets();
    if (services.isEmpty()) {
      return Collections.emptyList();
    }
    final ArrayList<IPageAsset> list = new ArrayList<>(Math.min(attributeCount, services.size()));
    for (final IPageAsset svc: services) {
      if (config.hasMatch(svc)) {
        list.add(svc);
      }
    }
    return list;
  }

  /**
   * Filters the same way as getAssets: registry order, keeping each dictionary that matches a
   * configured id and version range.
   */
  @Override
  public List<IDictionary> getDictionaries() {
    final AttributeList<AttachableAttribute> config = _dictionaryConfig;
    final int attributeCount = config.size();
    if (attributeCount == 0) {
      return Collections.emptyList();
    }
    final OptionalDependencyRegistry optionalDependencyRegistry = _designContext
        ._designService
        .getOptionalDependencyRegistry();
    final List<IDictionary> services = optionalDependencyRegistry.getDictionaries();
    if (services.isEmpty()) {
      return Collections.emptyList();
    }
    final ArrayList<IDictionary> list = new ArrayList<>(Math.min(attributeCount, services.size()));
    for (final IDictionary svc: services) {
      if (config.hasMatch(svc)) {
        list.add(svc);
      }
    }
    return list;
  }
  
  /**
   * Timestamps use the context clock, which getLastModified then reports in epoch milliseconds.
   */
  protected void modified() {
    _mtime = _designContext.getClock().instant();
  }

  /**
   * Unlocking in the finally block releases the lock even when resetImpl or checkObsolete throws.
   */
  public final void reset() throws ConcurrentModificationException {
    final Lock lock = _designContext.designReadWriteLock().writeLock();
    lock.lock();
    try {
      _designContext.designChanged();
      resetImpl();
      checkObsolete();
      modified();
    }
    finally {
      lock.unlock();
    }
  }
  
  /**
   * Sets the template to JSON null and replaces each of the other sections with an empty object;
   * readDesignAttributes treats both as empty, so readDesign leaves no entries.
   */
  protected void resetImpl() throws ConcurrentModificationException {
    // Reset whole design:
    _json.set(NODE_TEMPLATE, null);
    _json.putObject(NODE_STYLE_SHEETS);
    _json.putObject(NODE_ASSETS);
    _json.putObject(NODE_DICTIONARIES);
    readDesign();
  }

  /**
   * Passing null clears the template. A non-null template must carry an attach id, which the
   * assert checks only when assertions are enabled.
   */
  public final void setTemplate(final ITemplateFile template) throws ConcurrentModificationException {
    final Logger log = _designContext._designService.getLogger();
    final Lock lock = _designContext.designReadWriteLock().writeLock();
    lock.lock();
    try {
      _designContext.designChanged();
      final UUID attachId = template != null? template.getAttachId(): null;
      assert (template == null || attachId != null): "template.attachId != null";
      // Clearing the whole section first leaves at most one entry, which keeps
      // readDesignAttribute's uniqueness rule satisfied.
      final ObjectNode parentNode = DesignFactory.with(_json, NODE_TEMPLATE).removeAll();
      if (attachId != null) {
        // The entry is cleared again before the version is mixed in, so no leftover fields remain.
        final ObjectNode targetNode = DesignFactory.with(parentNode, attachId.toString()).removeAll();
        DesignFactory.mixinAttachVersion(targetNode, template);
      }
      else {
        parentNode.removeAll();
      }
      // The JSON edit runs between designChanged and checkObsolete, all while holding the write
      // lock.
      checkObsolete();
      readTemplate();
      modified();
      if (log.isDebugEnabled()) {
        log.debug(String.format("Design %s (%s): set template: %s %s", _attachId, _designName, attachId, 
            template != null? '(' + template.getName() + ')': ""));
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Builds a comma-separated media list, skipping null values and repeated values in first-seen
   * order; for example a, b, a gives "a, b". A null or empty array gives "", which the other
   * overload stores as no media.
   */
  public final void addStyleSheet(final IStyleSheet styleSheet, StyleMediaType... media) 
      throws ConcurrentModificationException {
    Objects.requireNonNull(styleSheet, "styleSheet");
    final CharSequence mq;
    if (media != null && media.length > 0) {
      // Eight characters per value is only an initial capacity, and the builder grows if needed.
      final StringBuilder sb = new StringBuilder(8 * media.length);
      final Set<StyleMediaType> set = new THashSet<>(media.length);
      for (final StyleMediaType smt: media) {
        if (smt != null && !set.contains(smt)) {
          if (sb.length() > 0) {
            sb.append(',').append(' ');
          }
          sb.append(smt);
          set.add(smt);
        }
      }
      mq = sb;
    }
    else {
      mq = "";
    }
    addStyleSheet(styleSheet, mq);
  }
  
  /**
   * The query is trimmed, and blank text becomes null; for example, "  print " is stored as
   * "print" and "   " as JSON null, which AttachableStyleSheet later reads back as "".
   */
  public final void addStyleSheet(final IStyleSheet styleSheet, CharSequence mediaQuery) throws ConcurrentModificationException {
    final UUID attachId = Objects.requireNonNull(styleSheet, "styleSheet").getAttachId();
    Objects.requireNonNull(attachId, "styleSheet.attachId");
    String mq = mediaQuery != null? mediaQuery.toString(): null;
    if (mq != null) {
      if (mq.length() > 0) {
        mq = mq.trim();
      }
      if (mq.isEmpty()) {
        mq = null;
      }
    }
    final Logger log = _designContext._designService.getLogger();
    final Lock lock = _designContext.designReadWriteLock().writeLock();
    lock.lock();
    try {
      _designContext.designChanged();
      final ObjectNode parentNode = DesignFactory.with(_json, NODE_STYLE_SHEETS);
      // removeAll clears the entry's earlier fields, so adding a sheet that is already present
      // replaces its version and media instead of merging them.
      final ObjectNode targetNode = DesignFactory.with(parentNode, attachId.toString()).removeAll();
      DesignFactory.mixinAttachVersion(targetNode, styleSheet);
      targetNode.put(NODE_MEDIA, mq);
      checkObsolete();
      readStyleSheets();
      modified();
      if (log.isDebugEnabled()) {
        log.debug(String.format("Design %s (%s): added stylesheet: %s (%s)", _attachId, _designName, attachId, styleSheet.getName()));
      }
    }
    finally {
      lock.unlock();
    }
  }
  
  /**
   * Follows the same steps as addStyleSheet but stores no media; re-adding an asset replaces its
   * entry.
   */
  public final void addAsset(final IPageAsset asset) throws ConcurrentModificationException {
    final UUID attachId = Objects.requireNonNull(asset, "asset").getAttachId();
    Objects.requireNonNull(attachId, "asset.attachId");
    final Logger log = _designContext._designService.getLogger();
    final Lock lock = _designContext.designReadWriteLock().writeLock();
    lock.lock();
    try {
      _designContext.designChanged();
      final ObjectNode parentNode = DesignFactory.with(_json, NODE_ASSETS);
      final ObjectNode targetNode = DesignFactory.with(parentNode, attachId.toString()).removeAll();
      DesignFactory.mixinAttachVersion(targetNode, asset);
      checkObsolete();
      readAssets();
      modified();
      if (log.isDebugEnabled()) {
        log.debug(String.format("Design %s (%s): added asset: %s (%s)", _attachId, _designName, attachId, asset.getTitle()));
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Same pattern as addAsset, but for the dictionaries section.
   */
  public void addDictionary(final IDictionary dictionary) throws ConcurrentModificationException {
    final UUID attachId = Objects.requireNonNull(dictionary, "dictionary").getAttachId();
    Objects.requireNonNull(attachId, "dictionary.attachId");
    final Logger log = _designContext._designService.getLogger();
    final Lock lock = _designContext.designReadWriteLock().writeLock();
    lock.lock();
    try {
      _designContext.designChanged();
      final ObjectNode parentNode = DesignFactory.with(_json, NODE_DICTIONARIES);
      final ObjectNode targetNode = DesignFactory.with(parentNode, attachId.toString()).removeAll();
      DesignFactory.mixinAttachVersion(targetNode, dictionary);
      checkObsolete();
      readDictionaries();
      modified();
      if (log.isDebugEnabled()) {
        log.debug(String.format("Design %s (%s): added dictionary: %s (%s)", _attachId, _designName, attachId, dictionary.getDictionaryName()));
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * A null style sheet throws NullPointerException here; a null attach id fails in the UUID
   * overload.
   */
  public final void removeStyleSheet(final IStyleSheet styleSheet) throws ConcurrentModificationException {
    removeStyleSheet(Objects.requireNonNull(styleSheet, "styleSheet").getAttachId());
  }
  
  public final void removeStyleSheet(final UUID attachId) throws ConcurrentModificationException {
    Objects.requireNonNull(attachId, "attachId");
    final String attachIdText = attachId.toString();
    final Logger log = _designContext._designService.getLogger();
    final Lock lock = _designContext.designReadWriteLock().writeLock();
    lock.lock();
    try {
      // An id that is not configured returns without calling designChanged or updating the
      // modification time; the check runs under the lock so it sees the current snapshot.
      if (!_styleSheetConfig._ids.contains(attachId)) {
        return; // *** EXIT ***
      }
      _designContext.designChanged();
      DesignFactory.with(_json, NODE_STYLE_SHEETS).remove(attachIdText);
      checkObsolete();
      readStyleSheets();
      modified();
      if (log.isDebugEnabled()) {
        log.debug(String.format("Design %s (%s): removed stylesheet: %s", _attachId, _designName, attachId));
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Same null rules as removeStyleSheet.
   */
  public final void removeAsset(final IPageAsset asset) throws ConcurrentModificationException {
    removeAsset(Objects.requireNonNull(asset, "asset").getAttachId());
  }
  
  public final void removeAsset(final UUID attachId) throws ConcurrentModificationException {
    Objects.requireNonNull(attachId, "attachId");
    final String attachIdText = attachId.toString();
    final Logger log = _designContext._designService.getLogger();
    final Lock lock = _designContext.designReadWriteLock().writeLock();
    lock.lock();
    try {
      // An asset that is not configured leaves the design and its timestamp unchanged.
      if (!_assetConfig._ids.contains(attachId)) {
        return; // *** EXIT ***
      }
      _designContext.designChanged();
      DesignFactory.with(_json, NODE_ASSETS).remove(attachIdText);
      checkObsolete();
      readAssets();
      modified();
      if (log.isDebugEnabled()) {
        log.debug(String.format("Design %s (%s): removed asset: %s", _attachId, _designName, attachId));
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * A null dictionary throws NullPointerException before any lock is taken.
   */
  public void removeDictionary(final IDictionary dictionary) throws ConcurrentModificationException {
    removeDictionary(Objects.requireNonNull(dictionary, "dictionary").getAttachId());
  }
  
  public void removeDictionary(final UUID attachId) throws ConcurrentModificationException {
    Objects.requireNonNull(attachId, "attachId");
    final String attachIdText = attachId.toString();
    final Logger log = _designContext._designService.getLogger();
    final Lock lock = _designContext.designReadWriteLock().writeLock();
    lock.lock();
    try {
      // Returns early, with no change signal, when the id is absent from the dictionary section.
      if (!_dictionaryConfig._ids.contains(attachId)) {
        return; // *** EXIT ***
      }
      _designContext.designChanged();
      DesignFactory.with(_json, NODE_DICTIONARIES).remove(attachIdText);
      checkObsolete();
      readDictionaries();
      modified();
      if (log.isDebugEnabled()) {
        log.debug(String.format("Design %s (%s): removed dictionary: %s", _attachId, _designName, attachId));
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Reads the private field directly, which the enclosing class can do.
   */
  protected static UUID toAttachId(final AttachableAttribute attribute) {
    return attribute != null? attribute._attachId: null;
  }
  
  /**
   * Returns an ArrayList when there are entries and Collections.emptyList otherwise, which is what
   * AttributeList's wrapping relies on.
   */
  protected static List<UUID> toAttachIdList(final List<? extends AttachableAttribute> attributes) {
    if (attributes == null || attributes.isEmpty()) {
      return Collections.emptyList();
    }
    final List<UUID> list = new ArrayList<>(attributes.size());
    for (final AttachableAttribute attribute: attributes) {
      list.add(attribute._attachId);
    }
    return list;
  }
  
  /**
   * Zero entries gives null and one gives that entry. For example, a "template" object with two
   * UUID keys raises ConfigException because the value must be unique.
   */
  protected final <T extends AttachableAttribute> T readDesignAttribute(final String objectFieldName, final AttributeFactory<T> factory) throws ConfigException {
    final List<T> attributes = readDesignAttributes(objectFieldName, factory);
    switch (attributes.size()) {
    case 0:
      return null;
    case 1:
      return attributes.get(0);
    default:
      throw new ConfigException(String.format("Design \"%s\", invalid \"%s\": expected unique value.", this._designName, objectFieldName));
    }
  }
  
  /**
   * Expects a shape like {"styleSheets": {"<uuid>": {"attachVersion": "...", "media": "..."}}}. A
   * missing field, JSON null or an empty object gives an empty list, and any other non-object node
   * is an error.
   */
  protected final <T extends AttachableAttribute> List<T> readDesignAttributes(final String objectFieldName, final AttributeFactory<T> factory) throws ConfigException {
    final JsonNode node = _json.get(objectFieldName);
    if (node == null || node.isNull() || (node.isObject() && node.size() == 0)) {
      return Collections.emptyList();
    }
    else if (!node.isObject()) {
      throw new ConfigException(String.format("Design \"%s\", invalid \"%s\": expected object node.", this._designName, objectFieldName));
    }
    final List<T> list = new ArrayList<>(node.size());
    // Entries follow the JSON object's field order, which is the order callers see in the id lists
    // and getStyleSheets.
    for (Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
      final String attachFieldName = it.next();
      final UUID attachId;
      try {
        attachId = UUID.fromString(attachFieldName);
      }
      catch (final RuntimeException e) {
        throw new ConfigException(String.format("Design \"%s\", invalid \"%s\": all field names must be UUIDs.", this._designName, objectFieldName));
      }
      final JsonNode attributeNode = node.get(attachFieldName);
      // Each entry must itself be an object, even an empty {} with no version and no media.
      if (!attributeNode.isObject()) {
        throw new ConfigException(String.format("Design \"%s\", invalid %s[\"%s\"]: expected object node.", this._designName, objectFieldName, attachFieldName));
      }
      // The factory decides the concrete attribute type, for example a plain attribute or a style
      // sheet with media.
      list.add(factory.create(this, attachId, objectFieldName, (ObjectNode)attributeNode));
    }
    return list;
  }
  
  /**
   * Builds one parsed entry and may throw ConfigException for bad fields.
   */
  @FunctionalInterface
  protected static interface AttributeFactory<T extends AttachableAttribute> {
    public abstract T create(final AbstractThemedDesign design, final UUID attachId, final String attributeName, final ObjectNode attributeNode) throws ConfigException;
  }
  
  /**
   * One parsed section entry: its attach id, the section name, its JSON node and an optional
   * version range.
   */
  protected static class AttachableAttribute {
    protected static final AttributeFactory<AttachableAttribute> FACTORY = AttachableAttribute::new;
    
    private final ObjectNode _attrNode;
    private final String _attrName;
    private final UUID _attachId;
    private final AbstractThemedDesign _design;
    private final VersionRange _range;
    
    protected AttachableAttribute(final AbstractThemedDesign design, final UUID attachId, final String attributeName, final ObjectNode attributeNode)
        throws ConfigException {
      _attrNode = Objects.requireNonNull(attributeNode, "attributeNode");
      _attrName = Objects.requireNonNull(attributeName, "attributeName");
      _attachId = Objects.requireNonNull(attachId, "attachId");
      
      // read "attachVersion" node:
      final JsonNode node = attributeNode.get(NODE_ATTACH_VERSION);
      // A missing or null "attachVersion" means no range. A non-text value is a hard
      // ConfigException, while text that fails to parse is only logged and leaves the range null,
      // so any version then matches.
      if (node != null && !node.isNull() && !node.isTextual()) {
        throw new ConfigException(String.format("Design %s (%s): bad \"%s\" node: %s", 
            design._attachId, design._designName, NODE_ATTACH_VERSION, node));
      }
      final Logger log = design._designContext._designService.getLogger();
      VersionRange range = null;
      if (node != null && node.isTextual()) {
        try {
          range = new VersionRange(node.asText());
        }
        catch (final RuntimeException e) {
          log.error(String.format("Design %s (%s): bad \"%s\" node: %s", 
              design._attachId, design._designName, NODE_ATTACH_VERSION, e));
        }
      }
      _design = design;
      _range = range;
    }
    
    /**
     * Equality mirrors the design's own rule: the same attach id and the same concrete class.
     */
    @Override
    public int hashCode() {
      return _attachId.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof AttachableAttribute)) {
        return false;
      }
      final AttachableAttribute other = (AttachableAttribute)obj;
      return _attachId.equals(other._attachId) 
          && this.getClass().equals(other.getClass());
    }
    
    protected AbstractThemedDesign getDesign() {
      return _design;
    }
    
    protected final ObjectNode getAttributeNode() {
      return _attrNode;
    }

    protected final String getAttributeName() {
      return _attrName;
    }

    protected final UUID getAttachId() {
      return _attachId;
    }

    protected final VersionRange getRange() {
      return _range;
    }

    /**
     * The id must match. After that, the entry matches when it has no range, when the attachable
     * reports no version, or when the range includes that version. For example, range "[1.0,2.0)"
     * accepts 1.5 and rejects 2.0.
     */
    protected boolean matches(final IAttachable attachable) {
      if (attachable == null || !_attachId.equals(attachable.getAttachId())) {
        return false;
      }
      final Version attachVersion;
      return _range == null 
          || (attachVersion = attachable.getAttachVersion()) == null 
          || _range.includes(attachVersion);
    }
    
    /**
     * Null passes through as null, and a non-matching attachable also gives null. A warning is
     * logged only when the ids agree but the range rejects the version, not when the ids differ.
     */
    protected <T extends IAttachable> T requireMatch(final T attachable) {
      if (attachable != null && !this.matches(attachable)) {
        // warn when the id matches but the version range does not:
        if (_range != null && _attachId.equals(attachable.getAttachId())) {
          final Logger log = _design._designContext._designService.getLogger();
          log.warn(String.format("Design \"%s\", %s[\"%s\"], range %s does not match: %s", _design._designName, _attrName, _attachId, _range, attachable));
        }
        return null; // *** NO MATCH ***
      }
      return attachable;
    }
  }
  
  /**
   * A style sheet entry that also carries its media query.
   */
  protected static class AttachableStyleSheet extends AttachableAttribute {
    private final String _media;
    
    protected static final AttributeFactory<AttachableStyleSheet> FACTORY = AttachableStyleSheet::new;
    
    protected AttachableStyleSheet(
        final AbstractThemedDesign design, 
        final UUID attachId, 
        final String attributeName, 
        final ObjectNode attributeNode) throws ConfigException {
      super(design, attachId, attributeName, attributeNode);
      final JsonNode node = attributeNode.get(NODE_MEDIA);
      // A media value that is neither text nor null is a ConfigException.
      if (node != null && !node.isNull() && !node.isTextual()) {
        throw new ConfigException(String.format("Design %s (%s): bad \"%s\" node: %s", 
            design._attachId, design._designName, NODE_MEDIA, node));
      }
      // A missing or null media value is stored as "", so getMedia never returns null.
      _media = node != null && node.isTextual()? node.asText(): "";
    }

    protected final String getMedia() {
      return _media;
    }
  }


}
