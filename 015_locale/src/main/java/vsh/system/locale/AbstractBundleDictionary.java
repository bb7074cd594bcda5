/*
 * Base for dictionaries tied to one bundle's locale service proxy. The constructor checks and
 * stores the proxy, attach id, validated name and dictionary type, plus a format type that may be
 * null, and subclasses read these through final accessors. Equality rests on the runtime class,
 * the attach id and the version from getAttachVersion, which is null here unless a subclass
 * overrides it. Subclasses must supply the two hooks that react when a dictionary file for a
 * locale is updated or deleted. toString relies on getTextLocales and getDictionaryKeys, which
 * come through IDictionary.
 */
package vsh.system.locale;

import fr.alnetix.jalvelix.api.locale.DictionaryType;
import fr.alnetix.jalvelix.api.locale.FormatType;
import fr.alnetix.jalvelix.api.locale.IDictionary;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * This abstract class is the base class for the dictionaries that are attached to a bundle.
 */
public abstract class AbstractBundleDictionary implements IDictionary {
    /**
     * Accepts one or more letters, digits, '-', '_' or '.', and nothing else, and
     * UNICODE_CHARACTER_CLASS lets \p{Alnum} match non-ASCII letters and digits too; for example
     * "app.messages_fr" passes while "my dict" and "" fail.
     */
    public static final Pattern VALID_DICTIONARY_NAME = Pattern.compile("^[-_\\.\\p{Alnum}]++$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS);
    
    /**
     * Returns the name unchanged so it can be used inline in an assignment; null raises
     * NullPointerException with message "dictionaryName", and a non-matching name raises
     * IllegalArgumentException.
     */
    static String requireValidDictionaryName(String dictionaryName) {
        final Matcher dnMatcher = VALID_DICTIONARY_NAME.matcher(
                Objects.requireNonNull(dictionaryName, "dictionaryName"));
        if (dnMatcher.matches()) {
            return dictionaryName;
        } else {
            throw new IllegalArgumentException("Invalid dictionary name: " + dictionaryName);
        }
    }
    
    private final LocaleServiceProxy _localeServiceProxy;
    private final UUID _attachId;
    private final String _dictionaryName;
    private final DictionaryType _dictionaryType;
    private final FormatType _formatType;
    
    protected AbstractBundleDictionary(LocaleServiceProxy localeServiceProxy, UUID attachId, String dictionaryName,
            DictionaryType dictionaryType, FormatType formatType) {
        this._localeServiceProxy = Objects.requireNonNull(localeServiceProxy, "localeServiceProxy");
        this._attachId = Objects.requireNonNull(attachId, "attachId");
        this._dictionaryName = AbstractBundleDictionary.requireValidDictionaryName(dictionaryName);
        this._dictionaryType = Objects.requireNonNull(dictionaryType, "dictionaryType");
        // Unlike the other arguments the format type is not null-checked, so getFormatType may
        // return null.
        this._formatType = formatType;
    }

    @Override
    public String toString() {
        // Each call queries getTextLocales and getDictionaryKeys, so the text reflects current
        // contents, though only the key count is printed.
        return String.format("%s[name:=%s;locales:=%s;keys:=%s;%s:=%s;%s:=%s]",
                IDictionary.class.getSimpleName(), this._dictionaryName, 
                this.getTextLocales(), this.getDictionaryKeys().size(), 
                DictionaryType.class.getSimpleName(), this._dictionaryType,
                FormatType.class.getSimpleName(), this._formatType);
    }
    
    @Override
    public int hashCode() {
        // Hashing on the attach id alone stays consistent with equals, because objects that equals
        // accepts always share an attach id.
        return this._attachId.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else {
            boolean ret = false;
            // Requires the exact same runtime class, so two different subclasses with the same
            // attach id and version are never equal and the check stays symmetric.
            if (obj != null && this.getClass().equals(obj.getClass())) {
                final AbstractBundleDictionary x = (AbstractBundleDictionary) obj;
                ret = Objects.equals(this._attachId, x._attachId) &&
                        Objects.equals(this.getAttachVersion(), x.getAttachVersion());
            }
            return ret;
        }
    }
    
    @Override
    public final UUID getAttachId() {
        return this._attachId;
    }
    
    /**
     * Together with the attach id, the attach version decides whether two dictionaries are equal.
     * 
     * @return the object which indicated the attach version of this dictionary (may be {@code null})
     */
    @SuppressWarnings("static-method")
    public Version getAttachVersion() {
        // With null here, Objects.equals treats both versions as equal, so equality falls back to
        // class and attach id only.
        return null;
    }
    
    protected final Bundle getBundle() {
        // The bundle is fetched from the proxy on every call rather than kept in a field.
        return this._localeServiceProxy.getBundle();
    }
    
    @Override
    public final String getDictionaryName() {
        return this._dictionaryName;
    }

    protected final DictionaryType getDictionaryType() {
        return this._dictionaryType;
    }
    
    @Override
    public final FormatType getFormatType() {
        return this._formatType;
    }
    
    protected final LocaleServiceProxy getLocaleServiceProxy() {
        return this._localeServiceProxy;
    }
    
    /**
     * Hooks for subclasses to react to a change or removal of the dictionary file with the given
     * name for a locale; both may throw IOException.
     */
    protected abstract void dictionaryFileUpdated(Locale locale, String filename) 
            throws IOException;
    
    protected abstract void dictionaryFileDeleted(Locale locale, String filename) 
            throws IOException;
}
