package vsh.system.themes.freemarker;

import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;
import fr.alnetix.jalvelix.api.themes.ITemplateData;
import fr.alnetix.jalvelix.api.themes.ITemplateFunction;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that bridges FreeMarker with {@link ITemplateFunction}
 * implementations.
 * 
 */
public class FunctionAdapter implements TemplateMethodModelEx {
    /**
     * Exactly one of _function and _httpFunction is set, depending on which constructor was used.
     */
    private final ITemplateData _data;
    private final ITemplateFunction _function;
    private final IHttpTemplateFunction _httpFunction;
    /**
     * This counts execution attempts, including ones that then throw.
     */
    private int _usageCount;

    /**
     * Constructor.
     * 
     * @param function the function to bind to FreeMarker. This function must be
     *            non-null.
     */
    FunctionAdapter(ITemplateFunction function, ITemplateData data) {
        assert data != null : "required data:ITemplateData";
        assert function != null : "required function:ITemplateFunction";

        _data = data;
        _function = function;
        _httpFunction = null;
        _usageCount = 0;
    }

    /**
     * Constructor (HTTP).
     * 
     * @param function the function to bind to FreeMarker. This function must be
     *            non-null.
     */
    FunctionAdapter(IHttpTemplateFunction function, ITemplateData data) {
        // Construction throws UnsupportedOperationException when the data holds no usable call,
        // rather than failing at first use in a template.
        assert data != null : "required data:ITemplateData";
        assert function != null : "required function:IHttpTemplateFunction";

        _data = data;
        _function = null;
        _httpFunction = function;
        _usageCount = 0;

        // Check immediately that a call is available
        // Fail fast if necessary
        getCall();
    }

    /**
     * Gets the request and response that defines the current call.
     * 
     * @return a non-null call.
     */
    private IHttpServiceCall getCall() {
        // The call is read from the data on every invocation, not cached, so exec sees the value
        // current at call time.
        Object objCall = _data.get(IHttpTemplateFunction.KEY_HTTP_SERVICE_CALL);
        if (objCall == null)
            throw new UnsupportedOperationException(String.format("No value for key \"%s\" in template data context.",
                    IHttpTemplateFunction.KEY_HTTP_SERVICE_CALL));

        // The message names the interface's class loader. A value whose class implements a
        // same-named interface from another loader fails this check.
        if (objCall instanceof IHttpServiceCall == false)
            throw new UnsupportedOperationException(String.format("Unexpected value for key \"%s\" in template data context: %s does not implement expected %s interface (from %s).",
                    IHttpTemplateFunction.KEY_HTTP_SERVICE_CALL,
                    objCall.getClass().getName(),
                    IHttpServiceCall.class.getSimpleName(),
                    IHttpServiceCall.class.getClassLoader()));

        return (IHttpServiceCall) objCall;
    }

    /**
     * Tests if the given data object contains some HTTP call context.
     * 
     * @param data
     * @return {@code true} if it uses HTTP calls: in that it is expected to
     *         complies with {@link IHttpTemplateFunction} specifications;
     *         {@code false} otherwise.
     */
    static boolean containsHttpCall(ITemplateData data) {
        // Null data, a missing value and a value of another type all give false.
        Object objCall = data != null ? data.get(IHttpTemplateFunction.KEY_HTTP_SERVICE_CALL) : null;
        return objCall != null & objCall instanceof IHttpServiceCall;
    }

    @SuppressWarnings("unchecked")
    public Object exec(@SuppressWarnings("rawtypes") List list) throws TemplateModelException {
        if (list == null)
            throw new TemplateModelException("Undefined list.");

        // Copy values as arguments of the target function
        @SuppressWarnings("rawtypes")
        List arguments = new ArrayList(list.size());
        for (Object o : list) {

            // Keep null values as null arguments
            if (o == null) {
                arguments.add(null);
                continue;
            }

            // Accept only values implementing TemplateModel
            if (o instanceof TemplateModel == false) {
                throw new TemplateModelException(String.format("Unexpected value (not an instance of %2$s) for function argument[%1$d]: %3$s",
                        arguments.size(),
                        TemplateModel.class.getSimpleName(),
                        o));
            }
            // FreeMarker models are converted into plain Java values before they reach the
            // function.
            Object unwrap = DeepUnwrap.permissiveUnwrap((TemplateModel) o);
            arguments.add(unwrap);
        }

        // Execute function if possible
        if (_function != null) {
            try {
                _usageCount++;
                // Only runtime exceptions are wrapped here, while the HTTP branch wraps any
                // Exception.
                return _function.execute(arguments);
            } catch (RuntimeException e) {
                throw new TemplateModelException(String.format("Failed to execute \"%s\" function, due to: %s", _function.getName("ftl"), e), e);
            }
        } else if (_httpFunction != null) {
            try {
                _usageCount++;
                return _httpFunction.execute(getCall(), arguments);
            } catch (Exception e) {
                throw new TemplateModelException(String.format("Failed to execute \"%s\" function, due to: %s", _httpFunction.getName("ftl"), e), e);
            }
        }

        // This is reached only when the adapter was built with a null function.
        throw new TemplateModelException("Internal error: adapter has no function to call.");
    }

    @Override
    public String toString() {
        try {
            return String.format("FunctionAdapter[%s:\"%s\";usageCount:=%d]",
                    _httpFunction != null ? IHttpTemplateFunction.class.getSimpleName()
                            : _function != null ? ITemplateFunction.class.getSimpleName() : "-",
                    _httpFunction != null ? _httpFunction.getName("ftl")
                            : (_function != null) ? _function.getName("ftl") : "-",
                    _usageCount);
        } catch (RuntimeException e) {
            // Fall back to the default string formatting.
            return String.format("%s@%s", getClass().getName(), System.identityHashCode(this));
        }
    }

    String getName() {
        // Returns "undefined" when no function is bound.
        return _httpFunction != null ? _httpFunction.getName("ftl")
                : (_function != null) ? _function.getName("ftl") : "undefined";
    }

    /**
     * Gets the total count of calls requested through current function adapter.
     *
     * @return a positive or 0 number of calls.
     */
    public int getUsageCount() {
        return _usageCount;
    }
}
