package fr.alnetix.jalvelix.api.themes;

import java.util.EnumSet;

/**
 * CSS media feature names. feature holds the exact string written in a media query.
 */
public enum StyleMediaFeature
{
	// Dimension feature
	width,
	height,

	deviceWidth( "device-width" ),
	deviceHeight( "device-height" ),
	
	orientation,
	
	aspectRatio( "aspect-ratio" ),
	deviceAspectRatio( "device-aspect-ratio" ),
	
	color,
	colorIndex( "color-index" ),
	monochrome,
	
	resolution,
	scan,
	grid;
	
	/**
	 * Prefix for min values.
	 */
	public static final String MIN_PREFIX = "min-";

	/**
	 * Prefix for max values.
	 */
	public static final String MAX_PREFIX = "max-";
	
	/** Features accepting min and max prefixes. */
	private static final EnumSet<StyleMediaFeature> allowsMinMaxPrefix = EnumSet.of( width, height, deviceWidth, deviceHeight, aspectRatio, deviceAspectRatio, color, colorIndex, monochrome, resolution );

	/** Feature string. */
	private final String feature;

	/**
	 * Basic constructor. 
	 */
	StyleMediaFeature()
	{
		// Without an argument, the constant name itself is the CSS text, so only names that are
		// already valid features use this constructor.
		feature = name();
	}
	
	/**
	 * Specialized constructor. 
	 */
	StyleMediaFeature( String feature )
	{
		// Camel-case constants pass their hyphenated CSS spelling, for example deviceWidth gives
		// "device-width".
		this.feature = feature;
	}
	
	/**
	 * Gets this feature string instance
	 * @return feature string
	 */
	public String toFeature()
	{
		return feature;
	}

	/**
	 * Indicates if this feature accepts min and max prefixes
	 * @return {@code true} if allows min and max prefixes, {@code false} otherwise
	 */
	public boolean allowsMinMaxPrefix()
	{
		return allowsMinMaxPrefix.contains( this );
	}

	/**
	 * Returns a new instance with min prefix applied
	 * @return Derived instance. Must not be {@code null}
	 */
	public String toMinFeature()
	{
		return toPrefixedFeature( MIN_PREFIX );
	}

	/**
	 * Returns a new instance with max prefix applied
	 * @return Derived instance. Must not be {@code null}
	 */
	public String toMaxFeature()
	{
		return toPrefixedFeature( MAX_PREFIX );
	}

	/** Prepends the prefix to this feature, if the feature allows it. */
	private String toPrefixedFeature( String prefix )
	{
		// orientation, scan and grid are absent from the set and throw here. For example,
		// width.toMinFeature() returns "min-width", while scan.toMaxFeature() throws.
		if ( !allowsMinMaxPrefix.contains( this ) )
		{
			throw new UnsupportedOperationException( "Prefix " + prefix + " not allowed for media feature " + feature );
		}
		
		return prefix + feature;
	}
}
