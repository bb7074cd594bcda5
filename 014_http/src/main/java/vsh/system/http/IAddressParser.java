package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IAddress;

/**
 *	Factory for {@link IAddress IAddress's}.
 */
@FunctionalInterface
public interface IAddressParser
{
	/**
	 *	Creates a new instance of {@link IAddress} from the given URI text.
	 *
	 *	@param  uri URI text to parse.
	 *	@return the parsed address.
	 */
	public IAddress parseAddress( final String uri );
		
		
} //end(IAddressParser)
