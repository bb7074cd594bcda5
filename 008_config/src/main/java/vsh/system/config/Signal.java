package vsh.system.config;

/**
 * Defines server-recognized signals, sent using a HEAD or GET request to:
 * <pre>/admin/signal/${theSignal.name()}</pre>
 */
public enum Signal {

    /**
     * Terminate server.
     */
    TERM,

    /**
     * Trigger garbage collection.
     */
    GC,
}
