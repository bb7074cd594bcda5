/*
 * A text cell value that is also ITranslated, returning its value as a String. It offers
 * per-locale setting and character reader and writer streams, each of which may throw
 * UnsupportedOperationException when unsupported.
 */
package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.IData;
import fr.alnetix.jalvelix.api.locale.ITranslated;

import java.io.Reader;
import java.io.Writer;
import java.util.Locale;

public interface ITextData extends IData<ITextType>, ITranslated {


	@Override
	String getValue();

	void setLocalText(Locale locale, String value) throws UnsupportedOperationException;


	Reader getValueReader() throws UnsupportedOperationException;


	Writer getValueWriter() throws UnsupportedOperationException;

}
