/*
 * An authorization service that resolves the access control list for a remote user on a remote
 * source.
 */
package vsh.system.connector;

import fr.alnetix.jalvelix.api.connector.IPlatformAuthzService;

import vsh.system.connector.remote.RemoteSource;
import vsh.system.connector.remote.RemoteUser;

public interface IPlatformDirectoryAuthzService extends IPlatformAuthzService {

	AccessControlList getAccessControlList(RemoteUser user, RemoteSource source);
}
