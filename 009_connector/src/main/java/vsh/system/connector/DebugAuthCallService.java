/*
 * Serves HEAD and GET requests under /admin/debug/identity/ as uncacheable plain-text diagnostics
 * across every registered connector. serviceCall accepts only addresses exactly one folder below
 * the root, collects the IPlatformConnector registrations that are PlatformConnector instances,
 * and dispatches on the last folder. accounts prints each connector's directory user for the
 * address file name. sessions fetches each connector's /identity/sessions/ JSON through its
 * network driver and pretty-prints it. No connectors gives 503, and other addresses give 404.
 */
package vsh.system.connector;

import com.fasterxml.jackson.databind.ObjectWriter;

import fr.alnetix.jalvelix.api.auth.IDirectoryService;
import fr.alnetix.jalvelix.api.auth.IUser;
import fr.alnetix.jalvelix.api.connector.IPlatformConnector;
import fr.alnetix.jalvelix.api.http.IAddress;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Debug identity service.
 * Displays the accounts and sessions of all online connectors.
 * Addresses:
 * <ul>
 * <li> /admin/debug/identity/accounts/123
 * <li> /admin/debug/identity/sessions/
 * </ul>
 */
public final class DebugAuthCallService implements IAddressableService {
	
	static final String PATH_IDENTITY  = "/admin/debug/identity/";
	static final String PATH_ACCOUNTS = "accounts";
	static final String PATH_SESSIONS = "sessions";
	
	private final PlatformService _ps;
	
	/**
	 * Constructor
	 */
	DebugAuthCallService(PlatformService platformService) {
		assert null != platformService;
		_ps = platformService;
	}

	@Override
	public String toString() {
		return getAddressSpace();
	}
	
	@Override
	public String getAddressSpace() {
		return PATH_IDENTITY + '*';
	}
	

	/**
	 * Serves requests to the path: <tt>/admin/debug/identity/</tt>.
	 */
	@Override
	public void serviceCall(IHttpServiceCall call) throws IOException {
		
		// Returns at once for any method other than HEAD or GET; the response in that case is left
		// to allowMethods.
		if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET)) {
			return;
		}
		call.noCache();
		
		// Compare the path depth with the service root
		final IAddress topPath = call.createAddress(PATH_IDENTITY);
		final IAddress address = call.getAddress();
		final List<String> pathItems = address.getPathItems();
		
		final int topPathFolderCount = topPath.getPathItems().size();
		final int addressFolderCount = pathItems.size();
		// The address must be exactly one folder deeper than the root, as in
		// /admin/debug/identity/sessions/. Shallower or deeper addresses fall through to 404.
		if (addressFolderCount == topPathFolderCount + 1) {
			BundleContext bundleContext = _ps.getBundleContext();
			ServiceReference<?>[] refs;
			try {
				// A null filter matches every registration of the interface name, so the 500
				// branch covers only the declared checked exception.
				refs = bundleContext.getServiceReferences(IPlatformConnector.class.getName(), null);
			} catch (InvalidSyntaxException e) {
				call.sendError(500);
				return;
			}
			List<PlatformConnector> connectors = new ArrayList<>();
			if (refs != null && refs.length > 0) {
				for (ServiceReference<?> ref : refs) {
					Object svc = bundleContext.getService(ref);
					// Registrations that are other implementations are skipped.
					if (svc instanceof PlatformConnector) {
						connectors.add((PlatformConnector)svc);
					}
					// Each reference is released right after the type check, while the collected
					// connector object is still used afterwards.
					bundleContext.ungetService(ref);
				}
			}
			// This check runs before the area is examined, so with no connectors even an unknown
			// area answers 503 instead of 404.
			if (connectors.isEmpty()) {
				call.sendError(503);
				return;
			}
			
			String area = pathItems.get(pathItems.size() - 1);
			if (PATH_ACCOUNTS.equals(area)) {
				sendAccounts(call, connectors);
				return;
			} else if (PATH_SESSIONS.equals(area)) {
				sendSessions(call, connectors);
				return;
			}
		}
		
		call.sendError(404);
	}

	
	private void sendAccounts(IHttpServiceCall call, List<PlatformConnector> connectors) throws IOException {
		
		// The address file name is the principal to look up; for
		// /admin/debug/identity/accounts/123 it is 123.
		String principal = call.getAddress().getFileName();
		StringBuilder out = new StringBuilder(256);
		for (PlatformConnector connector : connectors) {
			IDirectoryService dirSvc = connector.getDirectoryService();
			IUser user = dirSvc.getUser(principal);
			// Each connector adds one line with its user's string form; a user that is not found
			// prints as null.
			out.append(user).append('\n');
		}
		
		call.sendText(out);
	}
	
	
	private void sendSessions(IHttpServiceCall call, List<PlatformConnector> connectors) throws IOException {
		
		// A pretty-printing writer from the shared JSON mapper formats each connector's parsed
		// reply.
		ObjectWriter writer = _ps.getSharedJsonMapper().writerWithDefaultPrettyPrinter();
		
		StringBuilder out = new StringBuilder(256);
		out.append("// connectors: " + connectors.size()).append('\n');
		for (PlatformConnector connector : connectors) {
			out.append("// [" + connector + ']').append('\n');
			NetworkDriver driver = connector.getConnectorDriver();
			INetworkRequest rq = null;
			INetworkResponse rs = null;
			JsonResponseAdapter jsonRsAdapter = null;
			try {
				// Each connector is queried in turn. An IOException adds a FAIL comment line and
				// the loop moves on, so one unreachable connector still leaves the others in the
				// output.
				rq = driver.newGet("/identity/sessions/");
				rs = driver.createJsonRequestAdapter(rq, true).execute();
				jsonRsAdapter = driver.createJsonResponseAdapter(rs);
				out.append(writer.writeValueAsString(jsonRsAdapter.read())).append('\n');
			} catch (IOException e) {
				out.append("// FAIL: " + connector + " -> " + e).append('\n');
			} finally {
				// The adapter, request and response are released for each connector whether or not
				// its request succeeded.
				ConnectorIO.close(jsonRsAdapter);
				driver.close(rq, rs);
			}
		}
		call.sendText(out);
	}
	
}
