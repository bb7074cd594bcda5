/*
 * Turns a JSON type definition into a typed object: defineType reads the type node's name and
 * builds the matching subclass, passing along the inventory and the cell structure that owns the
 * type, which every instance keeps in its two shared fields. Subclasses read their own properties
 * from the same node in their constructors, and an instance of this class itself stands for the
 * transient type, which carries no properties.
 */
package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.IType;

import java.util.Objects;

import vsh.system.connector.DataFormatException;
import vsh.system.connector.Inventory;
import vsh.system.connector.JsonIO;

public class RemoteType implements IType
{
    /**
     * Same text as toString returns; defineType maps it to a plain RemoteType.
     */
    public static final String INVENTORY_TYPE = "TransientType";
    
    static final String NODE_TYPE = "type";
    static final String NODE_NAME = "name";
    static final String NODE_SOURCE_TYPE = "sourceType";
    
    protected final ICellStructure _container;
    protected final Inventory _inventory;
    
    /**
     * The property named typePropertyName holds the definition; for example a node
     * {"t":[{"name":"TextType","size":80}]} read with "t" yields a TextType with a maximum length
     * of 80.
     */
    static RemoteType defineType( final Inventory inventory, final ICellStructure container, 
            final ObjectNode node, final String typePropertyName )
    {
        final ObjectNode typeNode = toTypeNode( node, typePropertyName );
        // A definition without a name fails here with a NullPointerException, so the switch below
        // never sees null.
        final String typeName = Objects.requireNonNull( JsonIO.readText( typeNode, NODE_NAME ), NODE_NAME );
        switch( typeName )
        {
        case "ArrayType":
            return new ArrayType( inventory, container, typeNode );
        case "BinaryType":
            return new BinaryType( inventory, container, typeNode );
        case "BooleanType":
            return new BooleanType( inventory, container, typeNode );
        case "DateTimeType":
            return new DateTimeType( inventory, container, typeNode );
        case "DateType":
            return new DateType( inventory, container, typeNode );
        case "DecimalType":
            return new DecimalType( inventory, container, typeNode );
        case "FloatType":
            return new FloatType( inventory, container, typeNode );
        case "ImageType":
            return new ImageType( inventory, container, typeNode );
        case "IntegerType":
            return new IntegerType( inventory, container, typeNode );
        case "RelationType":
            return new RelationType( inventory, container, typeNode );
        case TextType.INVENTORY_TYPE:
            return new TextType( inventory, container, typeNode );
        case TimeType.INVENTORY_TYPE:
            return new TimeType( inventory, container, typeNode );
        // The transient type reads nothing from the definition node.
        case RemoteType.INVENTORY_TYPE:
            return new RemoteType( inventory, container );
        }
        // Any name not matched above, including one that differs only in case, ends here.
        throw new UnsupportedOperationException( "Cannot define type with name: " + typeName );
    }

    // Accepts either an object node or a single-element array holding one.
    private static ObjectNode toTypeNode( final ObjectNode node, final String typePropertyName )
    {
        // A missing property gives null, which is neither an array nor an object, so it falls
        // through to the final DataFormatException.
        JsonNode propertyNode = node.get( typePropertyName );
        if( propertyNode instanceof ArrayNode )
        {
            final ArrayNode array = (ArrayNode)propertyNode;
            // Empty arrays and arrays of two or more definitions are both rejected.
            if( array.size() != 1 ){
                throw new DataFormatException( String.format( "%s: unexpected JSON array size; expected %d, actual %d.", typePropertyName, 1, array.size() ) );
            }
            propertyNode = array.get( 0 );
        }
        if( propertyNode instanceof ObjectNode ){
            return (ObjectNode)propertyNode;
        }
        throw new DataFormatException( String.format( "%s: cannot process JSON definition, for %s", 
                typePropertyName, propertyNode ) );
    }
    
    protected RemoteType( 
            final Inventory inventory, final ICellStructure container )
    {
        this._inventory = Objects.requireNonNull( inventory, "inventory" );
        this._container = Objects.requireNonNull( container, "container" );
    }

    @Override
    public String toString() {
        return "TransientType";
    }
}
