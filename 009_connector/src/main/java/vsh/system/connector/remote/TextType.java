/*
 * Describes a text type by five fixed properties: large-object, localized, enumeration and URI
 * flags plus a maximum length, filled either from a JSON definition or from explicit values, with
 * getters that return them unchanged.
 */
package vsh.system.connector.remote;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.data.ICellStructure;
import fr.alnetix.jalvelix.api.data.types.ITextType;

import vsh.system.connector.Inventory;
import vsh.system.connector.JsonIO;

public final class TextType extends RemoteType implements ITextType
{
    public static final String INVENTORY_TYPE = "TextType";
    
    private final boolean _largeObject;
    private final boolean _localized;
    private final boolean _enum;
    private final boolean _uri;
    private final int _maxLength;
    
    /**
     * Reads the flags from the properties largeObject, localized, enum and uri of the type node.
     */
    TextType( final Inventory inventory, final ICellStructure container, final ObjectNode json ) {
        super( inventory, container );
        this._largeObject = JsonIO.readBoolean( json, "largeObject" );
        this._localized = JsonIO.readBoolean( json, "localized" );
        this._enum = JsonIO.readBoolean( json, "enum" );
        this._uri = JsonIO.readBoolean( json, "uri" );
        // Values below -1 are clamped, so a "size" of -5 is kept as -1 while 0 and 80 are kept as
        // given.
        this._maxLength = Math.max( -1, JsonIO.readInt( json, "size" ) );
    }
    
    TextType( 
            final Inventory inventory, final ICellStructure container, 
            final boolean largeObject, final boolean localized, 
            final boolean enumeration, final boolean uri, 
            final int maxLength
    ){
        super( inventory, container );
        this._largeObject = largeObject;
        this._localized = localized;
        this._enum = enumeration;
        this._uri = uri;
        // Unlike the JSON constructor, this one rejects values below -1 instead of clamping them;
        // -1 itself is accepted.
        if( maxLength < -1 ){
            throw new IllegalArgumentException( "maxLength: " + maxLength );
        }
        this._maxLength = maxLength;
    }

    @Override
    public String toString() {
        return "TextType";
    }

    @Override
    public boolean isLargeObject() {
        return this._largeObject;
    }

    @Override
    public boolean isLocalized() {
        return this._localized;
    }
    
    @Override
    public int getMaximumLength() {
        return this._maxLength;
    }
    
    @Override
    public boolean isEnum(){
        return this._enum;
    }
    
    @Override
    public boolean isUri(){
        return this._uri;
    }
}
