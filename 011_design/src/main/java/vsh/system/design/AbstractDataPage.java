/*
 * Authenticated page tied to a data design and the master source it reads from; after the parent
 * constructor checks the ticket, this one rejects a null source, and getMasterSource returns that
 * fixed reference.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.data.ISource;
import fr.alnetix.jalvelix.api.design.IDataDesign;
import fr.alnetix.jalvelix.api.design.IDataPage;

import java.util.Objects;

public abstract class AbstractDataPage
	extends AbstractAuthenticatedPage
	implements IDataPage
{

	private final ISource _masterSource;

	protected AbstractDataPage(DesignService designService, IDataDesign design, ITicket ticket, ISource masterSource)
	{
		super(designService, design, ticket);

		_masterSource = Objects.requireNonNull(masterSource, "masterSource");
	}

	public final ISource getMasterSource()
	{
		return _masterSource;
	}

}
