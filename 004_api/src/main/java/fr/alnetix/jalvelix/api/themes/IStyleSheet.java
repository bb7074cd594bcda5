package fr.alnetix.jalvelix.api.themes;

import fr.alnetix.jalvelix.api.IAttachable;

import java.io.IOException;

public interface IStyleSheet extends IAttachable, Comparable<IStyleSheet>
{
	/**
	 * This topic does not begin with IPackage.EVENT_TOPIC_PACKAGE, so it is a sibling of the
	 * package topics.
	 */
	static final String EVENT_TOPIC_STYLESHEET = "jalvelix/themes/stylesheets";

	/**
	 * Provides the owner package for this style sheet.
	 * @return Style package of that style sheet.
	 */
	IStylePackage getPackage();
	
	/**
	 * Provides the name of this style sheet.
	 * @return Style sheet name.
	 */
	String getName();

	/**
	 * Gets the stylesheet content.
	 * @return Stylesheet content.
	 * @throws IOException Unable to extract content. 
	 */
	String getContent() throws IOException;
}
