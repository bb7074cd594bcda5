package fr.alnetix.jalvelix.api.themes;

/**
 * Media type.
 */
public enum StyleMediaType
{
	/** All. */
	all,
	
	/** Braille tactile feedback devices. */
	braille,
	
	/** Paged Braille printers. */
	embossed,
	
	/** Handheld devices (e.g. small screen, limited bandwidth). */
	handheld,
	
	/** Suitable for paged material and documents viewed on screen in print preview mode. */
	print,
	
	/** Projected presentations. */
	projection,
	
	/** Non-Paged computer screens. */
	screen,
	
	/** Speech synthesizers. */
	speech,
	
	/** Video terminals using a fixed-pitch character grid. */
	tty,
	
	/** Intended for television-type devices. */
	tv;
}
