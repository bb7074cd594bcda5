/*
 * A checked IOException whose package-private constructors let only code in this package create
 * it.
 */
package vsh.system.themes.freemarker;

import java.io.IOException;

public class PackageStructureException extends IOException {

    PackageStructureException(String message) {
        super(message);
    }

    PackageStructureException(String message, Throwable cause) {
        super(message, cause);
    }
}
