package com.melvaza.livesite.runtime.rendering.embedded.impl;

import com.melvaza.livesite.runtime.rendering.embedded.RenderingOutput;
import com.melvaza.livesite.runtime.rendering.embedded.RenderingOutputSection;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of RenderingOutput that regex-parses out the artifical LS
 * section comments to separate the output into sections.
 * 
 */
public class EmbeddedRenderingOutput implements RenderingOutput {

	/**
	 * Matches markers such as "<!--ls:begin[header]-->" and "<!--ls:end[header]-->". Group 1 is
	 * begin or end, and group 2 is the section name, which cannot contain "]".
	 */
	protected static final Pattern SECTION_PATTERN = Pattern
			.compile("\\<\\!\\-\\-ls\\:(begin|end)\\[([^\\]]+)\\]\\-\\-\\>");

	protected static final int GROUP_TOKEN = 1;

	protected static final int GROUP_SECTION_NAME = 2;

	/**
	 * Rendering writes here, and every getWriter call wraps this same buffer.
	 */
	protected final StringWriter mWriter = new StringWriter();

	protected String mFullOutput = null;

	protected final Map mSections = new HashMap();

	protected String mPageName;

	protected String mSiteName;
	
	protected Map mPageMetadata = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.rendering.embedded.RenderingOutput#
	 * getWriter()
	 */
	public PrintWriter getWriter() {
		return new PrintWriter(mWriter);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.rendering.embedded.RenderingOutput#
	 * getPageName()
	 */
	public String getPageName() {
		return mPageName;
	}

	/**
	 * Set the page name associated with this output.
	 * 
	 * @param pageName
	 */
	public void setPageName(String pageName) {
		mPageName = pageName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.rendering.embedded.RenderingOutput#
	 * getSiteName()
	 */
	public String getSiteName() {
		return mSiteName;
	}

	/**
	 * Set the site name associated with this output.
	 * 
	 * @param siteName
	 */
	public void setSiteName(String siteName) {
		mSiteName = siteName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.rendering.embedded.RenderingOutput#
	 * getPageMetadata()
	 */
	public Map getPageMetadata() {
		return mPageMetadata;
	}

	/**
	 * Set the page metadata.
	 * 
	 * @param pageMetadata
	 */
	public void setPageMetadata(Map pageMetadata) {
		mPageMetadata = pageMetadata;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.rendering.embedded.RenderingOutput#
	 * getFullOutput()
	 */
	public String getFullOutput() {
		// Computed once, so text written after the first call is not included.
		if (mFullOutput == null) {
			mFullOutput = mWriter.toString();
		}
		return mFullOutput;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.rendering.embedded.RenderingOutput#
	 * getSection(java.lang.String)
	 */
	public RenderingOutputSection getSection(String sectionName) {
		// An unknown name creates and stores an empty section, so this never returns null. A
		// section with no markers reports itself unavailable.
		EmbeddedRenderingOutputSection section = (EmbeddedRenderingOutputSection) mSections
				.get(sectionName);
		if (section == null) {
			section = new EmbeddedRenderingOutputSection(sectionName);
			mSections.put(sectionName, section);
		}
		return section;
	}

	/**
	 * Returns all the sections found in the output
	 */
	public List getAllSections() {
		return new ArrayList(mSections.values());
	}

	/**
	 * Parse the rendering output looking for artificial comments to break up
	 * the output into logicial sections.
	 */
	public void parse() {
		// Markers are handled in document order. A begin records the index just after its marker,
		// and an end records where its marker starts, so neither marker is kept. For example,
		// "<!--ls:begin[a]-->x<!--ls:end[a]-->" yields "x".
		String fullOutput = getFullOutput();
		Matcher m = SECTION_PATTERN.matcher(fullOutput);
		while (m.find()) {
			String token = m.group(GROUP_TOKEN);
			String sectionName = m.group(GROUP_SECTION_NAME);
			EmbeddedRenderingOutputSection section = (EmbeddedRenderingOutputSection) getSection(sectionName);
			if ("begin".equals(token)) {
				section.beginToken(m.end());
			} else {
				section.endToken(m.start(), fullOutput);
			}
		}
	}
}
