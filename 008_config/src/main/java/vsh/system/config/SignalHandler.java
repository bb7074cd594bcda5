package vsh.system.config;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * Admin signal handler for class {@link ConfigService}. Handles {@link SignalCallService} dispatches
 * posted under the pre-defined {@link #SIGNAL_TOPIC topic}.
 */
public final class SignalHandler implements EventHandler {

    final static String MDC_SIGNAL_ID = "signal";
    /**
     * OSGi event admin topic prefix for signal events.
     */
    final static String SIGNAL_TOPIC = "jalvelix/signal/";
    /**
     * Host configuration service instance this type is assigned to.
     */
    private final ConfigService _configService;

    /**
     * Package constructor.
     *
     * @param configService the non-null host configuration service which owns this type.
     */
    SignalHandler(ConfigService configService) {
        assert null != configService : "required ConfigService";
        _configService = configService;
    }

    /**
     * Called by OSGi event handler when dispatching a request.
     *
     * @param event a non-null event instance.
     */
    @Override
    public void handleEvent(Event event) {

        MDC.clear();

        Logger log = _configService.getSystemLogger();

        final String topic = event.getTopic();
        if (!topic.startsWith(SIGNAL_TOPIC) || topic.length() <= SIGNAL_TOPIC.length()) {
            log.warn("Cannot handle event; unexpected topic: {}", topic);
            return;
        }

        final String name = topic.substring(SIGNAL_TOPIC.length());
        final Signal signal;
        try {
            signal = Signal.valueOf(name);
        } catch (IllegalArgumentException e) {
            log.warn("Cannot handle event; unknown signal: {}", name);
            return;
        }

        log.info("Processing {} signal.", signal);
        MDC.put(MDC_SIGNAL_ID, signal.toString());

        try {
            switch (signal) {
                case TERM:
                    _configService.getHostConnector().terminate(0);
                    break;
                case GC:
                    System.gc();
                    break;
                default:
                    log.error("Cannot handle signal {}", signal);
                    break;
            }
        } finally {
            MDC.remove(MDC_SIGNAL_ID);
        }
    }
}
