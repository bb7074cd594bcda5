package fr.alnetix.jalvelix.api.connector;

import fr.alnetix.jalvelix.api.SystemService;
import fr.alnetix.jalvelix.api.http.IHttpEndPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@SystemService
public interface IPlatformService {

	/**
	 * Loads the given platform Url and if it points to a valid host registers it to
	 * this jalveLix server.
	 * 
	 * @param connectorUrl
	 */
	public void addConnector(String connectorUrl);

	/**
	 * Registers a new connector to this jalveLix to the given host name and
	 * publish a descriptor of the host to this connector.
	 * 
	 * @param connectorUrl
	 * @param descriptor
	 * @throws IOException
	 */
	public void addConnector(String connectorUrl, InputStream descriptor) throws IOException;

	/**
	 * Removal works either by URL or by the end point object itself.
	 */
	public void removeConnector(String connectorUrl);

	public void removeConnector(IHttpEndPoint connector);

	/**
	 * Records that the first URL should be served in place of the second.
	 */
	public void setPreferredEndPoint(String preferredEndPointUrl, String replacedEndPointUrl);

	/**
	 * Both lookups resolve an end point to the replacement recorded by setPreferredEndPoint.
	 */
	public IHttpEndPoint getPreferredEndPoint(String endPointUrl);

	public IHttpEndPoint getPreferredEndPoint(IHttpEndPoint endPoint);

	public List<IHttpEndPoint> getReplaceableEndPoints();
}
