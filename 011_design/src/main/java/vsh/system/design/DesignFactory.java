/*
 * Builds the default user-interface configuration as a Jackson JSON tree, and supplies static
 * helpers that later configuration code uses to extend and read such trees.
 * defineDefaultUserInterface fills a root object with the version, authn, designs, routes and
 * options sections, builds most of them in their own private methods, and wraps the result in a
 * DesignContext. A design prototype is made by calling definePrototypeThemedDesign first and then
 * a list, form or dashboard mixin, which adds fields to that same node in place. The remaining
 * helpers check or read nodes and throw ConfigException with a node id built from optional format
 * arguments; typeof gives a script-style name for a node's type.
 */
package vsh.system.design;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.IAttachable;
import fr.alnetix.jalvelix.api.config.ConfigException;

import java.util.Locale;
import java.util.UUID;

import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;

public final class DesignFactory {

	private DesignFactory() {
	}

	public static final String NODE_VERSION = "version";

	public static final String NODE_AUTHN = "authn";

	public static final String NODE_DESIGNS = "designs";

	public static final String NODE_ROUTES = "routes";

	public static final String NODE_OPTIONS = "options";

	public static final String NODE_DASHBOARD = "dashboard";

	public static final String NODE_LIST = "list";

	public static final String NODE_FORM = "form";

	public static final String NODE_OPTION_PAGE_ITEM_COUNT_USERMAX = "pageItemCountUserMax";

	public static final String DEFAULT_ROUTE_DASHBOARD = "/dashboard";

	public static final String DEFAULT_ROUTE_LIST = "/master/:source/:list/:pageItemCount/:pageNumber";

	public static final String DEFAULT_ROUTE_FORM = "/detail/:source/:item";

	/**
	 * The output keeps the order in which the sections are added, because Jackson's ObjectNode
	 * preserves insertion order.
	 */
	static DesignContext defineDefaultUserInterface(DesignService usingDesignService) {

		final ObjectMapper m = usingDesignService.getSharedJsonMapper();

		final ObjectNode json = m.createObjectNode();

		json.put(NODE_VERSION, usingDesignService.getAttachVersion().toString());

		json.set(NODE_AUTHN, defineDefaultNodeAuthn(m));

		json.set(NODE_DESIGNS, defineDefaultNodeDesigns(m));

		json.set(NODE_ROUTES, defineDefaultNodeRoutes(m));

		json.set(NODE_OPTIONS, defineDefaultNodeOptions(m));

		return new DesignContext(usingDesignService, json);
	}

	private static ObjectNode defineDefaultNodeAuthn(final ObjectMapper m) {

		final ObjectNode node = m.createObjectNode();

		//// ///////////////////////////////////
		////
		//// [password]

		final ObjectNode ndPassword = node.putObject("password");

		{

			ndPassword.put("enable", true);

			ndPassword.put("signOnUri", "/signon");

			ndPassword.put("signOffUri", "/signoff");

			ndPassword.put("exitUri", "");

			ndPassword.put("redirectingCollections", true);

			final ArrayNode redirectingExtensions = ndPassword.putArray("redirectingExtensions");

			{

				redirectingExtensions.add("");

				redirectingExtensions.add("htm");

				redirectingExtensions.add("html");

				redirectingExtensions.add("pdf");

				redirectingExtensions.add("txt");
			}

			ndPassword.put("connectUri", "/connect/:principal/:otp");

			ndPassword.put("maxPrincipalLength", 255);

			ndPassword.put("maxCredentialsLength", 255);

			// A null designName skips designName and attachId, so the password section only gains
			// the template, styleSheets, assets and dictionaries fields.
			mixinPrototypeThemedDesign(ndPassword, null);
		}

		//// ///////////////////////////////////
		////
		//// [public]

		final ObjectNode ndPublic = node.putObject("public");

		{

			ndPublic.put("enable", false);

			final ObjectNode ndDoAs = ndPublic.putObject("doAs");

			{

				ndDoAs.put("principal", "");

				ndDoAs.put("credentials", "");

				ndDoAs.put("useTrust", false);
			}
		}

		// for both

		for (final ObjectNode nd : new ObjectNode[] { ndPassword, ndPublic }) {

			//// ///////////////////////////////////
			////
			//// [services]

			nd.putArray("services");

			//// ///////////////////////////////////
			////
			//// [guard]

			final ArrayNode ndGuard = nd.putArray("guard");

			{
				// putArray creates a new array on each of the two mode objects, so later edits to
				// one mode's guard or except list leave the other mode unchanged.
				ndGuard.add("/");
			}

			//// ///////////////////////////////////
			////
			//// [except]

			final ArrayNode ndExcept = nd.putArray("except");

			{
				ndExcept.add("/media/");

				ndExcept.add("/theme/");

				ndExcept.add("/setup/");

				ndExcept.add("/admin/signal/");

				ndExcept.add("/admin/debug/");
			}
		}

		return node;
	}

	private static ObjectNode defineDefaultNodeDesigns(final ObjectMapper m) {

		final ObjectNode node = m.createObjectNode();

		//// ///////////////////////////////////
		////
		//// [dashboard[]]

		node.putArray(NODE_DASHBOARD);

		//// ///////////////////////////////////
		////
		//// [list[]]

		node.putArray(NODE_LIST);

		//// ///////////////////////////////////
		////
		//// [form[]]

		node.putArray(NODE_FORM);

		return node;
	}

	private static ObjectNode defineDefaultNodeRoutes(final ObjectMapper m) {

		final ObjectNode node = m.createObjectNode();

		//// ///////////////////////////////////
		////
		//// [dashboard]

		final ObjectNode ndDashboard = node.putObject(NODE_DASHBOARD);

		{
			ndDashboard.put("default", DEFAULT_ROUTE_DASHBOARD);
		}

		//// ///////////////////////////////////
		////
		//// [list]

		final ObjectNode ndList = node.putObject(NODE_LIST);

		{
			// The colon-prefixed segments are placeholders, and their order in the path is source,
			// list, page size and page number.
			ndList.put("default", DEFAULT_ROUTE_LIST);
		}

		//// ///////////////////////////////////
		////
		//// [form]

		final ObjectNode ndForm = node.putObject(NODE_FORM);

		{
			// The loop below gives only list and form an empty custom object; dashboard gets only
			// its default route.
			ndForm.put("default", DEFAULT_ROUTE_FORM);
		}

		// for list and form

		for (final ObjectNode nd : new ObjectNode[] { ndList, ndForm }) {

			//// ///////////////////////////////////
			////
			//// [custom]

			nd.putObject("custom");
		}

		return node;
	}

	private static ObjectNode defineDefaultNodeOptions(final ObjectMapper m) {

		final ObjectNode node = m.createObjectNode();

		// List prototypes start with a page size of 50, which is well under this cap of 1000.
		node.put(NODE_OPTION_PAGE_ITEM_COUNT_USERMAX, 1000);

		return node;
	}

	/**
	 * The assert only runs when assertions are enabled, so with them off a null name reaches the
	 * mixin, which then adds no designName or attachId.
	 */
	static ObjectNode definePrototypeThemedDesign(final ArrayNode arrayNode, final String designName) {

		assert null != designName : "designName";

		// addObject appends a new empty object to the array, and that appended element is what
		// gets returned.
		return mixinPrototypeThemedDesign(arrayNode.addObject(), designName);
	}

	private static ObjectNode mixinPrototypeThemedDesign(final ObjectNode node, final String designName) {

		if (designName != null) {

			node.put("designName", designName);

			// Each call generates a new random UUID, so two prototypes with the same designName
			// still get different attachIds.
			node.put("attachId", UUID.randomUUID().toString());
		}

		// Jackson stores a null String as a JSON null, so the template key is present with a null
		// value.
		node.put("template", (String) null);

		node.putObject("styleSheets");

		node.putObject("assets");

		node.putObject("dictionaries");

		return node;
	}

	/**
	 * Adds no fields and returns the node it was given, so dashboard prototypes carry only the
	 * themed fields.
	 */
	static ObjectNode mixinPrototypeDashboardDesign(final ObjectNode prototypeThemedDesignNode) {

		return prototypeThemedDesignNode;
	}

	private static ObjectNode mixinPrototypeDataDesign(final ObjectNode prototypeThemedDesignNode) {

		prototypeThemedDesignNode.putNull("masterSource");

		return prototypeThemedDesignNode;
	}

	static ObjectNode mixinPrototypeListDesign(final ObjectNode prototypeThemedDesignNode) {

		mixinPrototypeDataDesign(prototypeThemedDesignNode);

		// Runs after mixinPrototypeDataDesign, so a list node has both masterSource (null) and
		// pageItemCount.
		prototypeThemedDesignNode.put("pageItemCount", 50);

		return prototypeThemedDesignNode;
	}

	static ObjectNode mixinPrototypeFormDesign(final ObjectNode prototypeThemedDesignNode) {

		mixinPrototypeDataDesign(prototypeThemedDesignNode);

		return prototypeThemedDesignNode;
	}

	static ObjectNode mixinAttachVersion(final ObjectNode targetNode, final IAttachable attachable) {

		final Version attachVersion = attachable.getAttachVersion();

		if (attachVersion != null) {

			final int major = attachVersion.getMajor();
			final int minor = attachVersion.getMinor();

			// The range covers the rest of the major line from the current minor onward. For
			// example, version 2.3.7 gives "[2.3.0,3.0.0)", and the micro part and qualifier are
			// dropped.
			final VersionRange range = new VersionRange('[', new Version(major, minor, 0), new Version(major + 1, 0, 0),
					')');

			targetNode.put("attachVersion", range.toString());

		} else {

			// Jackson turns a null value passed to set into a JSON null, so the key is written
			// either way.
			targetNode.set("attachVersion", null);
		}

		return targetNode;
	}

	static UUID readUuid(final JsonNode node, final boolean required, final String nodeId,
			final Object... nodeIdFormatArgs) {

		// A missing node and an explicit JSON null are handled alike: null is returned when the
		// value is optional, and an exception is thrown when it is required.
		if (node == null || node.isNull()) {

			if (!required) {

				return null;
			}

			throw new ConfigException(
					String.format("Non-null %s node required.", identify(nodeId, "UUID (text)", nodeIdFormatArgs)));
		}

		String text = null;

		try {

			return UUID.fromString(text = node.asText());

		} catch (final RuntimeException e) {

			// UUID.fromString rejects malformed text with an unchecked exception, and the catch
			// wraps that as the cause. If asText fails first, text is still null and the node's
			// JSON form is shown in the message instead.
			throw new ConfigException(String.format("Invalid %s node: %s",
					identify(nodeId, "UUID (text)", nodeIdFormatArgs), text != null ? text : node.toString()), e);
		}
	}

	private static String identify(final String nodeId, final String fallbackNodeId,
			final Object... nodeIdFormatArgs) {

		if (nodeId == null || nodeId.isEmpty()) {

			return fallbackNodeId;
		}

		// If there are no arguments, nodeId is used as it stands and is not passed to
		// String.format. For example, ("designs.list[%d]", 3) gives "designs.list[3]".
		return nodeIdFormatArgs == null || nodeIdFormatArgs.length == 0 ? nodeId
				: String.format(nodeId, nodeIdFormatArgs);
	}

	static ObjectNode requireObjectNode(final JsonNode json, final String nodeId, final Object... nodeIdFormatArgs) {

		// A JSON null node is not Java null, so it reaches the type check below and gets the "Node
		// type incorrect" message.
		if (json == null)
			throw new ConfigException(
					String.format("Non-null %s node required.", identify(nodeId, "object", nodeIdFormatArgs)));

		if (!json.isObject())
			throw new ConfigException(String.format("Node type incorrect: %s", identify(nodeId, "object",
					nodeIdFormatArgs)));

		return (ObjectNode) json;
	}

	static ObjectNode with(final ObjectNode node, final String fieldName) {

		try {

			// Jackson's with returns the existing object child, or creates one if the field is
			// absent. It throws if the field holds a value that is not an object.
			return node.with(fieldName);

		} catch (final RuntimeException e) {

			// The non-object value is removed and replaced with an empty object, so its old
			// content is lost.
			node.remove(fieldName);

			return node.putObject(fieldName);
		}
	}

	public static String typeof(final JsonNode node) {

		if (node == null) {
			return "undefined";
		}

		String typeName = node.getClass().getSimpleName();

		// The length check stops a class named exactly "Node" from being reduced to an empty
		// string. Names that do not end in "Node" are returned unchanged.
		if (typeName.length() > 4 && typeName.endsWith("Node")) {

			typeName = typeName.substring(0, typeName.length() - 4).toLowerCase(Locale.ROOT);

			// For example, TextNode maps to "string", IntNode to "number" and ObjectNode to
			// "object". Numeric types not listed, such as FloatNode, keep their lowercased prefix,
			// here "float".
			switch (typeName) {

			case "text":
				typeName = "string";
				break;
			case "int":
			case "long":
			case "double":
				typeName = "number";
				break;
			}
		}

		return typeName;
	}
}
