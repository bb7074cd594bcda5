package vsh.system.http;

import fr.alnetix.jalvelix.common.CommonIO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Holds an object as Java serialization bytes plus its class name, so it can be rebuilt later
 * through a chosen class loader.
 */
public final class Serialized
{
	//	Fields
	private final String  _type;
	private final byte[]  _data;
	//end(Fields)


	//	Constructors
	/**
	 *	Serializes objectToSerialize.
	 *	@param objectToSerialize Non-null.
	 *	@throws IOException
	 */
	Serialized( final Serializable objectToSerialize ) throws IOException
	{
		super();
		assert  (null != objectToSerialize);

		final ByteArrayOutputStream buffer = new ByteArrayOutputStream( 1024 );
		final ObjectOutputStream    stream = new ObjectOutputStream( buffer );
		
		// Closing the object stream flushes its internal buffer; the bytes are taken only after
		// this block so the copy is complete.
		try ( stream )
		{
			stream.writeObject( objectToSerialize );
			
		}
		//end(try)
		
		_type = objectToSerialize.getClass().getName();
		_data = buffer.toByteArray();

	} //end(constructor)
	//end(Constructors)


	//	java.lang.Object impl.
	@Override public String toString()
	{
		try
		{
			return String.format(
				Locale.ROOT,
				"Serialized(<%s>;%s)",
				getClassName(),
				CommonIO.formatBytes( _data.length )
			);
		
		}
		catch ( Exception e ){}
	
		return super.toString();	
	
	} //end(toString)
	//end(java.lang.Object impl.)
	
	
	//	Functionality	
	/**
	 *	@return the class name of the serialized object.
	 */
	public String  getClassName()
	{
		return _type;
	
	} //end(getClassName)

	
	/**
	 *	@param classLoader Non-null ClassLoader to use for deserialized class type resolving.
	 *	@return the deserialized object.
	 *	@throws IOException ClassNotFoundException
	 */
	public Object  deserialize( final ClassLoader classLoader ) throws IOException, ClassNotFoundException
	{
		// Each call reads the same bytes through a new stream, so every call returns a fresh
		// object graph.
		try ( final ObjectInputStream  stream = createObjectInputStream( _data, classLoader ) )
		{
			return stream.readObject();
		
		}
		//end(try)
	
	} //end(deserialize)
	//end(Functionality)
	
	
	//	Implementation	
	private static ObjectInputStream  createObjectInputStream( final byte[] data, final ClassLoader classLoader ) throws IOException
	{
		assert  (null != data)        : "data";
		assert  (null != classLoader) : "classLoader";
		
		final ByteArrayInputStream buffer = new ByteArrayInputStream( data );
		
		return new ObjectInputStream( buffer )
		{
			// Resolve the class denoted by desc through the given class loader, without initializing it.
			@Override protected Class<?> resolveClass( final ObjectStreamClass desc ) throws IOException, ClassNotFoundException
			{
				final String name = desc.getName();
				
				// Classes resolve only through the given loader, and initialize=false keeps static
				// initializers from running during reading.
				return Class.forName( name, false, classLoader );
				
			} //end(resolveClass)
			
		}; //end(new-ObjectInputStream)
	
	} //end(createObjectInputStream)
	//end(Implementation)
	

} //end(Serialized)
