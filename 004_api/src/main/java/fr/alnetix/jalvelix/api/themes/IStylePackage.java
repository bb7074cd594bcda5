package fr.alnetix.jalvelix.api.themes;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Style package topic resolves to "jalvelix/themes/packages/styles", one level below the generic
 * package topic. Both default lookups scan getStyleSheets() linearly in list order.
 */
public interface IStylePackage extends IPackage, Comparable<IStylePackage>, Iterable<IStyleSheet>
{
	/** Topic for publication of style packages changes. */
	static final String EVENT_TOPIC_STYLE_PACKAGE = IPackage.EVENT_TOPIC_PACKAGE + "/styles";
	
	/**
	 * Current owner of this package.
	 * @return Current owning {@link ITemplatePackage} instance attached to this package.
	 */
	ITemplatePackage getTemplatePackage();
	
	/**
	 * Specifies the attached style sheets.
	 * @return Style package content.
	 */
	List<IStyleSheet> getStyleSheets();
	
	/**
	 * Provides retrieving of included style sheet.
	 * <br>Default implementation iterates returned component of {@link #getStyleSheets()}.
	 * @param styleSheetName Name of style sheet.
	 * @return Retrieved style sheet instance if defined, {@code null} otherwise.
	 */
	default IStyleSheet getStyleSheet( String styleSheetName )
	{
		// Fails fast on a null name, even when the list is empty.
		Objects.requireNonNull( styleSheetName, "styleSheetName" );
		for ( final IStyleSheet it : getStyleSheets() )
		{
			// A sheet whose name is null never matches, because equals is called on the argument.
			if ( styleSheetName.equals( it.getName() ) )
			{
				// On duplicate names, the first one in list order wins.
				return it;
			}
		}
		return null;
	}
	
	/**
	 * Provides retrieving of included style sheet.
	 * <br>Current implementation iterates returned component of {@link #getStyleSheets()}.
	 * @param attachId Attachment id. Must not be {@code null}.
	 * @return Retrieved style sheet instance if defined, {@code null} otherwise.
	 */
	default IStyleSheet getStyleSheet( UUID attachId )
	{
		Objects.requireNonNull( attachId, "attachId" );
		for ( final IStyleSheet it : getStyleSheets() )
		{
			if( attachId.equals( it.getAttachId() ) )
			{
				return it;
			}
		}
		return null;
	}
}
