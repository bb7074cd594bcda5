/*
 * Base for HTTP filtering services that pair a design context with an address space pattern.
 * Subclasses reach the context and the design service's HTTP logger through the protected
 * accessors, and the address space is also the string form.
 */
package vsh.system.design.filters;

import fr.alnetix.jalvelix.api.http.IFilteringService;

import org.slf4j.Logger;

import vsh.system.design.DesignContext;

public abstract class AbstractFilterService
    implements IFilteringService
{
	// Attributes
	// ==============================================================================
	private final DesignContext _designContext;
	/**
	 * Pattern of addresses this filter covers, returned by both getAddressSpace and toString.
	 */
	private final String _addressSpace;

	// Construction and Destruction
	// ==============================================================================
	protected AbstractFilterService(final DesignContext designContext, final String addressSpace)
	{
		// Assertions only run when enabled, so without them null arguments are stored as given.
		assert (null != designContext) : "designContext";
		assert (null != addressSpace) : "addressSpace";

		_designContext = designContext;
		_addressSpace = addressSpace;
	}

	// Object Overrides
	// ==============================================================================
	@Override
	public final String toString()
	{
		return _addressSpace;
	}

	// Accessors and Mutators
	// ==============================================================================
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
		// Looked up through the design context on each call rather than stored in a field.
		return _designContext.getDesignService().getHttpLogger();
	}
}
