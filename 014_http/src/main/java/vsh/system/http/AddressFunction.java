package vsh.system.http;

import fr.alnetix.jalvelix.api.themes.ITemplateFunction;

import java.net.URI;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * HTTP Address function implementation ("addr" template function).
 */
public class AddressFunction implements ITemplateFunction
{
    /**
     * The default function name.
     */
    public static final String DEFAULT_FUNCTION_NAME = "addr";

    /**
     * The supplier is asked again on every call, and the logger it returns may be null, so every
     * log statement below checks for null first.
     */
    private final Supplier<Logger> _logProvider;

    /**
     * Creates an instance of the function.
     * @param logProvider a non-null provider of logger instance(s); the provided logger may be null.
     */
    AddressFunction(final Supplier<Logger> logProvider)
    {
        assert null != logProvider;
        _logProvider = logProvider;
    }

    /**
     * {@inheritDoc}
     * @return the function signature.
     */
    @Override
    public String toString()
    {
        return "addr(uri:String|URI)";
    }

    /**
     * {@inheritDoc}
     * @return the default function name, for any template system.
     */
    @Override
    public String getName(final String forTemplateSystemName)
    {
        return DEFAULT_FUNCTION_NAME;
    }

    /**
     * Executes the function.
     * @param arguments expects a list containing a single string or URI argument, which represents the
     * location to be referenced.<br>
     * If no argument is provided, or if the type of the argument is not supported, a debug statement is logged
     * and <code>null</code> is returned.<br>
     * If more than one argument is provided, the additional arguments are ignored and a debug statement is logged.
     * @return an {@link IAddress} instance representing the location referenced by the provided argument; or <code>null</code>.
     */
    public Object execute(final List<?> arguments)
    {
        assert arguments != null : "required arguments:List<?>";

        final Logger log = _logProvider.get();

        // Only the first argument is used. An empty list gives null here and takes the
        // missing-argument path.
        final Object arg = arguments.size() >= 1 ? arguments.get(0) : null;

        final String addressText;
        // A String is used as given and a URI by its toString form. Any other type, or a null
        // element, leaves addressText null.
        if (arg instanceof String)
            addressText = (String) arg;
        else if (arg instanceof URI)
            addressText = arg.toString();
        else
            addressText = null;

        if (addressText == null)
        {
            // Arg is missing or of unsupported type; "debug" level logging only.
            if (log != null && log.isDebugEnabled())
                log.debug("{}({}): requires single argument (may be of type String, or URI).", DEFAULT_FUNCTION_NAME, arguments);

            return null;
        }

        // Extra arguments are reported only once the first one is usable, so a bad first argument
        // logs one message, not two.
        if (arguments.size() > 1 && log != null && log.isDebugEnabled())
            log.debug("{}({}): too many arguments (expected: 1) -> ignoring extra arguments.", DEFAULT_FUNCTION_NAME, arguments);

        return HttpCallAddress.createAddress(addressText);
    }
}
