package vsh.system.connector;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Serializable ticket whose invariants are checked both on construction and on deserialization.
 */
public final class TicketToken implements Serializable {

	private static final long serialVersionUID = -7338729041926931066L;

	private final String _principal;

	private final String _token;

	private long _expiryTime;

	private long _lastModified;

	/**
	 * Create a ticket token for the specified user principal.
	 * 
	 * @param principal
	 *            ticket user principal
	 * @param token
	 *            token value
	 * @param lastModified
	 *            last modification time of the ticket in milliseconds
	 * @param expiryTime
	 *            expiry time of the ticket in milliseconds
	 * @throws IllegalArgumentException
	 *             if the ticket is invalid
	 */
	TicketToken(final String principal, final String token,
			final long lastModified, final long expiryTime) {
		_principal = principal;
		_token = token;
		_expiryTime = expiryTime;
		_lastModified = lastModified;
		
		// Any broken invariant surfaces as IllegalArgumentException carrying only the message.
		try {
			checkInvariants();
		} catch (final InvalidObjectException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Rules: token and principal non-empty, and both times no older than 7 days before now. The
	 * check uses the current clock, so the same serialized ticket is accepted and then rejected
	 * once it ages. Example: now 1,000,000,000 ms gives threshold 1,000,000,000 - 604,800,000 =
	 * 395,200,000.
	 */
	private void checkInvariants() throws InvalidObjectException {

		if (Convert.isNullOrEmpty(_token)) {
			throw new InvalidObjectException(
					"Invalid ticket token: " + _token);

		} else if (Convert.isNullOrEmpty(_principal)) {
			throw new InvalidObjectException(
					"Invalid ticket principal: " + _principal);
			
		} else {
			final long thresholdTime = System.currentTimeMillis()
					- TimeUnit.DAYS.toMillis(7); // 7 days
			
			if (_expiryTime < thresholdTime) {
				throw new InvalidObjectException(
						"Invalid ticket expiry time (too old): " + new Date(_expiryTime));
				
			} else if (_lastModified < thresholdTime) {
				throw new InvalidObjectException(
						"Invalid ticket modification time (too old): " + new Date(_lastModified));
			}
		}
	}

	@Override
	public String toString() {
		return String.format("%s:%s:%s:%s", 
				_lastModified, _expiryTime, _token, _principal);
	}

	/**
	 * Only the token is hashed; equal tickets share a token, so this stays consistent with equals.
	 */
	@Override
	public int hashCode() {
		// Use the token directly
		return _token.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof TicketToken)) {
			return false;
			
		} else {
			// All four fields must match, not just the token used for hashing.
			return this.getClass().equals(obj.getClass())
				&& _lastModified == ((TicketToken) obj)._lastModified
				&& _expiryTime == ((TicketToken) obj)._expiryTime
				&& _principal.equals(((TicketToken) obj)._principal)
				&& _token.equals(((TicketToken) obj)._token); 
		}
	}

	private void writeObject(final ObjectOutputStream s)
			throws IOException {
		s.defaultWriteObject();
	}

	/**
	 * Re-running the checks rejects streams with blank fields or stale times, which default
	 * deserialization alone would accept.
	 */
	private void readObject(final ObjectInputStream s)
			throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// Check fields
		checkInvariants();
	}

	/* ------------ */

	// Accessors

	/**
	 * Get the ticket user principal.
	 */
	public String getPrincipal() {
		return _principal;
	}

	/**
	 * Get the ticket token value.
	 */
	public String getToken() {
		return _token;
	}

	/**
	 * Get the time at which this token expires.
	 */
	public long getExpiryTime() {
		return _expiryTime;
	}

	/**
	 * Get the time of the last modification.
	 */
	public long getLastModified() {
		return _lastModified;
	}

}
