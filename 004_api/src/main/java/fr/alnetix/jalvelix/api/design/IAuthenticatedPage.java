package fr.alnetix.jalvelix.api.design;

import fr.alnetix.jalvelix.api.auth.ITicket;

/**
 * An authenticated page is designed for a given principal.
 * <p>
 * Unauthenticated pages are also represented by an authenticated page with an
 * unauthenticated underlying ticket.
 */
public interface IAuthenticatedPage {

  /** The user context user key. */
  public static final String KEY_USER =
      "user";

  /** Gets the role authorizations and the user summaries. */
  public ITicket getTicket();
}
