/*
 * Central system service for host configuration. It reports the host version and the home, plugin,
 * asset, config and log paths, and supplies system, user and HTTP loggers. It gives the server
 * endpoint, the session-cookie flag and the session timeout. It creates config units and either
 * the main config store or auxiliary config stores, returns config resources by id and type, and
 * maps extensions and file paths to media types and back.
 */
package fr.alnetix.jalvelix.api.config;

import fr.alnetix.jalvelix.api.SystemService;
import fr.alnetix.jalvelix.api.fs.IMediaType;
import fr.alnetix.jalvelix.api.http.IHttpEndPoint;

import java.util.Properties;

import org.osgi.framework.Version;
import org.slf4j.Logger;

@SystemService
public interface IConfigService {

	/**
	 * Topic string for configuration update events.
	 */
	public static final String EVENT_TOPIC_CONFIG_UPDATE = "jalvelix/config/update";

	public Version getHostVersion();

	public String getHomePath();

	public String toHomeSubfolderPath(String relativePath);

	public String getPluginBundlePath();

	public String getAssetsPath();

	public String getConfigFolderPath();

	public String getLogFolderPath();

	public Logger getSystemLogger();

	public Logger getUserLogger();

	public Logger getHttpLogger();

	/**
	 * Get the server's HTTP endpoint.
	 *
	 * @return The endpoint.
	 */
	public IHttpEndPoint getServerEndPoint();

	public boolean isServerUsingSessionCookies();

	public int getServerSessionTimeout();

	public IConfigUnit createConfigUnit();

	public IConfigUnit createConfigUnit(Properties properties);

	/**
	 * A store takes two listeners: one for change events on the store and one for unlock events
	 * from the service.
	 */
	public IConfigStore createConfigStore(IConfigStoreEventListener storeListener,
			IConfigServiceEventListener serviceListener) throws ConfigException;

	/**
	 * An auxiliary store is keyed by a stored config id, and dropAuxiliaryConfigStore takes that
	 * same id to remove it.
	 */
	IConfigStore createAuxiliaryConfigStore(String storedConfigId, IConfigStoreEventListener configStoreListener,
			IConfigServiceEventListener serviceEventListener) throws ConfigException;

	public void dropConfigStore() throws ConfigException;

	void dropAuxiliaryConfigStore(String storedConfigId, boolean storeImmediately) throws ConfigException;

	public IConfigResource getConfigResource(String resourceId,
			ResourceType resourceType) throws ConfigException;

	public IMediaType getMediaType(String extension);

	public IMediaType getMediaTypeForFile(String filePath);

	public String getFileExtension(IMediaType mediaType);
}
