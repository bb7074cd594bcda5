/*
 * Base for themed pages shown to a signed-in user: the constructor requires a ticket, and push
 * first lets the parent page fill the template data, then adds the ticket's authenticated user
 * under the "user" key.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.design.IAuthenticatedPage;
import fr.alnetix.jalvelix.api.design.IThemedDesign;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.themes.ITemplateData;

import java.util.Objects;

public abstract class AbstractAuthenticatedPage
	extends DefaultThemedPage
	implements IAuthenticatedPage
{

	private final ITicket _ticket;

	protected AbstractAuthenticatedPage(DesignService designService, IThemedDesign design, ITicket ticket)
	{
		super(designService, design);

		// Throws a NullPointerException named "ticket" at construction, so getTicket and push
		// never work on a null ticket.
		_ticket = Objects.requireNonNull(ticket, "ticket");
	}

	/**
	 * @see fr.alnetix.jalvelix.api.design.IAuthenticatedPage#getTicket()
	 */
	@Override
	public final ITicket getTicket()
	{
		return _ticket;
	}

	@Override
	public void push(ITemplateData data, IHttpServiceCall call)
	{
		super.push(data, call);

		data.put("user", _ticket.getAuthenticatedUser());
	}

}
