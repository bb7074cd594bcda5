package vsh.system.themes;

import fr.alnetix.jalvelix.api.themes.ITemplateSystem;

import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * State of one theme pack known to {@link ThemeService}: the name of the template system it is
 * attached to, its last attach and drop times, and the times of failed attachments per template
 * system. Instances are shared between the service and watcher threads.
 */
final class ThemePackDescriptor {

    private final String _packageName;
    private volatile String _systemName;
    private volatile Instant _lastAttachTime;
    private volatile Instant _lastDropTime;
    /**
     * Keyed by template system name, so a removed system is not kept reachable from here.
     */
    private final ConcurrentMap<String, Instant> _failedAttachments;

    ThemePackDescriptor(String packageName) {
        this._packageName = packageName;
        this._systemName = null;
        this._lastAttachTime = null;
        this._lastDropTime = null;
        this._failedAttachments = new ConcurrentHashMap<>(4, 0.75f, 2);
    }

    String getPackageName() {
        return this._packageName;
    }

    String getSystemName() {
        return this._systemName;
    }

    /**
     * Synchronized with detachFrom, so a name set here is never cleared by a detach that compared
     * against the previous name.
     */
    synchronized void setSystemName(String systemName) {
        this._systemName = systemName;
    }

    /**
     * The system named by this descriptor, taken from the service's template systems, and only
     * while that system still holds this pack; null otherwise.
     */
    ITemplateSystem toSystem(ThemeService service) {
        String systemName = this._systemName;
        if (null == systemName) return null;

        for (ITemplateSystem ts : service.getTemplateSystems()) {
            if (systemName.equals(ts.getName())) {
                return null != ts.getTemplatePackage(this._packageName) ? ts : null;
            }
        }

        return null;
    }

    /**
     * Clears the system name only when it equals the given one.
     *
     * @return true when the name was cleared.
     */
    synchronized boolean detachFrom(String templateSystemName) {
        if (null == this._systemName || !this._systemName.equals(templateSystemName)) return false;
        this._systemName = null;
        return true;
    }

    Instant getLastAttachTime() {
        return this._lastAttachTime;
    }

    void setLastAttachTime(Instant lastAttachTime) {
        this._lastAttachTime = lastAttachTime;
    }

    void clearLastAttachTime() {
        this._lastAttachTime = null;
    }

    Instant getLastDropTime() {
        return this._lastDropTime;
    }

    void setLastDropTime(Instant lastDropTime) {
        this._lastDropTime = lastDropTime;
    }

    /**
     * Only the latest failure per template system is kept.
     */
    void trackFailedAttachment(ITemplateSystem ts, Instant failTime) {
        this._failedAttachments.put(ts.getName(), failTime);
    }

    Instant timeOfFailedAttachment(ITemplateSystem ts) {
        return this._failedAttachments.get(ts.getName());
    }

    void clearFailedAttachmentHistory() {
        this._failedAttachments.clear();
    }

}
