package vsh.system.connector;

import fr.alnetix.jalvelix.api.http.IHttpEndPoint;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configuration only. Guards use of ConnectorEndPoint externally so we don't have to go through
 * extreme measures to validate end point string before attempting to use it.
 *
 */
public final class ConnectorEndPoint
        implements IHttpEndPoint, Comparable<ConnectorEndPoint> {

    //--------------------------------------------------------------------------
    // consts
    //--------------------------------------------------------------------------

    private static final Pattern CLASSIC_HOSTNAME_PATTERN
            = Pattern.compile("^(([-a-z0-9]+\\.)*)?([-a-z0-9]+)$");

    //--------------------------------------------------------------------------
    // members
    //--------------------------------------------------------------------------

    /**
     * Keep URL instance around to save the effort of reparsing when calling toString, etc.
     */
    private final URL _url;
    private final String _basePath; // may differ from URL.getPath()

    //--------------------------------------------------------------------------
    // constructor
    //--------------------------------------------------------------------------

    /**
     * @param endPointUrl <c>http[s]://domainName[:port][/context-path]</c>
     */
    /*pkg*/ ConnectorEndPoint(final String endPointUrl) {
        // Null and empty strings are rejected before any parsing.
        if (Convert.isNullOrEmpty(endPointUrl)) {
            throw new IllegalArgumentException("Connector endpoint parameter undefined.");
        }
        URL url = toIdnUrl(endPointUrl);
        if (url.getQuery() != null) {
            throw new IllegalArgumentException(
                    "Invalid connector endpoint (query string disallowed): " + endPointUrl);
        }
        if (url.getRef() != null) {
            throw new IllegalArgumentException(
                    "Invalid connector endpoint (anchor disallowed): " + endPointUrl);
        }
        if (url.getUserInfo() != null) {
            throw new IllegalArgumentException(
                    "Invalid connector endpoint (user info disallowed): " + endPointUrl);
        }
        String protocol = url.getProtocol();
        String hostName = url.getHost();
        int hostPort = url.getPort();
        String basePath = url.getPath();

        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new IllegalArgumentException("Unsupported protocol: " + protocol);
        }
        if (hostPort < 0 || hostPort > 0xFFFF) {
            hostPort = "https".equals(protocol)
                    ? (443) : (80);
        }
        int pathLength = basePath.length();
        // Path examples: "" and "/" become "/", "/ctx" becomes "/ctx/", "/ctx/" is kept, "/a/b"
        // and "/ctx/x" fail as subdirectories, and "//" fails as an empty context path.
        if (pathLength > 0) {
            if ('/' != basePath.charAt(0)) {
                throw new IllegalArgumentException("Expected \"/\" at start of endpoint path.");
            }
            if (pathLength > 1) {
                int nextSlashAt = basePath.indexOf('/', 1);
                if (nextSlashAt > 0) {
                    if (nextSlashAt < pathLength - 1) {
                        throw new IllegalArgumentException("Invalid connector endpoint "
                                + "(context path should not contain subdirectories or files): "
                                + endPointUrl);
                    }
                    if (nextSlashAt == 1) {
                        throw new IllegalArgumentException("Invalid connector endpoint "
                                + "(empty context path): "
                                + endPointUrl);
                    }
                } else {
                    // With no further slash, a single segment without a trailing slash gets one
                    // appended.
                    basePath += '/';
                }
            }
        } else {
            basePath = "/";
        }
        try {
            // Rebuilding the URL from its parts fixes the resolved port into it, so getHostPort
            // never returns -1.
            _url = new URL(protocol, hostName, hostPort, basePath);
        } catch (final MalformedURLException e) {
            throw new IllegalArgumentException(String.format(
                    "Failed to normalize connector endpoint: %s://%s:%s%s",
                    protocol, hostName, hostPort, basePath), e);
        }
        _basePath = basePath;
    }

    /**
     * Parses the endpoint URL, converting its host name to ASCII (IDN) form first.
     */
    private static URL toIdnUrl(String endPointUrl) {
        assert (endPointUrl != null);
        // Requires a lowercase scheme followed by "://"; the host group runs up to the first ':'
        // or '/'.
        Pattern hostNamePattern = Pattern.compile("^[a-z]+://([^:/]+).*$");
        Matcher matcher = hostNamePattern.matcher(endPointUrl);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(
                    "Connector endpoint must be a URL with a valid hostname, was: " + endPointUrl);
        }
        final String hostName = matcher.group(1);
        final int hostNameStartAt = matcher.start(1);
        final int hostNameEndAt = matcher.end(1);

        // 253 characters is the longest DNS name in text form.
        if (hostName.length() > 253) {
            throw new IllegalArgumentException("Hostname is too long");
        }
        // Try the strict STD3 conversion first; fall back to the default conversion if it fails.
        String verified;
        try {
            verified = IDN.toASCII(hostName, IDN.USE_STD3_ASCII_RULES);
        } catch (final IllegalArgumentException ignored) {
            verified = IDN.toASCII(hostName);
        }
        // If the conversion changed the length, the host name was munged: replace it in
        // endPointUrl and reparse.
        if (verified.length() == hostName.length()) {
            // An unchanged length is taken to mean the host is already ASCII, and it must then
            // match CLASSIC_HOSTNAME_PATTERN.
            if (!CLASSIC_HOSTNAME_PATTERN.matcher(verified).matches()) {
                throw new IllegalArgumentException(
                        String.format("Hostname \"%s\" appears to be invalid.", verified));
            }
        } else {
            final StringBuilder endPointUrlBuilder = new StringBuilder(
                    endPointUrl.length() - hostName.length() + verified.length());
            endPointUrlBuilder.append(endPointUrl.substring(0, hostNameStartAt));
            endPointUrlBuilder.append(verified);
            if (hostNameEndAt > hostNameStartAt && hostNameEndAt < endPointUrl.length()) {
                endPointUrlBuilder.append(endPointUrl.substring(hostNameEndAt));
            }
            endPointUrl = endPointUrlBuilder.toString();
        }
        try {
            // A spliced URL is parsed without the pattern check, because its host came from the
            // IDN conversion.
            return new URL(endPointUrl);
        } catch (final MalformedURLException e) {
            throw new IllegalArgumentException(
                    "Invalid connector endpoint (malformed): " + endPointUrl, e);
        }
    }

    //--------------------------------------------------------------------------
    // properties
    //--------------------------------------------------------------------------

    @Override
    public String getProtocol() {
        return _url.getProtocol();
    }

    @Override
    public String getHostName() {
        return _url.getHost();
    }

    @Override
    public int getHostPort() {
        return _url.getPort();
    }

    @Override
    public String getBasePath() {
        return _basePath;
    }

    //--------------------------------------------------------------------------
    // comparison, ordering
    //--------------------------------------------------------------------------

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal end points hash alike.
        return Objects.hash(getProtocol(), getHostName(), getHostPort(), getBasePath());
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ConnectorEndPoint)) {
            return false;
        }
        final ConnectorEndPoint x = (ConnectorEndPoint) obj;
        return (getProtocol().equals(x.getProtocol())
                && getHostName().equals(x.getHostName())
                && getHostPort() == x.getHostPort()
                && getBasePath().equals(x.getBasePath()));
    }

    /*pkg*/ boolean matches(final IHttpEndPoint endPoint) {
        // Compares this end point field by field with any IHttpEndPoint. The other side's values
        // are used as given, so its port and base path must already be normalized the same way for
        // a match.
        return ((null != endPoint)
                && getProtocol().equals(endPoint.getProtocol())
                && getHostName().equals(endPoint.getHostName())
                && getHostPort() == endPoint.getHostPort()
                && getBasePath().equals(endPoint.getBasePath()));
    }

    @Override
    public int compareTo(final ConnectorEndPoint o) {
        if (o == this) {
            return 0;
        } else if (o == null) {
            return 1;
        } else {
            // Orders by the formatted URL string, so port compares as text: for equal protocol and
            // host, port 8080 sorts before port 9.
            return toString().compareTo(o.toString());
        }
    }

    //--------------------------------------------------------------------------
    // toString
    //--------------------------------------------------------------------------

    /*pkg*/ static String toString(final IHttpEndPoint endPoint) {
        return (null != endPoint)
                ? (String.format("%s://%s:%s%s",
                                 endPoint.getProtocol(), endPoint.getHostName(),
                                 endPoint.getHostPort(), endPoint.getBasePath()))
                : (null);
    }

    @Override
    public String toString() {
        try {
            return toString(this);
        } catch (final RuntimeException e) {
            // Falls back to Object's form if an accessor throws.
            return super.toString();
        }
    }

}
