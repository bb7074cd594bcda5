package fr.alnetix.jalvelix.api.design;

/**
 * A dashboard context resides on a server instance, in the global memory. An
 * user authenticated session has a set of contexts for each dashboard it is
 * authorized for.
 * <p>
 * These contexts are automatically produced by the implementation of the
 * context factory, which must create a new context context instance if the user
 * is signing-on or signing-off. For a same user, the same context also remains
 * for several sessions.
 */
public interface IDashboardContext extends IPageContext {
}
