/*
 * Represents one permission read from a JSON node of a platform directory: a required text name
 * and optional localized labels. The platform names INSERT, READ, UPDATE and DELETE are mapped to
 * the short local names C, R, U and D. Any other name is kept unchanged as both the local and the
 * platform name. Equality and hashing use the directory and the local name, while ordering uses
 * the local name alone; toNormalName applies the same mapping to a bare string.
 */
package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.jalvelix.api.auth.IPermission;
import fr.alnetix.jalvelix.api.locale.ILocalized;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import vsh.system.connector.Convert;
import vsh.system.connector.DataFormatException;
import vsh.system.connector.JsonIO;
import vsh.system.connector.PlatformDirectory;

public final
class  RemotePermission implements IPermission, Comparable<RemotePermission>
{
	private static final String NODE_NAME = "name";
	private static final String NODE_LABELS = "labels";
	private static final String PLATFORM_CREATE = "INSERT";
	private static final String PLATFORM_READ = "READ";
	private static final String PLATFORM_UPDATE = "UPDATE";
	private static final String PLATFORM_DELETE = "DELETE";

	public RemotePermission (final PlatformDirectory platformDirectory, final JsonNode permissionNode)
			throws DataFormatException
	{
		assert (null != platformDirectory) : "required platformDirectory";
		_directory = platformDirectory;

		final JsonNode ndName = permissionNode.path (NODE_NAME);
		// A missing or non-text name node gives null, which fails the check below and throws
		// DataFormatException.
		final String name = (ndName.isTextual()? ndName.asText() : null);
		if (Convert.isNullOrEmpty (name))
			throw new DataFormatException ("Node \"" + NODE_NAME + "\" must contain text.");

		// Labels are read before the name is mapped; the mapping does not depend on them.
		_localText = JsonIO.readLocalText (platformDirectory, permissionNode, NODE_LABELS);

		// Normalize the name on this connector;
		// if not known, simply keep the platform name.
		switch (name)
		{
			case PLATFORM_CREATE:
				// For example, "INSERT" becomes "C" here, while getPlatformName still returns
				// "INSERT".
				_name = "C";
				_platformName = PLATFORM_CREATE;
				break;
			case PLATFORM_READ:
				_name = "R";
				_platformName = PLATFORM_READ;
				break;
			case PLATFORM_UPDATE:
				_name = "U";
				_platformName = PLATFORM_UPDATE;
				break;
			case PLATFORM_DELETE:
				_name = "D";
				_platformName = PLATFORM_DELETE;
				break;
			default:
				_name = name;
				_platformName = name;
				break;
		}
	}//---

	@Override
	public String toString()
	{
		// The text is built through the directory's connector, so it needs a directory with a
		// connector and an attach ID.
		return ("Permission:" + _platformName + ':' + _directory.getConnector().getAttachId().toString());
	}//---

	@Override
	public int hashCode()
	{
		// Hashing combines the same two fields that equals compares, so equal permissions share a
		// hash.
		return (_directory.hashCode() ^ _name.hashCode());
	}//---

	@Override
	public boolean equals (final Object obj)
	{
		if (this == obj)
			return true;
		else if (! (obj instanceof RemotePermission))
			return false;
		final RemotePermission x = (RemotePermission) obj;
		return (_directory.equals (x._directory) && _name.equals (x._name));
	}//---

	@Override
	public int compareTo (final RemotePermission o)
	{
		if (o == this)
			return 0;
		// Only the local name is compared, so the standard permissions sort as C, D, R, U.
		return _name.compareTo (o._name);
	}//---

	@Override
	public String getName()
	{
		return _name;
	}//---

	public String getPlatformName()
	{
		return _platformName;
	}//---

	public static String toNormalName (final String platformName)
	{
		// Maps the standard platform permission names to the local names "C", "R", "U", "D";
		// other names are returned unchanged

		if (platformName == null)
			return "";

		if (PLATFORM_CREATE.equals (platformName))
			return "C";
		if (PLATFORM_READ.equals (platformName))
			return "R";
		if (PLATFORM_UPDATE.equals (platformName))
			return "U";
		if (PLATFORM_DELETE.equals (platformName))
			return "D";

		return platformName;
	}//---

	public Set<Locale> getTextLocales()
	{
		return _localText.keySet();
	}//---

	public String getLocalText (final Locale locale)
	{
		// Ignore the given locale if null
		return (locale != null? _localText.get (locale) : null);
	}//---

	public String getLocalText (final ILocalized localizedObject)
	{
		// Ignore the given object if null
		return (localizedObject != null? getLocalText (localizedObject.getLocale()) : null);
	}//---

	public String getGlobalText()
	{
		// For a standard permission, the global text is the short local name, such as "R" for
		// READ.
		return getName();
	}//---

	public PlatformDirectory getDirectoryService()
	{
		return _directory;
	}//---

	private final PlatformDirectory _directory;
	private final String _platformName;
	private final String _name;
	private Map<Locale, String> _localText;
}
