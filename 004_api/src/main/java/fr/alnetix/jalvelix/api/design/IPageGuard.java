package fr.alnetix.jalvelix.api.design;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A page guard is a set of unique rules used to guard a large set of related
 * entry pages.
 * <p>
 * Page guards are useful to detect and authenticate user which are typically
 * only interested in some specific page features.
 */
public interface IPageGuard {

  /** The redirection URI initial URI context parameter. */
  public static final String INITIAL_URI_KEY =
      "InitialURI";

  /**
   * Gets the unique page guard name.
   */
  public String getName();

  /**
   * Tells whether this page guard is enabled.
   * <p>
   * A page guard is enabled if user is leaded to sign-on if it is not already
   * signed-on for this page guard and if the asset page guards are enabled
   */
  public boolean isEnabled();

  /**
   * Tells whether this page guard uses specific authentication services.
   * <p>
   * In the opposite case, we use any enabled authentication service.
   *
   * @see getAuthnServiceIds()
   */
  public boolean isUsingSpecificAuthnServices();

  /**
   * Gets the specific UUID list of authentication service IDs.
   * <p>
   * Applied only if this page guard uses specific authentication services.
   */
  public Set<UUID> getAuthnServiceIds();

  /**
   * Gets the inclusive set page URI patterns to which this page guard applies.
   * <p>
   * If an entry page uniquely matches one or several page guards, the page
   * guard effective page patterns are the union of the inclusive pattern sets.
   * If none match the current entry page URI, this page guard is disabled for
   * this page. Otherwise, the asset page guard is elite.
   * <p>
   * This property is ignored for an asset page guard.
   *
   * @see getExclusivePaths()
   */
  public List<String> getInclusivePaths();

  /**
   * Gets the exclusive set page guard patterns to which this page guard does
   * not apply.
   * <p>
   * If an entry page matches this set pattern, this page guard is disabled for
   * this page if and only if the matching exclusive pattern also matches an
   * inclusive pattern. If not, two cases are the same if this page guard is a
   * descendant of the getValue()() guard: if inclusive pattern does not only match
   * sub-paths of exclusive pattern matching, the effect of that pattern is
   * neutral; otherwise, this pattern has a forbidden effect. In order to
   * illustrate that case, one can forbid all the /sub-dir/ sub-paths by setting
   * the getValue()(s) of exclusive paths by that path, and allow unauthenticated
   * user in several cases by setting several inclusive paths in several asset
   * page guards.
   * <p>
   * This property is ignored for an asset page guard.
   *
   * @see getInclusivePaths
   */
  public List<String> getExclusivePaths();

  /**
   * Tells whether this page guard has a password login form.
   * <p>
   * If yes, wordng and the password are both checked against the stored
   * authentication services. A successul authentication opens the next target
   * page.
   */
  public boolean isPasswordAuthn();

  /** Gets the password login form. */
  public IPasswordAuthnDesign getPasswordAuthnDesign();

  /**
   * Tells whether this page guard has a simple login form.
   * <p>
   * If yes, wordng and the password are both checked against the stored
   * authentication services. A successul authentication opens the next target
   * page.
   */
  public boolean isAutoAuthn();

  // TODO: add HTTP authentication (with digests to remove the altered
  // privacy enhance mail comment)
}
