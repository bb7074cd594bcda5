/*
 * Serves HEAD and GET requests under /admin/debug/inventory/. The root collection returns an HTML
 * list with one link per registered PlatformConnector, pointing to PATH plus the connector's
 * attachId plus /textView. That link target parses the folder as a UUID, looks up the registered
 * connector through the platform service and writes its inventory as JSON with last-modified and
 * expiry headers. Unknown addresses give 404, and a missing connector or inventory gives 503.
 */
package vsh.system.connector;

import fr.alnetix.jalvelix.api.connector.IPlatformConnector;
import fr.alnetix.jalvelix.api.http.IAddress;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Debug inventory service.
 * Displays the inventories of all online connectors.
 * Addresses:
 * <ul>
 * <li> /admin/debug/inventory/ (overview)
 * <li> /admin/debug/inventory/123/textView
 * </ul>
 */
public final class DebugInventoryCallService implements IAddressableService {
	
	public static final String PATH  = "/admin/debug/inventory/";
	public static final String FILE_TEXT_VIEW = "textView";
	public static final String FILE_OBJECT_VIEW = "objectView";
	
	private final PlatformService _ps;
	
	/**
	 * Constructor
	 */
	DebugInventoryCallService(PlatformService platformService) {
		assert null != platformService;
		_ps = platformService;
	}

	@Override
	public String toString() {
		return getAddressSpace();
	}
	
	@Override
	public String getAddressSpace() {
		return PATH + '*';
	}
	

	/**
	 * Serves requests to the path: <tt>/admin/debug/inventory/</tt>.
	 */
	@Override
	public void serviceCall(IHttpServiceCall call) throws IOException {
		
		if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET)) {
			return;
		}
		call.noCache();
		
		// Compare the path depth with the service root
		final IAddress topPath = call.createAddress(PATH);
		final IAddress address = call.getAddress();
		final int topPathFolderCount = topPath.getPathItems().size();
		final int addressFolderCount = address.getPathItems().size();
		// Deeper addresses must be exactly one folder below the root with the file name textView,
		// as in /admin/debug/inventory/<id>/textView. At root depth, only a collection address,
		// meaning one with a trailing slash, gets the overview.
		if (addressFolderCount > topPathFolderCount) {
			if (addressFolderCount == topPathFolderCount + 1 && FILE_TEXT_VIEW.equals(address.getFileName())) {
				serviceInventoryCall(call);
				return;
			}
		} else if (address.isCollection()) {
			serviceOverviewCall(call);
			return;
		}
		
		call.sendError(404);
	}
	
	
	/*
	 * Produce the inventory overview as hyperlinks.
	 */
	private void serviceOverviewCall(IHttpServiceCall call) throws IOException {
		BundleContext bundleContext = _ps.getBundleContext();
		ServiceReference<?>[] refs;
		try {
			// A null filter matches every registration, so InvalidSyntaxException maps to 500 only
			// as a formality.
			refs = bundleContext.getServiceReferences(IPlatformConnector.class.getName(), null);
		} catch (InvalidSyntaxException e) {
			call.sendError(500);
			return;
		}
		List<PlatformConnector> connectors = new ArrayList<>();
		if (refs != null && refs.length > 0) {
			for (ServiceReference<?> ref : refs) {
				Object svc = bundleContext.getService(ref);
				if (svc instanceof PlatformConnector) {
					connectors.add((PlatformConnector)svc);
				}
				// The reference is released right away; the connector object is kept to render its
				// link.
				bundleContext.ungetService(ref);
			}
		}
		// With no PlatformConnector registered, the overview answers 503 instead of an empty list.
		if (connectors.isEmpty()) {
			call.sendError(503);
			return;
		}
		
		call.setContentType("text/html");
		BufferedWriter out = call.getResponseWriter();
		out.write("<html><body><ul>");
		for (PlatformConnector connector : connectors) {
			// The link's folder is the attachId, which serviceInventoryCall later parses back as a
			// UUID.
			URI uri = call.createUri(new StringBuilder().append(PATH)
					.append(connector.getAttachId())
					.append('/').append(FILE_TEXT_VIEW)
					.toString()
					); 
			out.write(String.format("<li><a href=\"%s\">%s</a></li>", uri, connector));
		}
		out.write("</ul></body></html>");
		// The writer is closed after the closing tags to end the HTML response.
		out.close();
	}

	
	/*
	 * Produce the textual inventory content
	 */
	private void serviceInventoryCall(IHttpServiceCall call) throws IOException {
		List<String> folders = call.getAddress().getPathItems();
		// The last folder is the connector id. Non-UUID text throws and answers 404, while a
		// well-formed but unregistered id gives a null connector and then 503.
		String folderId = folders.get(folders.size() - 1);
		PlatformConnector connector;
		try {
			connector = _ps.getRegisteredConnector(UUID.fromString(folderId));
		} catch (RuntimeException e) {
			call.sendError(404);
			return;
		}
		Inventory inventory = connector != null ? connector.getInventory() : null;
		if (inventory == null) {
			call.sendError(503);
			return;
		}
		
		// The caching headers come from the inventory and are set before the body writer is
		// obtained.
		call.setLastModified(inventory.getLastModified());
		call.setExpires(inventory.getExpiryTime());
		BufferedWriter out = call.getResponseWriter();
		try {
			inventory.writeJson(out);
		} finally {
			// The call is closed even when writeJson throws, so the response is always finished.
			call.close();
		}
	}
	
}
