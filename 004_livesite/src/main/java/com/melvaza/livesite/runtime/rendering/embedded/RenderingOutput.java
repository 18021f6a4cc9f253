/*
 * Exposes one embedded render's site and page names, its full text, and its named sections.
 */
package com.melvaza.livesite.runtime.rendering.embedded;

import java.util.List;

public interface RenderingOutput {
	public String getPageName();
	public String getSiteName();
	public String getFullOutput();
	public RenderingOutputSection getSection(String name);
	public List getAllSections();
}
