/*
 * Attachable service that resolves a principal string to its IUser.
 */
package fr.alnetix.jalvelix.api.auth;

import fr.alnetix.jalvelix.api.IAttachable;

public interface IDirectoryService extends IAttachable {

  public IUser getUser(String principal);
}
