/*
 * Holds a username and password for HTTP Basic authentication, either parsed from Base64
 * credential text or given directly, and turns them back into Base64 in toString. Neither field is
 * ever null after construction, so equals and hashCode use them directly.
 */
package vsh.system.http;

import fr.alnetix.jalvelix.api.auth.IBasicAuthn;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;

/**
 * Provides an implementation of the IBasicAuthn interface.
 * 
 * <p>Summary:
 * <ul>
 * <li>Immutable value object: no synchronization required.
 * </ul>
 * 
 */
public final class BasicAuthn
implements IBasicAuthn {

	static final String BASIC_AUTH_PREFIX = "Basic ";

	private final Charset _encoding;
	private final String _username;
	private final String _password;
	
	BasicAuthn(String base64, Charset encoding) {

		if (base64 == null) throw new IllegalArgumentException("required base64:String");
		
		_encoding = (encoding != null) ? encoding : defaultCharset();

		try {

			// The Base64 text is read as US-ASCII bytes, and the decoded bytes are read with the
			// chosen charset, which is ISO-8859-1 when none is given; any failure here comes out
			// as the RuntimeException below.
			String decoded = new String(Base64.decodeBase64(base64.getBytes("US-ASCII")),_encoding);
	
			int len = decoded.length();
			// Only the first colon splits: decoded "a:b:c" gives username "a" and password "b:c",
			// ":pw" gives an empty username, and text with no colon becomes the whole username.
			int sep = decoded.indexOf(':');

			if (sep < 0) {
				_username = decoded;
				_password = "";
			}
			else if (len == 0) {
				_username = "";
				_password = "";
			}
			else if (sep == 0) {
				_username = "";
				_password = decoded.substring(1);
			}
			else if (sep == len -1 ) {
				_username = decoded.substring(0,sep);
				_password = "";
			}
			else {
				_username = decoded.substring(0,sep);
				_password = decoded.substring(sep+1);
			}
		
		}
		catch(Exception x) {
			throw new RuntimeException("Cannot decode " + base64,x);
		}
	}
	
	BasicAuthn(String username, String password, Charset encoding) {

		_encoding = (encoding != null) ? encoding : defaultCharset();
		
		_username = ( null != username ) ? username : "";
		_password = ( null != password ) ? password : "";
	}
	
	static Charset defaultCharset() {

		return Charset.forName( "ISO-8859-1" );
	}
	
	public String getUsername() {
		return _username;
	}
	
	public String getPassword() {
		return _password;
	}

	/*
	 * Object
	 */

	public int hashCode() {
		return _username.hashCode() ^ _password.hashCode();
	}
	
	public boolean equals(Object obj) {
		
		if (obj == this) return true;
		if (!(obj instanceof BasicAuthn)) return false;

		BasicAuthn x = (BasicAuthn)obj;
		return _username.equals(x._username) && _password.equals(x._password);
	}
	
	public String toString() {

		String decoded = _username+':'+_password;
		
		try {
			// Produces the same Base64 form that the first constructor parses, so username "alice"
			// and password "pw" become the encoding of "alice:pw"; if encoding fails, the plain
			// username:password text is returned.
			return new String(Base64.encodeBase64(decoded.getBytes(_encoding)),"US-ASCII");
		}
		catch(Exception x) {
			return decoded;
		}
	}
}
