/*
 * Holds everything one platform connector published, parsed once in the constructor from the JSON
 * arrays "sources" and "arrays" into a read-only source list and UUID-keyed maps. The constructor
 * rejects bad version or timestamp values and any duplicate ID, including an array ID that
 * collides with a source attach ID. Version and last-modified time are fixed, while the expiry
 * time can be moved later by extendValidity. Equality and hashing use the version, the
 * last-modified time and the connector. The raw JSON is kept for writeJson only when the
 * platform's debug interface is enabled.
 */
package vsh.system.connector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.connector.IConnectorService;
import fr.alnetix.jalvelix.api.data.ISource;
import fr.alnetix.jalvelix.api.data.types.IArrayType;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

import vsh.system.connector.remote.RemoteArray;
import vsh.system.connector.remote.RemoteSource;

/**
 * Inventory represents all sources and arrays published by a platform connector.
 *
 */
public class Inventory implements IConnectorService {

	/**
	 * JSON field names the constructor reads the source and array lists from.
	 */
	static final String NODE_SOURCES = "sources";
	static final String NODE_ARRAYS = "arrays";
	static final String CONNECTOR_INVENTORY_URI = "/inventory";

	private final PlatformConnector _connector;
	private final long _version, _lastModified;
	/**
	 * The only time value that changes after construction; it is held in an AtomicLong so that
	 * reads in isExpired and toString see the latest value set by extendValidity.
	 */
	private final AtomicLong _expiryTime;

	private boolean _dataFmtBin;

	/**
	 * Once set to true by isUpdatedRequired it stays true there; only setUpdatedRequired can clear
	 * it.
	 */
	private boolean _updatedRequired;

	private final List<ISource> _sources;
	private final Map<UUID, RemoteSource> _sourceMap;
	private final Map<UUID, RemoteArray> _arrayMap;

	/**
	 * Null unless the debug interface was enabled at construction, in which case writeJson fails
	 * with an IOException.
	 */
	protected JsonNode _jsonCache;

	protected Inventory(
			PlatformConnector connector, // compulsory
			long version, long lastModified, long expiryTime, // compulsory
			boolean binaryDataFormat, // compulsory
			JsonNode jsonData) // jsonData compulsory
	{
		Objects.requireNonNull(connector, "connector");
		Objects.requireNonNull(jsonData, "jsonData");

		if (version < 1)
			throw new IllegalArgumentException("unexpected inventory version number: " + version);
		if (lastModified < 1)
			throw new IllegalArgumentException("unexpected inventory timestamp: " + lastModified);
		// Expiry must be strictly after modification: lastModified 1000 with expiryTime 1000 is
		// rejected, while 1001 is accepted.
		if (lastModified >= expiryTime)
			throw new IllegalArgumentException("inventory cannot expire on or before modification timestamp: expected >"+lastModified+", was "+expiryTime);

		_connector = connector;
		_jsonCache = connector.getPlatformService().isDebugInterfaceEnabled() ? jsonData : null;
		_version = version;
		_lastModified = lastModified;
		_expiryTime = new AtomicLong(expiryTime);

		_dataFmtBin = binaryDataFormat;
		_updatedRequired = false;

		// A missing "sources" node gives null and so an empty list; a node that is present but not
		// an array fails the cast.
		_sources = defineSources((ArrayNode) jsonData.get(NODE_SOURCES));
		final THashMap<UUID, RemoteSource> map = new THashMap<>(_sources.size());
		for (ISource src : _sources) {
			final UUID id = src.getAttachId();
			// putIfAbsent returns the earlier entry on a duplicate, so a second source with the
			// same attach ID aborts construction.
			if (null != map.putIfAbsent(id, (RemoteSource) src)) {
				throw new DataFormatException(String.format("Conflicting %2$s.attachId: %1$s", id, ISource.class.getSimpleName()));
			}
		}
		_sourceMap = map;

		List<RemoteArray> arrays = defineArrays((ArrayNode) jsonData.get(NODE_ARRAYS));
		final THashMap<UUID, RemoteArray> arrMap = new THashMap<>(arrays.size());
		for(RemoteArray array : arrays) {
			final UUID id = array.getArrayId();
			// also detect conflicting IDs between IArrayType,ISource
			// this way we know that the Inventory context is unique
			// inventory supports both sources & flat datasets
			if (map.containsKey(id)) {
				throw new DataFormatException(String.format("Conflicting %3$s.arrayId (conflicts with %2$s.attachId): %1$s", id,
						ISource.class.getSimpleName(), IArrayType.class.getSimpleName()));
			}
			// Each array ID was first checked against the source IDs above; here it is checked
			// against the arrays already added.
			if (null != arrMap.putIfAbsent(id, array)) {
				throw new DataFormatException(String.format("Conflicting %2$s.arrayId: %1$s", id, IArrayType.class.getSimpleName()));
			}
		}
		_arrayMap = arrMap;
	}

	@Override
	public String toString() {
		SimpleDateFormat df = NetworkDriver.createDateFormatter(NetworkDriver.HEADER_DATE_RFC1123);
		return String.format("Inventory[origin:=\"%s\";version:=%s;lastModified:=%s;expires:=%s]", _connector, _version, df.format(new Date(_lastModified)), df.format(new Date(_expiryTime.get())));
	}

	@Override
	public int hashCode() {
		// The UUID packs version and lastModified into one hash, which is XORed with the connector
		// hash; this uses the same three fields that equals compares.
		return new UUID(_version, _lastModified).hashCode() ^ _connector.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		else if (!(obj instanceof Inventory)) {
			return false;
		}

		final Inventory x = (Inventory) obj;
		// The connector is compared with equals here, but canReplace requires the very same
		// connector instance.
		return _lastModified == x._lastModified && _version == x._version && _connector.equals(x._connector);
	}

	@Override
	public PlatformConnector getConnector() { return _connector; }

	boolean isExpired() {
		// Strictly less: at the exact expiry millisecond the inventory still counts as valid.
		return _expiryTime.get() < System.currentTimeMillis();
	}

	long getExpiryTime() { return _expiryTime.get(); }

	void extendValidity(long newExpiryTime) throws IOException
	{
		// A value earlier than the current expiry is not applied: with current 5000 and new 3000,
		// the default expiry time replaces it. An argument of 0 skips the trace message but takes
		// the same default path, and an equal value is stored unchanged.
		if (newExpiryTime < _expiryTime.get()) {
			if (newExpiryTime != 0) {
				final Logger log = _connector.getPlatformService().getLogger();
				if (log.isTraceEnabled()) {
					log.trace(String.format("Cannot extend inventory validity backwards to %tFT%<tT, applying default validity extension.", newExpiryTime));
				}
			}
			newExpiryTime = ConnectorIO.defaultExpiryTime();
		}
		_expiryTime.set(newExpiryTime);
	}

	long getVersion() { return _version; }

	long getLastModified() { return _lastModified; }

	boolean canReplace(Inventory i) {
		// an older inventory cannot replace a newer one
		return i == null
				|| ( _connector == i._connector
					&& _lastModified >= i._lastModified );
	}

	void writeJson(Writer toWriter) throws IOException
	{
		// The field is read once into a local, so the null check and the write use the same value.
		final JsonNode json = this._jsonCache;
		if (json == null)
			throw new IOException("JSON inventory cache disabled.");

		_connector.getPlatformService()
			.getSharedJsonMapper().writerWithDefaultPrettyPrinter()
			.writeValue(toWriter, json);
	}

	private List<ISource> defineSources(ArrayNode jsonArray) {
		// A null or empty JSON array yields the shared immutable empty list.
		final int count = jsonArray != null ? jsonArray.size() : 0;
		if (count == 0) // empty list
			return Collections.emptyList();

		final ArrayList<ISource> list = new ArrayList<>(count);
		for (JsonNode sourceNode : jsonArray) {
			// Each source is bound to this inventory; an entry that is not a JSON object fails the
			// cast.
			list.add(new RemoteSource(this, (ObjectNode) sourceNode));
		}
		return Collections.unmodifiableList(list);
	}

	private List<RemoteArray> defineArrays(ArrayNode jsonArray) {
		final int count = jsonArray != null ? jsonArray.size() : 0;
		if (count == 0) // empty list
			return Collections.emptyList();

		final ArrayList<RemoteArray> list = new ArrayList<>(count);
		for (JsonNode sourceNode : jsonArray) {
			list.add(new RemoteArray(this, (ObjectNode) sourceNode));
		}
		// Unlike the source list, this list is left modifiable; only the constructor uses it, to
		// build the array map.
		return list;
	}

	public boolean isDataFormatBinary() { return _dataFmtBin; }

	/** Default is false; becomes true once set explicitly or once the connector
	 * holds another inventory. */
	boolean isUpdatedRequired() {
		// Once the connector's current inventory is another instance, the flag is set and stays
		// true for later calls.
		if (_updatedRequired)
			return true;
		// a replaced inventory is out of date
		if (this != _connector.currentInventory())
			_updatedRequired = true;
		return _updatedRequired;
	}

	void setUpdatedRequired(boolean updatedRequired) {
		_updatedRequired = updatedRequired;
	}

	List<ISource> getRemoteSources()
	{
		return _sources;
	}

	public RemoteSource getRemoteSource(UUID id)
	{
		// Returns null for an ID this inventory does not contain.
		return _sourceMap.get(id);
	}

	public RemoteArray getRemoteArray(UUID id)
	{
		return _arrayMap.get(id);
	}
}
