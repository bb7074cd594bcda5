package vsh.system.config;

import fr.alnetix.jalvelix.api.http.IAddress;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;

/**
 * Signal processing call service. Posts {@link Signal signals} received over HTTP
 * on the OSGi event bus.
 */
public final class SignalCallService implements IAddressableService {

    /**
     * Non-{@code null} owning configuration service instance.
     */
    private final ConfigService _configService;

    /**
     * Package accessor for {@code ConfigService} instantiation of this type.
     *
     * @param configService the non-null host configuration service which owns this type.
     */
    SignalCallService(ConfigService configService) {
        assert null != configService : "required ConfigService";
        _configService = configService;
    }

    @Override
    public String getAddressSpace() {
        return "/admin/signal/*";
    }

    @Override
    public void serviceCall(IHttpServiceCall call) throws IOException {

        if (!call.allowMethods(new String[]{IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET})) {
            return;
        }
        call.noCache();
        Logger log = _configService.getHttpLogger();

        Signal signal;
        IAddress address = call.getAddress();
        try {
            signal = Signal.valueOf(address.getFileName());
        } catch (IllegalArgumentException e) {
            if (log.isDebugEnabled()) {
                log.warn("Cannot process signal: " + address);
            }
            call.sendError(400);
            return;
        }

        BundleContext bundleContext = _configService.getBundleContext();

        // Obtain reference to EventAdmin service. We DO NOT hold a reference and rather use
        // ungetService() at the end of this block.

        final ServiceReference<EventAdmin> evtAdmSvcRef = bundleContext.getServiceReference(EventAdmin.class);

        boolean posted = false;

        if (null == evtAdmSvcRef) {
            log.warn("Failed to send signal {}: no service reference for EventAdmin service.", signal);
        } else {
            try {
                EventAdmin evtAdm = bundleContext.getService(evtAdmSvcRef);
                if (null != evtAdm) {
                    // Post notification on OSGi event bus. Other parts of the system will act on this then.
                    final String topic = SignalHandler.SIGNAL_TOPIC + signal;

                    try {
                        Map<String, Object> properties = new THashMap<>(4);
                        properties.put("time", System.currentTimeMillis());
                        evtAdm.postEvent(new Event(topic, properties));
                        posted = true;
                        log.trace("Posted {} using EventAdmin service.", topic);
                    } catch (Exception e) {
                        log.warn("Failed to post {} using EventAdmin service: {}", topic, Objects.toString(e));
                    }
                }
            } finally {
                bundleContext.ungetService(evtAdmSvcRef);
            }
        }

        if (!posted) {
            call.sendError(503);
            return;
        }

        if (call.isHead()) {
            call.close();
        } else {
            call.sendText(signal.toString());
        }
    }

    @Override
    public String toString() {
        return getAddressSpace();
    }
}
