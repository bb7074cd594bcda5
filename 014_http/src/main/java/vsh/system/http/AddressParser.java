package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IAddress;

import java.util.ArrayList;

/**
 * Default implementation of {@link IAddressParser}.
 */
public final class AddressParser implements IAddressParser
{
    AddressParser()
    {
        // package private; use service provider.
    }

    /**
     * {@inheritDoc}
     * <p>
     * Each path segment and the file name are decoded.
     * </p>
     * @param rawAddress a raw (encoded) address string (URI); expected to be properly formatted
     * i.e. conforming to {@link IAddressParser#parseAddress(String) specification}.
     */
    @Override
    public IAddress parseAddress(final String rawAddress)
    {
        // Every address must start with "/", so index 0 is always a slash and the loop below
        // starts from it.
        if (rawAddress == null || rawAddress.isEmpty() || rawAddress.charAt(0) != '/')
        {
            throw new IllegalArgumentException(new StringBuilder("Parser expects address beginning with \"/\", got: ")
                    .append(rawAddress != null ? ('"' + rawAddress + '"') : "null").toString());
        }

        final ArrayList<String> path = new ArrayList<>(4);

        // Get path; until start of filename (last portion of path).
        final int length = rawAddress.length();
        int lastSlashPos = 0;
        int nextSlashPos;
        // Each text between two slashes becomes one folder, empty ones included: "/a//b/c.txt"
        // gives [a, "", b]. The loop ends after the last slash, or when a slash is the final char.
        while (lastSlashPos > -1 && lastSlashPos < length - 1)
        {
            nextSlashPos = rawAddress.indexOf('/', lastSlashPos + 1);
            if (nextSlashPos > lastSlashPos)
            {
                // URI path segment.
                String dir = rawAddress.substring(lastSlashPos + 1, nextSlashPos);
                // Decoding happens after splitting, so decoded text cannot create new segments.
                dir = HttpUriCodec.decodePathSegment(dir);
                path.add(dir);
            }

            lastSlashPos = nextSlashPos;
        }

        if ((lastSlashPos = rawAddress.lastIndexOf('/')) < length - 1)
        {
            // Text after the last slash is the file name.
            String item = rawAddress.substring(lastSlashPos + 1);
            item = HttpUriCodec.decodePathSegment(item);
            return new HttpCallAddress(path, item);
        }
        // An address ending in "/" has an empty file name: "/a/b/" gives [a, b] and "".
        return new HttpCallAddress(path, "");
    }
}
