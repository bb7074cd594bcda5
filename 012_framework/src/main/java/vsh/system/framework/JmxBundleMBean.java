/*
 * Exposes one OSGi bundle as a dynamic open MBean on the platform MBean server. It offers
 * read-only attributes for the bundle's identity, state, manifest headers, services and wiring,
 * plus start and stop operations. The constructor builds the open data types in dependency order,
 * assembles the MBean info from them and registers the bean. getAttribute then rebuilds each value
 * from the live bundle on every read. Notifications come from two paths: updateBundleState emits
 * attribute-change notifications for state transitions, and a service listener forwards this
 * bundle's service events; tryUnregister clears the registered flag first so both paths stop
 * before the bean leaves the server.
 */
package vsh.system.framework;

import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenMBeanConstructorInfo;
import javax.management.openmbean.OpenMBeanInfoSupport;
import javax.management.openmbean.OpenMBeanOperationInfo;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.log.LogService;

/**
 * Bundle JMX statistic provider.
 */
public final class JmxBundleMBean extends NotificationBroadcasterSupport implements DynamicMBean {
    /**
     * Notification type carried by the service event notifications built in serviceEvent and
     * advertised in the MBean info, so clients can filter on it.
     */
    public static final String JMX_NOTIFICATION_TYPE_SERVICE_EVENT = "jalvelix.framework.ServiceEvent";

    /**
     * Operation names matched by invoke and declared in defineMBeanInfo; the two places have to
     * stay in step, or a declared operation ends in UnsupportedOperationException.
     */
    private static final String OP_START = "start";
    private static final String OP_STOP = "stop";

    /**
     * Attribute names shared by the switch in getAttribute and the attribute infos in
     * defineMBeanInfo; a name present in only one of them is either never advertised or rejected
     * with AttributeNotFoundException.
     */
    private static final String ATTR_BUNDLE_ID = "bundleId";
    private static final String ATTR_SYMBOLIC_NAME = "bundleSymbolicName";
    private static final String ATTR_VERSION = "version";
    private static final String ATTR_STATE = "state";
    private static final String ATTR_LOCATION = "location";
    private static final String ATTR_LAST_MODIFIED = "lastModified";
    private static final String ATTR_FRAGMENT_HOST = "fragmentHost";
    private static final String ATTR_HEADERS = "headers";
    private static final String ATTR_REGISTERED_SERVICES = "registeredServices";
    private static final String ATTR_SERVICES_IN_USE = "servicesInUse";
    private static final String ATTR_CAPABILITIES = "capabilities";
    private static final String ATTR_REQUIREMENTS = "requirements";
    private static final String ATTR_IMPORTED_PACKAGES = "importedPackages";

    /**
     * The bundle every attribute and operation reads from; it is queried live, never cached, so
     * values reflect the bundle at the moment of the call.
     */
    private final Bundle _bundle;
    /**
     * Zone used only to turn lastModified into a local date-time text.
     */
    private final ZoneId _utc;
    /**
     * Looked up again on each failed attribute read, so a log service that appears later is picked
     * up; a null result just skips logging.
     */
    private final Supplier<LogService> _logServiceProvider;

    /**
     * Object name under which this MBean is registered; null once unregistered.
     */
    private ObjectName _jmxObjName;
    /**
     * Volatile because the notification senders read it without holding a lock; true only between
     * a successful registerMBean in the constructor and the start of tryUnregister.
     */
    private volatile boolean _registered;

    /**
     * Row type and table type pairs; each table type indexes its rows by the first name of the
     * matching item-name array, so that item must be unique within one table.
     */
    private CompositeType _ctHeader;
    private TabularType _ttHeader;

    private CompositeType _ctSvcRef;
    private TabularType _ttSvcRef;

    private CompositeType _ctSvcProp;
    private TabularType _ttSvcProp;

    private CompositeType _ctImportedPackages;
    private TabularType _ttImportedPackages;

    private CompositeType _ctWiringAttribute;
    private TabularType _ttResourceAttribute;

    private CompositeType _ctWiringDirective;
    private TabularType _ttResourceDirective;

    private CompositeType _ctRequirementNS;
    private TabularType _ttRequirementNS;

    private CompositeType _ctCapabilityNS;
    private TabularType _ttCapabilityNS;

    /**
     * Row type shared by capability and requirement entries; it nests the attribute and directive
     * tables, so those must be defined before it.
     */
    private CompositeType _ctResource;

    /**
     * Built once by defineMBeanInfo and handed out as is by getMBeanInfo.
     */
    private OpenMBeanInfoSupport _mbInfo;

    /**
     * One counter for both notification kinds, so sequence numbers rise across service and state
     * notifications together; it starts at 0 and the first notification gets 1.
     */
    private final AtomicLong _notifySeqNum;

    /**
     * Last state passed to updateBundleState; it starts at 0, which matches no bundle state
     * constant, so the first update always notifies and reports the previous value as "0".
     */
    private volatile int _state;

    /**
     * Non-null only while attached to the bundle context; read and written only inside the
     * synchronized updateServiceListener.
     */
    private ServiceListener _serviceListener;

    /**
     * Constructor.
     *
     * @param bundle             Target bundle
     * @param utc                Time zone used to render the last modified time
     * @param logServiceSupplier Log service provider
     * @throws MalformedObjectNameException    Invalid object name
     * @throws NotCompliantMBeanException      MBean not compliant
     * @throws InstanceAlreadyExistsException  MBean already registered
     * @throws MBeanRegistrationException      MBean registration failure
     * @throws OpenDataException               Data type definition error
     */
    JmxBundleMBean(Bundle bundle, ZoneId utc, Supplier<LogService> logServiceSupplier) throws MalformedObjectNameException, NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, OpenDataException {
        this._utc = utc;
        // These asserts run only when assertions are enabled; otherwise a null bundle fails on the
        // next use, at defineObjectName.
        assert null != bundle : "bundle";
        assert null != logServiceSupplier : "logServiceSupplier";
        this._bundle = bundle;
        this._logServiceProvider = logServiceSupplier;
        // The name comes from symbolic name and version, so two bundles sharing both collide and
        // the second registerMBean throws InstanceAlreadyExistsException.
        this._jmxObjName = new ObjectName(JmxBundleMBean.defineObjectName(bundle));
        this._notifySeqNum = new AtomicLong(0L);

        // The order matters: the resource type nests the attribute and directive tables, the
        // capability and requirement types nest the resource type, the service reference type
        // nests the property table, and the MBean info refers to every finished table type; a type
        // used before its definition is still null and the open type constructors reject it.
        defineResourceAttribute();
        defineResourceDirective();
        defineResource();
        defineCapabilityNamespaceType();
        defineRequirementNamespaceType();
        defineSvcPropType();
        defineSvcRefType();
        defineImportedPackages();
        defineHeaderType();
        defineMBeanInfo();

        // Registration comes last so the server never sees a bean with unfinished info. No service
        // listener is added here; that happens in updateServiceListener once _registered is true
        // and the bundle has a context.
        ManagementFactory.getPlatformMBeanServer().registerMBean(this, this._jmxObjName);
        this._registered = true;
    }

    /**
     * Bundle MBean object name constructor.
     *
     * @param bundle Bundle
     * @return Object name literal
     */
    static String defineObjectName(Bundle bundle) {
        // Example: symbolic name a.b at version 1.2.0 gives the keys
        // type=Bundle,name=a.b,version=1.2.0 under the fixed domain. A value holding a character
        // not allowed unquoted in an object name, such as a comma or colon, makes the constructor
        // fail with MalformedObjectNameException.
        return String.format(Locale.ROOT, "fr.alnetix.jalvelix:type=Bundle,name=%s,version=%s", bundle.getSymbolicName(), bundle.getVersion());
    }

    @Override
    public String toString() {
        // Computed from the bundle rather than the stored name, so it still works after
        // tryUnregister has cleared that name.
        return JmxBundleMBean.defineObjectName(this._bundle);
    }

    void tryUnregister() throws JMException {
        // A null name means the bean is already unregistered, which makes repeated calls return
        // quietly.
        final ObjectName jmxObjName = this._jmxObjName;
        if (jmxObjName == null) {
            return;
        }

        // Cleared before unregistering so serviceEvent and sendStringAttributeNotification stop
        // sending for a bean that is leaving the server.
        this._registered = false;

        // If this throws, the name stays set and the listener stays attached, so a later call runs
        // the whole sequence again.
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(jmxObjName);

        // With _registered now false this detaches the service listener, if one is attached and
        // the bundle still has a context.
        updateServiceListener();

        // Cleared last; both notification senders check it and drop their notification once it is
        // null.
        this._jmxObjName = null;
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        // Always the same instance built during construction; the bean's shape never changes at
        // run time.
        return this._mbInfo;
    }

    /**
     * OSGi bundle state descriptive text.
     *
     * @param bundle bundle
     * @return String
     */
    static String getBundleStateName(Bundle bundle) {
        // A null bundle gives "NULL" instead of a state name.
        return (bundle == null) ? "NULL" : JmxBundleMBean.getBundleStateName(bundle.getState());
    }

    /**
     * OSGi bundle state descriptive text.
     *
     * @param bundleState bundle state
     * @return String
     */
    static String getBundleStateName(int bundleState) {
        // Only the six OSGi bundle state constants get names; any other value, including the 0
        // held by _state before the first update, comes back as its decimal text.
        switch (bundleState) {
            case Bundle.UNINSTALLED:
                return "UNINSTALLED";
            case Bundle.INSTALLED:
                return "INSTALLED";
            case Bundle.STARTING:
                return "STARTING";
            case Bundle.ACTIVE:
                return "ACTIVE";
            case Bundle.STOPPING:
                return "STOPPING";
            case Bundle.RESOLVED:
                return "RESOLVED";
        }
        return Integer.toString(bundleState);
    }

    private void serviceEvent(ServiceEvent event) {
        final ServiceReference<?> svcRef = event.getServiceReference();
        // The listener is added without a filter, so it sees every service event in the framework;
        // only services registered by this bundle go on.
        if (!this._bundle.equals(svcRef.getBundle())) {
            return;
        }

        final StringBuilder msg = new StringBuilder(256).append(ServiceEvent.class.getSimpleName()).append('.');
        // Example: a REGISTERED event for service 42 with object classes a.B and c.D yields
        // "ServiceEvent.REGISTERED 42 <a.B & c.D>". Event types not listed here return without a
        // notification and without using a sequence number.
        switch (event.getType()) {
            case ServiceEvent.REGISTERED:
                msg.append("REGISTERED");
                break;
            case ServiceEvent.MODIFIED:
                msg.append("MODIFIED");
                break;
            case ServiceEvent.UNREGISTERING:
                msg.append("UNREGISTERING");
                break;
            case ServiceEvent.MODIFIED_ENDMATCH:
                msg.append("MODIFIED_ENDMATCH");
                break;
            default:
                return;
        }

        msg.append(' ').append(svcRef.getProperty(Constants.SERVICE_ID)).append(' ');

        /** objectClass */
        msg.append('<');
        // The object class property is cast to String[] and walked without a null check; services
        // always carry it, so each event names at least one class.
        final String[] objectClass = (String[]) svcRef.getProperty(Constants.OBJECTCLASS);
        for (int i = 0; i < objectClass.length; i++) {
            if (i > 0) {
                msg.append(' ').append('&').append(' ');
            }
            msg.append(objectClass[i]);
        }
        msg.append('>');

        // Read once into a local so the null check and the notification source see the same value
        // even if tryUnregister clears the field meanwhile.
        final ObjectName jmxObjectName = this._jmxObjName;
        if (jmxObjectName == null) {
            return;
        }

        // The sequence number is taken before the registered check, so a notification dropped
        // below still uses up a number.
        final Notification notification = new Notification(JMX_NOTIFICATION_TYPE_SERVICE_EVENT, jmxObjectName, this._notifySeqNum.incrementAndGet(), System.currentTimeMillis(), msg.toString());

        // Checked last, after the message is built; once tryUnregister has begun, nothing is sent.
        if (this._registered) {
            this.sendNotification(notification);
        }
    }

    /**
     * Builds a standard attribute-change notification typed as String, with the text "<attribute>
     * set to <value>", e.g. "state set to ACTIVE", and the old and new values as separate fields.
     */
    private void sendStringAttributeNotification(String attributeName, String updatedValue, String previousValue) {
        assert null != attributeName;

        // Same early exit as serviceEvent: without an object name there is no notification and no
        // sequence number is used.
        final ObjectName jmxObjectName = this._jmxObjName;
        if (jmxObjectName == null) {
            return;
        }

        final Notification notification = new AttributeChangeNotification(jmxObjectName, this._notifySeqNum.incrementAndGet(), System.currentTimeMillis(), attributeName + " set to " + updatedValue, attributeName, String.class.getSimpleName(), previousValue, updatedValue);

        if (this._registered) {
            this.sendNotification(notification);
        }
    }

    /**
     * Bundle service listener state management: adds the listener while registered, removes it once unregistered.
     */
    synchronized void updateServiceListener() {
        // Fetched on each call because a bundle context exists only while the bundle is starting,
        // active or stopping.
        final BundleContext bundleContext = this._bundle.getBundleContext();
        /**
         * No context: the bundle is not started, so there is no listener to manage.
         */
        if (bundleContext == null) {
            // Resetting the field lets the next call that finds a context attach a fresh listener.
            this._serviceListener = null;
            return;
        }

        // Removal case, reached after tryUnregister: detach the listener that was added and forget
        // it.
        if (!this._registered && this._serviceListener != null) {
            bundleContext.removeServiceListener(this._serviceListener);
            this._serviceListener = null;
            return;
        }

        // Add case: registered and nothing attached yet. Calling again while attached changes
        // nothing, so repeated calls never add a second listener.
        if (this._serviceListener == null && this._registered) {
            // The method reference is made once and kept, so removeServiceListener later gets the
            // very instance that was added.
            this._serviceListener = this::serviceEvent;
            bundleContext.addServiceListener(this._serviceListener);
        }
    }

    /**
     * Synchronized so concurrent callers replace _state one at a time and transitions are notified
     * in order; the new state is returned unchanged. Example: calls with RESOLVED, then ACTIVE,
     * then ACTIVE emit two notifications, "0" to RESOLVED and RESOLVED to ACTIVE, and nothing for
     * the repeat.
     */
    synchronized int updateBundleState(int updatedValue) {
        final int previousValue = this._state;
        if (updatedValue != previousValue) {
            this._state = updatedValue;
            this.sendStringAttributeNotification(ATTR_STATE, JmxBundleMBean.getBundleStateName(updatedValue), JmxBundleMBean.getBundleStateName(previousValue));
        }
        return updatedValue;
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        // Every read builds its value fresh from the bundle; OpenDataException raised while
        // building composites or tables reaches the client wrapped in MBeanException.
        try {
            Object otd = null;

            // A null name reaches this string switch and throws NullPointerException rather than
            // AttributeNotFoundException.
            switch (attribute) {
                case ATTR_BUNDLE_ID: {
                    // Autoboxed to Long, matching the SimpleType.LONG declared for this attribute.
                    otd = this._bundle.getBundleId();
                    break;
                }
                case ATTR_SYMBOLIC_NAME: {
                    otd = this._bundle.getSymbolicName();
                    break;
                }
                case ATTR_STATE: {
                    /**
                     * Read from the bundle itself, since the state may be changed by other parties.
                     */
                    otd = JmxBundleMBean.getBundleStateName(this._bundle);
                    break;
                }
                case ATTR_VERSION: {
                    // Converted to text because the attribute is declared as STRING, not as a
                    // version type.
                    otd = this._bundle.getVersion().toString();
                    break;
                }
                case ATTR_LOCATION: {
                    otd = this._bundle.getLocation();
                    break;
                }
                case ATTR_LAST_MODIFIED: {
                    /**
                     * Expose as ISO-8601.
                     */
                    long lastModified = this._bundle.getLastModified();
                    // Example: lastModified 0 with a UTC zone gives "1970-01-01T00:00"; the zone
                    // is applied and then dropped, so the text carries no offset.
                    otd = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastModified), this._utc).toString();
                    break;
                }
                case ATTR_FRAGMENT_HOST: {
                    // Null when the manifest has no Fragment-Host header, that is, for bundles
                    // that are not fragments.
                    otd = this._bundle.getHeaders().get(Constants.FRAGMENT_HOST);
                    break;
                }
                case ATTR_HEADERS: {
                    /**
                     * Composite/Tabular: manifest key => value
                     */
                    final TabularDataSupport result = new TabularDataSupport(this._ttHeader);
                    final Dictionary<String, String> headers = this._bundle.getHeaders();
                    // Keys are copied into a TreeSet so rows are added in sorted order.
                    // TabularDataSupport.put ignores its first argument and indexes each row by
                    // its "key" item, and keys from the dictionary are unique, so no put collides.
                    final SortedSet<String> keys = new TreeSet<>(Collections.list(headers.keys()));
                    for (String k : keys) {
                        final String v = headers.get(k);
                        result.put(k, new CompositeDataSupport(this._ctHeader, JmxBundleMBean.HEADER_ITEM_NAMES, new Object[]{k, v}));
                    }
                    otd = result;
                    break;
                }
                case ATTR_REGISTERED_SERVICES: {
                    /**
                     * Service => properties
                     */
                    otd = this.getTabularServiceReferences(this._bundle.getRegisteredServices());
                    break;
                }
                case ATTR_SERVICES_IN_USE: {
                    /**
                     * Service => properties
                     */
                    otd = this.getTabularServiceReferences(this._bundle.getServicesInUse());
                    break;
                }
                case ATTR_CAPABILITIES: {
                    /**
                     * Provided capabilities
                     */
                    final BundleWiring wiring = this._bundle.adapt(BundleWiring.class);
                    final TabularDataSupport result = new TabularDataSupport(this._ttCapabilityNS);
                    if (wiring != null) {
                        // A null namespace asks for capabilities of every namespace.
                        final List<BundleCapability> list = wiring.getCapabilities(null);
                        if (list != null && !list.isEmpty()) {
                            // Capabilities are grouped by namespace so each table row holds one
                            // namespace with an array of its entries; order inside a namespace
                            // follows the wiring's list.
                            Map<String, List<BundleCapability>> map = new HashMap<>(list.size());
                            for (BundleCapability item : list) {
                                final String ns = item.getNamespace();
                                List<BundleCapability> grouped = map.get(ns);
                                if (grouped == null) {
                                    grouped = new ArrayList<>();
                                    map.put(ns, grouped);
                                }
                                grouped.add(item);
                            }
                            // A TreeMap makes namespaces come out in sorted order; with a single
                            // namespace there is nothing to sort, so the HashMap is kept.
                            if (map.size() > 1) {
                                map = new TreeMap<>(map);
                            }
                            for (String ns : map.keySet()) {
                                final List<BundleCapability> grouped = map.get(ns);
                                final List<CompositeDataSupport> resources = new ArrayList<>(grouped.size());
                                for (BundleCapability capability : grouped) {
                                    // Method references defer the reads to getCompositeResource,
                                    // letting capabilities and requirements share one builder.
                                    resources.add(this.getCompositeResource(ns, capability::getAttributes, capability::getDirectives, capability::getResource));
                                }
                                // Example: two capabilities in a package namespace and one in an
                                // identity namespace give two rows, the package row holding an
                                // array of two resource composites.
                                result.put(ns, new CompositeDataSupport(this._ctCapabilityNS, JmxBundleMBean.CAPABILITY_NS_ITEM_NAMES, new Object[]{ns, resources.toArray(new CompositeDataSupport[resources.size()])}));
                            }
                        }
                    }
                    otd = result;
                    break;
                }
                case ATTR_REQUIREMENTS: {
                    /**
                     * Required capabilities
                     */
                    final BundleWiring wiring = this._bundle.adapt(BundleWiring.class);
                    final TabularDataSupport result = new TabularDataSupport(this._ttRequirementNS);
                    if (wiring != null) {
                        final List<BundleRequirement> list = wiring.getRequirements(null);
                        if (list != null && !list.isEmpty()) {
                            Map<String, List<BundleRequirement>> map = new HashMap<>(list.size());
                            for (BundleRequirement item : list) {
                                final String ns = item.getNamespace();
                                List<BundleRequirement> grouped = map.get(ns);
                                if (grouped == null) {
                                    grouped = new ArrayList<>();
                                    map.put(ns, grouped);
                                }
                                grouped.add(item);
                            }
                            if (map.size() > 1) {
                                map = new TreeMap<>(map);
                            }
                            for (String ns : map.keySet()) {
                                final List<BundleRequirement> grouped = map.get(ns);
                                final List<CompositeDataSupport> resources = new ArrayList<>(grouped.size());
                                for (BundleRequirement requirement : grouped) {
                                    resources.add(this.getCompositeResource(ns, requirement::getAttributes, requirement::getDirectives, requirement::getResource));
                                }
                                result.put(ns, new CompositeDataSupport(this._ctRequirementNS, JmxBundleMBean.REQUIREMENT_NS_ITEM_NAMES, new Object[]{ns, resources.toArray(new CompositeDataSupport[resources.size()])}));
                            }
                        }
                    }
                    otd = result;
                    break;
                }
                case ATTR_IMPORTED_PACKAGES: {
                    final BundleWiring wiring = this._bundle.adapt(BundleWiring.class);
                    final TabularDataSupport table = new TabularDataSupport(this._ttImportedPackages);
                    if (wiring != null) {
                        // Only wires in the package namespace are read: the packages this bundle
                        // imports and the revisions that export them.
                        final List<BundleWire> wires = wiring.getRequiredWires(BundleRevision.PACKAGE_NAMESPACE);
                        if (wires != null && !wires.isEmpty()) {
                            /**
                             * Provider -> Filters
                             */
                            Map<BundleRevision, Set<String>> map = new HashMap<>(wires.size());
                            for (BundleWire wire : wires) {
                                final BundleRevision provider = wire.getProvider();
                                // The filter directive of the importing requirement names the
                                // package and version range that the wire satisfies.
                                final String filter = wire.getRequirement().getDirectives().get("filter");
                                /**
                                 * Wires without a filter directive are skipped.
                                 */
                                if (filter == null) {
                                    continue;
                                }
                                Set<String> filters = map.get(provider);
                                if (filters == null) {
                                    filters = new HashSet<>();
                                    map.put(provider, filters);
                                }
                                // A set keeps one copy of each distinct filter per provider.
                                filters.add(filter);
                            }
                            for (BundleRevision provider : map.keySet()) {
                                Set<String> filters = map.get(provider);
                                // Copied into a TreeSet for sorted output only when there is more
                                // than one filter.
                                if (filters.size() > 1) {
                                    filters = new TreeSet<>(filters);
                                }
                                // Example: provider a.b at version 1.0.0 gives "a.b;
                                // version:=1.0.0 [" plus the revision's toString and "]"; this
                                // text is both the row index and the provider item.
                                final String key = String.format(Locale.ROOT, "%1$s; version:=%2$s [%3$s]", provider.getSymbolicName(), provider.getVersion(), provider.toString());
                                table.put(key, new CompositeDataSupport(this._ctImportedPackages, JmxBundleMBean.IMPORTED_PACKAGE_ITEM_NAMES, new Object[]{key, filters.toArray(new String[filters.size()])}));
                            }
                        }
                    }
                    otd = table;
                    break;
                }
                default: {
                    // Unknown names throw; getAttributes catches this and leaves the name out of
                    // its result.
                    throw new AttributeNotFoundException();
                }
            }

            return otd;

        } catch (OpenDataException e) {
            // Keeps the declared exceptions of DynamicMBean while passing the cause to the client.
            throw new MBeanException(e);
        }
    }

    /**
     * One row per service, indexed by its service.id, holding object classes, their joined form,
     * the ranking and a nested property table; a null or empty array gives an empty table.
     */
    private TabularDataSupport getTabularServiceReferences(final ServiceReference<?>[] array) throws OpenDataException {
        final TabularDataSupport table = new TabularDataSupport(this._ttSvcRef);
        if (array != null && array.length > 0) {
            for (ServiceReference<?> sr : array) {
                /**
                 * service.id
                 */
                final long id = (Long) sr.getProperty(Constants.SERVICE_ID);
                /**
                 * objectClass
                 */
                final String[] objectClass = (String[]) sr.getProperty(Constants.OBJECTCLASS);
                /**
                 * Service Ranking (=0 is default, also when missing or not an Integer).
                 */
                int ranking = 0;
                // Any RuntimeException leaves the ranking at 0: an absent property unboxes null
                // and throws NullPointerException, and a non-Integer value such as the string "5"
                // throws ClassCastException.
                try {
                    ranking = (Integer) sr.getProperty(Constants.SERVICE_RANKING);
                } catch (RuntimeException ignored) {
                }

                /**
                 * Service-Properties
                 */
                final TabularDataSupport propTable = new TabularDataSupport(this._ttSvcProp);
                // Each service gets its own property table, filled from every key the reference
                // reports.
                final String[] propKeys = sr.getPropertyKeys();
                if (propKeys != null && propKeys.length > 0) {
                    for (String k : propKeys) {
                        final Object v = sr.getProperty(k);
                        // Properties with null values are left out. Each kept value is flattened
                        // to text with its type name, e.g. an Integer 5 becomes value "5" and type
                        // "int", and a String[] {"a", "b"} becomes "[a, b]" and
                        // "java.lang.String[]".
                        if (v != null) {
                            propTable.put(k, new CompositeDataSupport(this._ctSvcProp, JmxBundleMBean.SVCPROP_ITEM_NAMES, new Object[]{k, JmxBundleMBean.asString(v), JmxBundleMBean.asTypeDecl(v.getClass(), true)}));
                        }
                    }
                }

                /* id => serviceInfo */
                table.put(id, new CompositeDataSupport(this._ctSvcRef, JmxBundleMBean.SVCREF_ITEM_NAMES, new Object[]{id, objectClass, JmxBundleMBean.asTypeParameterExpr(objectClass), ranking, propTable}));
            }
        }
        return table;
    }

    /**
     * Builds one resource composite: the namespace, an attribute table with value text and type
     * names, a directive table, and the declaring revision as "symbolicName; version:=v
     * [revision]", or null when there is no revision. The suppliers let the same builder serve
     * capabilities and requirements alike.
     */
    private CompositeDataSupport getCompositeResource(final String ns, final Supplier<Map<String, ?>> attributesProvider, final Supplier<Map<String, String>> directivesProvider, final Supplier<BundleRevision> resourceProvider) throws OpenDataException {
        final TabularDataSupport t_attributes = new TabularDataSupport(this._ttResourceAttribute);
        final Map<String, ?> m_attributes = attributesProvider.get();
        if (m_attributes != null && !m_attributes.isEmpty()) {
            for (String k : m_attributes.keySet()) {
                final Object v = m_attributes.get(k);
                // A null attribute value gives null for both value and type, since asString
                // returns null and the type is only worked out for non-null values.
                t_attributes.put(k, new CompositeDataSupport(this._ctWiringAttribute, JmxBundleMBean.WIRING_ATTRIBUTE_ITEM_NAMES, new Object[]{k, JmxBundleMBean.asString(v), v != null ? JmxBundleMBean.asTypeDecl(v.getClass(), true) : null}));
            }
        }
        final TabularDataSupport t_directives = new TabularDataSupport(this._ttResourceDirective);
        final Map<String, String> m_directives = directivesProvider.get();
        if (m_directives != null && !m_directives.isEmpty()) {
            for (String k : m_directives.keySet()) {
                final String v = m_directives.get(k);
                // Directive values are already strings, so they go in as read, indexed by
                // directive name.
                t_directives.put(k, new CompositeDataSupport(this._ctWiringDirective, JmxBundleMBean.WIRING_DIRECTIVE_ITEM_NAMES, new Object[]{k, v}));
            }
        }
        final BundleRevision resource = resourceProvider.get();
        return new CompositeDataSupport(this._ctResource, JmxBundleMBean.RESOURCE_ITEM_NAMES, new Object[]{ns, t_attributes, t_directives, (resource != null) ? String.format(Locale.ROOT, "%1$s; version:=%2$s [%3$s]", resource.getSymbolicName(), resource.getVersion(), resource.toString()) : null});
    }

    /**
     * Returns null for null, strings as they are, arrays of the listed primitive types and of
     * objects through the matching Arrays.toString, and anything else through toString.
     * Arrays.toString on an object array is not deep, so inner arrays print by identity.
     */
    private static String asString(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof String) {
            return (String) o;
        } else if (o.getClass().isArray()) {
            if (o instanceof long[]) {
                return Arrays.toString((long[]) o);
            } else if (o instanceof int[]) {
                return Arrays.toString((int[]) o);
            } else if (o instanceof short[]) {
                return Arrays.toString((short[]) o);
            } else if (o instanceof char[]) {
                return Arrays.toString((char[]) o);
            } else if (o instanceof byte[]) {
                return Arrays.toString((byte[]) o);
            } else if (o instanceof float[]) {
                return Arrays.toString((float[]) o);
            } else if (o instanceof double[]) {
                return Arrays.toString((double[]) o);
            } else if (o instanceof Object[]) {
                return Arrays.toString((Object[]) o);
            }
        }
        return o.toString();
    }

    /**
     * Returns a source-style type name. With usePrimitives the eight wrapper classes map to
     * primitive names, so Integer gives "int"; other non-array classes give their binary name such
     * as "java.lang.String". Array names are decoded from the JVM descriptor that getName returns.
     */
    private static String asTypeDecl(Class<?> c, boolean usePrimitives) {
        String name = c.getName();
        if (!c.isArray()) {
            if (usePrimitives) {
                if (Boolean.class.equals(c)) {
                    return "boolean";
                }
                if (Byte.class.equals(c)) {
                    return "byte";
                }
                if (Character.class.equals(c)) {
                    return "char";
                }
                if (Double.class.equals(c)) {
                    return "double";
                }
                if (Float.class.equals(c)) {
                    return "float";
                }
                if (Integer.class.equals(c)) {
                    return "int";
                }
                if (Short.class.equals(c)) {
                    return "short";
                }
                if (Long.class.equals(c)) {
                    return "long";
                }
            }
            return name;
        }

        /** Array */
        StringBuilder decl = null;
        // dim counts the leading '[' characters; the first other character is the element type
        // code, and the break after the switch stops the loop there.
        int dim = 0;
        for (int i = 0, len = name.length(); i < len; i++) {
            final char symbol = name.charAt(i);
            if (symbol == '[') {
                dim++;
                continue;
            }
            // Each builder is sized for the element name plus two characters per dimension, room
            // for the "[]" pairs appended below.
            switch (symbol) {
                case 'Z':
                    decl = new StringBuilder(7 + 2 * dim).append("boolean");
                    break;
                case 'B':
                    decl = new StringBuilder(4 + 2 * dim).append("byte");
                    break;
                case 'C':
                    decl = new StringBuilder(4 + 2 * dim).append("char");
                    break;
                case 'D':
                    decl = new StringBuilder(6 + 2 * dim).append("double");
                    break;
                case 'F':
                    decl = new StringBuilder(5 + 2 * dim).append("float");
                    break;
                case 'I':
                    decl = new StringBuilder(3 + 2 * dim).append("int");
                    break;
                case 'J':
                    decl = new StringBuilder(4 + 2 * dim).append("long");
                    break;
                case 'S':
                    decl = new StringBuilder(5 + 2 * dim).append("short");
                    break;
                case 'L':
                    // For a reference element the class name sits between 'L' and the closing ';',
                    // e.g. "[Ljava.lang.String;" yields "java.lang.String".
                    decl = new StringBuilder(2 * dim + len - i - 1).append(name.substring(i + 1, len - 1));
                    break;
                default:
                    // Any code other than the eight primitive letters and 'L' is not a valid
                    // descriptor element and stops the conversion.
                    throw new IllegalStateException("Unexpected type symbol: " + symbol);
            }
            break;
        }
        assert null != decl;
        // Example: "[[I" counts two dimensions, picks 'I' and appends "[]" twice, giving
        // "int[][]".
        for (int j = 0; j < dim; j++) {
            decl.append('[').append(']');
        }
        return decl.toString();
    }

    /**
     * Joins object class names into one expression, e.g. {"a.B", "c.D"} gives "<a.B & c.D>", the
     * same layout serviceEvent puts in its message. The capacity estimate reads the first element,
     * so an empty array throws ArrayIndexOutOfBoundsException.
     */
    private static String asTypeParameterExpr(String[] objectClassAttr) {
        final StringBuilder expr = new StringBuilder(4 + objectClassAttr.length * objectClassAttr[0].length());
        expr.append('<');
        for (int i = 0; i < objectClassAttr.length; i++) {
            if (i > 0) {
                expr.append(' ').append('&').append(' ');
            }
            expr.append(objectClassAttr[i]);
        }
        expr.append('>');
        return expr.toString();
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        // Names are read one by one; a failing name is logged together with the whole request and
        // the object name, and the remaining names are still read, so the result can be shorter
        // than the request.
        final AttributeList list = new AttributeList(attributes.length);
        for (String name : attributes) {
            try {
                list.add(new Attribute(name, this.getAttribute(name)));
            } catch (AttributeNotFoundException | ReflectionException | MBeanException e) {
                /** Failed attributes are left out of the result and logged. */
                final LogService log = this._logServiceProvider.get();
                if (log != null) {
                    // After tryUnregister the object name is null and the message shows "null" in
                    // its place.
                    log.log(LogService.LOG_ERROR, String.format(Locale.ROOT, "JMX getAttributes(%1$s) failed: %2$s", Arrays.toString(attributes), this._jmxObjName), e);
                }
            }
        }
        return list;
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        /** Bundle attributes are read-only. */
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        return null;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        // The state is read once, before the checks, so the decision uses that snapshot; start and
        // stop can still fail if the state moves meanwhile, and those failures are wrapped the
        // same way.
        final int currentState = this._bundle.getState();
        switch (actionName) {
            case OP_START: {
                try {
                    // Start is only tried from INSTALLED or RESOLVED. The IllegalStateException
                    // thrown for the other states is caught just below and wrapped with a message
                    // naming the bundle, e.g. "Cannot start a.b (1.0.0) [7] at this time".
                    switch (currentState) {
                        case Bundle.UNINSTALLED:
                        case Bundle.STARTING:
                        case Bundle.STOPPING:
                        case Bundle.ACTIVE: {
                            throw new IllegalStateException("Current state is " + JmxBundleMBean.getBundleStateName(currentState));
                        }
                    }
                    this._bundle.start();
                    // This break leaves the outer switch and reaches the final return null, the
                    // result of this void operation.
                    break;

                } catch (BundleException | RuntimeException e) {
                    throw new MBeanException(e, String.format(Locale.ROOT, "Cannot start %1$s (%2$s) [%3$d] at this time", this._bundle.getSymbolicName(), this._bundle.getVersion(), this._bundle.getBundleId()));
                }
            }
            case OP_STOP: {
                try {
                    // Stop is only tried from STARTING, ACTIVE or STOPPING; the other states are
                    // refused and wrapped the same way as for start.
                    switch (currentState) {
                        case Bundle.UNINSTALLED:
                        case Bundle.INSTALLED:
                        case Bundle.RESOLVED: {
                            throw new IllegalStateException("Current state is " + JmxBundleMBean.getBundleStateName(currentState));
                        }
                    }
                    this._bundle.stop();
                    break;

                } catch (BundleException | RuntimeException e) {
                    throw new MBeanException(e, String.format(Locale.ROOT, "Cannot stop %1$s (%2$s) [%3$d] at this time", this._bundle.getSymbolicName(), this._bundle.getVersion(), this._bundle.getBundleId()));
                }
            }
            default: {
                // Unknown actions throw UnsupportedOperationException directly, not wrapped in
                // MBeanException; params and signature are never read by any action.
                throw new UnsupportedOperationException(actionName);
            }
        }
        return null;
    }

    /**
     * Assembles the open MBean info: thirteen read-only attributes (readable, not writable, not
     * "is" getters), no constructors, start and stop as parameterless void actions, and the two
     * notification kinds this bean emits. It has to run after every table type is defined, because
     * the attribute infos refer to them.
     */
    private void defineMBeanInfo() throws OpenDataException {
        /** @formatter:off */
        this._mbInfo = new OpenMBeanInfoSupport(JmxBundleMBean.class.getName()
                , String.format(Locale.ROOT, "%1$s [%2$d]", this._bundle.getSymbolicName(), this._bundle.getBundleId())
                , new OpenMBeanAttributeInfo[]{
                /** @formatter:on */
                new OpenMBeanAttributeInfoSupport(JmxBundleMBean.ATTR_BUNDLE_ID, "Unique bundle identifier", SimpleType.LONG, true, false, false)
                , new OpenMBeanAttributeInfoSupport(JmxBundleMBean.ATTR_SYMBOLIC_NAME, "Bundle symbolic name", SimpleType.STRING, true, false, false)
                , new OpenMBeanAttributeInfoSupport(JmxBundleMBean.ATTR_VERSION, "Bundle version", SimpleType.STRING, true, false, false)
                , new OpenMBeanAttributeInfoSupport(JmxBundleMBean.ATTR_STATE, "Bundle state", SimpleType.STRING, true, false, false)
                , new OpenMBeanAttributeInfoSupport(JmxBundleMBean.ATTR_LOCATION, "Bundle location", SimpleType.STRING, true, false, false)
                , new OpenMBeanAttributeInfoSupport(JmxBundleMBean.ATTR_LAST_MODIFIED, "Last modified (UTC, ISO-8601)", SimpleType.STRING, true, false, false)
                , new OpenMBeanAttributeInfoSupport(JmxBundleMBean.ATTR_FRAGMENT_HOST, "Host bundle requirement for fragment bundles", SimpleType.STRING, true, false, false)
                , new OpenMBeanAttributeInfoSupport(JmxBundleMBean.ATTR_HEADERS, "Bundle manifest headers", this._ttHeader, true, false, false)
                , new OpenMBeanAttributeInfoSupport(JmxBundleMBean.ATTR_REGISTERED_SERVICES, "Registered services", this._ttSvcRef, true, false, false)
                , new OpenMBeanAttributeInfoSupport(JmxBundleMBean.ATTR_SERVICES_IN_USE, "Services in use", this._ttSvcRef, true, false, false)
                , new OpenMBeanAttributeInfoSupport(JmxBundleMBean.ATTR_CAPABILITIES, "Capabilities", this._ttCapabilityNS, true, false, false)
                , new OpenMBeanAttributeInfoSupport(JmxBundleMBean.ATTR_REQUIREMENTS, "Requirements", this._ttRequirementNS, true, false, false)
                , new OpenMBeanAttributeInfoSupport(JmxBundleMBean.ATTR_IMPORTED_PACKAGES, "Imported package wires", this._ttImportedPackages, true, false, false)
        }, new OpenMBeanConstructorInfo[0], new OpenMBeanOperationInfo[]{
                new OpenMBeanOperationInfoSupport(JmxBundleMBean.OP_START, "Start the bundle", null, SimpleType.VOID, MBeanOperationInfo.ACTION)
                , new OpenMBeanOperationInfoSupport(JmxBundleMBean.OP_STOP, "Stop the bundle", null, SimpleType.VOID, MBeanOperationInfo.ACTION)
        }, new MBeanNotificationInfo[]{new MBeanNotificationInfo(new String[]{AttributeChangeNotification.ATTRIBUTE_CHANGE}, AttributeChangeNotification.class.getName(), "MBean attribute value change notification")
                , new MBeanNotificationInfo(new String[]{JmxBundleMBean.JMX_NOTIFICATION_TYPE_SERVICE_EVENT}, ServiceEvent.class.getName(), "Service events")});
    }

    /**
     * Key -> Value
     */
    private static final String[] HEADER_ITEM_NAMES = new String[]{"key", "value"};

    /**
     * Manifest header type.
     *
     * @throws OpenDataException Data type definition error
     */
    private void defineHeaderType() throws OpenDataException {
        // Header rows are indexed by "key", which is unique within one manifest, and both items
        // are strings.
        this._ctHeader = new CompositeType("Header", "Header key-value pair", JmxBundleMBean.HEADER_ITEM_NAMES, new String[]{"Key", "Value"}, new OpenType[]{SimpleType.STRING, SimpleType.STRING});
        /** @formatter:off */
        this._ttHeader = new TabularType("HeaderTable", "Table of headers", this._ctHeader, new String[]{JmxBundleMBean.HEADER_ITEM_NAMES[0]});
        /** @formatter:on */
    }

    /**
     * Service reference item names.
     */
    /** @formatter:off */
    private static final String[] SVCREF_ITEM_NAMES = new String[]{
            "id"
            , "objectClass"
            , "type"
            , "ranking"
            , "properties"
    };
    /** @formatter:on */

    /**
     * Service reference type.
     *
     * @throws OpenDataException Data type definition error
     */
    private void defineSvcRefType() throws OpenDataException {
        // _ttSvcProp must already exist, which is why defineSvcPropType runs first in the
        // constructor: the properties item nests that table type. Rows are indexed by "id", the
        // service.id, which the framework keeps unique.
        this._ctSvcRef = new CompositeType("ServiceReference", "Service reference", JmxBundleMBean.SVCREF_ITEM_NAMES, //
                new String[]{"Service registry service.id", "Service registry objectClass", "Interface(s) implemented", "Service registry service.ranking", "Registration properties"}, //
                new OpenType[]{SimpleType.LONG, new ArrayType<>(1, SimpleType.STRING), SimpleType.STRING, SimpleType.INTEGER, this._ttSvcProp});

        /**
         * service.id => CompositeType
         */
        this._ttSvcRef = new TabularType("ServiceReferenceTable", "Table of service references", this._ctSvcRef, new String[]{JmxBundleMBean.SVCREF_ITEM_NAMES[0]});
    }

    /**
     * OSGi service registration property item names.
     */
    /** @formatter:off */
    private static final String[] SVCPROP_ITEM_NAMES = new String[]{
            "key"
            , "value"
            , "type"
    };
    /** @formatter:on */

    /**
     * Service property data type.
     *
     * @throws OpenDataException Data type definition error
     */
    private void defineSvcPropType() throws OpenDataException {
        // Property rows are indexed by property name; all three items are strings, so every value
        // is flattened by asString before it is stored.
        this._ctSvcProp = new CompositeType("ServiceProperty", "Service registration property", JmxBundleMBean.SVCPROP_ITEM_NAMES, //
                new String[]{"Property name", "Property value", "Value type name"}, //
                new OpenType[]{SimpleType.STRING, SimpleType.STRING, SimpleType.STRING});
        this._ttSvcProp = new TabularType("ServicePropertyTable", "Table of service registration properties", this._ctSvcProp, new String[]{JmxBundleMBean.SVCPROP_ITEM_NAMES[0]});
    }

    /**
     * Wiring attribute format.
     */
    /** @formatter:off */
    private static final String[] WIRING_ATTRIBUTE_ITEM_NAMES = new String[]{
            "attribute"
            , "value"
            , "type"
    };
    /** @formatter:on */

    /**
     * Define wiring attribute and attribute compound collection type.
     *
     * @throws OpenDataException OTD error
     */
    private void defineResourceAttribute() throws OpenDataException {
        /** @formatter:off */
        this._ctWiringAttribute = new CompositeType("WiringAttribute", "Attribute", JmxBundleMBean.WIRING_ATTRIBUTE_ITEM_NAMES, //
                new String[]{"Attribute name", "Attribute value", "Value type name"}, //
                new OpenType[]{SimpleType.STRING, SimpleType.STRING, SimpleType.STRING});
        // Attribute rows are indexed by attribute name, unique within one capability or
        // requirement.
        this._ttResourceAttribute = new TabularType("WiringAttributeTable", "Table of attributes", this._ctWiringAttribute, new String[]{JmxBundleMBean.WIRING_ATTRIBUTE_ITEM_NAMES[0]});
        /** @formatter:on */
    }

    /**
     * Wiring directive format.
     */
    /** @formatter:off */
    private static final String[] WIRING_DIRECTIVE_ITEM_NAMES = new String[]{
            "directive"
            , "value"
    };
    /** @formatter:on */

    /**
     * Define wiring directive and directive compound collection type.
     *
     * @throws OpenDataException OTD error
     */
    private void defineResourceDirective() throws OpenDataException {
        /** @formatter:off */
        this._ctWiringDirective = new CompositeType("WiringDirective", "Directive", JmxBundleMBean.WIRING_DIRECTIVE_ITEM_NAMES, //
                new String[]{"Directive name", "Directive value"}, //
                new OpenType[]{SimpleType.STRING, SimpleType.STRING});
        // Directive rows are indexed by directive name, unique within one capability or
        // requirement.
        this._ttResourceDirective = new TabularType("WiringDirectiveTable", "Table of directives", this._ctWiringDirective, new String[]{JmxBundleMBean.WIRING_DIRECTIVE_ITEM_NAMES[0]});
        /** @formatter:on */
    }

    /**
     * Bundle Resource format.
     */
    /** @formatter:off */
    private static final String[] RESOURCE_ITEM_NAMES = new String[]{
            "namespace"
            , "attributes"
            , "directives"
            , "resource"
    };
    /** @formatter:on */

    /**
     * Define bundle resource type.
     *
     * @throws OpenDataException OTD error
     */
    private void defineResource() throws OpenDataException {
        /** @formatter:off */
        this._ctResource = new CompositeType("BundleResource", "Bundle resource", JmxBundleMBean.RESOURCE_ITEM_NAMES, //
                new String[]{"Namespace", "Attributes", "Directives", "Resource"}, //
                new OpenType[]{SimpleType.STRING, this._ttResourceAttribute, this._ttResourceDirective, SimpleType.STRING});
        /** @formatter:on */
    }

    /**
     * Bundle capability format.
     */
    /** @formatter:off */
    private static final String[] CAPABILITY_NS_ITEM_NAMES = new String[]{
            "namespace"
            , "bundleCapabilities"
    };
    /** @formatter:on */

    /**
     * Define capability namespace type.
     *
     * @throws OpenDataException OTD error
     */
    private void defineCapabilityNamespaceType() throws OpenDataException {
        /** @formatter:off */
        this._ctCapabilityNS = new CompositeType("BundleCapabilityNS", "Bundle capability", JmxBundleMBean.CAPABILITY_NS_ITEM_NAMES, //
                new String[]{"Namespace", "Capabilities"}, //
                new OpenType[]{SimpleType.STRING, new ArrayType<>(1, this._ctResource)});
        // Capability rows are indexed by namespace, so each namespace appears once with all its
        // capabilities in the array item.
        this._ttCapabilityNS = new TabularType("BundleCapabilityNSTable", "Table of capabilities", this._ctCapabilityNS, new String[]{JmxBundleMBean.CAPABILITY_NS_ITEM_NAMES[0]});
        /** @formatter:on */
    }

    /**
     * Bundle requirement format.
     */
    /** @formatter:off */
    private static final String[] REQUIREMENT_NS_ITEM_NAMES = new String[]{
            "namespace"
            , "bundleRequirements"
    };
    /** @formatter:on */

    /**
     * Define requirement namespace type.
     *
     * @throws OpenDataException OTD error
     */
    private void defineRequirementNamespaceType() throws OpenDataException {
        /** @formatter:off */
        this._ctRequirementNS = new CompositeType("BundleRequirementNS", "Bundle requirement", JmxBundleMBean.REQUIREMENT_NS_ITEM_NAMES, //
                new String[]{"Namespace", "Requirements"}, //
                new OpenType[]{SimpleType.STRING, new ArrayType<>(1, this._ctResource)});
        // Same layout for requirements: one row per namespace, holding an array of resource
        // composites.
        this._ttRequirementNS = new TabularType("BundleRequirementNSTable", "Table of requirements", this._ctRequirementNS, new String[]{JmxBundleMBean.REQUIREMENT_NS_ITEM_NAMES[0]});
        /** @formatter:on */
    }

    /**
     * Imported package wiring format: provider and its requirement filters.
     */
    /** @formatter:off */
    private static final String[] IMPORTED_PACKAGE_ITEM_NAMES = new String[]{
            "provider"
            , "filters"
    };
    /** @formatter:on */

    private void defineImportedPackages() throws OpenDataException {
        /** @formatter:off */
        this._ctImportedPackages = new CompositeType("ImportedPackageWire"
                , "Imported package wiring"
                , JmxBundleMBean.IMPORTED_PACKAGE_ITEM_NAMES
                , new String[]{"Namespace", "Requirements"}
                , new OpenType[]{SimpleType.STRING, new ArrayType<>(1, SimpleType.STRING)});
        // Rows are indexed by the provider text built in getAttribute; the filters item is a
        // string array with one entry per distinct filter.
        this._ttImportedPackages = new TabularType("ImportedPackageWireTable", "Table imported package providers", this._ctImportedPackages, new String[]{JmxBundleMBean.IMPORTED_PACKAGE_ITEM_NAMES[0]});
        /** @formatter:on */
    }
}
