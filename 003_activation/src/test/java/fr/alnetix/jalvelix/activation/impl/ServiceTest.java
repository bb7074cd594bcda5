/*
 * Checks that a Service descriptor narrowed with with() builds an OSGi filter matching a
 * registration's objectClass and properties, that the order of with() calls does not change
 * equality, and that a key already set cannot be set again.
 */
package fr.alnetix.jalvelix.activation.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;

/** The service descriptors that @RequireService filters (e.g. name=ftl, name=udict) become. */
class ServiceTest {

    @Test
    void derivedDescriptorsFilterOnTheirPropertiesAndRejectADuplicateKey() {
        final Service<Runnable> any = new Service<>(Runnable.class);
        // ftl adds name=ftl and rank=3 to the type-only descriptor any, which itself is left
        // without a property filter, as asserted below.
        final Service<Runnable> ftl = any.with("name", "ftl").with("rank", 3);
        final Hashtable<String, Object> registered = new Hashtable<>();
        // The objectClass value is a String array, the form the framework gives it at
        // registration, so the type part of each filter is matched against this array.
        registered.put(Constants.OBJECTCLASS, new String[] {Runnable.class.getName()});
        registered.put("name", "ftl");
        registered.put("rank", 3);
        assertTrue(ftl.toFilter().match(registered));
        assertTrue(any.toFilter().match(registered));
        // Only name changes here, so ftl's filter now fails while any, filtering on type alone,
        // would still match.
        registered.put("name", "udict");
        assertFalse(ftl.toFilter().match(registered));

        assertFalse(any.hasPropertyFilter());
        // Equality does not depend on the order in which with() added the keys.
        assertEquals(ftl, any.with("rank", 3).with("name", "ftl"));
        // A key already set on ftl cannot be given another value.
        assertThrows(IllegalArgumentException.class, () -> ftl.with("name", "other"));
    }
}
