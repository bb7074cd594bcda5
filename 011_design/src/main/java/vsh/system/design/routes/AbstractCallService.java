/*
 * Base for route services that answer HTTP calls under one fixed address space: it keeps the
 * design context and address-space string given at construction, reports that address space both
 * as the service address and as its string form, and gives subclasses the design context and the
 * HTTP logger.
 */
package vsh.system.design.routes;

import fr.alnetix.jalvelix.api.http.IAddressableService;

import org.slf4j.Logger;

import vsh.system.design.DesignContext;

/**
 * Generic call route service.
 */
public abstract class AbstractCallService
  implements IAddressableService
{
  private final DesignContext _designContext;
  private final String _addressSpace;

  protected AbstractCallService(DesignContext designContext, String addressSpace)
  {
    assert null != designContext : "designContext";
    assert null != addressSpace  : "addressSpace";

    _designContext = designContext;
    _addressSpace = addressSpace;
  }

  /**
   * Returns the address space of this route service.
   * @return Address space of this route service.
   */
  @Override
  public final String toString()
  {
    return _addressSpace;
  }

  @Override
  public final String getAddressSpace()
  {
    return _addressSpace;
  }

  protected final DesignContext getDesignContext()
  {
    return _designContext;
  }

  protected final Logger getLogger()
  {
    // The logger is looked up through the design service on each call rather than stored in a
    // field.
    return  _designContext.getDesignService().getHttpLogger();
  }
}
