package fr.alnetix.jalvelix.api.connector;

import fr.alnetix.jalvelix.api.auth.AuthnException;
import fr.alnetix.jalvelix.api.auth.IPasswordAuthnService;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.auth.IUser;

public interface IPlatformAuthnService extends IPasswordAuthnService, IConnectorService {

	/**
	 * Covariant override: a platform authentication service always reports a platform connector.
	 */
	@Override
	public IPlatformConnector getConnector();

	public ITicket authenticate(IUser user, char[] password);

	/**
	 * Authenticates without a password; failure is signalled through AuthnException.
	 */
	public ITicket authenticateWithTrust(IUser user) throws AuthnException;

	public ITicket authenticateWithTrust(String userName) throws AuthnException;

	/**
	 * Token counterpart of the password login; the token is the one produced by
	 * getPlatformAuthnToken for persistent sessions.
	 */
	public ITicket authenticateWithToken(IUser user, String token);

	public ITicket authenticateWithToken(String userName, String token);

	/**
	 * If the platform supports persistent token authentication (authentication by
	 * token over multiple client sessions) this will extract the authentication
	 * token from a given ticket. This token can later be sent to
	 * {@link #authenticateWithToken(String, String)} to authenticate a user.
	 * 
	 * @param ticket
	 * @return The authentication token extracted from the ticket
	 * @throws AuthnException
	 */
	public String getPlatformAuthnToken(ITicket ticket) throws AuthnException;
}
