/*
 * Holds a checked HTTP or HTTPS server endpoint. The constructor checks the protocol and host,
 * replaces an out-of-range port with a default, turns the base path into a single context segment
 * ending in "/", and makes sure java.net.URL accepts the result before setting the fields. equals
 * compares all four parts, and hashCode hashes the formatted URL string.
 */
package vsh.system.config;

import fr.alnetix.jalvelix.api.config.ConfigException;
import fr.alnetix.jalvelix.api.http.IHttpEndPoint;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * {@link IHttpEndPoint} implementation.
 * 
 * @see IHttpEndPoint
 */
public final class ConfigServerEndPoint implements IHttpEndPoint {
    
    private final String _protocol;
    private final String _hostName;
    private final int _hostPort;
    private final String _basePath;
    
    ConfigServerEndPoint(final String protocol, final String hostName, int hostPort, String basePath) throws ConfigException {
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new ConfigException("Invalid server endpoint (unsupported protocol): " + protocol);
        }
        if (null == hostName || hostName.isEmpty()) {
            throw new ConfigException("Invalid server endpoint (undefined hostname).");
        }
        // Ports outside 0..65535 are replaced, not rejected: -1 becomes 443 for https and 80 for
        // http.
        if (hostPort < 0 || hostPort > 0xFFFF) {
            hostPort = "https".equals(protocol) ? 0x1BB /* 443 */ : 0x50 /* 80 */;
        }
        final int pathLength = null != basePath ? basePath.length() : 0;
        
        // Path cases: null or "" becomes "/"; "/" stays; "/app" becomes "/app/"; "/app/" stays;
        // "/app/x" and "//" are rejected, as is any path that does not start with "/".
        if (null == basePath || 0 == pathLength) {
            basePath = /* home */"/";
        } else {
            if ('/' != basePath.charAt(0)) {
                throw new ConfigException("Invalid server endpoint (expected \"/\" at start of endpoint path).");
            }
            
            if (pathLength > 1) {
                // context path validation, ending '/' we can accept, sub-paths no
                final int nextSlashAt = basePath.indexOf('/', 1);
                if (nextSlashAt > 0) {
                    if (nextSlashAt < pathLength - 1) {
                        throw new ConfigException("Invalid server endpoint (context path should not contain subdirectories or files): " + basePath);
                    }
                    if (1 == nextSlashAt) {
                        throw new ConfigException("Invalid server endpoint (empty context path): " + basePath);
                    }
                } else {
                    // context path without ending slash
                    basePath += '/';
                }
            }
        }
        
        { // endpoint normalization
            try {
                // throws MalformedURLException when failing to normalize endpoint
                new URL(protocol, hostName, hostPort, basePath);
            } catch (final MalformedURLException e) {
                throw new ConfigException(String.format("Failed to normalize server endpoint: %s://%s:%s%s", protocol, hostName, hostPort, basePath), e);
            }
        }
        
        _protocol = protocol;
        _hostName = hostName;
        _hostPort = hostPort;
        _basePath = basePath;
    }
    
    // -----------------------
    
    @Override
    public String getProtocol() {
        return _protocol;
    }
    
    @Override
    public String getHostName() {
        return _hostName;
    }
    
    @Override
    public int getHostPort() {
        return _hostPort;
    }
    
    @Override
    public String getBasePath() {
        return _basePath;
    }
    
    // -----------------------
    
    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ConfigServerEndPoint)) {
            return false;
        }
        final ConfigServerEndPoint x = (ConfigServerEndPoint) obj;
        return getProtocol().equals(x.getProtocol())//
                && getHostName().equals(x.getHostName())//
                && (getHostPort() == x.getHostPort())//
                && getBasePath().equals(x.getBasePath())//
        ;
    }
    
    @Override
    public String toString() {
        try {
            return String.format("%s://%s:%s%s", _protocol, _hostName, _hostPort, _basePath);
        } catch (final RuntimeException e) {
            return super.toString();
        }
    }
}
