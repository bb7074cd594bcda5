/*
 * Route service base that also keeps a page guard, taking its design context from that same guard
 * so the two stay consistent.
 */
package vsh.system.design.routes;

import vsh.system.design.PageGuard;

/**
 * Generic call route service bound to a page guard.
 */
public abstract class AbstractPageGuardCallService
  extends AbstractCallService
{
  private final PageGuard _pageGuard;

  protected AbstractPageGuardCallService(PageGuard pageGuard, String addressSpace)
  {
    super(pageGuard.getDesignContext(), addressSpace);

    _pageGuard = pageGuard;
  }

  protected PageGuard getPageGuard()
  {
    return _pageGuard;
  }
}
