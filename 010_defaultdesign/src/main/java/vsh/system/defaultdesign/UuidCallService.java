/*
 * Answers HEAD and GET at "/developer/uuid" with a UUID in plain text, either parsed from the
 * "uuid" parameter or freshly random. It is followed by a Java expression that rebuilds the same
 * UUID from its two 64-bit halves.
 */
package vsh.system.defaultdesign;

import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.UUID;

/**
 * Object encapsulating logic for UUID generation (and processing).
 *
 */
public final class UuidCallService implements IAddressableService {

    /** the address space handled by this service object */
    static final String ADDRESS_SPACE = "/developer/uuid";

    /**
     * Creates new service object (for generating UUID's)
     */
    UuidCallService() {
    }

    @Override
    public String toString() {
        return getAddressSpace();
    }

    @Override
    public String getAddressSpace() {
        return ADDRESS_SPACE;
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {
        if (!call.allowMethods(new String[] { IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET }))
            return; // nothing to do here

        call.noCache();

        UUID uuid = null;
        final String uuidText = call.getParameter("uuid");
        if (uuidText != null) {
            try {
                uuid = UUID.fromString(uuidText);
            }
            catch (final Exception e) {
                // A malformed parameter ends the call with 400 and echoes the text; no UUID is
                // written.
                call.setHttpStatusCode(400);
                call.sendText("Cannot process as UUID: " + uuidText);
                return;
            }
        }

        // A missing parameter gives a random UUID, so each plain request returns a new value.
        if (uuid == null)
            uuid = UUID.randomUUID();

        try (BufferedWriter out = call.getResponseWriter()) {
            out.write("UUID: ");
            out.write(uuid.toString());
            out.newLine();

            // Both halves are printed as signed longs, for example
            // 00000000-0000-0001-0000-000000000002 gives "new UUID(1L, 2L)"; a half whose first
            // hex digit is 8 to f prints as a negative number.
            out.write("Java: new UUID(");
            out.write(Long.toString(uuid.getMostSignificantBits()));
            out.write("L, ");
            out.write(Long.toString(uuid.getLeastSignificantBits()));
            out.write("L)");
        }
    }

}
