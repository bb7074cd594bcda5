package fr.alnetix.jalvelix.api.design;

/**
 * A route context is an instance of the route design.
 * <p>
 * A route context is an immutable object parallel to the design with an exact
 * constant subset of variables. These constant variables cannot be overloaded.
 */
public interface IRouteContext {

  // TEMPLATE VARIABLES NAMES:

  /** The route context key. */
  public static final String KEY_ROUTE_CONTEXT =
      "routeContext";

  /** The name of the single default unnamed route. */
  public static final String DEFAULT_ROUTE_NAME =
      "default";

  /** The variable name of the route name. */
  public static final String VAR_ROUTE_NAME =
      "routeName";

  /** The variable name of the item source ID. */
  public static final String VAR_SOURCE =
      "source";

  /** The variable name of the list view name. */
  public static final String VAR_LIST =
      "list";

  /** The variable name of the item. */
  public static final String VAR_ITEM =
      "item";

  /** The variable name of the page item count. */
  public static final String VAR_PAGE_ITEM_COUNT =
      "pageItemCount";

  /** The variable name of the page number. */
  public static final String VAR_PAGE_NUMBER =
      "pageNumber";

  /**
   * Tells whether the parameter is a path template variable name which can be
   * overloaded by the call user input.
   */
  public boolean isVariable(
      String key);

  /**
   * Tells whether the parameter is a path template constant name value which
   * cannot be overloaded by the call user input.
   */
  public boolean isConstant(
      String key);

  /**
   * Gets the path template variable or an empty string.
   */
  public String get(
      String key);
}
