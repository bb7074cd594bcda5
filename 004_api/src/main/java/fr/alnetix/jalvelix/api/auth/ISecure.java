/*
 * Empty marker type for objects that IAuthzService checks permissions on.
 */
package fr.alnetix.jalvelix.api.auth;

public interface ISecure {
}
