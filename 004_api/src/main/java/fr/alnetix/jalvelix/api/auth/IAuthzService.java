/*
 * Looks up named permissions, lists the permissions a user holds on a secured object, and decides
 * whether a permission is allowed.
 */
package fr.alnetix.jalvelix.api.auth;

import java.util.List;

public interface IAuthzService {

	public IPermission getPermission(String name);

	public List<IPermission> getPermissions();

	public List<IPermission> getPermissions(IUser user, ISecure secure);

	public boolean canPermit(ISecure secure);

	public boolean allows(IUser user, ISecure secure, IPermission permission);
}
