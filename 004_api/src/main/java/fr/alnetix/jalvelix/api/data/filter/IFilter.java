package fr.alnetix.jalvelix.api.data.filter;

import fr.alnetix.jalvelix.api.connector.IConnector;
import fr.alnetix.jalvelix.api.data.ISource;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encapsulation for lists filtering
 */
public interface IFilter {

	/**
	 * @return the filtered source
	 */
	ISource getSource();


	/**
	 * Where this filter came from?<br />
	 * <code>null</code> if this is a local filter, otherwise the connector it came from
	 */
	IConnector getConnector();

	/**
	 * Additional filter
	 *
	 * @throws UnsupportedOperationException
	 */
	IFilter and(IFilter filter) throws UnsupportedOperationException;

	/**
	 * Export this filter to the specified output stream
	 *
	 * @param out
	 * @throws IOException
	 */
	void exportFilter(OutputStream out) throws IOException;


	/**
	 * Export this filter as the specified type
	 *
	 * @param cls
	 * @return
	 */
	<T> T exportFilterAs(Class<T> cls);

}
