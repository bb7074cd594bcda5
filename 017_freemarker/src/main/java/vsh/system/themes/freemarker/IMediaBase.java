package vsh.system.themes.freemarker;

/**
 * Describes a static media base that can be injected in templates.
 *
 */
public interface IMediaBase {

    /**
     * Gets the path to the part of the package.
     *
     * @return a path to the media within the package.
     */
    String getMediaPath();
}
