/**
 * Names AdminServiceActivator as this package's service activator through the ActivationServices
 * annotation.
 */
@ActivationServices(serviceActivator = AdminServiceActivator.class)
package vsh.system.admin;

import fr.alnetix.jalvelix.api.activation.ActivationServices;
