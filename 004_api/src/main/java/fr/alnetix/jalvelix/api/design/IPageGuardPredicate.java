package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.PluginService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

/**
 * A list service to filter the page guards.
 */
@PluginService
@FunctionalInterface
public interface IPageGuardPredicate {

  /**
   * Interception method.
   *
   * @param pageGuard The page guard context.
   * @param call      The HTTP service call.
   * @return Whether the page guard applies to the call.
   */
  public boolean guard(
      IPageGuard pageGuard,
      IHttpServiceCall call);
}
