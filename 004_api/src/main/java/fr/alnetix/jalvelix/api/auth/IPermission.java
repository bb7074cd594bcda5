/*
 * Named, translatable permission; the constants give one-letter names for create, read, update and
 * delete.
 */
package fr.alnetix.jalvelix.api.auth;

import fr.alnetix.jalvelix.api.locale.ITranslated;

public interface IPermission extends ITranslated {

	public String getName();

	public final static String CREATE = "C";
	public final static String READ = "R";
	public final static String UPDATE = "U";
	public final static String DELETE = "D";

}
