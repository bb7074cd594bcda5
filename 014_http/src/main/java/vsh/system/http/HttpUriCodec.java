package vsh.system.http;

import fr.alnetix.jalvelix.common.CommonIO;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class HttpUriCodec
{
	//	Constructors
	/**
	 *	Empty constructor
	 */
	private HttpUriCodec()
	{} //end(constructor)
	
	/**
	 *	Encodes a query parameter with {@link URLEncoder#encode(String, String)},
	 *	but with space characters encoded as "%20" instead of plus signs '+'.
	 *	@param  paramToEncode text to encode.
	 *	@return the encoded text, empty if paramToEncode is empty.
	 *	@throws NullPointerException if  paramToEncode is null.
	 *	@see URLEncoder#encode(String, String)
	 *	@see HttpUriCodec#encodePathSegment(CharSequence)
	 *	@see HttpUriCodec#decodePathSegment(CharSequence)
	 */
	public static String encodeQuery( final CharSequence paramToEncode )
	{		
		if ( null == paramToEncode )     throw new NullPointerException( "paramToEncode" );
		
		if ( paramToEncode.length() == 0 ) return "";
		
		String    encoded;

		try
		{
			// URLEncoder turns a literal '+' into %2B, so every '+' in its output stands for a
			// space.
			encoded  = URLEncoder.encode( paramToEncode.toString(), "UTF-8" );
			
		}
		catch ( UnsupportedEncodingException e )
		{
			// The JVM always supports UTF-8, so this branch is not expected; with assertions off
			// the text passes through unencoded.
			assert false : String.format( "encodeQuery(\"%s\") -> %s", paramToEncode, e );
			
			encoded  = paramToEncode.toString();
			
		}
		//end(try)
		
		int plusCount = 0;
		// The first pass only counts plus signs so the builder can be sized exactly: each one
		// grows by two characters, e.g. "a+b" (3) becomes "a%20b" (5).
		for( int plusIndex = -1; ; )
		{
			if ( (plusIndex =  encoded.indexOf('+', plusIndex+1))
			     == -1
			)
			{
				break;
				
			}
			//end(if)
			
			++plusCount;
			
		} //end(for)
		
		// With no spaces there is nothing to rewrite, so the encoder output is returned as is.
		if ( 0 == plusCount ) return encoded;
		
		
		final StringBuilder rewritten = new StringBuilder( encoded.length() + 2*plusCount );
		int copyFrom   = 0;
		int plusIndex  = -1;
		
		for( ;; )
		{
			plusIndex = encoded.indexOf( '+', plusIndex+1 );
			// Copies the run since the previous plus; adjacent pluses leave an empty run and copy
			// nothing.
			if ( plusIndex > copyFrom ) rewritten.append( encoded, copyFrom, plusIndex );
			if ( plusIndex > -1     ) 
			{ rewritten
					.append( '%' )
					.append( '2' )
					.append( '0' );
				
				copyFrom = plusIndex+1;
				
			}
			//end(if)
			
			if ( -1 == plusIndex ) break;
			
		} //end(for)
		
		// Appends the tail after the last plus, e.g. "b" in "a+b".
		if ( copyFrom < encoded.length() ) rewritten.append( encoded, copyFrom, encoded.length() );
		
		return rewritten.toString();
		
	} //end(encodeQuery)
	
	/**
	 *	Encodes a URI path segment.
	 *	@param  textToEncode text to encode.
	 *	@return the encoded text, empty if textToEncode is empty.
	 *	@throws NullPointerException if  textToEncode is null.
	 *	@see HttpUriCodec#encodeQuery(CharSequence) 
	 *	@see HttpUriCodec#decodePathSegment(CharSequence)
	 */
	public static String encodePathSegment(     final CharSequence textToEncode )
	{		
		if ( null ==                    textToEncode    ) throw new NullPointerException( "textToDecode"  );
		
		if (          textToEncode.length() == 0         ) return "";
		
		return CommonIO.uriPathEncode( textToEncode.toString() );
		
	} //end(encodePathSegment)
		
	/**
	 *	Decodes a path segment through {@link URI#getPath()}.
	 *	Returns the text unchanged if it isn't a valid URI.
	 *	@param  textToDecode text to decode.
	 *	@return the decoded path, empty if textToDecode is empty.
	 *	@throws NullPointerException if  textToDecode is null.
	 *	@see URI
	 *	@see URI#getPath() 
	 *	@see HttpUriCodec#encodePathSegment(CharSequence)
	 *	@see HttpUriCodec#encodeQuery(CharSequence) 
	 */
	public static String decodePathSegment(     final CharSequence textToDecode )
	{
		if ( null ==                    textToDecode    ) throw new NullPointerException( "textToDecode"  );
		
		if (          textToDecode.length() == 0         ) return "";
		
		try
		{
			// Raw spaces and other illegal characters make parsing fail; the "./" prefix keeps a
			// colon in the segment from being read as a scheme, and is stripped from the path.
			return new URI( "./" + textToDecode.toString() ).getPath().substring( 2 );
			
		}
		catch ( URISyntaxException e )
		{
			// With assertions off, unparsable input comes back unchanged.
			assert false : String.format( "decodePathSegment(\"%s\") -> %s", textToDecode, e );
			
			return textToDecode.toString();
			
		} //end(try)
		
	} //end(decodePathSegment)
	//end(Constructors)

	
} //end(HttpUriCodec)
