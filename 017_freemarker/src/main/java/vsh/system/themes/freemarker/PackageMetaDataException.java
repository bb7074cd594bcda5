/*
 * Reports problems with a package's META-INF/ftl-import.json by prefixing every message with that
 * file name; it is also an IOException.
 */
package vsh.system.themes.freemarker;

public class PackageMetaDataException extends PackageStructureException {

    PackageMetaDataException(String reason) {
        super(String.format("Package metadata error in %s: %s", "META-INF/ftl-import.json", reason));
    }

    PackageMetaDataException(Throwable cause) {
        super(String.format("Package metadata error in %s, due to: %s", "META-INF/ftl-import.json", cause), cause);
    }
}
