/*
 * Password sign-on page that copies the principal and credentials length limits from its design
 * once at construction and serves those copies through its getters.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.design.IPasswordAuthnDesign;
import fr.alnetix.jalvelix.api.design.IPasswordAuthnPage;

public final class PasswordAuthnPage extends DefaultThemedPage implements IPasswordAuthnPage {

	private final int _maxPrincipalLength;
	private final int _maxCredentialsLength;

	public PasswordAuthnPage(
			final DesignService designService,
			final IPasswordAuthnDesign design) {
		super(designService, design);
		_maxPrincipalLength = design.getMaxPrincipalLength();
		_maxCredentialsLength = design.getMaxCredentialsLength();
	}

	public int getMaxPrincipalLength() {
		return _maxPrincipalLength;
	}

	public int getMaxCredentialsLength() {
		return _maxCredentialsLength;
	}
}
