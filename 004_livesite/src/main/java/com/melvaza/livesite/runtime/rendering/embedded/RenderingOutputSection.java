package com.melvaza.livesite.runtime.rendering.embedded;

/**
 * In the embedded implementation a section asked for by a name that was never marked is still
 * returned, with isAvailable false, so check it before getText.
 */
public interface RenderingOutputSection {
	/**
	 * isAvailable - indicates if the output exists for this section. if the
	 * section was defined, and was available when the rendering of the page was
	 * complete, it will return true. If the page was never rendered, or the
	 * section was never defined, or any other condition, causes the section not
	 * to be available, it will return false. The text will be available via the
	 * {@link RenderingOutputSection#getText()}method when true is returned,
	 * otherwise an IllegalStateException will be thrown.
	 * 
	 * @return if the page was successfully parsed and the section was found.
	 */
	public boolean isAvailable();
	
	/**
	 * getText - returns the text associated with the given section if
	 * available.
	 * 
	 * @return the text contained in the section.
	 * @throws IllegalStateException --
	 *             If the section is not available.
	 */
	public String getText() throws IllegalStateException ;
}
