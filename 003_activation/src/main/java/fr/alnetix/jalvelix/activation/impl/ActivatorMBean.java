/*
 * Publishes the state held by an ActivatorDelegate as a read-only open MBean on the platform MBean
 * server and broadcasts JMX notifications about service registration, tracker and configuration
 * events. The constructor builds every composite and tabular open type, assembles the MBean info
 * from them, then registers the bean under a name derived from the delegate's bundle;
 * tryUnregister reverses this. Attribute reads go through getAttribute, which pulls fresh data
 * from the delegate on each call and converts it into tabular or boolean values. The send methods
 * and the two update methods share the object name, the registered flag and one sequence counter,
 * and do nothing once the object name has been cleared.
 */
package fr.alnetix.jalvelix.activation.impl;

import fr.alnetix.jalvelix.activation.impl.ServiceDependency.Tracker;
import fr.alnetix.jalvelix.api.activation.Dictionary;
import fr.alnetix.jalvelix.api.activation.IRankedService;
import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.locale.IDictionary;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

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
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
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
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;

/**
 * MBean tracking {@link Activator} state.
 */
public final class ActivatorMBean
  extends NotificationBroadcasterSupport
  implements DynamicMBean {


  /**
   * Indicates service context availability (all mandatory dependencies resolved).
   */
  private final static String ATTR_SERVICE_CONTEXT_READY = "serviceContextReady";

  /**
   * Declared configuration dependencies.
   */
  private final static String ATTR_CONFIGURATION = "configuration";

  /**
   * Indicates resolution state of all declared configuration dependencies.
   */
  private final static String ATTR_CONFIGURATION_RESOLVED = "configurationResolved";

  /**
   * Indicates that the process of registering a dictionary failed.
   */
  private final static String ATTR_DICTIONARY_REGISTRATION_FAILED = "dictionaryRegistrationFailed";

  /**
   * Declared language dictionary dependencies.
   */
  private final static String ATTR_DICTIONARY = "dictionary";

  /**
   * Declared service dependencies.
   */
  private final static String ATTR_REQUIRED_SERVICE = "require";

  /**
   * List registered services
   */
  private final static String ATTR_PROVIDED_SERVICE = "provide";

  /**
   * Ranking service trackers declared using the service context.
   */
  private final static String ATTR_RANKING_SERVICE_TRACKERS = "rankingServiceTrackers";


  /**
   * Source of every attribute value and of the bundle used to name the bean; it is queried on each
   * attribute read, and only the two readiness booleans below are cached here.
   */
  private final ActivatorDelegate _delegate;

  /**
   * Name under which the bean is registered; tryUnregister sets it to null, after which every send
   * method returns without building a notification and tryUnregister itself returns at once.
   */
  private ObjectName _jmxObjName;

  /**
   * Indicates bean registration state (for notification emitting guard).
   */
  private volatile boolean _registered;

  /**
   * Built once by defineMBeanInfo in the constructor and returned as is by getMBeanInfo.
   */
  private OpenMBeanInfoSupport _mbInfo;

  /**
   * One counter shared by all notification kinds, so sequence numbers rise across registering,
   * tracker, configuration and attribute-change notifications alike; it is incremented even when
   * the notification is then not sent.
   */
  private final AtomicLong _notifySeqNum;

  /**
   * Open types built in the constructor; each TabularType wraps the CompositeType declared just
   * before it, and the required-service-implementation table is nested inside both tracker row
   * types.
   */
  private CompositeType _ctConfigurationDependency;

  private TabularType _ttConfigurationDependency;

  private CompositeType _ctDictionaryDependency;

  private TabularType _ttDictionaryDependency;

  private CompositeType _ctRequireServiceDependency;

  private TabularType _ttRequireServiceDependency;

  private CompositeType _ctRequireServiceImpl;

  private TabularType _ttRequireServiceImpl;

  private CompositeType _ctRankingServiceTracker;

  private TabularType _ttRankingServiceTracker;

  private CompositeType _ctProvideServiceDeclaration;

  private TabularType _ttProvideServiceDeclaration;

  /**
   * Last value reported for configurationResolved; updateConfigurationResolved compares against it
   * so a change notification goes out only when the value flips.
   */
  private volatile boolean _configurationResolved;

  /**
   * Last value reported for serviceContextReady; updateServiceContextReady compares against it so
   * a change notification goes out only when the value flips.
   */
  private volatile boolean _serviceContextReady;


  /**
   * Throws if the object name is malformed, an open type is invalid, or a bean with the same
   * bundle symbolic name and version is already registered; in each of these cases nothing is
   * registered.
   */
  ActivatorMBean(final ActivatorDelegate delegate)
    throws MalformedObjectNameException,
    NotCompliantMBeanException,
    InstanceAlreadyExistsException,
    MBeanRegistrationException,
    OpenDataException {

    _delegate = delegate;
    // Computed first because the registration at the end of the constructor uses it.
    _jmxObjName = new ObjectName(defineObjectName());
    _notifySeqNum = new AtomicLong(0l);
    _configurationResolved = false;
    _serviceContextReady = false;
    defineConfigurationAttribute();
    defineDictionaryAttribute();
    // The implementation types must exist before the required-service and ranking-tracker types,
    // which embed _ttRequireServiceImpl as their implementations column; built later, that column
    // type would be null and CompositeType construction would throw.
    defineRequiredServiceImplementationAttribute();
    defineRequiredServiceAttribute();
    defineRankingServiceTrackerAttribute();
    defineProvidedServiceAttribute();
    // Runs after every open type is defined, since the attribute infos reference the tabular
    // types.
    defineMBeanInfo(delegate);

    final MBeanServer jmxServer = ManagementFactory.getPlatformMBeanServer();
    // Registration comes last, so the bean becomes visible only once its info and types are
    // complete.
    jmxServer.registerMBean(this, _jmxObjName);
    // Set only after registerMBean succeeds; until then the send methods build notifications but
    // do not emit them.
    _registered = true;
  }

  /**
   * The name depends only on the bundle's symbolic name and version, so a second bean for the same
   * bundle version makes registerMBean throw InstanceAlreadyExistsException.
   */
  private String defineObjectName () {
    final Bundle bundle = _delegate.getBundle();
    // Locale.ROOT keeps the formatted name independent of the default locale. Example:
    // "fr.alnetix.jalvelix:type=AnnotationActivator,name=my.bundle,version=1.2.0".
    return String.format(Locale.ROOT, "fr.alnetix.jalvelix:type=AnnotationActivator,name=%s,version=%s",bundle.getSymbolicName() ,bundle.getVersion());  }

  @Override
  public String toString () {
    // Rebuilt from the bundle on each call, so it still works after tryUnregister has cleared
    // _jmxObjName.
    return defineObjectName();
  }

  /**
   * Tries to unregister this MBean.
   * @throws RuntimeOperationsException
   *        Wraps a <CODE>java.lang.IllegalArgumentException</CODE>:
   *        The object name in parameter is null.
   * @throws MBeanRegistrationException
   *        The preDeregister ( ) method of the MBean has thrown an exception.
   * @throws InstanceNotFoundException
   *        The MBean is not registered in the MBean server.
   */
  void tryUnregister ()
    throws JMException {
    // Copied to a local so the null check and the unregister call use the same name.
    final ObjectName jmxObjName = _jmxObjName;
    if (null == jmxObjName) return;
    // Cleared before the server call so concurrent send methods stop emitting while unregistration
    // is under way.
    _registered = false;
    final MBeanServer jmxServer = ManagementFactory.getPlatformMBeanServer();
    // If this throws, _jmxObjName stays set and a later call tries again; _registered remains
    // false either way.
    jmxServer.unregisterMBean(jmxObjName);

    // Cleanup future call to unregister.
    _jmxObjName = null;
  }

  @Override
  public MBeanInfo getMBeanInfo() {
    return _mbInfo;
  }

  /**
   * Formats a registration for the registering and unregistering messages, e.g. fixed text
   * "Registering service", id 42, object classes a.Foo and a.Bar and implementation x.FooImpl give
   * "Registering service 42 <a.Foo & a.Bar> (x.FooImpl)".
   */
  private String defineRegisteredServiceNotificationMessage(final ProxyRegistration registration, final String fixedMessage) {
    final StringBuilder msg = new StringBuilder(256)
      .append(fixedMessage)
      .append(' ')
      .append(registration.getServiceId())
      .append(' ');

    msg.append('<');
    final String[] objectClass = registration.getObjectClasses();
    // Object classes are joined with " & "; the separator is added only before the second and
    // later entries.
    for (int i = 0; i<objectClass.length; i++) {
      if (i>0) {
        msg
          .append(' ')
          .append('&')
          .append(' ');
      }
      msg.append(objectClass[i]);
    }
    msg.append('>')
      .append(' ');

    msg.append('(')
      .append(registration.getServiceOrFactoryClassName())
      .append(')');

    return msg.toString();
  }

  /**
   * Emits a jalvelix.activation.registeringService notification carrying the formatted
   * registration; nothing is built once the object name has been cleared.
   */
  public void sendRegisteringServiceNotification (final ProxyRegistration registration) {
    final ObjectName jmxObjectName = _jmxObjName;
    if (null == jmxObjectName) {
      return; // disabled
    }

    // The local copy of the object name is the source, so a concurrent unregistration cannot null
    // it while the notification is constructed.
    final Notification n = new Notification(
      "jalvelix.activation.registeringService"
      , jmxObjectName
      , _notifySeqNum.incrementAndGet()
      , System.currentTimeMillis()
      , defineRegisteredServiceNotificationMessage(registration, "Registering service"));

    // Checked after the notification is built: before registration completes or after
    // tryUnregister clears the flag, the notification is dropped, though its sequence number has
    // already been consumed.
    if (_registered) {
      sendNotification(n);
    }
  }

  /**
   * Same flow as sendRegisteringServiceNotification, with type
   * jalvelix.activation.unregisteringService and the text "Unregistering service".
   */
  public void sendUnregisteringServiceNotification (final ProxyRegistration registration){
    final ObjectName jmxObjectName = _jmxObjName;
    if (null == jmxObjectName) {
      return; // disabled
    }

    final Notification n = new Notification(
      "jalvelix.activation.unregisteringService"
      , jmxObjectName
      , _notifySeqNum.incrementAndGet()
      , System.currentTimeMillis()
      , defineRegisteredServiceNotificationMessage(registration, "Unregistering service"));
    if (_registered) {
      sendNotification(n);
    }
  }

  /**
   * Builds a tracker event message from the customizer's toString, the fixed text and the
   * reference's service.id and objectClass properties, e.g. "T adding service 42 (a.Foo, a.Bar).".
   * Unlike the registration message, classes are joined by ", " inside parentheses and a period
   * ends the text.
   */
  private <S, T> String defineTrackedServiceNotificationMessage (final ServiceTrackerCustomizer<S, T> customizer, final ServiceReference<S> reference, final String fixedMessage) {
    final StringBuilder msg = new StringBuilder(256)
      .append(customizer.toString())
      .append(' ')
      .append(fixedMessage)
      .append(' ')
      .append(reference.getProperty("service.id"))
      .append(' ');

    msg.append('(');
    // The cast relies on the registry storing objectClass as a String array, as OSGi service
    // properties do.
    final String[] objectClass = (String[])reference.getProperty("objectClass");
    for (int i = 0; i<objectClass.length; i++) {
      if (i>0) {
        msg
          .append(',')
          .append(' ');
      }
      msg.append(objectClass[i]);
    }
    msg.append(')')
      .append('.')
      .trimToSize();

    return msg.toString();
  }


  <S, T> void sendAddingServiceNotification(final ServiceTrackerCustomizer<S, T> customizer, final ServiceReference<S> reference) {
    // These assertions are checked only when assertions are enabled for the JVM.
    assert (null != customizer);
    assert (null != reference);
    final ObjectName jmxObjectName = _jmxObjName;
    if (null == jmxObjectName) {
      return; // disabled
    }

    // Type jalvelix.activation.tracker.addingService, with text from
    // defineTrackedServiceNotificationMessage using "adding service".
    final Notification n = new Notification(
      "jalvelix.activation.tracker.addingService"
      , jmxObjectName
      , _notifySeqNum.incrementAndGet()
      , System.currentTimeMillis()
      , defineTrackedServiceNotificationMessage(customizer, reference,"adding service"));
    if (_registered) {
      sendNotification(n);
    }
  }

  <S, T> void sendRemovingServiceNotification(final ServiceTrackerCustomizer<S, T> customizer, final ServiceReference<S> reference) {
    assert (null != customizer);
    assert (null != reference);
    final ObjectName jmxObjectName = _jmxObjName;
    if (null == jmxObjectName) {
      return; // disabled
    }

    // Type jalvelix.activation.tracker.removingService, with text from
    // defineTrackedServiceNotificationMessage using "removing service".
    final Notification n = new Notification(
      "jalvelix.activation.tracker.removingService"
      , jmxObjectName
      , _notifySeqNum.incrementAndGet()
      , System.currentTimeMillis()
      , defineTrackedServiceNotificationMessage(customizer, reference,"removing service"));
    if (_registered) {
      sendNotification(n);
    }
  }


  /**
   * Emits jalvelix.activation.tracker.addingConfiguration; the holder's normalized id is the only
   * detail in the message.
   */
  void sendAddingConfigNotification(final ConfigHolder holder) {
    assert (null != holder);
    final ObjectName jmxObjectName = _jmxObjName;
    if (null == jmxObjectName) {
      return; // disabled
    }

    final Notification n = new Notification(
      "jalvelix.activation.tracker.addingConfiguration"
      , jmxObjectName
      , _notifySeqNum.incrementAndGet()
      , System.currentTimeMillis()
      , "Adding configuration: " + holder.getNormalizedId());
    if (_registered) {
      sendNotification(n);
    }
  }

  /**
   * Emits jalvelix.activation.tracker.removingConfiguration; the holder's normalized id is the
   * only detail in the message.
   */
  void sendRemovingConfigNotification(final ConfigHolder holder) {
    assert (null != holder);
    final ObjectName jmxObjectName = _jmxObjName;
    if (null == jmxObjectName) {
      return; // disabled
    }

    final Notification n = new Notification(
      "jalvelix.activation.tracker.removingConfiguration"
      , jmxObjectName
      , _notifySeqNum.incrementAndGet()
      , System.currentTimeMillis()
      , "Removing configuration: " + holder.getNormalizedId());
    if (_registered) {
      sendNotification(n);
    }
  }


  /**
   * Emits a standard AttributeChangeNotification for a boolean attribute; the old value is given
   * as the negation of the new one, which holds because both callers invoke this only after
   * detecting a change.
   */
  private void sendBooleanAttributeNotification(final String attributeName, final boolean updatedValue) {
    assert (null != attributeName);
    final ObjectName jmxObjectName = _jmxObjName;
    if (null == jmxObjectName) {
      return; // disabled
    }

    final Notification n = new AttributeChangeNotification(
      jmxObjectName
      , _notifySeqNum.incrementAndGet()
      , System.currentTimeMillis()
      , attributeName +" set to "+updatedValue
      , attributeName
      , "boolean"
      , !updatedValue
      , updatedValue);
    if (_registered) {
      sendNotification(n);
    }
  }


  /**
   * Stores the configuration-resolved state and notifies only when it differs from the cached
   * value, then returns the argument so getAttribute can return it directly. Being synchronized
   * keeps each compare, store and notify together, so e.g. false to true then true to false yields
   * two notifications in that order.
   */
  synchronized boolean updateConfigurationResolved (final boolean updatedValue) {
    if (updatedValue != _configurationResolved) {
      _configurationResolved = updatedValue;
      sendBooleanAttributeNotification(ATTR_CONFIGURATION_RESOLVED, updatedValue);
    }
    return updatedValue;
  }

  /**
   * Same pattern as updateConfigurationResolved, applied to the serviceContextReady flag.
   */
  synchronized boolean updateServiceContextReady(final boolean updatedValue) {
   if (updatedValue != _serviceContextReady) {
      _serviceContextReady = updatedValue;
      sendBooleanAttributeNotification(ATTR_SERVICE_CONTEXT_READY, updatedValue);
   }
   return updatedValue;
  }

  /**
   * Gets the value of a specific attribute of a Dynamic MBean.
   */
  @Override
  public Object getAttribute(final String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
    // An OpenDataException from building rows in any branch is wrapped in MBeanException at the
    // end.
    try {
      final TabularDataSupport table;
      // A switch on a String throws NullPointerException for a null attribute name rather than
      // AttributeNotFoundException.
      switch (attribute) {
        case ATTR_SERVICE_CONTEXT_READY: {
          // Reading this attribute also refreshes the cached flag, so a poll can trigger an
          // attribute-change notification if the delegate's state changed since the last read.
          return updateServiceContextReady(_delegate.hasServiceContext());
        }

        case ATTR_REQUIRED_SERVICE: {
          // When nothing is declared the attribute value is null rather than an empty table.
          if (!_delegate.hasDefinedRequiredServices()) {
            return null;
          }
          final TabularDataSupport table1 = new TabularDataSupport(_ttRequireServiceDependency);
          // Each entry maps a declared dependency to its tracker; the result has one row per
          // tracker, indexed by the tracker's sequence id.
          final Map<ServiceDependency, Tracker> snapshot = _delegate.getRequiredServiceTrackers();

          for (final ServiceDependency dependency : snapshot.keySet()) {
            final Service svc = dependency.getService();
            final String filter = svc.toString();
            final Tracker tracker = snapshot.get(dependency);
            final List<IRankedService<?>> rankedServices = untypedRankedServices(tracker);
            final long trackerId = tracker.getSeqId();

            // Nested table of the currently matching implementations, indexed by service id; e.g.
            // ranked services with ids 12 and 15 give two rows and a count of 2.
            final TabularDataSupport implTable = new TabularDataSupport(_ttRequireServiceImpl);
            for (final IRankedService rankedService : rankedServices) {
              final long implId = rankedService.getId();
              final Object implInstance = rankedService.getService();
              final Bundle implProvider = rankedService.getProvider();
              // TabularDataSupport.put(key, value) ignores its key argument and indexes the row by
              // the composite's own index item, so a duplicate id throws
              // KeyAlreadyExistsException.
              implTable.put(implId, new CompositeDataSupport(
                _ctRequireServiceImpl
                , REQUIRED_SERVICE_IMPL_ITEM_NAMES
                , new Object[]{implId
                , rankedService.getRanking()
                , implInstance.getClass().getName()
                , implProvider.getSymbolicName()
                , implProvider.getVersion().toString()}));
            }

            // Values must follow REQUIRED_SERVICE_ITEM_NAMES order; the mandatory column is the
            // negation of isOptional.
            table1.put(trackerId, new CompositeDataSupport(
              _ctRequireServiceDependency
              , REQUIRED_SERVICE_ITEM_NAMES
              , new Object[]{
                trackerId
                , svc.getType().getName()
                , filter
                , dependency.hasPropertyFilter()
                , !dependency.isOptional()
                , rankedServices.size()
                , implTable}));
          }
          return table1;
        }

        case ATTR_RANKING_SERVICE_TRACKERS: {
          // Trackers opened through the service context; an empty list yields null.
          final List<Tracker<?>> contextServiceTrackers = _delegate.getContextServiceTrackers();
          if (contextServiceTrackers.isEmpty()) {
            return null;
          }
          final TabularDataSupport table1 = new TabularDataSupport(_ttRankingServiceTracker);
          for (final Tracker tracker : contextServiceTrackers) {
            final long trackerId = tracker.getSeqId();
            final Class<?> trackerType = tracker.getType();
            // Without an explicit filter, the column shows the filter Tracker.defineTypeFilter
            // derives from the tracker's type.
            final String trackerFilter = tracker.hasFilter()
              ? tracker.getFilter().toString()
              : Tracker.defineTypeFilter(trackerType);
            final List<IRankedService<?>> rankedServices = untypedRankedServices(tracker);

            // Reuses the required-service implementation row type, matching the implementations
            // column declared in _ctRankingServiceTracker.
            final TabularDataSupport implTable = new TabularDataSupport(_ttRequireServiceImpl);
            for (final IRankedService rankedService : rankedServices) {
              final long implId = rankedService.getId();
              final Object implInstance = rankedService.getService();
              final Bundle implProvider = rankedService.getProvider();
              implTable.put(implId, new CompositeDataSupport(
                _ctRequireServiceImpl
                , REQUIRED_SERVICE_IMPL_ITEM_NAMES
                , new Object[]{
                  implId
                  , rankedService.getRanking()
                  , implInstance.getClass().getName()
                  , implProvider.getSymbolicName()
                  , implProvider.getVersion().toString()}));
            }

            table1.put(trackerId, new CompositeDataSupport(
              _ctRankingServiceTracker
              , RANKING_SERVICE_TRACKER_ITEM_NAMES
              , new Object[]{
                trackerId
                , trackerType.getName()
                , trackerFilter
                , rankedServices.size()
                , implTable}));
          }
          return table1;
        }

        case ATTR_CONFIGURATION_RESOLVED: {
          // As with serviceContextReady, reading refreshes the cached flag and may emit an
          // attribute-change notification.
          return updateConfigurationResolved(_delegate.isConfigResolved());
        }

        case ATTR_CONFIGURATION: {
          if (!_delegate.hasDefinedConfigurations()) {
            return null;
          }

          final TabularDataSupport table1 = new TabularDataSupport(_ttConfigurationDependency);
          for (final ConfigDependency dependency : _delegate.getConfigDependencies()) {
            // The default dependency is reported under ConfigHolder.DEFAULT_CONFIG_ID, the others
            // under their auxiliary id.
            final String id = dependency.isDefault()
              ? ConfigHolder.DEFAULT_CONFIG_ID
              : dependency.getAuxiliaryId();
            // The normalized id is both the row key and the displayed value, while the raw id is
            // what the delegate's readiness and auto-store lookups take.
            final String normalizedId = ConfigHolder.normalizeId(id);

            table1.put(normalizedId, new CompositeDataSupport(
              _ctConfigurationDependency
              , CONFIGURATION_ITEM_NAMES
              , new Object[]{
                normalizedId
                , _delegate.isConfigDependencyReady(id)
                , _delegate.isConfigAutoStoreEnabled(id)}));
          }
          return table1;
        }

        case ATTR_DICTIONARY_REGISTRATION_FAILED: {
          // Taken directly from the delegate; unlike the two readiness flags it has no cached
          // value and emits no notification.
          return _delegate.hasDictionaryRegistrationFailed();
        }

        case ATTR_DICTIONARY: {
          if (!_delegate.hasDefinedDictionaries()) {
            return null;
          }
          final TabularDataSupport table1 = new TabularDataSupport(_ttDictionaryDependency);
          for (final Dictionary dependency : _delegate.getDictionaryDependencies()) {
            final String name = dependency.name();
            // A null dictionary means it is declared but not registered: the id column is then
            // null and the locale array empty.
            final IDictionary dict = _delegate.getDictionary(name);
            final String id = null != dict ? dict.getAttachId().toString() : null;
            final Set<Locale> set = null != dict ? dict.getTextLocales() : Collections.emptySet();
            final String localeCodes[] = new String[set.size()];
            // Starts at -1 and is incremented before each store, filling localeCodes in the set's
            // iteration order.
            int i = -1;
            for (final Locale locale : set) {
              i++;
              localeCodes[i] = locale.toString();
            }
            // Indexed by name (DICTIONARY_ITEM_NAMES[2]) rather than id, since the id column can
            // be null.
            table1.put(name, new CompositeDataSupport(
              _ctDictionaryDependency
              , DICTIONARY_ITEM_NAMES
              , new Object[]{
                id
                , null != dict
                , name
                , dependency.type().name()
                , dependency.format().name()
                , localeCodes}));
          }
          return table1;
        }

        case ATTR_PROVIDED_SERVICE: {

          if (!_delegate.hasDefinedProvidedServices()) {
            return null;
          }

          // This case assigns table and breaks to the shared return after the switch, while every
          // other case returns inside it.
          table = new TabularDataSupport(_ttProvideServiceDeclaration);
          final List<ServiceRegistration<?>> registrations = new ArrayList<>();
          // Default registrations come before context registrations; each is cast to
          // ProxyRegistration below to read its id, classes and implementation name.
          registrations.addAll(_delegate.getDefaultRegistrations());
          registrations.addAll(_delegate.getContextRegistrations());
          for (final ServiceRegistration<?> sr : registrations) {
            final ProxyRegistration proxy = (ProxyRegistration)sr;
            final long serviceId = proxy.getServiceId();
            final String[] objectClasses = proxy.getObjectClasses();
            // Capacity is estimated from the first class name, e.g. two classes of 10 characters
            // give 4 + 2*10 = 24, so at least one object class is expected; the builder grows if
            // the text is longer.
            final StringBuilder interfaces = new StringBuilder(4 + objectClasses.length * objectClasses[0].length());
            interfaces.append('<');
            for (int i = 0; i< objectClasses.length; i++) {
              if (i>0) {
                interfaces.append(' ').append('&').append(' ');
              }
              interfaces.append(objectClasses[i]);
            }
            interfaces.append('>');

            // The objectClass column keeps the raw array while the implements column holds the
            // joined text, e.g. "<a.Foo & a.Bar>".
            table.put(serviceId, new CompositeDataSupport(
              _ctProvideServiceDeclaration
              , PROVIDED_SERVICE_ITEM_NAMES
              , new Object[]{serviceId, objectClasses, interfaces.toString(), proxy.getServiceOrFactoryClassName()}));
          }
          break;
        }

        default:
          // Any name outside the eight attributes handled above ends here.
          throw new AttributeNotFoundException();
      }
      return table;
    } catch (final OpenDataException e) {
      // Keeps the declared exception set of getAttribute while preserving the open-type error as
      // the cause.
      throw new MBeanException(e);
    }
  }

  /**
   * Gets the values of several attributes of a Dynamic MBean.
   */
  @Override
  public AttributeList getAttributes(final String[] attributes) {
    // Returns only the attributes that could be read; a failing name is logged through the
    // delegate's system logger when one is available and is left out, so the list can be shorter
    // than the request.
    final AttributeList list = new AttributeList(attributes.length);
    for (final String name:attributes) {
      try {
        // Each name goes through getAttribute, so reading the readiness flags here can also
        // refresh them and emit notifications.
        list.add(new Attribute(name, getAttribute(name)));
      } catch (final AttributeNotFoundException | ReflectionException | MBeanException e) {
        final Logger log = _delegate.getSystemLogger();
        if (null != log) {
          log.error("JMX getAttributes({}) failed: {}", Arrays.toString(attributes), _jmxObjName, e);
        }
      }
    }
    return list;
  }

  /**
   * Sets the value of a specific attribute of a Dynamic MBean.
   */
  @Override
  public void setAttribute(final Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
    // Not applicable
  }

  /**
   * Sets the values of several attributes of a Dynamic MBean.
   */
  @Override
  public AttributeList setAttributes(final AttributeList attributes) {
    // Not applicable
    return null;
  }

  /**
   * Allows an action to be invoked on a Dynamic MBean.
   */
  @Override
  public Object invoke(final String actionName, final Object[] params, final String[] signature) throws MBeanException, ReflectionException {
    // Not applicable
    return null;
  }

  /**
   * Builds the open MBean info: eight read-only attributes, no constructors or operations, and
   * four notification groups. It reads the tabular type fields, so it must run after every
   * define...Attribute method.
   */
  private void defineMBeanInfo(final ActivatorDelegate delegate) {

    // Example: a delegate package named a.b gives the description "Activator for a.b".
    final String description = String.format(Locale.ROOT, "Activator for %1$s", delegate.getPackage().getName());
    // Every attribute info passes isReadable true, isWritable false and isIs false, so the
    // booleans are exposed as plain getters and no attribute is writable.
    final OpenMBeanAttributeInfo[] attrInfo
      = new OpenMBeanAttributeInfo[]{
      new OpenMBeanAttributeInfoSupport(
        ATTR_SERVICE_CONTEXT_READY
        , "Indicates service context availability (all mandatory dependencies resolved)"
        , SimpleType.BOOLEAN
        , true
        , false
        , false)
      , new OpenMBeanAttributeInfoSupport(
        ATTR_REQUIRED_SERVICE
        , "Declared service dependencies"
        , _ttRequireServiceDependency
        , true
        , false
        , false)
      , new OpenMBeanAttributeInfoSupport(
        ATTR_RANKING_SERVICE_TRACKERS
        , "Ranking service tracker declared using " + IServiceContext.class.getSimpleName() + " interface"
        , _ttRankingServiceTracker
        , true
        , false
        , false)
      , new OpenMBeanAttributeInfoSupport(
        ATTR_PROVIDED_SERVICE
        , "Services registered using " + IServiceContext.class.getSimpleName() + " interface"
        , _ttProvideServiceDeclaration
        , true
        , false
        , false)
      , new OpenMBeanAttributeInfoSupport(
        ATTR_CONFIGURATION_RESOLVED
        , "Indicates resolution state of all declared configuration dependencies"
        , SimpleType.BOOLEAN
        , true
        , false
        , false)
      , new OpenMBeanAttributeInfoSupport(
        ATTR_CONFIGURATION
        , "Declared configuration dependencies"
        , _ttConfigurationDependency
        , true
        , false
        , false)
      , new OpenMBeanAttributeInfoSupport(
        ATTR_DICTIONARY_REGISTRATION_FAILED
        , "Indicates that at least one attempt to load an embedded dictionary has failed"
        , SimpleType.BOOLEAN
        , true
        , false
        , false)
      , new OpenMBeanAttributeInfoSupport(
        ATTR_DICTIONARY
        , "Declared dictionary definitions"
        , _ttDictionaryDependency
        , true
        , false
        , false)
    };

    // Lists the notification type strings used by the send methods, grouped by kind, so JMX
    // clients can discover them from the MBean info.
    final MBeanNotificationInfo notificationInfo[] = new MBeanNotificationInfo[]{
      new MBeanNotificationInfo(
        new String[]{
          AttributeChangeNotification.ATTRIBUTE_CHANGE
        }
        , AttributeChangeNotification.class.getName()
        , "MBean attribute value change notification")
      , new MBeanNotificationInfo(
        new String[]{
          "jalvelix.activation.registeringService",
          "jalvelix.activation.unregisteringService"
        }
        , ProxyRegistration.class.getName()
        , "ServiceTracker event notification")
      , new MBeanNotificationInfo(
        new String[]{
        "jalvelix.activation.tracker.addingService",
        "jalvelix.activation.tracker.removingService",
      }
      , Tracker.class.getName()
      , "Service registration and unregistration event notification")
      , new MBeanNotificationInfo(
        new String[]{
          "jalvelix.activation.tracker.addingConfiguration",
          "jalvelix.activation.tracker.removingConfiguration",
        }
        , ConfigDependency.Tracker.class.getName()
        , "Configuration event notification")
    };

    // With empty constructor and operation arrays, clients see no operations to invoke and only
    // the attributes declared above.
    _mbInfo = new OpenMBeanInfoSupport(ActivatorMBean.class.getName(), description, attrInfo, new OpenMBeanConstructorInfo[0], new OpenMBeanOperationInfo[0], notificationInfo);
  }

  /**
   * Column order for ranking tracker rows; getAttribute fills values in this order, and the first
   * item, trackerId, is the table index.
   */
  private final static String[] RANKING_SERVICE_TRACKER_ITEM_NAMES = new String[]{"trackerId", "type", "filter", "count", "implementations"};

  /**
   * Needs _ttRequireServiceImpl already built, since it becomes the type of the implementations
   * column.
   */
  private void defineRankingServiceTrackerAttribute() throws OpenDataException {
    _ctRankingServiceTracker = new CompositeType(
      "RankedServiceTracker"
      , "Ranking service tracker declared using IServiceContext interface"
      , RANKING_SERVICE_TRACKER_ITEM_NAMES
      , new String[]{
      "Tracker sequence ID"
      , "Service interface type"
      , "Service registry filter"
      , "Matching instance count"
      , "Matching instances"}
      , new OpenType[]{
      SimpleType.LONG
      , SimpleType.STRING
      , SimpleType.STRING
      , SimpleType.INTEGER
      , _ttRequireServiceImpl});

    // Indexed by trackerId alone, so each tracker sequence id must be unique within one read.
    _ttRankingServiceTracker = new TabularType(
      "RankedServiceTrackerTable"
      , "Table of ranking service trackers"
      , _ctRankingServiceTracker
      , new String[]{RANKING_SERVICE_TRACKER_ITEM_NAMES[0]});
  }

  /**
   * Columns of a required-service row; trackerId at index 0 is the table index, and getAttribute
   * supplies values in this order.
   */
  private final static String[] REQUIRED_SERVICE_ITEM_NAMES = new String[]{"trackerId", "type", "filter", "hasPropertyFilter", "mandatory", "count", "implementations"};

  /**
   * Like the ranking tracker type, needs _ttRequireServiceImpl already built for its
   * implementations column.
   */
  private void defineRequiredServiceAttribute() throws OpenDataException {
    _ctRequireServiceDependency = new CompositeType(
      "ServiceDependency"
      , "Declared service dependency"
      , REQUIRED_SERVICE_ITEM_NAMES
      , new String[]{
      "Tracker sequence ID"
      , "Service interface type"
      , "Service registry filter"
      , "Defines an additional filter applied to service registration properties"
      , "Mandatory requirement"
      , "Matching instance count"
      , "Matching instances"}
      , new OpenType[]{
      SimpleType.LONG
      , SimpleType.STRING
      , SimpleType.STRING
      , SimpleType.BOOLEAN
      , SimpleType.BOOLEAN
      , SimpleType.INTEGER
      , _ttRequireServiceImpl});

    _ttRequireServiceDependency = new TabularType(
      "ServiceDependencyTable"
      , "Table of declared service dependencies"
      , _ctRequireServiceDependency
      , new String[]{REQUIRED_SERVICE_ITEM_NAMES[0]});
  }

  /**
   * Columns of a matching implementation row; id, the service id, indexes the nested table.
   */
  private final static String[] REQUIRED_SERVICE_IMPL_ITEM_NAMES = new String[]{"id", "ranking", "type", "bundleSymbolicName", "bundleVersion"};

  /**
   * Must run before the two tracker types are defined, since both embed _ttRequireServiceImpl.
   */
  private void defineRequiredServiceImplementationAttribute() throws OpenDataException {
    _ctRequireServiceImpl = new CompositeType(
      "RequiredServiceImpl"
      , "Required service implementation"
      , REQUIRED_SERVICE_IMPL_ITEM_NAMES
      , new String[]{"Service ID", "Service ranking", "Service implementation type", "Symbolic name of providing bundle", "Version of providing bundle"}
      , new OpenType[]{SimpleType.LONG, SimpleType.INTEGER, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING});

    _ttRequireServiceImpl = new TabularType(
      "RequiredServiceImplTable"
      , "Table of matching registered service implementations"
      , _ctRequireServiceImpl
      , new String[]{REQUIRED_SERVICE_IMPL_ITEM_NAMES[0]});

  }

  /**
   * Columns of a provided-service row, indexed by serviceId.
   */
  private final static String[] PROVIDED_SERVICE_ITEM_NAMES = new String[]{"serviceId", "objectClass", "implements", "implementation"};
  /**
   * The objectClass column is a one-dimensional String array type holding the registration's
   * object classes, alongside the joined text in implements.
   */
  private void defineProvidedServiceAttribute() throws OpenDataException {
    _ctProvideServiceDeclaration = new CompositeType(
      "ProvidedService"
      , "Registered services"
      , PROVIDED_SERVICE_ITEM_NAMES
      , new String[]{"Service registry service.id", "Service registry objectClass", "Interface(s) implemented", "Implementation type"}
      , new OpenType[]{SimpleType.LONG, new ArrayType<String>(1, SimpleType.STRING), SimpleType.STRING, SimpleType.STRING});

    _ttProvideServiceDeclaration = new TabularType(
      "ProvidedServiceTable"
      , "Table of registered services"
      , _ctProvideServiceDeclaration
      , new String[]{PROVIDED_SERVICE_ITEM_NAMES[0]});
  }

  /**
   * Dictionary row columns; the table uses name, at index 2, as its index.
   */
  private final static String[] DICTIONARY_ITEM_NAMES = new String[]{"id", "registered", "name", "type", "format", "locales"};
  /**
   * The locales column is a one-dimensional String array, filled from Locale.toString values.
   */
  private void defineDictionaryAttribute() throws OpenDataException {
    _ctDictionaryDependency = new CompositeType("DictionaryDependency"
      , "Declared dictionary"
      , DICTIONARY_ITEM_NAMES
      , new String[]{"Dictionary ID", "Dictionary registered as OSGi service", "Unqualified dictionary name", "Dictionary type", "Dictionary format", "Locales"}
      , new OpenType[]{SimpleType.STRING, SimpleType.BOOLEAN, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, new ArrayType<String>(1, SimpleType.STRING)});
    _ttDictionaryDependency = new TabularType("DictionaryDependencyTable", "Table of declared dictionaries", _ctDictionaryDependency, new String[]{DICTIONARY_ITEM_NAMES[2]} );
  }

  /**
   * Configuration row columns, indexed by the normalized id in the first position.
   */
  private final static String[] CONFIGURATION_ITEM_NAMES = new String[]{"id", "ready", "autoStoreEnabled"};
  private void defineConfigurationAttribute() throws OpenDataException {
    _ctConfigurationDependency = new CompositeType("ConfigurationDependency"
      , "Declared configuration dependency"
      , CONFIGURATION_ITEM_NAMES
      , new String[]{"Configuration (auxiliary) ID", "Configuration ready (exclusive access acquired)", "Configuration auto-save enabled"}
      , new OpenType[]{SimpleType.STRING, SimpleType.BOOLEAN, SimpleType.BOOLEAN});
    _ttConfigurationDependency = new TabularType("ConfigurationDependencyTable", "Table of declared configuration dependencies", _ctConfigurationDependency, new String[]{CONFIGURATION_ITEM_NAMES[0]} );
  }


  /**
   * Casts through Object so the list from a raw Tracker can be viewed as List<IRankedService<?>>;
   * the cast is unchecked and no element is checked at runtime.
   */
  @SuppressWarnings("unchecked")
  private static List<IRankedService<?>> untypedRankedServices (final Tracker tracker) {
    return (List<IRankedService<?>>) (Object)tracker.getRankedServices();
  }
}
