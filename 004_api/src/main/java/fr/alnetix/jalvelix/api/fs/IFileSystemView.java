package fr.alnetix.jalvelix.api.fs;

/**
 * File system view.
 * 
 */
public interface IFileSystemView {

	/**
	 * Root path of this view's files.
	 * 
	 * @return The view folder's root namespace.
	 */
	IPath getRoot();

	/**
	 * A file system path object from the provided argument.
	 * 
	 * @param relativePath
	 *            A string path, relative to this view's root.
	 * @return This view's related path.
	 */
	IPath getPath(String relativePath);

}
