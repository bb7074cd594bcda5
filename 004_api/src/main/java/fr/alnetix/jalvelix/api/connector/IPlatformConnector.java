/*
 * A platform connector that is both a connector and an HTTP endpoint. It exposes its platform
 * version, a directory service, and platform-specific authentication and authorization services.
 * It can also write itself out to a caller-supplied output stream, which may fail with
 * IOException.
 */
package fr.alnetix.jalvelix.api.connector;

import fr.alnetix.jalvelix.api.SystemService;
import fr.alnetix.jalvelix.api.auth.IDirectoryService;
import fr.alnetix.jalvelix.api.http.IHttpEndPoint;

import java.io.IOException;
import java.io.OutputStream;

import org.osgi.framework.Version;

@SystemService
public interface IPlatformConnector extends IConnector, IHttpEndPoint {

	/**
	 * Returns the platform connector version.
	 * 
	 * @return
	 */
	public Version getPlatformVersion();

	public IDirectoryService getDirectoryService();

	public IPlatformAuthnService getAuthenticationService();

	@Override
	public IPlatformAuthzService getAuthorizationService();

	public void exportConnector(OutputStream out) throws IOException;

	@Override
	public String toString();
}
